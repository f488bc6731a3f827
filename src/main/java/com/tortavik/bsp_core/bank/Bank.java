package com.tortavik.bsp_core.bank;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.coin.CoinStamp;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BankStatePacket;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.team.Team;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Bank balance rules. Pieces are an integer; coin values are configured
 * multiples of it.
 *
 * When network storage is enabled the database is authoritative and the
 * local ledger mirrors what it answers. When the database is down, money
 * changes are refused outright. Without network storage the local ledger
 * is the wallet.
 */
public final class Bank {

    private Bank() {}

    public static BankAccount account(MinecraftServer server, UUID player) {
        return BankLedger.get(server).account(player);
    }

    /** The locally stored balance in pieces. */
    public static long pieces(MinecraftServer server, UUID player) {
        return account(server, player).pieces;
    }

    public static long piecesPerCoin(CoinTier tier) {
        // The tier value is widened to long before multiplying, so a large configured ratio cannot
        // overflow int. If the setting is unavailable, the default of 1000 is used; a tier worth 9
        // would then be 9,000 pieces.
        return (long) tier.value() * BSPConfig.getOr(BSPConfig.BANK_PIECES_PER_COPPER, 1000);
    }

    /** What a coin costs to buy: its conversion value plus the configured markup percent. */
    public static long coinSalePrice(CoinTier tier) {
        // Multiplying before dividing keeps the percent exact up to the final truncation. For
        // example, 1,000 pieces at 25% gives 1,000 × 125 / 100 = 1,250, while a 1-piece coin stays
        // at 1.
        return piecesPerCoin(tier) * (100 + BSPConfig.getOr(BSPConfig.BANK_COIN_MARKUP_PERCENT, 25)) / 100L;
    }

    public static String format(long pieces) {
        return String.format(Locale.ROOT, "%,d", pieces);
    }

    public static String serverId() {
        // Every history row is stamped with this. Without network storage it is always "local",
        // whatever the configured id.
        return NetworkStorage.enabled() ? BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "server") : "local";
    }

    // --- history / identity -----------------------------------------------------------------

    /** The player's transaction log; with network storage it is refreshed from the database first. */
    public static void log(MinecraftServer server, UUID player, Consumer<List<BankTransaction>> then) {
        if (!NetworkStorage.enabled()) {
            then.accept(BankLedger.get(server).log(player));
            return;
        }
        NetworkStorage.bankLogRead(player, log -> {
            // A null answer means the read failed. The local log is then left as it was and is
            // still handed over.
            if (log != null) BankLedger.get(server).replaceLog(player, log);
            then.accept(BankLedger.get(server).log(player));
        });
    }

    /** Like {@link #log}, but with network storage hands over the database's list as read (null if the read failed). */
    public static void logFresh(MinecraftServer server, UUID player, Consumer<List<BankTransaction>> then) {
        if (!NetworkStorage.enabled()) {
            then.accept(BankLedger.get(server).log(player));
            return;
        }
        NetworkStorage.bankLogRead(player, log -> {
            // Unlike log, the caller sees the null, so it can tell a failed read from an empty
            // history.
            if (log != null) BankLedger.get(server).replaceLog(player, log);
            then.accept(log);
        });
    }

    // --- registration -----------------------------------------------------------------------

    /** Records the player's name and grants the starting balance once; reports whether it was granted. */
    public static void ensure(MinecraftServer server, UUID player, String name, Consumer<Boolean> then) {
        BankLedger ledger = BankLedger.get(server);
        BankAccount local = ledger.account(player);
        // The name is stored before any storage check, so it is recorded even when the grant is
        // refused.
        local.name = name;
        ledger.m_77762_();

        long starting = BSPConfig.getOr(BSPConfig.BANK_STARTING_PIECES, 500);
        // Storage unreachable: no grant now.
        if (NetworkStorage.down()) {
            then.accept(false);
            return;
        }
        if (!NetworkStorage.enabled()) {
            // The granted flag is what makes the local welcome grant happen only once per account.
            if (local.granted) { then.accept(false); return; }
            local.granted = true;
            local.pieces += starting;
            ledger.record(player, tx(BankTransaction.Type.GRANT, "Shatter Bank", "welcome", starting));
            then.accept(true);
            return;
        }
        // With network storage, the database's inserted answer alone decides the grant; the local
        // granted flag is not consulted.
        NetworkStorage.bankEnsure(player, name, starting, (inserted, row) -> {
            // A null row leaves the local mirror untouched, but inserted is still reported and
            // recorded.
            if (row != null) {
                local.copyMoneyFrom(row);
                local.name = name;
                ledger.m_77762_();
            }
            if (inserted) {
                record(server, player, tx(BankTransaction.Type.GRANT, "Shatter Bank", "welcome", starting));
            }
            then.accept(inserted);
        });
    }

    // --- what physically moved: deposits, withdrawals, trade payouts ------------------------

    public static void give(MinecraftServer server, UUID player, long pieces,
                            BankTransaction.Type type, String with, String detail,
                            Consumer<BankResult> then) {
        give(server, player, pieces, type, with, detail, "", "", then);
    }

    /** Credits pieces; a non-positive amount fails with "amount". */
    public static void give(MinecraftServer server, UUID player, long pieces,
                            BankTransaction.Type type, String with, String detail,
                            String shopId, String itemId, Consumer<BankResult> then) {
        if (pieces <= 0) { then.accept(BankResult.fail("amount")); return; }
        adjust(server, player, pieces, null, tx(type, with, detail, pieces, shopId, itemId), then);
    }

    public static void take(MinecraftServer server, UUID player, long pieces,
                            BankTransaction.Type type, String with, String detail,
                            Consumer<BankResult> then) {
        take(server, player, pieces, type, with, detail, "", "", then);
    }

    /** Fails with "short" when the balance is too low. */
    public static void take(MinecraftServer server, UUID player, long pieces,
                            BankTransaction.Type type, String with, String detail,
                            String shopId, String itemId, Consumer<BankResult> then) {
        if (pieces <= 0) { then.accept(BankResult.fail("amount")); return; }
        // The amount is negated here so that adjust always receives a signed delta.
        adjust(server, player, -pieces, null, tx(type, with, detail, -pieces, shopId, itemId), then);
    }

    /**
     * Moves pieces from one account to another. Fails with "short" when the
     * sender cannot cover it, "refused" when the recipient switched off
     * incoming payments.
     */
    public static void transfer(MinecraftServer server, UUID from, UUID to, long amount,
                                Consumer<BankResult> then) {
        if (amount <= 0) { then.accept(BankResult.fail("amount")); return; }
        // Paying oneself is refused before any lookup or storage call.
        if (from.equals(to)) { then.accept(BankResult.fail("self")); return; }
        BankLedger ledger = BankLedger.get(server);
        // Both names are resolved up front because the history rows on both sides need them,
        // including inside the async callback.
        String fromName = nameOf(server, from);
        String toName = nameOf(server, to);
        if (NetworkStorage.down()) {
            then.accept(BankResult.fail("unreachable"));
            return;
        }
        if (!NetworkStorage.enabled()) {
            BankAccount sender = ledger.account(from);
            BankAccount recipient = ledger.account(to);
            // The refusal is checked before the balance, so a recipient who turned off payments
            // reports "refused" even when the sender is also short.
            if (!recipient.acceptPay) { then.accept(BankResult.fail("refused")); return; }
            if (sender.pieces < amount) { then.accept(BankResult.fail("short")); return; }
            sender.pieces -= amount;
            recipient.pieces += amount;
            ledger.record(from, tx(BankTransaction.Type.PAID, toName, "", -amount));
            ledger.record(to, tx(BankTransaction.Type.RECEIVED, fromName, "", amount));
            tellReceived(server, to, fromName, amount);
            then.accept(BankResult.ok(sender.pieces));
            return;
        }
        NetworkStorage.bankTransfer(from, to, amount, result -> {
            if (result.ok()) {
                // Only the sender's mirror is set from the answer. The recipient's mirror catches
                // up through the refresh below.
                ledger.account(from).pieces = result.pieces();
                ledger.m_77762_();
                record(server, from, tx(BankTransaction.Type.PAID, toName, "", -amount));
                record(server, to, tx(BankTransaction.Type.RECEIVED, fromName, "", amount));
                refresh(server, to);
                tellReceived(server, to, fromName, amount);
            }
            then.accept(result);
        });
    }

    /** Admin correction: sets a balance outright. */
    public static void set(MinecraftServer server, UUID player, long pieces, String admin,
                           Consumer<BankResult> then) {
        // before is only used by the local path. The database path measures the change against the
        // mirror as it stands when the answer arrives.
        long before = account(server, player).pieces;
        if (NetworkStorage.down()) {
            then.accept(BankResult.fail("unreachable"));
            return;
        }
        if (!NetworkStorage.enabled()) {
            // Setting a balance becomes a signed delta, so a negative target fails in adjust with
            // "short". For example, 300 set to 1,000 becomes +700.
            adjust(server, player, pieces - before, null,
                    tx(BankTransaction.Type.ADMIN, admin, "set to " + format(pieces), pieces - before), then);
            return;
        }
        NetworkStorage.bankSet(player, pieces, row -> {
            if (row == null) { then.accept(BankResult.fail("unreachable")); return; }
            // landed is read before copying the row, so the recorded delta is the real jump seen
            // by this server.
            long landed = account(server, player).pieces;
            account(server, player).copyMoneyFrom(row);
            BankLedger.get(server).m_77762_();
            record(server, player, tx(BankTransaction.Type.ADMIN, admin,
                    "set to " + format(pieces), pieces - landed));
            then.accept(BankResult.ok(row.pieces));
        });
    }

    // --- coins: cash in, cash out, conversion -----------------------------------------------

    /**
     * Take real coins from the inventory and either bank them as coins or
     * convert them straight into pieces at the configured ratio. Banked
     * coins keep their stamps.
     */
    public static void depositCoins(MinecraftServer server, Player player, CoinTier tier, int count,
                                    boolean asPieces, Consumer<BankResult> then) {
        if (count <= 0) { then.accept(BankResult.fail("amount")); return; }
        if (BankStamps.count(player, tier) < count) {
            then.accept(BankResult.fail("coins_short"));
            return;
        }
        // The coins leave the inventory now and are given back when the
        // balance change fails.
        List<BankStamps.Lot> lots = BankStamps.takeFromInventory(player, tier, count);
        player.f_36095_.m_38946_();

        UUID who = player.m_20148_();
        String what = count + " " + tierName(tier) + (count == 1 ? " coin" : " coins");
        int[] delta = new int[CoinTier.values().length];
        long pieces = 0;
        BankTransaction record;
        // Converting credits pieces and leaves the coin deltas at zero; the record's -count notes
        // the coins consumed. For example, 3 coins worth 9,000 each give 27,000 pieces.
        if (asPieces) {
            pieces = piecesPerCoin(tier) * count;
            record = new BankTransaction(System.currentTimeMillis(), BankTransaction.Type.CONVERT,
                    "Shatter Bank", "converted " + what, pieces, tier.ordinal(), -count, serverId());
        } else {
            delta[tier.ordinal()] = count;
            record = new BankTransaction(System.currentTimeMillis(), BankTransaction.Type.DEPOSIT,
                    "Shatter Bank", "banked " + what, 0, tier.ordinal(), count, serverId());
        }
        // Converted coins carry no stamps onward, so no stamp change is sent.
        StampChange move = asPieces ? null : new StampChange(tier, lots, 0, null);
        adjust(server, who, pieces, delta, record, move, result -> {
            if (!result.ok()) {
                giveStacks(server, player, BankStamps.stacks(tier, lots));
            }
            then.accept(result);
        });
    }

    /**
     * Pull coins out of the bank into the inventory. The coins are only
     * handed out once the balance change has succeeded.
     */
    public static void withdrawCoins(MinecraftServer server, Player player, CoinTier tier, int count,
                                     Consumer<BankResult> then) {
        if (count <= 0) { then.accept(BankResult.fail("amount")); return; }
        int[] delta = new int[CoinTier.values().length];
        delta[tier.ordinal()] = -count;
        String what = count + " " + tierName(tier) + (count == 1 ? " coin" : " coins");
        BankTransaction record = new BankTransaction(System.currentTimeMillis(),
                BankTransaction.Type.WITHDRAW, "Shatter Bank", "took out " + what, 0,
                tier.ordinal(), -count, serverId());
        // The player's team, if any, is passed along for choosing which
        // stamps come out.
        Team team = CoinStamp.teamOf(server, player.m_20148_());
        // Nothing is added and count stamps are to be picked. The picked lots are filled in by
        // adjust on success.
        StampChange move = new StampChange(tier, List.of(), count, team == null ? null : team.id.toString());
        adjust(server, player.m_20148_(), 0, delta, record, move, result -> {
            if (result.ok()) {
                giveStacks(server, player,
                        BankStamps.stacks(tier, move.picked == null
                                ? List.of(new BankStamps.Lot(null, "", count)) : move.picked));
            }
            then.accept(result);
        });
    }

    /** What a coin operation carries so the stamps follow the coins. {@link #picked} fills in on success. */
    static final class StampChange {
        final CoinTier tier;
        final List<BankStamps.Lot> add;
        final int take;
        @Nullable final String team;
        @Nullable List<BankStamps.Lot> picked;

        StampChange(CoinTier tier, List<BankStamps.Lot> add, int take, @Nullable String team) {
            this.tier = tier;
            this.add = add;
            this.take = take;
            this.team = team;
        }
    }

    /**
     * Gives the stacks to the player; whatever doesn't fit in the inventory
     * drops at their feet. A disconnected player gets them through admin
     * delivery instead.
     */
    private static void giveStacks(MinecraftServer server, Player player, List<ItemStack> stacks) {
        if (player instanceof ServerPlayer sp && sp.m_9232_()) {
            AdminService.deliver(server, player.m_20148_(), stacks,
                    "message.bsp_core.bank.coins_delivered");
            return;
        }
        for (ItemStack stack : stacks) {
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        }
    }

    // --- consent, settings ------------------------------------------------------------------

    public static void setAcceptPay(MinecraftServer server, UUID player, boolean enabled) {
        BankLedger ledger = BankLedger.get(server);
        ledger.account(player).acceptPay = enabled;
        ledger.m_77762_();
        // Only the acceptPay argument is non-null here. The same pattern is used by the other flag
        // setters.
        NetworkStorage.bankFlags(player, enabled, null, null, null);
    }

    public static void setRemoteShops(MinecraftServer server, UUID player, boolean enabled) {
        BankLedger ledger = BankLedger.get(server);
        ledger.account(player).remoteShops = enabled;
        ledger.m_77762_();
        NetworkStorage.bankFlags(player, null, enabled, null, null);
        // The remote shop flag is part of the state packet, so it is re-sent. The pay and market
        // flags are not in the packet.
        pushState(server, player);
    }

    /** The market unlock switch. */
    public static void setRemoteMarket(MinecraftServer server, UUID player, boolean enabled) {
        BankLedger ledger = BankLedger.get(server);
        ledger.account(player).remoteMarket = enabled;
        ledger.m_77762_();
        NetworkStorage.bankFlags(player, null, null, enabled, null);
    }

    /**
     * Re-send the terminal's facts: box slot count, box cooldown and the
     * remote shop flag. No-op for an offline player.
     */
    public static void pushState(MinecraftServer server, UUID player) {
        ServerPlayer target = server.m_6846_().m_11259_(player);
        if (target == null) return;
        var account = account(server, player);
        BSPNetwork.sendTo(target, new BankStatePacket(
                account.boxSlots, account.boxUntilMs, account.remoteShops));
    }

    /** The unlock price (coin count and tier), read from config. */
    public static int remoteUnlockCoins() {
        return BSPConfig.getOr(BSPConfig.BANK_REMOTE_UNLOCK_COINS, 12);
    }

    public static CoinTier remoteUnlockTier() {
        return tierOr(BSPConfig.BANK_REMOTE_UNLOCK_TIER);
    }

    public static int marketUnlockCoins() {
        return BSPConfig.getOr(BSPConfig.BANK_MARKET_UNLOCK_COINS, 12);
    }

    public static CoinTier marketUnlockTier() {
        return tierOr(BSPConfig.BANK_MARKET_UNLOCK_TIER);
    }

    private static CoinTier tierOr(ForgeConfigSpec.ConfigValue<String> tier) {
        try {
            // A blank, unknown or unset value falls back to NETHERITE instead of throwing.
            // Trimming and upper-casing let the config value differ in case and spacing.
            return CoinTier.valueOf(tier.get().trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException ignored) {
            return CoinTier.NETHERITE;
        }
    }

    /** Unlocks the remote shops for a one-time coin fee. */
    public static void unlockRemote(MinecraftServer server, Player player, Consumer<BankResult> then) {
        UUID id = player.m_20148_();
        // The flag is checked locally first, so a known unlock never takes coins.
        if (account(server, id).remoteShops) {
            then.accept(BankResult.fail("already"));
            return;
        }
        int coins = remoteUnlockCoins();
        CoinTier tier = remoteUnlockTier();
        unlock(server, player, tier, coins, "remote_shops", "coins_unlock", "already",
                "Shopping Network unlocked", () -> setRemoteShops(server, id, true), then);
    }

    /**
     * The one coin-spending unlock: charge the configured tier/count,
     * apply the local flag, record the fee and settle the database copy.
     * An unreachable database refuses outright; an answer that says
     * already-unlocked refunds the coins and leaves the local flag aligned.
     */
    private static void unlock(MinecraftServer server, Player player, CoinTier tier, int coins,
                               String column, String shortMsg, String alreadyMsg, String what,
                               Runnable applyFlag, Consumer<BankResult> then) {
        UUID id = player.m_20148_();
        if (NetworkStorage.down()) {
            then.accept(BankResult.fail("unreachable"));
            return;
        }
        if (BankStamps.count(player, tier) < coins) {
            then.accept(BankResult.fail(shortMsg));
            return;
        }
        // The coins come back if the database does not set the flag.
        List<BankStamps.Lot> held = BankStamps.takeFromInventory(player, tier, coins);
        if (player instanceof ServerPlayer sp) sp.f_36095_.m_38946_();
        Runnable mutation = () -> {
            applyFlag.run();
            record(server, id, new BankTransaction(System.currentTimeMillis(),
                    BankTransaction.Type.FEE, "Shatter Bank", what,
                    0, tier.ordinal(), -coins, serverId()));
            // The fee is in coins only, so the piece balance reported is unchanged.
            then.accept(BankResult.ok(account(server, id).pieces));
        };
        if (!NetworkStorage.enabled()) {
            mutation.run();
            return;
        }
        NetworkStorage.bankUnlock(id, column, changed -> {
            // Only an explicit TRUE counts as a change. A null means no answer and is reported as
            // "unreachable".
            if (Boolean.TRUE.equals(changed)) {
                mutation.run();
                return;
            }
            // Not set: refund the coins. A definite answer means it was
            // already unlocked, so the local flag is aligned too.
            giveStacks(server, player, BankStamps.stacks(tier, held));
            // A definite false means the database already had the unlock. The local flag is set to
            // match, and the coins are still refunded.
            if (changed != null) applyFlag.run();
            then.accept(BankResult.fail(changed == null ? "unreachable" : alreadyMsg));
        });
    }

    /** The same one-time coin unlock for the market tab. */
    public static void unlockMarket(MinecraftServer server, Player player, Consumer<BankResult> then) {
        UUID id = player.m_20148_();
        if (account(server, id).remoteMarket) {
            then.accept(BankResult.fail("market_already"));
            return;
        }
        int coins = marketUnlockCoins();
        CoinTier tier = marketUnlockTier();
        unlock(server, player, tier, coins, "remote_market", "coins_market", "market_already",
                "Market unlocked", () -> setRemoteMarket(server, id, true), then);
    }

    /** Clears both remote unlocks on every local account; returns how many had one. */
    public static int resetRemoteAll(MinecraftServer server) {
        BankLedger ledger = BankLedger.get(server);
        int open = 0;
        // The returned count covers local accounts only. The database reset is requested
        // regardless of that count.
        for (BankAccount account : ledger.all().values()) {
            if (account.remoteShops || account.remoteMarket) {
                account.remoteShops = false;
                account.remoteMarket = false;
                open++;
            }
        }
        ledger.m_77762_();
        NetworkStorage.bankResetRemote();
        return open;
    }

    /** Records the last-seen time. */
    public static void touch(MinecraftServer server, UUID player) {
        BankLedger ledger = BankLedger.get(server);
        long now = System.currentTimeMillis();
        ledger.account(player).seenMs = now;
        ledger.m_77762_();
        NetworkStorage.bankFlags(player, null, null, null, now);
    }

    // --- identity lookup --------------------------------------------------------------------

    /**
     * Resolve a name to a registered identity: online now → a previously
     * recorded one → the database's directory → the server's profile cache.
     */
    public static void resolve(MinecraftServer server, String name, Consumer<Map.Entry<UUID, String>> then) {
        // An online match gives the name as spelled in the player's profile, not as typed.
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) {
            then.accept(Map.entry(online.m_20148_(), online.m_36316_().getName()));
            return;
        }
        UUID known = BankLedger.get(server).byName(name);
        if (known != null) {
            then.accept(Map.entry(known, account(server, known).name));
            return;
        }
        if (NetworkStorage.enabled()) {
            // The callback can receive null when neither the database nor the profile cache knows
            // the name.
            NetworkStorage.bankFind(name, entry -> {
                if (entry != null) {
                    then.accept(entry);
                } else {
                    then.accept(fromProfileCache(server, name));
                }
            });
            return;
        }
        then.accept(fromProfileCache(server, name));
    }

    /** Last resolution layer: the server's own profile cache. */
    @Nullable
    private static Map.Entry<UUID, String> fromProfileCache(MinecraftServer server, String name) {
        // A server without a profile cache yields no match.
        if (server.m_129927_() == null) return null;
        return server.m_129927_().m_10996_(name)
                .map(profile -> Map.entry(profile.getId(), profile.getName()))
                .orElse(null);
    }

    public static String nameOf(MinecraftServer server, UUID player) {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) return online.m_36316_().getName();
        String recorded = account(server, player).name;
        if (!recorded.isEmpty()) return recorded;
        if (server.m_129927_() != null) {
            Optional<GameProfile> profile = server.m_129927_().m_11002_(player);
            if (profile.isPresent()) return profile.get().getName();
        }
        // A UUID string always has its first dash at index 8, so this gives the leading 8 hex
        // digits, such as "123e4567".
        return player.toString().substring(0, 8);
    }

    public static String tierName(CoinTier tier) {
        String key = tier.key;
        // This assumes the key is non-empty; the first character is upper-cased and the rest left
        // as is.
        return Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }

    // --- the one money path -----------------------------------------------------------------

    private static BankTransaction tx(BankTransaction.Type type, String with, String note, long pieces) {
        return tx(type, with, note, pieces, "", "");
    }

    private static BankTransaction tx(BankTransaction.Type type, String with, String note,
                                      long pieces, String shopId, String itemId) {
        // A coin tier of -1 and a count of 0 mark a pieces-only row. Coin operations build their
        // rows with the tier ordinal and count instead.
        return new BankTransaction(System.currentTimeMillis(), type, with, note, pieces, -1, 0,
                serverId(), shopId, itemId);
    }

    /**
     * Mirrors a balance change the database has already applied and records
     * it; a negative balance leaves the local balance alone.
     */
    public static void changedInDatabase(MinecraftServer server, UUID player, long truePieces,
                                         BankTransaction.Type type, String with, String note, long delta) {
        // A negative value means the true balance is unknown, and the local balance is kept.
        if (truePieces >= 0) {
            account(server, player).pieces = truePieces;
            BankLedger.get(server).m_77762_();
        }
        record(server, player, tx(type, with, note, delta));
        // No database write for the money, but the change still has to
        // reach other servers.
        NetworkStorage.bankChanged(player);
    }
    /** Like changedInDatabase, for changes whose history row the database already has: records it locally only. */
    public static void changedAndLoggedInDatabase(MinecraftServer server, UUID player, long truePieces,
                                                  BankTransaction.Type type, String with, String note, long delta) {
        if (truePieces >= 0) account(server, player).pieces = truePieces;
        // The row goes to the local ledger only, so the database does not get it a second time.
        BankLedger.get(server).record(player, tx(type, with, note, delta));
        NetworkStorage.bankChanged(player);
    }
    /** A history entry alone, written locally and to network storage. */
    public static void record(MinecraftServer server, UUID player, BankTransaction transaction) {
        BankLedger.get(server).record(player, transaction);
        NetworkStorage.bankLog(player, transaction);
    }

    /** Pull the database balance into the local account. */
    public static void refresh(MinecraftServer server, UUID player) {
        if (!NetworkStorage.enabled()) return;
        NetworkStorage.bankRead(player, row -> {
            // A failed read leaves the mirror as it was.
            if (row != null) {
                account(server, player).copyMoneyFrom(row);
                BankLedger.get(server).m_77762_();
            }
        });
    }

    /** The signed movement: files follow the database when present, locally otherwise. */
    private static void adjust(MinecraftServer server, UUID player, long deltaPieces,
                               @Nullable int[] deltaCoins, BankTransaction transaction,
                               Consumer<BankResult> then) {
        adjust(server, player, deltaPieces, deltaCoins, transaction, null, then);
    }

    private static void adjust(MinecraftServer server, UUID player, long deltaPieces,
                               @Nullable int[] deltaCoins, BankTransaction transaction,
                               @Nullable StampChange change, Consumer<BankResult> then) {
        BankLedger ledger = BankLedger.get(server);
        BankAccount account = ledger.account(player);
        // Callers that move only pieces get a zero array, so both storage paths always see one
        // delta per tier.
        int[] deltas = deltaCoins == null ? new int[CoinTier.values().length] : deltaCoins;

        // Storage unreachable: refuse rather than change the local mirror.
        if (NetworkStorage.down()) {
            then.accept(BankResult.fail("unreachable"));
            return;
        }

        if (!NetworkStorage.enabled()) {
            // Every check runs before anything is changed, so a failure leaves the account, its
            // stamps and its history untouched.
            if (account.pieces + deltaPieces < 0) { then.accept(BankResult.fail("short")); return; }
            for (int tier = 0; tier < deltas.length; tier++) {
                if (account.coins[tier] + deltas[tier] < 0) {
                    then.accept(BankResult.fail("short"));
                    return;
                }
            }
            // Stamps are taken out before new ones are added, so a single call never picks lots it
            // has just added.
            if (change != null && change.take > 0) {
                change.picked = BankStamps.pick(account, change.tier, change.take, change.team);
                BankStamps.remove(account, change.tier, change.picked);
            }
            if (change != null) BankStamps.add(account, change.tier, change.add);
            account.pieces += deltaPieces;
            for (int tier = 0; tier < deltas.length; tier++) account.coins[tier] += deltas[tier];
            ledger.record(player, transaction);
            then.accept(BankResult.ok(account.pieces));
            return;
        }

        // The mirror only changes on a definite database answer.
        NetworkStorage.bankAdjust(player, deltaPieces, deltas, transaction,
                change == null ? null : change.tier, change == null ? null : change.add,
                change == null ? 0 : change.take, change == null ? null : change.team,
                (row, authoritative) -> {
            // With no authoritative answer, the mirror is left alone and the caller sees
            // "unreachable", not "short".
            if (!authoritative) {
                then.accept(BankResult.fail("unreachable"));
                return;
            }
            // An authoritative null means the database refused the change for insufficient funds.
            if (row == null) { then.accept(BankResult.fail("short")); return; }
            if (change != null) change.picked = row.picked;
            account.copyMoneyFrom(row);
            ledger.m_77762_();
            ledger.record(player, transaction);
            then.accept(BankResult.ok(row.pieces));
        });
    }

    /** Tells the recipient about an incoming payment. */
    private static void tellReceived(MinecraftServer server, UUID recipient, String from, long pieces) {
        NetworkStorage.tellSafely(server, recipient,
                () -> Component.m_237110_("message.bsp_core.bank.received", format(pieces), from));
    }
}
