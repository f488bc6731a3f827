package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/**
 * Safety deposit box logic: renting, buying slots, saving and opening.
 *
 * <p>The box rents by the day. A lapsed box is sealed until it is paid up, and
 * the lapsed days are charged at the fee rate on top of the new rent.
 */
public final class DepositBox {

    private DepositBox() {}

    /**
     * Slots start at 6 and are bought 3 at a time up to 18, so the default plus four purchases
     * reaches the cap. The menu lays out exactly SLOTS_MAX slots in rows of nine.
     */
    public static final int SLOTS_DEFAULT = 6;
    public static final int SLOTS_STEP = 3;
    public static final int SLOTS_MAX = 18;

    /**
     * One day in milliseconds, the same unit as the System.currentTimeMillis stamps stored in
     * boxUntilMs.
     */
    public static final long DAY_MS = 86_400_000L;

    /** Items with this tag are never allowed in a box. */
    public static final TagKey<Item> FORBIDDEN =
            ItemTags.create(new ResourceLocation("bsp_core", "no_safety_deposit"));

    /** Whether a stack is allowed in a box. One gate for every way an item can get there. */
    public static boolean allowed(ItemStack stack) {
        return !stack.m_204117_(FORBIDDEN);
    }

    /** Whether a box was never rented, is open, or has lapsed. */
    public enum State { NONE, OPEN, EXPIRED }

    public static State state(BankAccount account, long now) {
        // A box with no slots counts as never rented, whatever boxUntilMs holds. The deadline
        // itself counts as lapsed: boxUntilMs equal to now gives EXPIRED.
        if (account.boxSlots <= 0) return State.NONE;
        return account.boxUntilMs > now ? State.OPEN : State.EXPIRED;
    }

    /** Days since the box lapsed, rounded up and capped. Zero unless it has lapsed. */
    public static int lapsedDays(BankAccount account, long now) {
        if (state(account, now) != State.EXPIRED) return 0;
        // Rounded up, so a box that lapsed one millisecond ago owes one day and one that lapsed 25
        // hours ago owes two. The 100,000 cap keeps the int cast and the fee product bounded.
        return (int) Math.min(100_000L, (now - account.boxUntilMs + DAY_MS - 1) / DAY_MS);
    }

    /** Days left before the box closes, rounded up. Zero while it is closed. */
    public static int daysLeft(BankAccount account, long now) {
        if (state(account, now) != State.OPEN) return 0;
        // Rounded up, so 36 hours left shows as 2 days. OPEN requires boxUntilMs > now, so an open
        // box always reports at least 1.
        return (int) ((account.boxUntilMs - now + DAY_MS - 1) / DAY_MS);
    }

    public static long rentPerDay() { return BSPConfig.getOr(BSPConfig.BOX_RENT_PER_DAY, 50); }
    public static long feePerDay() { return BSPConfig.getOr(BSPConfig.BOX_FEE_PER_DAY, 150); }
    public static long slotStepPieces() { return BSPConfig.getOr(BSPConfig.BOX_SLOT_STEP_PIECES, 2000); }

    /** What it costs to rent {@code days} more. Lapsed time is charged at the higher rate. */
    public static long rentCost(BankAccount account, long now, int days) {
        // With the default rates, 10 days on a box lapsed 3 days costs 10 * 50 + 3 * 150 = 950.
        return days * rentPerDay() + lapsedDays(account, now) * feePerDay();
    }

    /** Coins of a tier needed to cover a price, rounded up. */
    public static int coinsFor(long cost, CoinTier tier) {
        long per = Bank.piecesPerCoin(tier);
        // Ceiling division: at 100 pieces per coin, a cost of 950 needs 10 coins.
        return (int) ((cost + per - 1) / per);
    }

    /**
     * Take a price from the payer. Without a coin tier it comes out of the
     * account; with one it is paid in coins of that tier from the inventory, and
     * whatever the coins are worth beyond the price goes back to the account as
     * change.
     */
    private static void pay(MinecraftServer server, Player player, long cost, int tier,
                            BankTransaction.Type type, String detail, Consumer<BankResult> then) {
        UUID id = player.m_20148_();
        // Nothing to charge: the current balance is reported and neither the account nor the
        // inventory is touched.
        if (cost <= 0) { then.accept(BankResult.ok(Bank.pieces(server, id))); return; }

        CoinTier coin = CoinTier.byOrdinal(tier);
        // An ordinal that names no coin tier means the price comes out of the account.
        if (coin == null) {
            Bank.take(server, id, cost, type, "Safety deposit box", detail, then);
            return;
        }
        int count = coinsFor(cost, coin);
        // Checked before anything is removed, so a player short of coins keeps all of them.
        if (player.m_150109_().m_18947_(coin.coin()) < count) {
            then.accept(BankResult.fail("coins_short"));
            return;
        }
        player.m_150109_().m_36022_(s -> s.m_150930_(coin.coin()), count, player.f_36095_.m_39730_());
        player.f_36095_.m_38946_();
        // What went out is what came off: the audit row shows the coins, not the price.
        Bank.record(server, id, new BankTransaction(System.currentTimeMillis(), type, "Safety deposit box",
                detail + ", paid with " + count + " " + Bank.tierName(coin) + " coins", 0, tier, -count, Bank.serverId()));
        // Example: 950 paid in 100-piece coins takes 10 coins worth 1000, so 50 goes back as
        // change.
        long change = count * Bank.piecesPerCoin(coin) - cost;
        if (change > 0) {
            Bank.give(server, id, change, BankTransaction.Type.CONVERT, "Safety deposit box",
                    "change from " + detail,
                    r -> then.accept(BankResult.ok(r.ok() ? r.pieces() : Bank.pieces(server, id))));
        } else {
            then.accept(BankResult.ok(Bank.pieces(server, id)));
        }
    }

    /**
     * Rent more days. An open box is extended; a closed one starts again from
     * now with at least the default number of slots.
     */
    public static void rent(MinecraftServer server, Player player, int days, int tier, Consumer<BankResult> then) {
        UUID id = player.m_20148_();
        BankAccount account = Bank.account(server, id);
        long now = System.currentTimeMillis();
        int max = BSPConfig.getOr(BSPConfig.BOX_MAX_DAYS, 365);
        // The limit includes days already left. With a 365-day limit and 360 days left, at most 5
        // more can be added. A closed box has 0 days left.
        if (days <= 0 || daysLeft(account, now) + days > max) { then.accept(BankResult.fail("days")); return; }

        long cost = rentCost(account, now, days);
        // Uses the same now as the price, so the lapsed days in the detail are the ones charged.
        int lapsed = lapsedDays(account, now);
        String detail = "rent " + days + " day(s)" + (lapsed > 0 ? " and " + lapsed + " lapsed day(s)" : "");
        pay(server, player, cost, tier, BankTransaction.Type.RENT, detail, r -> {
            if (!r.ok()) { then.accept(r); return; }
            // Rechecked with the captured now, so the branch matches the price even though payment
            // may finish later.
            if (state(account, now) == State.OPEN) {
                // Paying early is allowed and it is not wasted: the time starts from
                // where the box already was.
                account.boxUntilMs += days * DAY_MS;
            } else {
                // A lapsed box restarts from now. Its lapsed days were paid as fee and add no
                // time. Slots already bought are kept.
                account.boxUntilMs = now + days * DAY_MS;
                account.boxSlots = Math.max(account.boxSlots, SLOTS_DEFAULT);
            }
            // Saving also pushes the new state to the player.
            saved(server, id);
            // A successful rent reports the new end time, not a balance.
            then.accept(BankResult.ok(account.boxUntilMs));
        });
    }

    public static void addSlots(MinecraftServer server, Player player, int tier, Consumer<BankResult> then) {
        UUID id = player.m_20148_();
        BankAccount account = Bank.account(server, id);
        // Slots can only be bought for an open box; a lapsed one must be rented first.
        if (state(account, System.currentTimeMillis()) != State.OPEN) { then.accept(BankResult.fail("closed")); return; }
        if (account.boxSlots >= SLOTS_MAX) { then.accept(BankResult.fail("full")); return; }

        pay(server, player, slotStepPieces(), tier, BankTransaction.Type.FEE, SLOTS_STEP + " more box slots", r -> {
            if (!r.ok()) { then.accept(r); return; }
            // The min keeps the cap even when the count is not a multiple of SLOTS_STEP, e.g. 16
            // becomes 18.
            account.boxSlots = Math.min(SLOTS_MAX, account.boxSlots + SLOTS_STEP);
            saved(server, id);
            then.accept(BankResult.ok(account.boxSlots));
        });
    }

    /** Marks the box dirty, writes it to network storage when enabled and pushes the new state. */
    public static void saved(MinecraftServer server, UUID id) {
        BankLedger ledger = BankLedger.get(server);
        BankAccount account = ledger.account(id);
        ledger.m_77762_();
        if (NetworkStorage.enabled()) {
            // Slots, end time and contents text are written in the order open() reads them back.
            NetworkStorage.bankBoxWrite(id, account.boxSlots, account.boxUntilMs, account.box.serializeNBT().toString());
        }
        Bank.pushState(server, id);
    }

    /**
     * Opens the box for a player. With network storage the stored box is read
     * first and replaces the local copy; without it the box opens right away.
     */
    // Players whose box is being opened; repeated requests are ignored until it opens.
    private static final Set<UUID> OPENING = new HashSet<>();

    public static void open(ServerPlayer serverPlayer, BlockPos pos) {
        UUID id = serverPlayer.m_20148_();
        // A second request while one is pending is dropped. Every path below must remove the id
        // again, or the box could never be opened.
        if (!OPENING.add(id)) return;
        if (!NetworkStorage.enabled()) { openNow(serverPlayer, pos); return; }
        NetworkStorage.bankBoxRead(id, row -> {
            // A null row means storage could not be reached. The box stays shut and the local copy
            // is unchanged.
            if (row == null) {
                OPENING.remove(id);
                if (!serverPlayer.m_9232_())
                    serverPlayer.m_5661_(Component.m_237115_("message.bsp_core.bank.unreachable").m_130940_(ChatFormatting.RED), false);
                return;
            }
            // An empty row leaves the local box as it is. A filled row holds slots, end time and
            // contents text.
            if (row.length > 0 && !serverPlayer.m_9232_()) {
                BankAccount account = Bank.account(serverPlayer.f_8924_, id);
                account.boxSlots = (int) row[0];
                account.boxUntilMs = (long) row[1];
                try {
                    CompoundTag contents = TagParser.m_129359_((String) row[2]);
                    account.box.deserializeNBT(contents);
                } catch (Exception e) {
                    BSPCore.LOGGER.error(
                            "BSP-Core bank: could not read the deposit box of {}: {}", id, e.toString());
                }
                // Marked changed so the copy taken from the network is also kept locally.
                BankLedger.get(serverPlayer.f_8924_).m_77762_();
            }
            // The read finishes later, so the player is checked again before the box opens.
            if (!serverPlayer.m_9232_()) openNow(serverPlayer, pos); else OPENING.remove(id);
        });
    }

    private static void openNow(ServerPlayer serverPlayer, BlockPos pos) {
        // Prizes are read before the screen opens, not after.
        PrizeBox.load(serverPlayer.f_8924_, serverPlayer.m_20148_(), entries -> {
            // Cleared only once the prizes are read, so requests made during that read are still
            // dropped.
            OPENING.remove(serverPlayer.m_20148_());
            if (serverPlayer.m_9232_()) return;
            openNow(serverPlayer, pos, DepositBoxMenu.Prizes.of(entries));
        });
    }

    private static void openNow(ServerPlayer serverPlayer, BlockPos pos, DepositBoxMenu.Prizes prizes) {
        BankAccount account = Bank.account(serverPlayer.f_8924_, serverPlayer.m_20148_());
        // Decided once at opening. A box that lapses while the screen is up keeps its slots until
        // reopened.
        boolean open = state(account, System.currentTimeMillis()) == State.OPEN;
        serverPlayer.m_9236_().m_5594_(null, pos, SoundEvents.f_12012_, SoundSource.BLOCKS, 0.5f, 1.4f);
        NetworkHooks.openScreen(serverPlayer, new MenuProvider() {
            public Component m_5446_() { return Component.m_237115_("block.bsp_core.safety_deposit_box"); }
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
                // The server menu works on the account's own box handler, so slot changes land
                // directly in the account.
                return new DepositBoxMenu(id, inv, pos, open, account.boxSlots, account.box, prizes);
            }
        }, buf -> { buf.m_130064_(pos); buf.writeBoolean(open); buf.m_130130_(account.boxSlots); prizes.write(buf); });
        // Comes after the screen opens, because sync sends only while the open menu is a
        // DepositBoxMenu.
        DepositBoxMenu.sync(serverPlayer, "", null);
    }
}
