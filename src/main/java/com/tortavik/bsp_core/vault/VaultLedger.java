package com.tortavik.bsp_core.vault;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.coin.CoinStamp;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.ShatterCoinItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The Coin Vaults of every owner on this server: the coins each vault holds, the interest they
 * build (XP, Tetrium and Illyrium, plus prize rolls), and the coins of broken vaults waiting to be
 * collected. The hoard's worth is counted in Copper coins; its size sets the rates through the
 * step multipliers, and what is owed stops at {@code capDays} worth. Time is the wall clock.
 */
public class VaultLedger extends SavedData {

    private static final String DATA_NAME = "bsp_core_vaults";
    private static final double DAY_MS = 86_400_000D;

    /** Index of each amount in {@link #owed}: XP, Tetrium, Illyrium, prize rolls. */
    public static final int XP = 0, TETRIUM = 1, ILLYRIUM = 2, ROLLS = 3;

    /** One owner's vaults and earnings. */
    public static final class Account {
        final Map<GlobalPos, int[]> vaults = new LinkedHashMap<>();
        final double[] owed = new double[4];
        /** Up to when XP and Tetrium were counted, and Illyrium and prize rolls (0: not started). */
        long lastMs;
        long sureMs;
        final int[] recovered = new int[CoinTier.values().length];
        final List<ItemStack> recoveredStamped = new ArrayList<>();
        /** The coin epoch ({@link com.tortavik.bsp_core.admin.SeasonData#coinEpoch}) the kept coins are of; -1 until first seen. */
        int recoveredEpoch = -1;

        /** The coins of every vault, by tier. */
        public int[] coins() {
            int[] out = new int[CoinTier.values().length];
            for (int[] c : vaults.values()) for (int i = 0; i < out.length && i < c.length; i++) out[i] += c[i];
            return out;
        }

        /** How many vaults the owner has. */
        public int vaultCount() {
            return vaults.size();
        }

        /** The hoard's worth in Copper coins. */
        public int value() {
            return worth(coins(), 0);
        }

        /** The worth of the Netherite and better coins, which earn Illyrium. */
        public int high() {
            return worth(coins(), CoinTier.NETHERITE.ordinal());
        }

        private static int worth(int[] coins, int from) {
            int v = 0;
            for (int i = from; i < coins.length; i++) v += coins[i] * CoinTier.values()[i].value();
            return v;
        }
    }

    private final Map<UUID, Account> accounts = new HashMap<>();

    public VaultLedger() {}

    public static VaultLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(VaultLedger::load, VaultLedger::new, DATA_NAME);
    }

    public Account account(UUID owner) {
        return accounts.computeIfAbsent(owner, k -> new Account());
    }

    // ---- the rates ----

    /** The step multiplier of a hoard of this worth: the highest step it reaches, 1 below the first. */
    public static double multiplier(int value) {
        List<? extends Integer> steps = BSPConfig.VAULT_STEP_VALUES.get();
        List<? extends Number> mults = BSPConfig.VAULT_STEP_MULTIPLIERS.get();
        double m = 1.0;
        for (int i = 0; i < steps.size() && i < mults.size(); i++) {
            if (value >= steps.get(i)) m = mults.get(i).doubleValue();
        }
        return m;
    }

    /**
     * XP, Tetrium and Illyrium a day for a hoard of this worth, {@code high} of it in Netherite and
     * better coins. Any such coin earns at least the Illyrium allowance of {@code illyriumPerPeriod}
     * every {@code illyriumPeriodDays}.
     */
    public static double[] dailyRates(int value, int high) {
        double base = (double) value / BSPConfig.VAULT_INTEREST_UNIT.get() * multiplier(value);
        double xp = Math.min(BSPConfig.VAULT_MAX_XP_PER_DAY.get(), base * BSPConfig.VAULT_XP_RATE.get());
        double tetrium = Math.min(BSPConfig.VAULT_MAX_TETRIUM_PER_DAY.get(), base * BSPConfig.VAULT_TETRIUM_RATE.get());
        double illyrium = 0;
        if (high > 0) {
            double period = BSPConfig.VAULT_ILLYRIUM_PERIOD_DAYS.get();
            double allowance = period <= 0 ? 0 : BSPConfig.VAULT_ILLYRIUM_PER_PERIOD.get() / period;
            double earned = (double) high / BSPConfig.VAULT_ILLYRIUM_VALUE_PER_INGOT.get() * multiplier(value);
            illyrium = Math.min(BSPConfig.VAULT_MAX_ILLYRIUM_PER_DAY.get(), Math.max(allowance, earned));
        }
        return new double[] {xp, tetrium, illyrium};
    }

    /** The owner's daily rates now. */
    public double[] rates(UUID owner) {
        Account a = account(owner);
        return dailyRates(a.value(), a.high());
    }

    /** The worth prize rolls are weighed against: this server's hoard (there is no other here). */
    public int networkValue(UUID owner) {
        return account(owner).value();
    }

    /** Prize rolls a day: one every {@code prizeHours} while the hoard reaches the minimum. */
    private double rollsPerDay(UUID owner) {
        double hours = BSPConfig.VAULT_PRIZE_HOURS.get();
        return hours <= 0 || networkValue(owner) < BSPConfig.VAULT_PRIZE_MIN_VALUE.get() ? 0 : 24.0 / hours;
    }

    // ---- the vaults ----

    /**
     * Sets what the vault at {@code at} holds for its owner; the earnings so far are counted first
     * (the first record starts the interest clock).
     */
    public void record(UUID owner, GlobalPos at, int[] coins) {
        for (Map.Entry<UUID, Account> e : accounts.entrySet()) {
            if (!e.getKey().equals(owner) && e.getValue().vaults.containsKey(at)) forget(at);
        }
        Account a = account(owner);
        accrueAt(owner, System.currentTimeMillis());
        a.vaults.put(at, coins.clone());
        m_77762_();
    }

    /** The vault at {@code at} is gone. */
    public void forget(GlobalPos at) {
        for (Map.Entry<UUID, Account> e : accounts.entrySet()) {
            Account a = e.getValue();
            if (!a.vaults.containsKey(at)) continue;
            if (a.lastMs > 0) accrueAt(e.getKey(), System.currentTimeMillis());
            a.vaults.remove(at);
            m_77762_();
        }
    }

    // ---- earning ----

    /** Counts the earnings up to {@code nowMs}, the network's word on the other servers being known. */
    public void accrueAt(UUID owner, long nowMs) {
        accrueAt(owner, nowMs, true);
    }

    /**
     * Counts the earnings up to {@code nowMs}. XP and Tetrium build at once; Illyrium and prize
     * rolls, which depend on the whole network, only once {@code sure}, for all the time they
     * waited. A clock going back counts nothing.
     */
    public void accrueAt(UUID owner, long nowMs, boolean sure) {
        Account a = account(owner);
        if (a.lastMs == 0) {
            a.lastMs = nowMs;
            a.sureMs = nowMs;
            m_77762_();
            return;
        }
        double[] rates = rates(owner);
        double cap = BSPConfig.VAULT_CAP_DAYS.get();
        if (nowMs > a.lastMs) {
            double days = (nowMs - a.lastMs) / DAY_MS;
            for (int i = XP; i <= TETRIUM; i++) a.owed[i] = build(a.owed[i], rates[i] * days, rates[i] * cap);
            a.lastMs = nowMs;
        }
        if (sure && nowMs > a.sureMs) {
            double days = (nowMs - a.sureMs) / DAY_MS;
            a.owed[ILLYRIUM] = build(a.owed[ILLYRIUM], rates[ILLYRIUM] * days, rates[ILLYRIUM] * cap);
            a.owed[ROLLS] = build(a.owed[ROLLS], rollsPerDay(owner) * days, BSPConfig.VAULT_PRIZE_MAX_WAITING.get());
            a.sureMs = nowMs;
        }
        m_77762_();
    }

    /** Adds to an amount up to its cap; an amount already over a cap that has since dropped is kept. */
    private static double build(double owed, double add, double cap) {
        return Math.max(owed, Math.min(owed + add, cap));
    }

    /** XP, Tetrium, Illyrium and prize rolls owed now. */
    public double[] owed(UUID owner) {
        return account(owner).owed.clone();
    }

    /** How full the bar is: what is owed against the cap, 0 to 1. */
    public float fill(UUID owner) {
        double[] rates = rates(owner);
        double cap = BSPConfig.VAULT_CAP_DAYS.get();
        for (int i = XP; i <= ILLYRIUM; i++) {
            if (rates[i] > 0 && cap > 0) return (float) Math.min(1.0, account(owner).owed[i] / (rates[i] * cap));
        }
        return 0f;
    }

    /** Pays out the whole XP, Tetrium and Illyrium owed; the fractions stay to keep building. */
    public int[] redeem(UUID owner) {
        Account a = account(owner);
        int[] out = new int[3];
        for (int i = XP; i <= ILLYRIUM; i++) {
            out[i] = (int) Math.floor(a.owed[i]);
            a.owed[i] -= out[i];
        }
        m_77762_();
        return out;
    }

    /** Takes up to {@code n} waiting prize rolls. */
    public void takePrizeRolls(UUID owner, int n) {
        Account a = account(owner);
        a.owed[ROLLS] = Math.max(0, a.owed[ROLLS] - n);
        m_77762_();
    }

    /** 0 earning rolls, 1 the hoard is under the minimum, 2 waiting for the network's word, 3 the waiting rolls are full. */
    public int prizeState(UUID owner) {
        Account a = account(owner);
        if (networkValue(owner) < BSPConfig.VAULT_PRIZE_MIN_VALUE.get()) return 1;
        if (a.owed[ROLLS] >= BSPConfig.VAULT_PRIZE_MAX_WAITING.get()) return 3;
        return a.sureMs < a.lastMs ? 2 : 0;
    }

    /** Minutes until the next prize roll has built, or -1 when none is building. */
    public int minutesToNextRoll(UUID owner) {
        if (prizeState(owner) != 0) return -1;
        double hours = BSPConfig.VAULT_PRIZE_HOURS.get();
        double part = account(owner).owed[ROLLS] % 1.0;
        return (int) Math.ceil((1.0 - part) * hours * 60.0 - 1e-6);
    }

    /** Clears an owner's earnings (a player reset); their coins stay in their vaults. */
    public void forgetEarnings(UUID owner) {
        Account a = accounts.get(owner);
        if (a == null) return;
        java.util.Arrays.fill(a.owed, 0);
        a.lastMs = 0;
        a.sureMs = 0;
        m_77762_();
    }

    // ---- broken vaults ----

    /** Keeps a broken vault's coins of this coin epoch for its owner: the counts by tier, of them the stamped stacks as they were. */
    public void addRecovered(UUID owner, int epoch, int[] counts, List<ItemStack> stamped) {
        Account a = account(owner);
        keepEpoch(a, epoch);
        for (int i = 0; i < a.recovered.length && i < counts.length; i++) a.recovered[i] += counts[i];
        for (ItemStack st : stamped) a.recoveredStamped.add(st.m_41777_());
        m_77762_();
    }

    /** Hands the kept coins of this coin epoch over, once: the stamped stacks with their stamps, the rest as clean coins. */
    public List<ItemStack> takeRecoveredStacks(UUID owner, int epoch) {
        Account a = accounts.get(owner);
        List<ItemStack> out = new ArrayList<>();
        if (a == null) return out;
        keepEpoch(a, epoch);
        int[] clean = a.recovered.clone();
        for (ItemStack st : a.recoveredStamped) {
            out.add(st);
            if (st.m_41720_() instanceof ShatterCoinItem coin) clean[coin.tier.ordinal()] -= st.m_41613_();
        }
        for (CoinTier tier : CoinTier.values()) {
            for (int n = clean[tier.ordinal()]; n > 0; n -= 64) out.add(new ItemStack(tier.coin(), Math.min(64, n)));
        }
        java.util.Arrays.fill(a.recovered, 0);
        a.recoveredStamped.clear();
        m_77762_();
        return out;
    }

    private void keepEpoch(Account a, int epoch) {
        if (a.recoveredEpoch == epoch) return;
        // A season reset raised the epoch: the kept coins of the ended season go.
        if (a.recoveredEpoch >= 0) {
            java.util.Arrays.fill(a.recovered, 0);
            a.recoveredStamped.clear();
        }
        a.recoveredEpoch = epoch;
        m_77762_();
    }

    // ---- saving ----

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        accounts.forEach((owner, a) -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Owner", owner);
            ListTag vaults = new ListTag();
            a.vaults.forEach((at, coins) -> {
                CompoundTag v = new CompoundTag();
                v.m_128359_("Dim", at.m_122640_().m_135782_().toString());
                v.m_128356_("Pos", at.m_122646_().m_121878_());
                v.m_128385_("Coins", coins);
                vaults.add(v);
            });
            e.m_128365_("Vaults", vaults);
            for (int i = 0; i < a.owed.length; i++) e.m_128347_("Owed" + i, a.owed[i]);
            e.m_128356_("Last", a.lastMs);
            e.m_128356_("Sure", a.sureMs);
            e.m_128385_("Recovered", a.recovered);
            ListTag stamped = new ListTag();
            for (ItemStack st : a.recoveredStamped) stamped.add(st.m_41739_(new CompoundTag()));
            e.m_128365_("Stamped", stamped);
            e.m_128405_("RecoveredEpoch", a.recoveredEpoch);
            list.add(e);
        });
        tag.m_128365_("Accounts", list);
        return tag;
    }

    private static VaultLedger load(CompoundTag tag) {
        VaultLedger ledger = new VaultLedger();
        for (Tag raw : tag.m_128437_("Accounts", 10)) {
            CompoundTag e = (CompoundTag) raw;
            if (!e.m_128403_("Owner")) continue;
            Account a = ledger.account(e.m_128342_("Owner"));
            for (Tag rv : e.m_128437_("Vaults", 10)) {
                CompoundTag v = (CompoundTag) rv;
                ResourceLocation dim = ResourceLocation.m_135820_(v.m_128461_("Dim"));
                if (dim == null) continue;
                a.vaults.put(GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                        BlockPos.m_122022_(v.m_128454_("Pos"))), v.m_128465_("Coins"));
            }
            for (int i = 0; i < a.owed.length; i++) a.owed[i] = e.m_128459_("Owed" + i);
            a.lastMs = e.m_128454_("Last");
            a.sureMs = e.m_128454_("Sure");
            int[] rec = e.m_128465_("Recovered");
            System.arraycopy(rec, 0, a.recovered, 0, Math.min(rec.length, a.recovered.length));
            for (Tag st : e.m_128437_("Stamped", 10)) a.recoveredStamped.add(ItemStack.m_41712_((CompoundTag) st));
            a.recoveredEpoch = e.m_128441_("RecoveredEpoch") ? e.m_128451_("RecoveredEpoch") : -1;
        }
        return ledger;
    }

    /** The stacks of coins {@code stacks} hold, by tier, and of them the stamped ones. */
    static int[] countCoins(Iterable<ItemStack> stacks, List<ItemStack> stamped) {
        int[] counts = new int[CoinTier.values().length];
        for (ItemStack st : stacks) {
            if (!(st.m_41720_() instanceof ShatterCoinItem coin)) continue;
            counts[coin.tier.ordinal()] += st.m_41613_();
            if (stamped != null && CoinStamp.of(st) != null) stamped.add(st.m_41777_());
        }
        return counts;
    }
}
