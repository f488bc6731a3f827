package com.tortavik.bsp_core.bounty;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BountySummaryPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the running list of open bounties for the board's Bounties tab, and
 * only sends it when it changed.
 *
 * <p>The signature compared between sends is built from each bounty's id, hunter count and end,
 * so a hunter joining a bounty changes it.</p>
 */
public final class BountySummary {
    /** The most rows the list holds. */
    public static final int CAP = 200;

    /** The signature of the list last sent. */
    @Nullable private static String sent;

    /** One open bounty as the tab shows it. */
    public record Entry(String id, UUID target, String targetName, String placerName, int coinTier, long amount,
            long bonus, long bonusEndsMs, long placedMs, long endsMs, int hunters) {
        /** What the bounty pays in pieces: a coin tier of -1 counts each unit as one piece. */
        public long worth(long piecesPerCopper, int[] tierValues) {
            // A coinTier of -1 prices each unit at one piece. Any other tier is clamped into the
            // table, so with 4 tier values a tier of 9 reads the last one and -3 reads the first.
            long each = coinTier == -1
                    ? 1L
                    : piecesPerCopper * tierValues[Math.max(0, Math.min(tierValues.length - 1, coinTier))];
            return amount * each;
        }
    }

    private BountySummary() {
    }

    /**
     * The open bounties that have not ended, best paying first.
     *
     * <p>Sorted by worth, then by what runs out first, then by id so two bounties with
     * everything else in common keep their order. The list is capped at {@link #CAP}.</p>
     */
    public static List<Entry> build(MinecraftServer server) {
        long now = Bounties.now();
        long ppc = Bounties.piecesPerCopper();
        int[] tv = tierValues();
        List<Entry> out = new ArrayList<>();
        for (Bounty b : Bounties.open(server)) {
            if (!b.endedBy(now)) out.add(new Entry(b.id, b.target, b.targetName, b.placerName, b.coinTier,
                    b.amount, b.bonus, b.bonusEndsMs, b.placedMs, b.endsMs, b.hunters().size()));
        }
        // Worth is negated so the highest worth sorts first. Ties then go to the earliest end, and
        // then to id.
        out.sort(Comparator.<Entry>comparingLong(e -> -e.worth(ppc, tv))
                .thenComparingLong(Entry::endsMs)
                .thenComparing(Entry::id));
        // Over the cap, only the first CAP rows are kept, as an unmodifiable copy rather than a
        // view of the full list. Otherwise the list built here is returned as it is.
        return out.size() > CAP ? List.copyOf(out.subList(0, CAP)) : out;
    }

    /** The coin tier values, read from {@link CoinTier}. */
    static int[] tierValues() {
        CoinTier[] t = CoinTier.values();
        int[] v = new int[t.length];
        for (int i = 0; i < t.length; i++) v[i] = t[i].value();
        return v;
    }

    private static String key(List<Entry> list) {
        StringBuilder b = new StringBuilder();
        for (Entry e : list) {
            // Only id, hunter count and end go into the signature, and in list order. A change to
            // amount, bonus or notes alone does not trigger a send until forget() is called.
            b.append(e.id()).append(':').append(e.hunters()).append(':').append(e.endsMs()).append(',');
        }
        return b.toString();
    }

    /** Build the tab's list and send it to every player if it changed; true when it changed. */
    public static boolean tick(MinecraftServer server) {
        List<Entry> list = build(server);
        String now = key(list);
        // sent starts as null, so the first tick always sends, even when the list is empty.
        if (now.equals(sent)) return false;
        // The signature is recorded before the size check. An oversized list is therefore logged
        // once and not retried until the list changes.
        sent = now;
        BountySummaryPacket packet = new BountySummaryPacket(Bounties.now(), list);
        if (BSPNetwork.sizeOf(packet, BountySummaryPacket::encode) >= BSPNetwork.MAX_BYTES) {
            BSPCore.LOGGER.error("BSP-Core bounty: the bounty summary is too big to send; not sent");
            return true;
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            BSPNetwork.sendTo(p, packet);
        }
        return true;
    }

    /** Send one player the tab's list. */
    public static void sendTo(ServerPlayer player) {
        // This does not touch sent, so tick() still compares against what it last broadcast.
        BSPNetwork.sendChecked(player, new BountySummaryPacket(Bounties.now(), build(player.f_8924_)),
                BountySummaryPacket::encode, "the bounty summary");
    }

    /** Forget what was sent, so the next tick sends again. */
    public static void forget() {
        // After this, the next tick sends even if the list has not changed.
        sent = null;
    }
}
