package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankResult;
import com.tortavik.bsp_core.bank.BankStamps;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.credit.CreditStore;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.KitLedger;
import com.tortavik.bsp_core.lottery.LotteryPlayer;
import com.tortavik.bsp_core.lottery.LotteryWin;
import com.tortavik.bsp_core.market.NetworkMarket;
import com.tortavik.bsp_core.market.NetworkOrders;
import com.tortavik.bsp_core.shop.CountStore;
import com.tortavik.bsp_core.team.Alliance;
import com.tortavik.bsp_core.team.AllianceLedger;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.totem.NoTotemServers;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The cross-server layer: the shared MySQL or MariaDB database and Redis, chosen by
 * {@code storage.mode} = "mysql" in the server config (settings in {@link NetworkConfig}).
 *
 * <p>In local mode, the default, every job runs on this world's saved data: {@link #enabled()}
 * and {@link #down()} are false, lines go to players online on this server, and the writes meant
 * for other servers are skipped. The shared side is reached only while {@link #enabled()} is
 * true; a call that comes here anyway gets "no answer" (null, false or an "unreachable" key, as
 * its callers take a failure), never an answer the network did not give.</p>
 */
public final class NetworkStorage {

    /** Test hook: sees every line about to be told, before it is delivered or kept. */
    @Nullable public static BiConsumer<UUID, Component> tellWatch;

    /** Whether the shared database answers; only the networked side ever sets it. */
    private static volatile boolean connected;

    private NetworkStorage() {}

    // ---- state ----------------------------------------------------------------------------

    /** Whether network storage is configured ({@code storage.mode} is "mysql"), reachable or not. */
    public static boolean countsWanted() {
        return "mysql".equalsIgnoreCase(BSPConfig.getOr(BSPConfig.STORAGE_MODE, "").trim());
    }

    /** Whether the jobs run on the shared storage now. */
    public static boolean enabled() {
        return countsWanted() && connected;
    }

    /** Configured but unreachable: changes to money are refused until it answers. */
    public static boolean down() {
        return countsWanted() && !connected;
    }

    /** Whether this world's own records were moved into the shared database here. */
    public static boolean migratedHere() {
        return false;
    }

    /** Whether the Redis link to the other servers is listening. */
    public static boolean redisOn() {
        return false;
    }

    // ---- lines to players -----------------------------------------------------------------

    /** Tells a player online on this server. */
    public static void tell(MinecraftServer server, UUID player, Component line) {
        watch(player, line);
        toOnline(server, player, line);
    }

    /** Tells a player online on this server, or keeps the line for their next login. */
    public static void tellOrKeep(MinecraftServer server, UUID player, Component line) {
        watch(player, line);
        if (!toOnline(server, player, line)) LaterMessages.get(server).add(player, line);
    }

    /** {@link #tell}, where a line that cannot be built or told is only logged. */
    public static void tellSafely(MinecraftServer server, UUID player, Supplier<Component> line) {
        try {
            tell(server, player, line.get());
        } catch (RuntimeException e) {
            BSPCore.LOGGER.warn("BSP-Core: a line for {} could not be told: {}", player, e.toString());
        }
    }

    /** {@link #tellOrKeep}, where a line that cannot be built or told is only logged. */
    public static void tellOrKeepSafely(MinecraftServer server, UUID player, Supplier<Component> line) {
        try {
            tellOrKeep(server, player, line.get());
        } catch (RuntimeException e) {
            BSPCore.LOGGER.warn("BSP-Core: a line for {} could not be told or kept: {}", player, e.toString());
        }
    }

    private static void watch(UUID player, Component line) {
        BiConsumer<UUID, Component> w = tellWatch;
        if (w != null) w.accept(player, line);
    }

    /** Whether the player was online here and got the line. */
    private static boolean toOnline(MinecraftServer server, UUID player, Component line) {
        ServerPlayer p = server.m_6846_().m_11259_(player);
        if (p == null) return false;
        p.m_5661_(line, false);
        return true;
    }

    // ---- bank -----------------------------------------------------------------------------

    /** The shared account; null when there is no answer. */
    public static void bankRead(UUID player, Consumer<BankAccount> then) {
        then.accept(null);
    }

    /** The shared log, newest first; null when there is no answer. */
    public static void bankLogRead(UUID player, Consumer<List<BankTransaction>> then) {
        then.accept(null);
    }

    /** A name in the shared directory; null when unknown or there is no answer. */
    public static void bankFind(String name, Consumer<Map.Entry<UUID, String>> then) {
        then.accept(null);
    }

    /** Creates the shared account with the starting pieces once: (inserted now, row or null). */
    public static void bankEnsure(UUID player, String name, long starting, BiConsumer<Boolean, BankAccount> then) {
        then.accept(false, null);
    }

    /** Moves pieces between shared accounts; the result's pieces are the sender's new balance. */
    public static void bankTransfer(UUID from, UUID to, long pieces, Consumer<BankResult> then) {
        then.accept(BankResult.fail("unreachable"));
    }

    /** Sets a shared balance outright; the row after, null when there is no answer. */
    public static void bankSet(UUID player, long pieces, Consumer<BankAccount> then) {
        then.accept(null);
    }

    /**
     * One atomic change of pieces, coins and stamps: (row after, authoritative). A null row with
     * an authoritative answer means short; {@code row.picked} holds the stamp lots taken out.
     */
    public static void bankAdjust(UUID player, long deltaPieces, int[] deltaCoins, BankTransaction row,
                                  @Nullable CoinTier stampTier, @Nullable List<BankStamps.Lot> stampsAdded,
                                  int stampsTaken, @Nullable String team, BiConsumer<BankAccount, Boolean> then) {
        then.accept(null, false);
    }

    /** Writes the settings that are not null to the shared account. */
    public static void bankFlags(UUID player, @Nullable Boolean acceptPay, @Nullable Boolean remoteShops,
                                 @Nullable Boolean remoteMarket, @Nullable Long seenMs) {
        // Nothing is shared in local mode: the world's bank ledger holds them.
    }

    /** Sets an unlock column once: TRUE set now, FALSE already set, null no answer. */
    public static void bankUnlock(UUID player, String column, Consumer<Boolean> then) {
        then.accept(null);
    }

    /** Clears both remote unlocks on every shared account. */
    public static void bankResetRemote() {
        // Nothing is shared in local mode.
    }

    /** Tells the other servers that a shared account changed. */
    public static void bankChanged(UUID player) {
        // No other server in local mode.
    }

    /** Adds a row to the shared log. */
    public static void bankLog(UUID player, BankTransaction row) {
        // Nothing is shared in local mode: the world's bank ledger holds the log.
    }

    public static void bankBoxWrite(UUID player, int slots, long untilMs, String contents) {
        // Nothing is shared in local mode.
    }

    /** The shared box: {@code []} when none is stored, else {@code [Integer slots, Long untilMs, String contents]}; null when there is no answer. */
    public static void bankBoxRead(UUID player, Consumer<Object[]> then) {
        then.accept(null);
    }

    /** Applies refund marks and moves in one transaction; null when there is no answer. */
    public static void bankRefund(List<RefundMark> marks, List<RefundMove> moves, Consumer<Refunded> then) {
        then.accept(null);
    }

    /** Lowers what is left to refund of one log row. */
    public record RefundMark(UUID player, long rowId, long pieces, int coins) {}

    /** One account's change in a refund, with the stamps it gives up and its new log row. */
    public record RefundMove(UUID player, long dPieces, int[] dCoins, @Nullable CoinTier stampTier,
                             int stampTake, BankTransaction row) {}

    /** A refund's answer: "ok", "short" or another key; the log ids and rows after, in move order. */
    public record Refunded(String key, List<Long> logIds, List<BankAccount> after) {}

    // ---- daily reward and season prizes ---------------------------------------------------

    /** Pays the day's reward once on the network. */
    public static void dailyReward(UUID player, int epochDay, long amount, Consumer<Daily> then) {
        then.accept(new Daily("unreachable", 0, -1));
    }

    /** A daily reward's answer: "paid", "already", "unsure" or another key; balance -1 when unknown. */
    public record Daily(String key, long pieces, long balance) {}

    /** Stores prize stacks; false when the database did not take them. */
    public static void prizeAdd(UUID player, List<String> stacks, int season, int place, Consumer<Boolean> then) {
        then.accept(false);
    }

    /** Rows {@code [Long id, String stack, Integer season, Integer place]}; null when there is no answer. */
    public static void prizesRead(UUID player, Consumer<List<Object[]>> then) {
        then.accept(null);
    }

    /** Writes back what is left of taken prize rows ("" for an emptied one). */
    public static void prizesTaken(UUID player, Map<Long, String> left) {
        // Only reached with network storage on.
    }

    // ---- totems carried onto servers without totem placement ----------------------------

    /** Keeps stacks for the player's next login on any server. */
    public static void addPending(UUID player, List<String> stacks) {
        // Only reached with network storage on.
    }

    /** Asks the server of that spot to place the player's kept totems back. */
    public static void requestTotemReturn(UUID player, NoTotemServers.Spot spot) {
        // Only reached with network storage on.
    }

    /** Where the player last stood on a server with totem placement; null when unknown or no answer. */
    public static void readTotemSpot(UUID player, Consumer<NoTotemServers.Spot> then) {
        then.accept(null);
    }

    public static void saveTotemSpot(UUID player, NoTotemServers.Spot spot) {
        // Only reached with network storage on.
    }

    // ---- kits -----------------------------------------------------------------------------

    /** The other servers of the network, by id. */
    public static Collection<String> knownServers() {
        return List.of();
    }

    /** Whether the kit definitions were read; in local mode the world's kit ledger holds them all. */
    public static boolean kitsRead() {
        return true;
    }

    public static void kitWrite(Kit kit) {
        // Nothing is shared in local mode: the world's kit ledger holds it; the same for the kit writes below.
    }

    public static void kitDelete(String id) {
    }

    public static void kitTaken(String id, String by, long ms) {
    }

    public static void kitRedeem(UUID player, KitLedger.Redeem row) {
    }

    public static void kitRedeemReset(UUID player, @Nullable String kit) {
    }

    /** Claims a first-join grant network-wide; in local mode the world's ledger, already marked, is the only one. */
    public static void kitRedeemClaim(UUID player, KitLedger.Redeem row, Consumer<Boolean> won) {
        won.accept(true);
    }

    /** Reads the player's redeem rows from the shared store, then runs {@code then}; in local mode they are here. */
    public static void kitRedeemsReload(UUID player, @Nullable Runnable then) {
        if (then != null) then.run();
    }

    /** Whether the player's redeem rows here are fresh; in local mode they are the only ones. */
    public static void kitRedeemsFresh(UUID player, Consumer<Boolean> then) {
        then.accept(true);
    }

    /** How many totems the player holds on the other servers; null when there is no answer. */
    public static void totemsElsewhere(UUID player, Consumer<Integer> then) {
        then.accept(null);
    }

    // ---- steal-backs ----------------------------------------------------------------------

    /** Shares that the player lost this totem this season. */
    public static void totemLost(UUID owner, UUID totem, int season) {
        // Nothing is shared in local mode: the world's steal-back records hold it.
    }

    /** Shares the player's steal-back watch, running for that many seconds. */
    public static void stealWatch(UUID player, long seconds) {
        // Nothing is shared in local mode.
    }

    // ---- lottery and shared state ---------------------------------------------------------

    public static void lotterySeen(LotteryPlayer player, boolean ranksKnown) {
        // Only reached with network storage on.
    }

    /** Everyone seen since then; null when there is no answer. */
    public static void lotteryPlayers(long sinceMs, Consumer<List<LotteryPlayer>> then) {
        then.accept(null);
    }

    /** Claims the draw network-wide: TRUE claimed, FALSE a live claim elsewhere, null no answer. */
    public static void lotteryClaim(String draw, long nowMs, long staleMs, Consumer<Boolean> then) {
        then.accept(null);
    }

    public static void lotteryRelease(String draw) {
        // Only reached with network storage on.
    }

    /** Pays the whole shared pot to the winner in one transaction. */
    public static void lotteryPayout(LotteryWin win, Consumer<Payout> then) {
        then.accept(new Payout("unreachable", 0, -1));
    }

    /** A payout's answer: "ok", "unsure" or a reason; the pieces paid and the winner's balance after. */
    public record Payout(String key, long pieces, long winnerPieces) {}

    /** Tells the other servers about a draw ("start|...", "won|...", "fail|..."). */
    public static void publishLottery(String payload) {
        // No other server in local mode; the caller shows it here.
    }

    /** A shared state value, "" when absent; null when there is no answer. */
    public static void readStateKey(String key, Consumer<String> then) {
        then.accept(null);
    }

    /** Whether the shared state value was written. */
    public static void writeStateKey(String key, String value, Consumer<Boolean> then) {
        then.accept(false);
    }

    // ---- market and orders ----------------------------------------------------------------

    /** The network market, null when not networked. */
    @Nullable
    public static NetworkMarket market() {
        return null;
    }

    /** The network buy orders, null when not networked. */
    @Nullable
    public static NetworkOrders orders() {
        return null;
    }

    // ---- store credit ---------------------------------------------------------------------

    /** A task on the shared store credit records. */
    public interface CreditWork<T> {
        T run(CreditStore store) throws Exception;
    }

    /** Runs a task on the shared credit store and publishes {@code notice}; {@code then} gets null on failure. */
    public static <T> void credit(String what, CreditWork<T> work, @Nullable String notice, Consumer<T> then) {
        then.accept(null);
    }

    // ---- shops ----------------------------------------------------------------------------

    /** A task on the shared shop counts. */
    public interface CountWork<T> {
        T run(CountStore store) throws Exception;
    }

    /** Runs a task on the shared shop counts; {@code then} gets null on failure. */
    public static <T> void shopCounts(String what, CountWork<T> work, @Nullable String notifyShop, Consumer<T> then) {
        then.accept(null);
    }

    /** Tells the other servers that a shop's draw changed. */
    public static void tellShopCount(String shop) {
        // No other server in local mode.
    }

    public static void shopWrite(String id, String name, String snbt) {
        // Nothing is shared in local mode: the world's shop ledger holds it.
    }

    public static void shopDelete(String id) {
        // Nothing is shared in local mode.
    }

    // ---- teams and alliances --------------------------------------------------------------

    /** A player online on another server of the network, where they were last placed. */
    public record OnlinePlayer(UUID id, String name, String server, String dim, int x, int y, int z, long posMs) {}

    /** The player, when online on another server. */
    public static Optional<OnlinePlayer> onlineElsewhere(UUID player) {
        return Optional.empty();
    }

    /** Everyone online on the other servers. */
    public static List<OnlinePlayer> playersElsewhere() {
        return List.of();
    }

    /** Sends a team envelope to another server; whether it was accepted. */
    public static boolean teamInvite(String server, CompoundTag message) {
        return false;
    }

    /** Sends an alliance envelope to another server; whether it was accepted. */
    public static boolean allianceInvite(String server, CompoundTag message) {
        return false;
    }

    /** Loads a team from the shared store. */
    public static void teamReload(UUID team) {
        // Nothing is shared in local mode: this world's team ledger is the whole truth.
    }

    public static void teamWrite(Team team) {
        // Nothing is shared in local mode; the same for the team writes below.
    }

    /** Takes a seat in the shared team: TRUE seated, FALSE refused (full), null no answer. */
    public static void teamJoin(UUID team, UUID player, Team.Member member, int maxMembers, Consumer<Boolean> then) {
        then.accept(null);
    }

    public static void teamMember(UUID team, UUID player, Team.Member member) {
    }

    public static void teamLeft(UUID team, UUID player) {
    }

    public static void teamDelete(UUID team) {
    }

    public static void teamMessage(UUID team, Team.Message message, int historySize) {
    }

    /** Records whether a team member is online on this server. */
    public static void teamOnline(UUID player, boolean online) {
    }

    /** Loads an alliance from the shared store. */
    public static void allianceReload(UUID alliance) {
        allianceReload(alliance, false);
    }

    /** Loads an alliance from the shared store; {@code own} when it follows our own write. */
    public static void allianceReload(UUID alliance, boolean own) {
        // Nothing is shared in local mode: this world's alliance ledger is the whole truth.
    }

    /** Takes a seat in the shared alliance (creating it when given): TRUE, FALSE refused, null no answer. */
    public static void allianceJoin(@Nullable Alliance created, UUID alliance, UUID team, Alliance.Seat seat,
                                    int maxTeams, Consumer<Boolean> then) {
        then.accept(null);
    }

    public static void allianceLeave(UUID alliance, UUID team) {
        // Nothing is shared in local mode; the same for the alliance writes below.
    }

    public static void allianceDelete(UUID alliance) {
    }

    public static void allianceSeat(UUID alliance, UUID team, Alliance.Seat seat) {
    }

    public static void allianceWaits(List<AllianceLedger.Wait> waits) {
    }

    public static void allianceFormers(List<AllianceLedger.Former> formers) {
    }

    public static void allianceFormerSpend(UUID team) {
    }

    public static void allianceMessage(UUID alliance, Alliance.Message message, int historySize) {
    }

    public static void allianceRead(UUID alliance, UUID player, int readSeq) {
    }

    /** Hands a broken alliance's card to the other servers. */
    public static void allianceBroken(CompoundTag card) {
        // No other server in local mode.
    }
}
