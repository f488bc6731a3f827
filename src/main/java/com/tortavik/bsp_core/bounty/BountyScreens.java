package com.tortavik.bsp_core.bounty;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BountyPlayersPacket;
import com.tortavik.bsp_core.network.BountyViewPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Server side of the Bounty Board screen: remembers which board each player
 * opened, checks they are still near it, handles their actions and sends the
 * view back.
 */
public final class BountyScreens {
    private BountyScreens() { }

    /** How far from the board a player may be and still use it. */
    public static final double REACH = 8.0;

    /** Most rows sent in one view. */
    public static final int MAX_ROWS = 200;

    /** Pages of the board screen. */
    public static final int PAGE_BOARD = 0;
    public static final int PAGE_HUNTS = 1;
    public static final int PAGE_MINE = 2;
    public static final int PAGE_PLACE = 3;

    /** Row flags. */
    public static final int ACCEPTED = 0x1;
    public static final int MINE = 0x2;

    // Opens --------------------------------------------------------------

    /** Which board each player last opened. */
    private static final Map<UUID, GlobalPos> OPEN_AT = new ConcurrentHashMap<>();

    /** Records the board and sends the first view on the page it was opened for. */
    public static void open(ServerPlayer player, BountyBoardBlock.Opening at) {
        // The board recorded here is what near() checks on every later action and search.
        OPEN_AT.put(player.m_20148_(), at.board());
        int page = switch (at.key()) {
            case PLACE -> PAGE_PLACE;
            case HUNTS -> PAGE_HUNTS;
            // Any other opening key lands on the main board page.
            default -> PAGE_BOARD;
        };
        send(player, page, "", true);
    }

    /** Checked on every action: same dimension, the board is still there, and within reach. */
    public static boolean near(ServerPlayer player) {
        GlobalPos at = OPEN_AT.get(player.m_20148_());
        // Null when no board was opened or it was forgotten at logout; another dimension fails
        // even with matching coordinates.
        if (at == null || !player.m_9236_().m_46472_().equals(at.m_122640_())) return false;
        // A broken or replaced board ends use of the screen.
        if (!(player.m_9236_().m_8055_(at.m_122646_()).m_60734_() instanceof BountyBoardBlock)) {
            return false;
        }
        // Squared distances avoid a square root: a reach of 8 blocks compares against 64.
        return player.m_20182_().m_82557_(at.m_122646_().m_252807_()) <= REACH * REACH;
    }

    /** Drops what is remembered about a player's open board and queued search. */
    public static void forget(UUID player) {
        OPEN_AT.remove(player);
        // An entry in SEARCHING is left for the in-flight lookup to clear when its answer arrives.
        NEXT_SEARCH.remove(player);
    }

    public static void openedAt(UUID player, GlobalPos at) {
        OPEN_AT.put(player, at);
    }

    // Actions ------------------------------------------------------------

    public enum Action { REFRESH, ACCEPT, ABANDON, CANCEL, COLLECT }

    /** One press from the screen; answered with a fresh view carrying the result key. */
    public static void act(ServerPlayer player, Action action, String id, int page) {
        MinecraftServer server = player.f_8924_;
        if (!near(player)) {
            // A refused action still sends a view so the screen shows the "far" result.
            send(player, page, "far", false);
            return;
        }
        UUID me = player.m_20148_();
        String name = player.m_36316_().getName();
        switch (action) {
            case REFRESH -> send(player, page, "", false);
            case ACCEPT -> Bounties.accept(server, me, name, id,
                    r -> send(player, page, r.key(), false));
            case ABANDON -> Bounties.abandon(server, me, id,
                    r -> send(player, page, r.key(), false));
            case CANCEL -> Bounties.cancel(server, me, id,
                    r -> send(player, page, r.key(), false));
            // "collect_full" passes through unchanged; any other key becomes "collected" on
            // success and "unreachable" otherwise.
            case COLLECT -> Market.collect(server, player, r -> send(player, page,
                    r.key().equals("collect_full") ? "collect_full"
                            : (r.ok() ? "collected" : "unreachable"), false));
        }
    }

    /** Places a bounty on a player picked from the list. The target's id and
     *  name are checked against a fresh lookup rather than taken from the request. */
    public static void place(ServerPlayer player, Bounties.Ask ask) {
        MinecraftServer server = player.f_8924_;
        if (!near(player)) {
            send(player, PAGE_PLACE, "far", false);
            return;
        }
        Bounties.knownPlayers(server, ask.targetName(), list -> {
            // The lookup answers through a callback, by which time the player may have gone or
            // walked away, so both are checked again.
            if (player.m_9232_() || !near(player)) return;
            // The requested id must match a known player whose name matches ignoring case.
            Bounties.Known known = list.stream()
                    .filter(k -> k.id().equals(ask.target())
                            && k.name().equalsIgnoreCase(ask.targetName()))
                    .findFirst().orElse(null);
            if (known == null) {
                send(player, PAGE_PLACE, "unknown", false);
                return;
            }
            // The looked-up id and name replace the requested ones; the rest of the request is
            // kept as sent.
            Bounties.Ask checked = new Bounties.Ask(known.id(), known.name(),
                    ask.coinTier(), ask.amount(), ask.bonus(), ask.bonusWithinMs(),
                    ask.durationMs(), ask.notes());
            Bounties.place(server, player, checked,
                    r -> send(player, r.ok() ? PAGE_MINE : PAGE_PLACE, r.key(), false));
        });
    }

    // The picker ---------------------------------------------------------

    /** One player offered to the placing screen. */
    public record Pick(UUID id, String name, boolean online, String refusal) {
    }

    /** Players with a lookup in flight; only one runs at a time per player. */
    private static final Map<UUID, String> SEARCHING = new ConcurrentHashMap<>();

    /** The search to run once the current lookup finishes; the latest one wins. */
    private static final Map<UUID, String> NEXT_SEARCH = new ConcurrentHashMap<>();

    public static void players(ServerPlayer player, String search) {
        MinecraftServer server = player.f_8924_;
        UUID me = player.m_20148_();
        if (!near(player)) return;

        // While a lookup runs, only the latest search is queued; earlier queued ones are
        // overwritten and never run.
        if (SEARCHING.containsKey(me)) {
            NEXT_SEARCH.put(me, search);
            return;
        }
        SEARCHING.put(me, search);
        Bounties.knownPlayers(server, search, list -> {
            // Cleared first so the queued search below can start its own lookup.
            SEARCHING.remove(me);
            if (!player.m_9232_()) {
                List<Pick> out = new ArrayList<>();
                for (Bounties.Known k : list) {
                    String why = Bounties.targetRefusal(server, me, k.id(), k.name());
                    // No refusal is sent as an empty string.
                    out.add(new Pick(k.id(), k.name(), k.online(),
                            why == null ? "" : why));
                }
                BSPNetwork.sendChecked(player, new BountyPlayersPacket(search, out),
                        BountyPlayersPacket::encode, "the Bounty Board player list");
            }
            // Run the queued search, unless the player has gone.
            String next = NEXT_SEARCH.remove(me);
            // The queued search goes through players() again, so the reach check and queueing
            // apply to it too.
            if (next != null && !player.m_9232_()) players(player, next);
        });
    }

    // The view -----------------------------------------------------------

    public record Row(String id, UUID target, String targetName, String placerName,
                      int coinTier, long amount, long bonus, long bonusEndsMs,
                      long placedMs, long endsMs, int hunters, int flags,
                      /** The placer's notes; only sent to the placer and accepted hunters. */
                      String notes,
                      /** Why the viewer could not hunt this row right now; empty
                          when nothing stands in the way. See
                          {@link Bounties#hunterRefusal}. */
                      String refusal) {

        public boolean accepted() { return (flags & ACCEPTED) != 0; }
        public boolean mine() { return (flags & MINE) != 0; }
    }

    /** Limits and balances the placing screen checks against. */
    public record Rules(long pieces,
                        int[] coins,
                        int feePercent,
                        long minPieces,
                        int maxDays,
                        int notesMax,
                        int maxOpen,
                        int maxAccepted,
                        int open,
                        int accepted,
                        long piecesPerCopper,
                        // Value of each coin tier.
                        int[] tierValues) {
    }

    /** The viewer's balance, coins in their inventory per tier, and the placing limits. */
    public static Rules rules(MinecraftServer server, ServerPlayer player) {
        int[] coins = new int[CoinTier.values().length];
        // Coins are counted over every inventory slot and summed per tier.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            for (CoinTier t : CoinTier.values()) {
                if (s.m_150930_(t.coin())) coins[t.ordinal()] += s.m_41613_();
            }
        }
        UUID me = player.m_20148_();
        return new Rules(Bank.pieces(server, me), coins,
                BSPConfig.getOr(BSPConfig.MARKET_TAX_PERCENT, 5),
                Bounties.minPieces(), Bounties.maxDays(), Bounties.notesMax(),
                Bounties.maxOpen(), Bounties.maxAccepted(),
                Bounties.placedBy(server, me).size(),
                Bounties.huntedBy(server, me).size(),
                Bounties.piecesPerCopper(), BountySummary.tierValues());
    }

    /** The rows for one viewer: their own and accepted bounties first, then the
     *  summary's bounties, up to {@link #MAX_ROWS}. */
    public static List<Row> rows(MinecraftServer server, UUID viewer) {
        long now = Bounties.now();
        List<Row> out = new ArrayList<>();

        Set<String> seen = new HashSet<>();
        // The viewer's own and accepted bounties are added without the MAX_ROWS check; the cap
        // only limits the summary rows that follow.
        for (Bounty b : Bounties.open(server)) {
            // Bounties already past their end are skipped even while still listed as open.
            if (b.endedBy(now)) continue;
            if (!b.placer.equals(viewer) && !b.hasHunter(viewer)) continue;
            out.add(row(server, b, viewer));
            seen.add(b.id);
        }
        for (BountySummary.Entry e : BountySummary.build(server)) {
            if (out.size() >= MAX_ROWS) break;
            // Bounties already shown from the first loop are not repeated.
            if (seen.contains(e.id())) continue;
            // Each summary entry is looked up again so the row shows current data; entries no
            // longer found are skipped.
            Bounty b = Bounties.find(server, e.id()).orElse(null);
            if (b == null || b.endedBy(now)) continue;
            out.add(row(server, b, viewer));
        }
        return out;
    }

    private static Row row(MinecraftServer server, Bounty b, UUID viewer) {
        // A viewer who is both placer and hunter gets both flags, 0x3.
        int flags = (b.hasHunter(viewer) ? ACCEPTED : 0) | (b.placer.equals(viewer) ? MINE : 0);
        String refusal = Bounties.hunterRefusal(server, b, viewer);
        return new Row(b.id, b.target, b.targetName, b.placerName, b.coinTier,
                b.amount, b.bonus, b.bonusEndsMs, b.placedMs, b.endsMs,
                b.hunters().size(), flags,
                // Notes only go to the placer and the bounty's hunters.
                flags != 0 ? b.notes : "",
                refusal == null ? "" : refusal);
    }

    /** Sends the whole view: rows, the player's pending market collection and the rules. */
    public static void send(ServerPlayer player, int page, String result, boolean open) {
        MinecraftServer server = player.f_8924_;
        // The view is rebuilt in full on every send: rows, pending collection and rules together.
        BountyViewPacket packet = new BountyViewPacket(Bounties.now(), page, open, result,
                rows(server, player.m_20148_()), Market.store(server).peekCollect(server, player.m_20148_()),
                rules(server, player));
        BSPNetwork.sendChecked(player, packet, BountyViewPacket::encode, "the Bounty Board view");
    }

    @Nullable
    public static GlobalPos openAt(UUID player) {
        return OPEN_AT.get(player);
    }

}
