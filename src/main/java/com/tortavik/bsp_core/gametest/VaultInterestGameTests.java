package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.network.VaultPrizeAdminPacket;
import com.tortavik.bsp_core.network.VaultPrizeEditPacket;
import com.tortavik.bsp_core.vault.CoinVaultMenu;
import com.tortavik.bsp_core.vault.VaultLedger;
import com.tortavik.bsp_core.vault.VaultPrizeAdmin;
import com.tortavik.bsp_core.vault.VaultPrizes;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Coin Vault's interest: how the size of the hoard sets the rates, day by
 * day, up to the cap, and the prize rolls and prize table that go with it.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class VaultInterestGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "vault_interest";

    /**
     * 24 h x 60 min x 60 s x 1000 ms.
     */
    private static final long DAY = 86_400_000L;

    /** 24 Diamond + 4 Netherite coins: value 128, which is x2. */
    private static final int[] MID_HOARD = {0, 0, 24, 4, 0};

    /** The shipped tuning, held to the default config file. */
    private static boolean defaults() {
        // Every expected number in these tests comes from these values. A server with a changed
        // config fails here with a clear message rather than on a wrong rate.
        return BSPConfig.VAULT_INTEREST_UNIT.get() == 10
            && BSPConfig.VAULT_XP_RATE.get() == 1.0
            && BSPConfig.VAULT_TETRIUM_RATE.get() == 3.0
            && ((java.util.List<? extends Integer>) BSPConfig.VAULT_STEP_VALUES.get())
            .equals(List.of(32, 128, 512))
            && ((java.util.List<? extends Number>) BSPConfig.VAULT_STEP_MULTIPLIERS.get())
            .stream().map(Number::doubleValue).toList()
            .equals(List.of(1.5, 2.0, 3.0))
            && BSPConfig.VAULT_MAX_XP_PER_DAY.get() == 100.0
            && BSPConfig.VAULT_MAX_TETRIUM_PER_DAY.get() == 384.0
            && BSPConfig.VAULT_MAX_ILLYRIUM_PER_DAY.get() == 4.0
            && BSPConfig.VAULT_ILLYRIUM_VALUE_PER_INGOT.get() == 32
            && BSPConfig.VAULT_ILLYRIUM_PER_PERIOD.get() == 2
            && BSPConfig.VAULT_ILLYRIUM_PERIOD_DAYS.get() == 3.0
            && BSPConfig.VAULT_CAP_DAYS.get() == 3.0;
    }

    /**
     * Only the first want.length entries of got are compared, so a four-entry owed() array can be
     * checked against three rates. A got shorter than want throws instead of failing. The 0.01
     * tolerance absorbs rounding in values like 25.6 or 2/3.
     */
    private static boolean near(double[] got, double... want) {
        for (int i = 0; i < want.length; i++) {
            if (Math.abs(got[i] - want[i]) > 0.01) return false;
        }
        return true;
    }

    private static void rates(GameTestHelper h, String hoard, int value, int high,
                              double xp, double tetrium, double illyrium) {
        // The expected XP is value / 10 x step multiplier x 1.0, and Tetrium is three times the
        // XP. For example 128 / 10 x 2 = 25.6 XP and 76.8 Tetrium. XP is capped at 100 and Tetrium
        // at 384 a day.
        double[] got = VaultLedger.dailyRates(value, high);
        h.m_246336_(near(got, xp, tetrium, illyrium),
            hoard + " earns " + xp + " XP, " + tetrium + " Tetrium, "
                + illyrium + " Illyrium a day, got " + Arrays.toString(got));
    }

    private static VaultLedger ledger(UUID owner, int[] coins, long t0) {
        VaultLedger ledger = new VaultLedger();
        ledger.record(owner, GlobalPos.m_122643_(Level.f_46428_, BlockPos.f_121853_), coins);
        // Accruing at t0 right after recording makes t0 the starting point. A later accrueAt(t0 +
        // n * DAY) then covers exactly n days, however long the test itself takes.
        ledger.accrueAt(owner, t0);
        return ledger;
    }

    // ---- The size of the hoard sets the rate ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void multiplier_steps_up_with_the_hoard(GameTestHelper h) {
        h.m_246336_(defaults(), "this test reads the default vault.interest values");
        // Each step value gets the higher multiplier: 31 stays at x1 while 32 is x1.5, and
        // likewise at 128 and 512. Exact == is used because the multipliers come straight from
        // config.
        int[] values = {0, 31, 32, 127, 128, 511, 512, 100_000};
        double[] want = {1.0, 1.0, 1.5, 1.5, 2.0, 2.0, 3.0, 3.0};
        for (int i = 0; i < values.length; i++) {
            h.m_246336_(VaultLedger.multiplier(values[i]) == want[i],
                values[i] + " coin value has x" + want[i]
                    + ", got x" + VaultLedger.multiplier(values[i]));
        }
        h.m_177412_();
    }

    // ---- Usual hoards earn what is agreed ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void daily_rates_match_the_agreed_table(GameTestHelper h) {
        h.m_246336_(defaults(), "this test reads the default vault.interest values");
        //          hoard (value)         value high  XP   Tetrium Illyrium
        rates(h, "20 Copper",                20,  0,   2.0, 6.0, 0.0);
        rates(h, "20 Gold",                  40,  0,   6.0, 18.0, 0.0);
        rates(h, "20 Diamond",               80,  0,   12.0, 36.0, 0.0);
        rates(h, "20 Netherite",            160, 160,  32.0, 96.0, 4.0);
        rates(h, "20 Illyrium",             320, 320,  64.0, 192.0, 4.0);
        rates(h, "24 Diamond and 4 Netherite", 128, 32,  25.6, 76.8, 2.0);
        // 512 / 10 x 3 = 153.6 XP and 460.8 Tetrium, both over the daily caps, so the caps of 100
        // and 384 are what is paid. Illyrium is held at its cap of 4.0.
        rates(h, "64 Netherite",            512, 512,  100.0, 384.0, 4.0);
        rates(h, "a full block of Netherite", 2_592, 2_592, 100.0, 384.0, 4.0);
        // Even a single Netherite coin earns a small daily Illyrium allowance.
        rates(h, "one Netherite coin (the allowance)", 8, 8, 0.8, 2.4, 0.6666666666666666);
        h.m_177412_();
    }

    // ---- A day, the cap, the coins, keeping the fraction ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_day_accrues_the_cap_holds_and_redeem_keeps_fractions(GameTestHelper h) {
        h.m_246336_(defaults(), "this test reads the default vault.interest values");
        UUID owner = UUID.randomUUID();
        // All later times are offsets from this t0, so elapsed time is exact and does not depend
        // on the wall clock during the test.
        long t0 = System.currentTimeMillis() + 1_000L;
        VaultLedger ledger = ledger(owner, MID_HOARD, t0);
        // 24 Diamond x 4 + 4 Netherite x 8 = 96 + 32 = 128 coin value.
        h.m_246336_(ledger.account(owner).value() == 128, "24 Diamond and 4 Netherite coins are 128 coin value");
        //          XP    Tetrium Illyrium
        h.m_246336_(near(ledger.rates(owner), 25.6, 76.8, 2.0),
            "the hoard's rates are x2: " + Arrays.toString(ledger.rates(owner)));

        // The cap is 3 days, so one day fills a third of the bar.
        ledger.accrueAt(owner, t0 + DAY);
        h.m_246336_(near(ledger.owed(owner), 25.6, 76.8, 2.0),
            "one day owes one day's rates, got " + Arrays.toString(ledger.owed(owner)));
        // The cap is three days' worth, so one day fills a third of the bar.
        h.m_246336_(Math.abs(ledger.fill(owner) - 1.0F / 3.0F) < 0.01,
            "one day of three fills a third of the bar, got " + ledger.fill(owner));

        // Ten days stop at 3 x the daily rates: 25.6 x 3 = 76.8, 76.8 x 3 = 230.4, 2.0 x 3 = 6.0.
        ledger.accrueAt(owner, t0 + 10 * DAY);
        // Every resource stops at 3 days' worth.
        h.m_246336_(near(ledger.owed(owner), 76.8, 230.4, 6.0),
            "ten days stop at three days' worth, got " + Arrays.toString(ledger.owed(owner)));
        h.m_246336_(ledger.fill(owner) == 1.0F, "the bar is full at the cap");

        // redeem pays the whole part of each amount (76, 230, 6) and leaves the fractions, 0.8,
        // 0.4 and 0, to keep accruing.
        int[] out = ledger.redeem(owner);
        h.m_246336_(Arrays.equals(out, new int[]{76, 230, 6}),
            "redeem pays the whole amounts, got " + Arrays.toString(out));
        h.m_246336_(near(ledger.owed(owner), 0.8, 0.4, 0.0),
            "the fractions stay to keep building, got " + Arrays.toString(ledger.owed(owner)));
        h.m_177412_();
    }

    // ---- A small hoard earns at x1 ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_small_hoard_earns_at_x1_and_the_illyrium_allowance(GameTestHelper h) {
        h.m_246336_(defaults(), "this test reads the default vault.interest values");
        UUID owner = UUID.randomUUID();
        long t0 = System.currentTimeMillis() + 1_000L;

        // One Netherite coin: value 8, below the first step, so x1.
        VaultLedger ledger = ledger(owner, new int[]{0, 0, 0, 1, 0}, t0);
        // 3 days x 0.8 = 2.4 XP, 3 x 2.4 = 7.2 Tetrium, and 3 x 2/3 = 2 Illyrium.
        ledger.accrueAt(owner, t0 + 3 * DAY);
        h.m_246336_(near(ledger.owed(owner), 2.4, 7.2, 2.0),
            "three days of one Netherite coin owe 2.4 XP, 7.2 Tetrium, 2 Illyrium, got "
                + Arrays.toString(ledger.owed(owner)));

        // 20 Copper: value 20, still x1, and no Illyrium at all.
        UUID poor = UUID.randomUUID();
        VaultLedger copper = ledger(poor, new int[]{20, 0, 0, 0, 0}, t0);
        copper.accrueAt(poor, t0 + DAY);
        h.m_246336_(near(copper.owed(poor), 2.0, 6.0, 0.0),
            "20 Copper coins owe 2 XP, 6 Tetrium and no Illyrium a day, got "
                + Arrays.toString(copper.owed(poor)));
        h.m_177412_();
    }

    // ---- Defaults from an older build move to the new tuning, once ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = "vault_config")
    public void old_default_rates_move_once(GameTestHelper h) {
        // This test changes live config that defaults() reads, so it runs in its own batch and
        // restores the values in finally. Otherwise tests in the shared batch could fail mid-run.
        int unit = BSPConfig.VAULT_INTEREST_UNIT.get();
        double tetrium = BSPConfig.VAULT_TETRIUM_RATE.get();
        boolean moved = BSPConfig.VAULT_RATES_MOVED.get();
        try {
            // The server ran the step when its config loaded.
            h.m_246336_(moved, "the step already ran when the server loaded its config");
            // What the old defaults look like on a save loaded before the step
            // existed: unit 50 and the old Tetrium rate of 0.5.
            BSPConfig.VAULT_INTEREST_UNIT.set(50);
            BSPConfig.VAULT_TETRIUM_RATE.set(0.5);
            BSPConfig.VAULT_RATES_MOVED.set(false);
            // moveOldVaultRates() returns true only when it changed something, and it sets
            // VAULT_RATES_MOVED. Once the flag is set, later calls leave the values alone.
            h.m_246336_(BSPConfig.moveOldVaultRates()
                    && BSPConfig.VAULT_INTEREST_UNIT.get() == 10
                    && BSPConfig.VAULT_TETRIUM_RATE.get() == 3.0
                    && BSPConfig.VAULT_RATES_MOVED.get(),
                "50 and 0.5 move to 10 and 3 and are marked");
            // A deliberate setting after the step is never touched again.
            BSPConfig.VAULT_INTEREST_UNIT.set(50);
            h.m_246336_(!BSPConfig.moveOldVaultRates()
                    && BSPConfig.VAULT_INTEREST_UNIT.get() == 50,
                "an admin's 50 after the step is kept");
            // Unit already moved by hand: a 25 is left alone; Tetrium still moves.
            BSPConfig.VAULT_INTEREST_UNIT.set(25);
            BSPConfig.VAULT_TETRIUM_RATE.set(0.5);
            BSPConfig.VAULT_RATES_MOVED.set(false);
            h.m_246336_(BSPConfig.moveOldVaultRates()
                    && BSPConfig.VAULT_INTEREST_UNIT.get() == 25
                    && BSPConfig.VAULT_TETRIUM_RATE.get() == 3.0,
                "a 25 is left alone while the old Tetrium rate still moves");
        } finally {
            BSPConfig.VAULT_INTEREST_UNIT.set(unit);
            BSPConfig.VAULT_TETRIUM_RATE.set(tetrium);
            BSPConfig.VAULT_RATES_MOVED.set(moved);
            // Writes the restored values back to the config file so the test's temporary 50 / 0.5
            // / false never persists.
            BSPConfig.SPEC.save();
        }
        h.m_177412_();
    }

    // ---- Coin Vault prize rolls ----

    private static boolean prizeDefaults() {
        return BSPConfig.VAULT_PRIZE_HOURS.get() == 12.0
            && BSPConfig.VAULT_PRIZE_MIN_VALUE.get() == 32
            && BSPConfig.VAULT_PRIZE_MAX_WAITING.get() == 6
            && BSPConfig.VAULT_PRIZE_RARE_WEIGHT.get() == 5;
    }

    /**
     * Sums the counts of every matching stack across all inventory slots, so split stacks are
     * counted once each.
     */
    private static int countOf(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (s.m_150930_(item)) n += s.m_41613_();
        }
        return n;
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void prize_rolls_build_every_12_hours_from_32_coin_value(GameTestHelper h) {
        h.m_246336_(prizeDefaults(), "this test reads the default vault.prizes values");
        long t0 = System.currentTimeMillis() + 1_000L;
        UUID owner = UUID.randomUUID();
        VaultLedger ledger = ledger(owner, MID_HOARD, t0);   // 24 Diamond + 4 Netherite = 128

        // owed()[3] holds prize rolls. At 12 hours a roll, 24 hours makes 2.
        ledger.accrueAt(owner, t0 + DAY);           // a day is 2 rolls at 12 hours
        h.m_246336_(Math.abs(ledger.owed(owner)[3] - 2.0) < 0.01,
            "a day at 128 coin value earns 2 rolls, got " + ledger.owed(owner)[3]);

        // 10 days would build 20 rolls, but waiting rolls stop at VAULT_PRIZE_MAX_WAITING of 6.
        ledger.accrueAt(owner, t0 + 10 * DAY);      // 10 days would be 20 rolls
        h.m_246336_(ledger.owed(owner)[3] == 6.0,
            "rolls stop at 6 waiting, got " + ledger.owed(owner)[3]);

        // 6 waiting minus 4 taken leaves 2.
        ledger.takePrizeRolls(owner, 4);
        h.m_246336_(ledger.owed(owner)[3] == 2.0, "taking 4 leaves 2, got " + ledger.owed(owner)[3]);

        // 20 Copper is 20 coin value, under the 32 floor.
        UUID poor = UUID.randomUUID();
        // 20 coin value is under VAULT_PRIZE_MIN_VALUE of 32, so no rolls build at all.
        VaultLedger copper = ledger(poor, new int[]{20, 0, 0, 0, 0}, t0);
        copper.accrueAt(poor, t0 + 3 * DAY);
        h.m_246336_(copper.owed(poor)[3] == 0.0,
            "20 coin value is under the minimum and earns no rolls, got " + copper.owed(poor)[3]);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void prize_table_rolls_by_weight(GameTestHelper h) {
        VaultPrizes table = new VaultPrizes();
        h.m_246336_(table.roll(RandomSource.m_216335_(1L)) == null,
            "an empty table rolls nothing");

        table.set(List.of(
            new VaultPrizes.Prize(new ItemStack(Items.f_42415_, 8), 3),   // 8 Diamonds
            new VaultPrizes.Prize(new ItemStack(Items.f_42616_), 1)));     // 1 Netherite
        // A fixed seed makes the count the same every run. Weight 3 of 4 expects 3,000 of 4,000,
        // and the test accepts plus or minus 200.
        RandomSource random = RandomSource.m_216335_(42L);
        int diamonds = 0;
        for (int i = 0; i < 4000; i++) {
            // Every roll returns a prize here because both weights are above 0. A null roll would
            // throw on stack().
            if (table.roll(random).stack().m_150930_(Items.f_42415_)) diamonds++;
        }
        // 3 in 4, with some room for chance.
        h.m_246336_(diamonds > 2_800 && diamonds < 3_200,
            "weight 3 against 1 wins about 3,000 of 4,000 rolls, got " + diamonds);

        // A table whose weights are all 0 simply never rolls.
        table.set(List.of(new VaultPrizes.Prize(new ItemStack(Items.f_42415_), 0)));
        // A table whose total weight is 0 returns null, just as an empty one does.
        h.m_246336_(table.roll(random) == null, "a table whose weights are all 0 rolls nothing");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void default_prize_table_holds_the_installed_items(GameTestHelper h) {
        VaultPrizes table = VaultPrizes.withDefaults();
        int installed = 0;
        // Each DEFAULTS entry is read as {item id string, Integer count, Integer weight}.
        for (Object[] d : VaultPrizes.DEFAULTS) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation((String) d[0]));
            // An id that resolves to null or to Items.f_41852_ counts as not installed.
            boolean present = item != null && item != Items.f_41852_;
            // Present items are listed with their count and weight; missing ones
            // are left out entirely.
            boolean listed = table.prizes().stream().anyMatch(p ->
                p.stack().m_150930_(item) && p.stack().m_41613_() == (Integer) d[1]
                    && p.weight() == (Integer) d[2]);
            h.m_246336_(present == listed,
                d[0] + (present ? " is installed and must be listed with its count and weight"
                    : " is not installed and must be left out"));
            installed += present ? 1 : 0;
        }
        // Only the installed defaults are listed, so the size must equal the count of installed
        // ones.
        h.m_246336_(table.prizes().size() == installed,
            "only the default prizes are listed, got " + table.prizes().size());
        h.m_246336_(table.totalWeight() <= 100,
            "the weights add up to 100 at most, got " + table.totalWeight());
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void paying_prizes_gives_items_and_an_empty_table_pays_none(GameTestHelper h) {
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        VaultPrizes table = new VaultPrizes();
        // With no prizes, asking for 3 rolls pays 0.
        h.m_246336_(table.pay(player, 3, RandomSource.m_216335_(7L)) == 0,
            "an empty table pays none");

        table.set(List.of(new VaultPrizes.Prize(new ItemStack(Items.f_42415_, 8), 21)));
        // A single prize is won on every roll, so 2 rolls give 2 x 8 = 16 diamonds.
        h.m_246336_(table.pay(player, 2, RandomSource.m_216335_(7L)) == 2,
            "two rolls pay two prizes");
        h.m_246336_(countOf(player, Items.f_42415_) == 16,
            "the player has 2 x 8 diamonds, got " + countOf(player, Items.f_42415_));
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void prize_table_survives_a_save_with_enchantments(GameTestHelper h) {
        ItemStack book = EnchantedBookItem.m_41161_(
            new EnchantmentInstance(Enchantments.f_44962_, 1));   // Mending
        book.m_41714_(Component.m_237113_("Vault Mending"));
        VaultPrizes table = new VaultPrizes();
        table.set(List.of(new VaultPrizes.Prize(book, 4),
            new VaultPrizes.Prize(new ItemStack(Items.f_42686_), 5)));   // Totem

        // The table is written to a fresh tag and read into a new instance, so this checks the
        // saved form, not the object in memory.
        VaultPrizes copy = VaultPrizes.load(table.m_7176_(new CompoundTag()));
        h.m_246336_(copy.prizes().size() == 2, "both prizes load, got " + copy.prizes().size());
        h.m_246336_(ItemStack.m_41728_(copy.prizes().get(0).stack(), book)
                && copy.prizes().get(0).weight() == 4,
            "the book keeps its enchantment, name and weight");
        h.m_246336_(copy.totalWeight() == 9, "the weights load, got " + copy.totalWeight());
        h.m_177412_();
    }

    // ---- The prize table is shared: it arrives as text, loads here ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void shared_prize_table_round_trips_and_keeps_unknown_items(GameTestHelper h) {
        VaultPrizes table = new VaultPrizes();
        table.set(List.of(new VaultPrizes.Prize(new ItemStack(Items.f_42415_, 8), 21)));
        // One usable prize, one from a mod this server does not run.
        String other = "{Prizes:[{Item:{id:\"minecraft:diamond\",Count:8b},Weight:21},"
            + "{Item:{id:\"nomod:mystery_ingot\",Count:2b},Weight:6}]}";

        VaultPrizes here = new VaultPrizes();
        // applySnbt returns true when the text parses. Prizes with unregistered item ids go to
        // unknownCount() and are left out of prizes() and totalWeight(), so the total is 21 rather
        // than 27.
        h.m_246336_(here.applySnbt(other), "a table from the network is read");
        h.m_246336_(here.prizes().size() == 1 && here.unknownCount() == 1,
            "the diamond prize is usable and the missing mod's prize is kept aside");
        h.m_246336_(here.totalWeight() == 21,
            "a prize this server cannot give is never rolled, total " + here.totalWeight());
        // Writing it back keeps the other server's prize, so one mod missing
        // from this pack is not a reason to lose an item elsewhere.
        h.m_246336_(here.snbt().contains("nomod:mystery_ingot"),
            "the missing mod's prize is written back: " + here.snbt());

        // What the server sends is what the server reads.
        VaultPrizes copy = new VaultPrizes();
        // A table holding only known items must give back identical SNBT text.
        h.m_246336_(copy.applySnbt(table.snbt()) && copy.snbt().equals(table.snbt()),
            "a table round-trips through SNBT unchanged");
        // Broken text changes nothing, so a typo on the server is not a wipe.
        h.m_246336_(!copy.applySnbt("{Prizes:[{oops") && copy.prizes().size() == 1,
            "unreadable text changes nothing");
        h.m_177412_();
    }

    // ---- The vault, as an admin sees and saves it on the Vault tab ----

    /** An item an admin can set as a prize, named so it must keep its name. */
    private static ItemStack namedBook() {
        ItemStack book = EnchantedBookItem.m_41161_(
            new EnchantmentInstance(Enchantments.f_44962_, 1));
        book.m_41714_(net.minecraft.network.chat.Component.m_237113_("Vault Mending"));
        return book;
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "vault_admin")
    public void vault_tab_saves_for_admins_and_keeps_unknown_prizes(GameTestHelper h) {
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // This is the server-wide table. Its SNBT is kept in before and reapplied in finally, so
        // later tests and the running server see the table unchanged.
        VaultPrizes table = VaultPrizes.get(h.m_177100_().m_7654_());
        String before = table.snbt();
        try {
            // The table already holds one prize from another server, and the
            // admin's save must write that prize back rather than lose it.
            h.m_246336_(table.applySnbt("{Prizes:[{Item:{id:\"minecraft:diamond\",Count:8b},"
                    + "Weight:21},{Item:{id:\"nomod:mystery_ingot\",Count:2b},Weight:6}]}"),
                "the test table loads");
            VaultPrizeEditPacket save = new VaultPrizeEditPacket(VaultPrizeEditPacket.Action.SAVE,
                List.of(namedBook(), new ItemStack(Items.f_42686_)), List.of(4, 5));   // Totem

            // Someone who may not look gets no answer at all.
            h.m_246336_(VaultPrizeAdmin.act(player, save, false, false) == null,
                "someone who may not look gets no answer");
            // A moderator reads the table but may not change it.
            String refused = VaultPrizeAdmin.act(player, save, true, false);
            h.m_246336_(refused != null && refused.startsWith("Only admins")
                    && table.prizes().size() == 1,
                "a moderator's save is refused and changes nothing: " + refused);

            String saved = VaultPrizeAdmin.act(player, save, true, true);
            h.m_246336_(saved != null && saved.startsWith("Saved 2 prizes"),
                "an admin's save is answered: " + saved);
            // The saved order follows the packet's lists, so index 0 is the book with weight 4 and
            // index 1 the Totem with weight 5.
            h.m_246336_(table.prizes().size() == 2
                    && ItemStack.m_41728_(table.prizes().get(0).stack(), namedBook())
                    && table.prizes().get(0).weight() == 4
                    && table.prizes().get(1).weight() == 5,
                "the table is the admin's, enchantment and name kept");
            // The prize another server keeps here is a prize no roll can give,
            // so the shared table keeps it for them.
            h.m_246336_(table.unknownCount() == 1 && table.snbt().contains("nomod:mystery_ingot"),
                "the prize from a mod missing here is kept for the other servers");

            // Opening the tab is simply allowed for a moderator.
            String asked = VaultPrizeAdmin.act(player,
                new VaultPrizeEditPacket(VaultPrizeEditPacket.Action.REQUEST, List.of(), List.of()),
                true, false);
            // A REQUEST from a moderator gets a non-null reply carrying no message, unlike the
            // null given to someone who may not look.
            h.m_246336_("".equals(asked), "a moderator may ask for the table");
        } finally {
            table.applySnbt(before);
        }
        h.m_177412_();
    }

    /** The bad tables the tab refuses. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void vault_tab_refuses_a_bad_table(GameTestHelper h) {
        // check returns null for an acceptable table and a message otherwise. The third argument
        // is the room left, here 24.
        ItemStack d = new ItemStack(Items.f_42415_);
        List<ItemStack> many = Collections.nCopies(25, d);
        List<Integer> ones = Collections.nCopies(25, 1);
        h.m_246336_(VaultPrizeAdmin.check(many, ones, 24) != null, "25 prizes are too many");
        h.m_246336_(VaultPrizeAdmin.check(List.of(ItemStack.f_41583_), List.of(1), 24) != null,
            "an empty item is refused");
        // 10,001 is over the weight limit. A weight of 0 is allowed but never rolled.
        h.m_246336_(VaultPrizeAdmin.check(List.of(d), List.of(10_001), 24) != null,
            "a weight over the most is refused");
        h.m_246336_(VaultPrizeAdmin.check(List.of(d), List.of(-1), 24) != null,
            "a weight under 0 is refused");
        h.m_246336_(VaultPrizeAdmin.check(List.of(d, d), List.of(1), 24) != null,
            "lists of different lengths are refused");
        h.m_246336_(VaultPrizeAdmin.check(List.of(d), List.of(0), 24) == null,
            "a weight of 0 is allowed (never rolled)");
        h.m_246336_(VaultPrizeAdmin.check(List.of(), List.of(), 24) == null,
            "an empty table is allowed");
        h.m_177412_();
    }

    /** Both packets arrive whole. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void vault_tab_packets_round_trip(GameTestHelper h) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        VaultPrizeEditPacket edit = new VaultPrizeEditPacket(VaultPrizeEditPacket.Action.SAVE,
            List.of(namedBook(), new ItemStack(Items.f_42415_, 8)), List.of(4, 21));
        // The packet is decoded from the same buffer it was written to, so every field has to
        // survive encoding.
        VaultPrizeEditPacket.encode(edit, buf);
        VaultPrizeEditPacket back = VaultPrizeEditPacket.decode(buf);
        h.m_246336_(back.action() == VaultPrizeEditPacket.Action.SAVE
                && back.weights().equals(List.of(4, 21))
                && ItemStack.m_41728_(back.stacks().get(0), namedBook())
                && back.stacks().get(1).m_41613_() == 8,
            "the edit packet arrives whole");

        FriendlyByteBuf buf2 = new FriendlyByteBuf(Unpooled.buffer());
        // The unknown count of 2 is passed through the data packet unchanged.
        VaultPrizeAdminPacket data = new VaultPrizeAdminPacket(back.stacks(), back.weights(),
            2, "Saved 2 prizes.", true);
        VaultPrizeAdminPacket.encode(data, buf2);
        VaultPrizeAdminPacket got = VaultPrizeAdminPacket.decode(buf2);
        h.m_246336_(got.stacks().size() == 2 && got.unknown() == 2
                && got.message().equals("Saved 2 prizes.") && got.ok()
                && ItemStack.m_41728_(got.stacks().get(0), namedBook()),
            "the data packet arrives whole");
        h.m_177412_();
    }

    // ---- What the Interest tab shows ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void interest_tab_prize_state_and_next_roll(GameTestHelper h) {
        h.m_246336_(prizeDefaults(), "this test reads the default vault.prizes values");
        long t0 = System.currentTimeMillis() + 1_000L;
        UUID owner = UUID.randomUUID();
        VaultLedger ledger = ledger(owner, MID_HOARD, t0);   // 24 Diamond + 4 Netherite = 128

        // 6 hours in, half a roll has built.
        ledger.accrueAt(owner, t0 + DAY / 4);
        h.m_246336_(ledger.prizeState(owner) == 0,
            "128 coin value is earning rolls, got state " + ledger.prizeState(owner));
        int minutes = ledger.minutesToNextRoll(owner);
        h.m_246336_(minutes >= 6 * 60 - 1 && minutes <= 6 * 60,
            "6 hours in, the next roll is 6 hours away, got " + minutes + " minutes");

        ledger.accrueAt(owner, t0 + 10 * DAY);   // full, and stays full
        // prizeState 3 with -1 minutes means the 6 waiting rolls are full and no countdown is
        // shown.
        h.m_246336_(ledger.prizeState(owner) == 3 && ledger.minutesToNextRoll(owner) == -1,
            "6 waiting is full, with no countdown");

        // Below the minimum of 32.
        UUID poor = UUID.randomUUID();
        VaultLedger copper = ledger(poor, new int[]{20, 0, 0, 0, 0}, t0);
        // prizeState 1 with -1 minutes means the hoard is below the 32 minimum.
        h.m_246336_(copper.prizeState(poor) == 1 && copper.minutesToNextRoll(poor) == -1,
            "20 coin value is short of the minimum");
        // Prizes are weighed against the network: without one it is this
        // server's own.
        h.m_246336_(copper.networkValue(poor) == 20,
            "the network value is this server's alone without a network, got "
                + copper.networkValue(poor));
        h.m_177412_();
    }

    // ---- The rates the open tab shows follow the hoard on the server ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void interest_tab_synced_values_are_scaled_and_clamped(GameTestHelper h) {
        // scaled multiplies by the factor and rounds: 25.6 x 10 = 256, and 2/3 x 100 = 66.67
        // becomes 67. Results are clamped to 0 through Short.MAX_VALUE (32767).
        h.m_246336_(CoinVaultMenu.scaled(25.6D, 10) == 256, "25.6 goes as 256");
        h.m_246336_(CoinVaultMenu.scaled(2.0D / 3.0D, 100) == 67, "two thirds go as 67 hundredths");
        h.m_246336_(CoinVaultMenu.scaled(1_000_000D, 10) == Short.MAX_VALUE, "a huge rate is held to 32767");
        h.m_246336_(CoinVaultMenu.scaled(-3D, 10) == 0, "nothing goes below 0");
        h.m_177412_();
    }

    // ---- The clock ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_clock_going_back_pays_nothing_twice(GameTestHelper h) {
        h.m_246336_(defaults() && prizeDefaults(), "this test reads the default vault.interest and vault.prizes values");
        long t0 = System.currentTimeMillis() + 1_000L;
        UUID owner = UUID.randomUUID();
        VaultLedger ledger = ledger(owner, MID_HOARD, t0);

        ledger.accrueAt(owner, t0 + DAY);
        // The clock is wrong. Half a day back is not time passing.
        ledger.accrueAt(owner, t0 + DAY / 2);
        ledger.accrueAt(owner, t0 + 2 * DAY);
        // Two days at 128 coin value: 2 x 25.6 = 51.2 XP, 2 x 76.8 = 153.6 Tetrium, 2 x 2.0 = 4
        // Illyrium, 2 x 2 = 4 prize rolls.
        h.m_246336_(near(ledger.owed(owner), 51.2, 153.6, 4.0, 4.0),
            "two days pay two days' worth, got " + Arrays.toString(ledger.owed(owner)));
        h.m_177412_();
    }

    // ---- Time the network is not yet sure of ----

    /** The server has time but has not heard the word from the other servers. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void network_time_waits_until_the_other_servers_are_known(GameTestHelper h) {
        h.m_246336_(defaults() && prizeDefaults(), "this test reads the default vault.interest and vault.prizes values");
        long t0 = System.currentTimeMillis() + 1_000L;
        UUID owner = UUID.randomUUID();
        VaultLedger ledger = ledger(owner, MID_HOARD, t0);

        // No word from the other servers yet: the day is kept back, and only
        // the rates that do not depend on the network build.
        ledger.accrueAt(owner, t0 + DAY, false);
        //          XP    Tetrium Illyrium  prize rolls wait to be counted
        h.m_246336_(near(ledger.owed(owner), 25.6, 76.8, 0.0, 0.0),
            "unsure: XP and Tetrium build, Illyrium and prizes wait, got "
                + Arrays.toString(ledger.owed(owner)));

        // The word arrives and the day is settled.
        ledger.accrueAt(owner, t0 + DAY, true);
        // Once the network is sure, the held-back day adds 2.0 Illyrium and 2 rolls. XP and
        // Tetrium are not counted a second time.
        h.m_246336_(near(ledger.owed(owner), 25.6, 76.8, 2.0, 2.0),
            "once sure, the waiting day is settled, got " + Arrays.toString(ledger.owed(owner)));

        // Only once: settling the same moment again adds nothing.
        ledger.accrueAt(owner, t0 + DAY, true);
        // Settling the same moment again adds nothing, so a repeated "sure" call cannot
        // double-pay.
        h.m_246336_(near(ledger.owed(owner), 25.6, 76.8, 2.0, 2.0),
            "and only once, got " + Arrays.toString(ledger.owed(owner)));
        h.m_177412_();
    }

    // A prize table as SNBT: the known diamond prizes first, then prizes from
    // a mod that is not installed here.
    private static String snbtOf(int known, int unknown) {
        // Known diamond prizes come first, then unknown ones. Each unknown id includes its index
        // so all of them differ, and every prize has weight 1.
        StringBuilder b = new StringBuilder("{Prizes:[");
        for (int i = 0; i < known + unknown; i++) {
            b.append(i > 0 ? "," : "").append(i < known
                ? "{Item:{id:\"minecraft:diamond\",Count:1b},Weight:1}"
                : "{Item:{id:\"nomod:thing_" + i + "\",Count:1b},Weight:1}");
        }
        return b.append("]}").toString();
    }

    /** Prizes whose mod is not installed occupy rows in every admin's table,
     *  so they count toward the limit. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void unknown_prizes_count_toward_the_limit(GameTestHelper h) {
        VaultPrizes table = new VaultPrizes();
        // One known prize and three unknown ones share the 24-row limit, so room() is 24 - 3 = 21.
        h.m_246336_(table.applySnbt(snbtOf(1, 3)) && table.room() == 21,
            "3 kept for other servers leave room for 21, got " + table.prizes().size() == null ? "" : "3 kept for other servers leave room for 21, got " + table.room());

        // A save of 24 is cut down to the room left beside the kept prizes.
        List<VaultPrizes.Prize> full = new ArrayList<>();
        for (int i = 0; i < 24; i++) full.add(new VaultPrizes.Prize(new ItemStack(Items.f_42415_), 1));
        // Saving 24 prizes beside 3 kept ones is cut to 21 here, and the unknown 3 survive the
        // set.
        table.set(full);
        h.m_246336_(table.prizes().size() == 21 && table.unknownCount() == 3,
            "a 24-prize save keeps 21 here and the 3 others, got " + table.prizes().size());
        // The admin tab checks a save against the room left, so it refuses the 24.
        h.m_246336_(VaultPrizeAdmin.check(full.stream().map(VaultPrizes.Prize::stack).toList(),
            Collections.nCopies(24, 1), table.room()) != null,
            "the admin tab's save of 24 is refused while 3 are kept for other servers");

        // A table over the limit loads only 24 prizes.
        VaultPrizes big = new VaultPrizes();
        // Usable and unknown prizes together stop at 24, so 20 known plus 10 unknown does not load
        // all 30.
        h.m_246336_(big.applySnbt(snbtOf(20, 10)) && big.prizes().size() + big.unknownCount() == 24,
            "a table of 30 loads only 24");
        h.m_177412_();
    }
}
