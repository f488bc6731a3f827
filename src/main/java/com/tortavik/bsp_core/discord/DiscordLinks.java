package com.tortavik.bsp_core.discord;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.DiscordStatusPacket;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Links a player to a Discord account: mints link codes for the bot to redeem, answers status
 * questions, and removes links.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class DiscordLinks {

    /** How long a minted code stays valid. */
    public static final int CODE_SECONDS = 600;

    /** How many codes one player may mint per hour. */
    public static final int CODES_PER_HOUR = 5;

    /**
     * Uppercase letters plus digits, minus the easily misread ones: 0, 1, I, L and O. Codes are
     * read off a chat line and typed by hand.
     */
    public static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The store shared with the bot through Redis. */
    private static final LinkStore REDIS = new RedisLinkStore();

    @Nullable
    private static LinkStore testStore;

    /**
     * expiresAt is in epoch milliseconds. It is kept locally so status can show the code and its
     * time left without asking the store for it.
     */
    private record Pending(String code, long expiresAt) {}

    private static final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * Mint times per player, oldest first, used for the hourly limit. Like pending, this is held
     * in memory only and cleared by forget.
     */
    private static final Map<UUID, ArrayDeque<Long>> made = new HashMap<>();

    /** What to show, and what the panel's buttons should offer next. */
    public enum State {
        /** Switched off. */
        OFF,
        /** The store could not be asked. */
        UNKNOWN,
        /** Not linked, and no code outstanding. */
        NOT_LINKED,
        /** A code outstanding, not yet redeemed. */
        CODE,
        /**
         * Linked to a Discord account.
         */
        LINKED,
        /** The hourly code limit is used up. */
        TOO_MANY,
        /** The store could not complete the request. */
        FAILED
    }

    public record Status(State state, String code, int secondsLeft) {
        static Status of(State state) {
            return new Status(state, "", 0);
        }
    }

    /** What the panel's buttons ask for: link, look, or take the link back. */
    public enum Action {
        STATUS, LINK, UNLINK
    }

    private DiscordLinks() {}

    /**
     * A test store turns this on even when Herald says Discord is unavailable.
     */
    public static boolean on() {
        return testStore != null || Herald.available();
    }

    private static LinkStore store() {
        return testStore != null ? testStore : REDIS;
    }

    public static String newCode() {
        // Six characters from a 31-character alphabet give 31^6 = 887 503 681 possible codes.
        char[] c = new char[6];
        for (int i = 0; i < c.length; i++) {
            c[i] = ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length()));
        }
        return new String(c);
    }

    /** Whether the string has the shape of a link code. */
    public static boolean isCode(String s) {
        // Must match newCode in both length and alphabet. Lowercase input fails, because the
        // alphabet is uppercase only.
        return s != null && s.length() == 6 && s.chars().allMatch(ch -> ALPHABET.indexOf(ch) >= 0);
    }

    /**
     * Mints a new code, replacing any outstanding one in the store, unless the player has used
     * up this hour's codes.
     */
    public static void link(UUID player, String name, long now, Consumer<Status> then) {
        if (!on()) {
            then.accept(Status.of(State.OFF));
            return;
        }
        ArrayDeque<Long> times = made.computeIfAbsent(player, k -> new ArrayDeque<>());
        // Sliding one-hour window. Example: with mints at 0, 10 and 20 min, a call at 60 min drops
        // the first and leaves two.
        while (!times.isEmpty() && now - times.peekFirst() >= 3_600_000L) {
            times.pollFirst();
        }
        // A refused request is not recorded, so retrying while limited does not push the window
        // back.
        if (times.size() >= CODES_PER_HOUR) {
            then.accept(Status.of(State.TOO_MANY));
            return;
        }
        // Counted before the store answers, so a failed write still uses up one of the hour's
        // codes.
        times.addLast(now);
        String code = newCode();
        // The previous code is handed to the store to delete, so only one code per player stays
        // redeemable.
        Pending before = pending.get(player);
        // Example: 600 s gives now + 600 000 ms.
        Pending mine = new Pending(code, now + CODE_SECONDS * 1000L);
        pending.put(player, mine);
        store().putCode(code, before == null ? null : before.code(), player, name, CODE_SECONDS, ok -> {
            if (ok) {
                then.accept(new Status(State.CODE, code, CODE_SECONDS));
                return;
            }
            // Only drop the pending code this call wrote, not a newer one.
            pending.remove(player, mine);
            then.accept(Status.of(State.FAILED));
        });
    }

    /** @see LinkStore#isLinked */
    public static void status(UUID player, long now, Consumer<Status> then) {
        if (!on()) {
            then.accept(Status.of(State.OFF));
            return;
        }
        // The local pending code is read inside the callback, once the store has answered, so a
        // code minted in the meantime is seen.
        store().isLinked(player, linked -> {
            // A lapsed code reads as nothing, not as a code.
            Pending p = pending.get(player);
            if (p != null && p.expiresAt() <= now) {
                pending.remove(player);
                p = null;
            }
            if (Boolean.TRUE.equals(linked)) {
                // A redeemed code is forgotten once the link shows up.
                pending.remove(player);
                then.accept(Status.of(State.LINKED));
            } else if (p != null) {
                // Rounds up to whole seconds: 1 ms reads as 1 s, 1 000 ms as 1 s, and 1 001 ms as
                // 2 s.
                then.accept(new Status(State.CODE, p.code(),
                        (int) ((p.expiresAt() - now + 999) / 1000)));
            } else {
                // A null answer means the store could not be asked, not that there is no link.
                then.accept(Status.of(linked == null ? State.UNKNOWN : State.NOT_LINKED));
            }
        });
    }

    /** @see LinkStore#unlink — also drops any outstanding code. */
    public static void unlink(UUID player, Consumer<Status> then) {
        if (!on()) {
            then.accept(Status.of(State.OFF));
            return;
        }
        // Removed before the store answers, and it stays removed even if the unlink fails.
        Pending p = pending.remove(player);
        store().unlink(player, p == null ? null : p.code(),
                ok -> then.accept(Status.of(ok ? State.NOT_LINKED : State.FAILED)));
    }

    /**
     * Answers a panel button: the status always goes to the client, and a chat line follows when
     * asked for, for a freshly minted code, and for errors.
     */
    public static void act(ServerPlayer player, Action action, boolean chat) {
        UUID id = player.m_20148_();
        long now = System.currentTimeMillis();
        Consumer<Status> answer = s -> {
            // The answer may arrive after the player has disconnected.
            if (player.m_9232_()) return;
            BSPNetwork.sendTo(player, new DiscordStatusPacket(s.state(), s.code(), s.secondsLeft()));
            // && binds tighter than ||. A chat line goes out when asked for, for a CODE answer to
            // LINK, and for TOO_MANY or FAILED whatever chat says.
            if (chat || s.state() == State.CODE && action == Action.LINK
                    || s.state() == State.TOO_MANY || s.state() == State.FAILED) {
                player.m_213846_(message(s, action));
            }
        };
        switch (action) {
            case STATUS -> status(id, now, answer);
            case LINK -> link(id, player.m_36316_().getName(), now, answer);
            case UNLINK -> unlink(id, answer);
        }
    }

    /**
     * Only CODE depends on the action: LINK gets the full line with the copy button. NOT_LINKED
     * after UNLINK confirms the unlink.
     */
    static net.minecraft.network.chat.Component message(Status s, Action action) {
        return switch (s.state()) {
            case OFF -> net.minecraft.network.chat.Component.m_237115_("gui.bsp_core.tree.why.discord")
                    .m_130940_(net.minecraft.ChatFormatting.RED);
            case TOO_MANY -> net.minecraft.network.chat.Component
                    .m_237110_("message.bsp_core.discord.too_many", CODES_PER_HOUR)
                    .m_130940_(net.minecraft.ChatFormatting.RED);
            case FAILED -> net.minecraft.network.chat.Component.m_237115_("message.bsp_core.discord.failed")
                    .m_130940_(net.minecraft.ChatFormatting.RED);
            case LINKED -> net.minecraft.network.chat.Component.m_237115_("message.bsp_core.discord.status.linked")
                    .m_130940_(net.minecraft.ChatFormatting.AQUA);
            case NOT_LINKED -> net.minecraft.network.chat.Component.m_237115_(action == Action.UNLINK
                            ? "message.bsp_core.discord.unlinked"
                            : "message.bsp_core.discord.status.not_linked")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY);
            case UNKNOWN -> net.minecraft.network.chat.Component.m_237115_("message.bsp_core.discord.status.unknown")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY);
            // (secondsLeft + 59) / 60 rounds up to whole minutes: 61 s reads as 2, 600 s as 10.
            case CODE -> action == Action.LINK ? codeLine(s.code()) : net.minecraft.network.chat.Component
                    .m_237110_("message.bsp_core.discord.status.code",
                            net.minecraft.network.chat.Component.m_237113_(s.code())
                                    .m_130940_(net.minecraft.ChatFormatting.GOLD),
                            (s.secondsLeft() + 59) / 60)
                    .m_130940_(net.minecraft.ChatFormatting.GRAY);
        };
    }

    /** The code line, with a button that copies the {@code /link} command to the clipboard. */
    private static net.minecraft.network.chat.Component codeLine(String code) {
        String command = "/link " + code;
        net.minecraft.network.chat.Component copy = net.minecraft.network.chat.Component
                .m_237115_("message.bsp_core.discord.copy")
                .m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.AQUA).m_131162_(true)
                        .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.COPY_TO_CLIPBOARD, command))
                        .m_131144_(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                                net.minecraft.network.chat.Component
                                        .m_237115_("message.bsp_core.discord.copy.hover"))));
        // CODE_SECONDS / 60 gives the lifetime in whole minutes, so 600 shows as 10.
        return net.minecraft.network.chat.Component.m_237110_("message.bsp_core.discord.code",
                        net.minecraft.network.chat.Component.m_237113_(code)
                                .m_130944_(net.minecraft.ChatFormatting.GOLD,
                                        net.minecraft.ChatFormatting.BOLD),
                        net.minecraft.network.chat.Component.m_237113_(command)
                                .m_130940_(net.minecraft.ChatFormatting.WHITE),
                        CODE_SECONDS / 60)
                .m_130940_(net.minecraft.ChatFormatting.YELLOW)
                .m_130946_(" ").m_7220_(copy);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled. The store may answer after they leave, so the line is
        // sent only while still connected.
        if (event.getEntity() instanceof ServerPlayer player) {
            atLogin(player.m_20148_(), line -> {
                if (!player.m_9232_()) player.m_213846_(line);
            });
        }
    }

    /**
     * At login, takes the bot's note that a message could not be delivered, and tells the
     * player if there was one.
     */
    public static void atLogin(UUID player, Consumer<net.minecraft.network.chat.Component> tell) {
        if (!on()) return;
        store().takeUndelivered(player, had -> {
            if (Boolean.TRUE.equals(had)) {
                tell.accept(net.minecraft.network.chat.Component
                        .m_237115_("message.bsp_core.discord.undelivered")
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
            }
        });
    }

    /** Test hook only: use an in-process store instead of Redis. */
    public static void useStore(@Nullable LinkStore store) {
        testStore = store;
    }

    /**
     * Clears only the in-memory state. A code already in the store stays redeemable until its time
     * to live runs out.
     */
    public static void forget(UUID player) {
        pending.remove(player);
        made.remove(player);
    }
}
