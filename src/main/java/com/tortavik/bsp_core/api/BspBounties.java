package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.market.Market;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * The bounties API: open bounties, history, the player picker, the rules and staff operations.
 *
 * <p>Everything is exchanged as strings and small records.
 */
public final class BspBounties {
    private BspBounties() {}

    /**
     * A hunt accepted on a bounty.
     *
     * @param id         who is hunting
     * @param name       their name
     * @param acceptedMs when they accepted
     */
    public record Hunter(UUID id, String name, long acceptedMs) {}

    /**
     * One bounty as a client sees it: a snapshot, not a live view — read it again to watch it change.
     *
     * @param id          its handle
     * @param target      who it is on, by uuid
     * @param targetName  their name
     * @param placer      who filed it, by uuid
     * @param placerName  their name
     * @param coinTier    the reward's coin tier, or -1 when it is plain money
     * @param amount      the reward
     * @param bonus       the bonus, in the same units as {@code amount}
     * @param bonusEndsMs the moment the bonus runs out
     * @param fee         the tax withheld at filing
     * @param placedMs    when it was filed
     * @param endsMs      when it runs out
     * @param notes       free text saying more
     * @param serverId    where it lives
     * @param hunters     the hunts running on it
     */
    public record Info(String id, UUID target, String targetName, UUID placer, String placerName, int coinTier,
            long amount, long bonus, long bonusEndsMs, long fee, long placedMs, long endsMs,
            String notes, String serverId, List<Hunter> hunters) {
        /** Whether the reward is coins rather than plain money. */
        public boolean coins() { return coinTier >= 0; }
    }

    /**
     * A closed bounty as a client sees it: the bounty as it stood, and how it went.
     *
     * @param bounty     how it stood when it closed
     * @param ending     how it closed
     * @param closedMs   the moment it closed
     * @param hunter     who claimed it, by uuid, if it was claimed
     * @param hunterName who claimed it
     * @param by         who closed it
     * @param bonusPaid  whether the bonus was paid
     */
    public record Closed(Info bounty, String ending, long closedMs, @Nullable UUID hunter, String hunterName,
            String by, boolean bonusPaid) {}

    /**
     * One player the terminal's picker can show.
     *
     * @param id      their uuid
     * @param name    their name
     * @param online  whether they are here right now
     * @param refusal why a bounty on them is not allowed, or null
     */
    public record Player(UUID id, String name, boolean online, @Nullable String refusal) {}

    /**
     * The local server's bounty rules as a client sees them.
     *
     * @param minPieces       the smallest a bounty may be worth
     * @param maxPieces       the largest a bounty may be worth
     * @param maxCoins        the largest coin amount a coin bounty may carry
     * @param maxDays         how many days a bounty may run
     * @param minDurationMs   the shortest a filed bounty may run
     * @param notesMax        the notes limit, in characters
     * @param maxOpen         how many open bounties one player may have filed at once
     * @param maxAccepted     how many hunts one player may run at once
     * @param taxPercent      the filing tax, as a whole percent — 0 with taxes switched off
     * @param piecesPerCopper the piece value of the bottom coin tier
     */
    public record Rules(long minPieces, long maxPieces, long maxCoins, int maxDays, long minDurationMs, int notesMax,
            int maxOpen, int maxAccepted, int taxPercent, long piecesPerCopper) {
        /** The longest a filed bounty may run. */
        public long maxDurationMs() { return maxDays * Bounties.DAY_MS; }
        /** The tax withheld on filing a bounty of this value, rounded up — 0 with taxes off. */
        public long fee(long value) {
            // Rounds up by adding 99 before dividing. A value of 250 at 3% gives (750 + 99) / 100
            // = 8, where 7.5 is exact.
            return taxPercent > 0 && value > 0 ? Math.max(1, (value * taxPercent + 99) / 100) : 0;
        }
    }

    /**
     * The outcome of an operation.
     *
     * @param key     what happened
     * @param bounty  the bounty the operation produced or acted on, when there is one
     */
    public record Result(String key, @Nullable Info bounty) { public boolean ok() { return key.equals("ok"); } }

    /** The id this API passes as the asker when checking bounty targets. */
    public static final UUID SERVER = Bounties.SERVER;

    /**
     * The hunters are copied into an unmodifiable list, so the Info is a snapshot and won't follow
     * later hunts.
     */
    static Info info(Bounty b) {
        List<Hunter> hs = new ArrayList<>();
        b.hunters().forEach(h -> hs.add(new Hunter(h.id(), h.name(), h.acceptedMs())));
        return new Info(b.id, b.target, b.targetName, b.placer, b.placerName, b.coinTier, b.amount, b.bonus,
                b.bonusEndsMs, b.fee, b.placedMs, b.endsMs, b.notes, b.server, List.copyOf(hs));
    }

    /**
     * A result without a bounty keeps a null bounty.
     */
    private static Result result(Bounties.Result r) { return new Result(r.key(), r.bounty() == null ? null : info(r.bounty())); }

    /** The open bounties: a bounty that has run out is not open, even before it is removed. */
    public static List<Info> open(MinecraftServer server) {
        // One clock reading is used for every bounty, so they are all judged against the same
        // moment.
        long now = Bounties.now();
        return Bounties.open(server).stream().filter(b -> !b.endedBy(now)).map(BspBounties::info).toList();
    }

    /** One bounty by its handle. */
    public static Optional<Info> find(MinecraftServer server, String id) { return Bounties.find(server, id).map(BspBounties::info); }

    /** Every bounty on one player. */
    public static List<Info> on(MinecraftServer server, UUID target) {
        // Unlike open, this doesn't filter out bounties that have run out but are not yet removed.
        // The same holds for placedBy and huntedBy.
        return Bounties.on(server, target).stream().map(BspBounties::info).toList();
    }

    /** One player's filings. */
    public static List<Info> placedBy(MinecraftServer server, UUID placer) {
        return Bounties.placedBy(server, placer).stream().map(BspBounties::info).toList();
    }

    /** The bounties one player is hunting. */
    public static List<Info> huntedBy(MinecraftServer server, UUID hunter) {
        return Bounties.huntedBy(server, hunter).stream().map(BspBounties::info).toList();
    }

    /** The closed bounties. */
    public static List<Closed> history(MinecraftServer server) {
        List<Closed> out = new ArrayList<>();
        for (BountyStore.Closed c : Bounties.history(server))
            out.add(new Closed(info(c.bounty()), c.ending().name(), c.closedMs(), c.hunter(),
                    c.hunterName(), c.by(), c.bonusPaid()));
        return out;
    }

    /**
     * The known players matching a search, each marked with why a bounty on them would be refused, if it would.
     */
    public static void players(MinecraftServer server, String search, Consumer<List<Player>> then) {
        // Each refusal is checked with SERVER as the asker, not the player doing the search. It is
        // worked out once for every listed player.
        Bounties.knownPlayers(server, search, list -> then.accept(list.stream()
                .map(k -> new Player(k.id(), k.name(), k.online(),
                Bounties.targetRefusal(server, SERVER, k.id(), k.name()))).toList()));
    }

    /** The local server's values of money and limits. */
    public static Rules rules(MinecraftServer server) {
        // The top value of 1000000000000, the coin cap of 100000 and the one-hour minimum of
        // 3600000 ms are Bounties' fixed values. The other limits come from its settings, and the
        // tax percent is the market's.
        return new Rules(Bounties.minPieces(), Bounties.MAX_PIECES, Bounties.MAX_COINS, Bounties.maxDays(),
                Bounties.HOUR_MS, Bounties.notesMax(), Bounties.maxOpen(), Bounties.maxAccepted(),
                Market.taxPercent(), Bounties.piecesPerCopper());
    }

    /** Why a bounty on this player would be refused, or null when it would not. */
    public static @Nullable String targetRefusal(MinecraftServer server, UUID target, String name) {
        // SERVER stands in as the asker, matching the picker in players.
        return Bounties.targetRefusal(server, SERVER, target, name);
    }

    /**
     * Files a bounty as staff. Any negative coin tier becomes -1, a plain-money reward, and null
     * notes become an empty string.
     */
    public static void add(MinecraftServer server, String by, UUID target, String targetName, int coinTier,
            long amount, long bonus, long bonusWithinMs, long durationMs, String notes, Consumer<Result> then) {
        Bounties.addByStaff(server, by, new Bounties.Ask(target, targetName, coinTier < 0 ? -1 : coinTier,
                amount, bonus, bonusWithinMs, durationMs, notes == null ? "" : notes), r -> then.accept(result(r)));
    }

    /**
     * Removes a bounty as staff; refund picks whether its money goes back. The outcome arrives as
     * a Result.
     */
    public static void remove(MinecraftServer server, String id, boolean refund, String by, Consumer<Result> then) {
        Bounties.removeByStaff(server, id, refund, by, r -> then.accept(result(r)));
    }

    /**
     * Lengthens a bounty by addMs as staff; by names who did it.
     */
    public static void extend(MinecraftServer server, String id, long addMs, String by, Consumer<Result> then) {
        Bounties.extendByStaff(server, id, addMs, by, r -> then.accept(result(r)));
    }

    /** Blanks a bounty's notes. */
    public static void blankNotes(MinecraftServer server, String id, String by, Consumer<Result> then) {
        Bounties.blankNotes(server, id, by, r -> then.accept(result(r)));
    }
}
