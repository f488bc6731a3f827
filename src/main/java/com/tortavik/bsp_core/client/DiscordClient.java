package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.discord.DiscordLinks;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.DiscordActionPacket;
import com.tortavik.bsp_core.network.DiscordStatusPacket;

import javax.annotation.Nullable;

/** Latest linking answer on the client. */
public final class DiscordClient {
    private DiscordClient() {}

    /**
     * Status is asked for at most once per 5000 ms, counted from the last send of any action.
     */
    private static final long ASK_EVERY_MS = 5000;

    @Nullable private static DiscordLinks.State state;
    private static String code = "";
    private static long codeUntil;
    private static long askedAt;
    private static boolean stale = true;

    public static void receive(DiscordStatusPacket msg) {
        state = msg.state();
        if (state == DiscordLinks.State.CODE) {
            code = msg.code();
            // The server gives whole seconds, so the deadline is kept locally: 90 s left sets it
            // 90000 ms from now.
            codeUntil = System.currentTimeMillis() + msg.secondsLeft() * 1000L;
        } else if (state == DiscordLinks.State.LINKED || state == DiscordLinks.State.NOT_LINKED) {
            // TOO_MANY and FAILED keep the last code, so shown() can still show it while its clock
            // runs.
            code = "";
        }
    }

    /** Marks the known state as stale so the next refresh asks the server again. */
    public static void opened() {
        stale = true;
    }

    public static void refresh() {
        long now = System.currentTimeMillis();
        // Only a stale state or a running code is worth asking about again.
        if (!stale && state != DiscordLinks.State.CODE) return;
        if (now - askedAt < ASK_EVERY_MS) return;
        send(DiscordLinks.Action.STATUS);
    }

    public static void send(DiscordLinks.Action action) {
        askedAt = System.currentTimeMillis();
        stale = false;
        BSPNetwork.CHANNEL.sendToServer(new DiscordActionPacket(action));
    }

    /**
     * "Too many attempts" / "retry failed" are not shown as states of their
     * own: a code still running its own clock shows as CODE, anything else
     * as NOT_LINKED.
     */
    public static @Nullable DiscordLinks.State shown() {
        boolean codeLasts = !code.isEmpty() && secondsLeft() > 0;
        if (state != DiscordLinks.State.TOO_MANY && state != DiscordLinks.State.FAILED
                && state != DiscordLinks.State.CODE) {
            return state;
        }
        return codeLasts ? DiscordLinks.State.CODE : DiscordLinks.State.NOT_LINKED;
    }

    public static String code() { return code; }

    public static int secondsLeft() {
        // Rounds up, so 4001 ms left shows 5 and 1 ms shows 1; a passed deadline clamps to 0.
        return (int) Math.max(0, (codeUntil - System.currentTimeMillis() + 999) / 1000);
    }
}
