package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.coin.CoinStamp;
import com.tortavik.bsp_core.coin.CoinTier;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The Shatter Totem's upgrade tree: its powers (buffs), the tier gates, what each level costs and
 * why a purchase is refused. A carried totem keeps its tier under "Tier" and its levels in the
 * "Upgrades" compound, one int per power key.
 */
public final class TotemUpgrades {
    private TotemUpgrades() {}

    /** Tiers run from 0 (Tier I) to 4 (Tier V), one per coin tier. */
    public static final int MAX_TIER = 4;
    /** Coins of the tier's own coin, and XP levels per tier step, that raising a totem costs. */
    private static final int GATE_COINS = 16;
    private static final int GATE_XP = 10;

    /** What a power belongs to: the totem's base powers, its raid powers, or the plasma-borne mob powers. */
    public enum Branch { BASE, RAID, MOB }

    /**
     * A power. Ordinals are saved in NBT arrays and sent on the wire, so a new power goes at the
     * end of its group; the mob powers come after every totem power.
     */
    public enum Buff {
        DAMAGE(Branch.BASE, 0, 0, 5, false),
        RESISTANCE(Branch.BASE, 0, 1, 5, false),
        FEATHERFALL(Branch.BASE, 1, 0, 3, false),
        BOUNCY(Branch.BASE, 1, 0, 2, false),
        NIGHT_SIGHT(Branch.BASE, 1, 1, 1, false),
        SWIFT_TRAVEL(Branch.BASE, 1, 2, 3, false),
        WARD(Branch.BASE, 2, 0, 3, true),
        ALARM(Branch.BASE, 2, 1, 2, true),
        SANCTUARY(Branch.BASE, 2, 2, 3, true),
        SENTINEL(Branch.BASE, 2, 2, 1, true),
        DEADLOCK(Branch.BASE, 2, 3, 1, true),
        FORTIFY(Branch.BASE, 0, 2, 3, true),
        HEALING(Branch.BASE, 0, 3, 3, true),
        SHROUD(Branch.RAID, 3, 1, 3, false),
        THIEF_STEP(Branch.RAID, 3, 1, 3, false),
        CLOAKING(Branch.RAID, 3, 2, 1, true),
        HARVEST(Branch.BASE, 4, 2, 3, true),
        ANCHOR(Branch.BASE, 4, 1, 3, true),
        OUTPUT(Branch.BASE, 4, 0, 10, true),
        SURVEY(Branch.BASE, 4, 2, 1, true),
        RECALL(Branch.BASE, 5, 1, 3, false),
        RECALL_BLOCK(Branch.BASE, 5, 2, 1, true),
        EXTRA_HOMES(Branch.BASE, 5, 0, 3, false),
        HERALD(Branch.BASE, 5, 3, 1, true),
        TRIPWIRE(Branch.BASE, 2, 1, 4, true, "ALARM"),
        // The mob powers: carried by plasma from a tank chamber, never bought or held on a totem.
        GROWTH, WITHER, WARP_WARD, UNDEAD_WARD, HASTE, SNARE, WIREFRAME, KEEP, SCORCH, FIRE_WARD,
        MENDING, LANTERN, TIDE;

        /** The lowercase name: the NBT key of its level and the name in config values. */
        public final String key;
        /** The spoke of the tree it sits on (0 to 5). */
        public final int path;
        /** The lowest totem tier that may take its first level. */
        public final int tier;
        /** Works only on a placed totem, not on a carried one. */
        public final boolean placedOnly;
        /** Has a single level. */
        public final boolean single;
        private final Branch branch;
        private final int maxLevel;
        @Nullable
        private final String parent;

        Buff() {
            this(Branch.MOB, 0, 0, 3, false, null);
        }

        Buff(Branch branch, int path, int tier, int maxLevel, boolean placedOnly) {
            this(branch, path, tier, maxLevel, placedOnly, null);
        }

        Buff(Branch branch, int path, int tier, int maxLevel, boolean placedOnly, @Nullable String parent) {
            this.key = name().toLowerCase(Locale.ROOT);
            this.branch = branch;
            this.path = path;
            this.tier = tier;
            this.maxLevel = maxLevel;
            this.placedOnly = placedOnly;
            this.single = maxLevel == 1;
            this.parent = parent;
        }

        public Branch branch() {
            return branch;
        }

        public int maxLevel() {
            return maxLevel;
        }

        /** The power that must be at its top level first, or null. */
        @Nullable
        public Buff parent() {
            return parent == null ? null : valueOf(parent);
        }

        /** Whether a totem can hold it (every power but the mob powers). */
        public boolean onTotem() {
            return branch != Branch.MOB;
        }

        public String translationKey() {
            return "upgrade.bsp_core." + key;
        }

        /**
         * The levels a totem of this tier may hold: none below the power's own tier, then a share
         * that grows with each tier up to every level at Tier V.
         */
        public int cap(int totemTier) {
            if (!onTotem() || totemTier < tier) return 0;
            int steps = MAX_TIER - tier + 1;
            return Math.min(maxLevel, (maxLevel * (totemTier - tier + 1) + steps - 1) / steps);
        }

        /** The aura cube's half-width at this level, in blocks; 0 at level 0. */
        public int radius(int level) {
            return level <= 0 ? 0 : 8 * Math.min(level, maxLevel);
        }

        /** How far the power acts at this level: Tripwire's configured ranges, else the aura's radius. */
        public int reach(int level) {
            if (level <= 0) return 0;
            if (this == TRIPWIRE) {
                return BSPConfig.levelValue(BSPConfig.getOr(BSPConfig.TRIPWIRE_RANGES, List.of(16, 32, 64, 128)),
                        level, 0);
            }
            return radius(level);
        }
    }

    /** Every power a totem can hold, in ordinal order. */
    public static final List<Buff> TOTEM_BUFFS = Arrays.stream(Buff.values()).filter(Buff::onTotem).toList();

    /**
     * A price: {@code coins} coins of {@code coin}, and {@code xp} XP levels; {@code tier} is the
     * totem tier the purchase needs (for a gate, the tier it raises to).
     */
    public record Price(int tier, CoinTier coin, int coins, int xp) {}

    /** The price of the level after {@code level}, or null when there is none to buy. */
    @Nullable
    public static Price price(Buff b, int level) {
        if (!b.onTotem() || level < 0 || level >= b.maxLevel()) return null;
        int tier = b.tier;
        while (b.cap(tier) <= level) tier++;
        List<? extends Integer> coins = BSPConfig.getOr(BSPConfig.RAID_LEVEL_COINS, List.of(8, 16, 32));
        List<? extends Integer> xp = BSPConfig.getOr(BSPConfig.RAID_LEVEL_XP, List.of(5, 10, 20));
        // Raid powers cost more each level; the others cost the first raid level's coins in a
        // coin one tier up at each tier, and XP that grows with the tier.
        if (b.branch() == Branch.RAID) {
            return new Price(tier, CoinTier.values()[tier], BSPConfig.levelValue(coins, level + 1, 8),
                    BSPConfig.levelValue(xp, level + 1, 5));
        }
        return new Price(tier, CoinTier.values()[tier], BSPConfig.levelValue(coins, 1, 8),
                BSPConfig.levelValue(xp, 1, 5) * (tier + 1));
    }

    /** The price of raising a totem from {@code tier} to the next, or null at the top tier. */
    @Nullable
    public static Price gatePrice(int tier) {
        if (tier < 0 || tier >= MAX_TIER) return null;
        return new Price(tier + 1, CoinTier.values()[tier], GATE_COINS, GATE_XP * (tier + 1));
    }

    /** Whether the power is open on the tree: a totem power, the tier reached, its parent at the top. */
    public static boolean unlocked(Buff b, ToIntFunction<Buff> levels, int tier) {
        Buff parent = b.parent();
        return b.onTotem() && tier >= b.tier
                && (parent == null || levels.applyAsInt(parent) >= parent.maxLevel());
    }

    /** Why the player can't buy the next level of {@code b}, paying with any coin; null when they can. */
    @Nullable
    public static Component whyNot(Buff b, ToIntFunction<Buff> levels, int tier, Player player) {
        return whyNot(b, levels, tier, player, CoinStamp.Purse.ANY);
    }

    /** As {@link #whyNot(Buff, ToIntFunction, int, Player)}, paying with the coins {@code purse} allows. */
    @Nullable
    public static Component whyNot(Buff b, ToIntFunction<Buff> levels, int tier, Player player,
                                   CoinStamp.Purse purse) {
        if (!b.onTotem()) return why("mob");
        int level = levels.applyAsInt(b);
        if (level >= b.maxLevel()) return why("max");
        if (!unlocked(b, levels, tier)) {
            return b.parent() != null && tier >= b.tier
                    ? Component.m_237110_("gui.bsp_core.tree.why.parent",
                            Component.m_237115_(b.parent().translationKey()), roman(b.parent().maxLevel()))
                    : Component.m_237110_("gui.bsp_core.tree.why.tier", roman(b.tier + 1));
        }
        Price price = price(b, level);
        if (level >= b.cap(tier)) return Component.m_237110_("gui.bsp_core.tree.why.tier", roman(price.tier() + 1));
        return whyNotPay(price, player, purse);
    }

    /** Why the player can't raise a totem from {@code tier}; null when they can. */
    @Nullable
    public static Component whyNotGate(int tier, Player player, CoinStamp.Purse purse) {
        Price price = gatePrice(tier);
        return price == null ? why("top") : whyNotPay(price, player, purse);
    }

    /** Whether the player holds the XP and the usable coins; creative players pay nothing. */
    @Nullable
    private static Component whyNotPay(Price price, Player player, CoinStamp.Purse purse) {
        if (player.m_7500_()) return null;
        if (player.f_36078_ < price.xp()) return Component.m_237110_("gui.bsp_core.tree.why.xp", price.xp());
        int usable = CoinStamp.count(player, price.coin().coin(), purse);
        if (usable >= price.coins()) return null;
        // Enough coins are held, but some were pressed outside the owner's team.
        if (usable + CoinStamp.unusable(player, price.coin().coin(), purse) >= price.coins()) return why("stamp");
        return Component.m_237110_("gui.bsp_core.tree.why.coins", price.coins(),
                Component.m_237115_("item.bsp_core." + price.coin().key + "_coin"));
    }

    /**
     * Sells {@code player} the next level of {@code buff} (null: the next tier) of a totem of {@code owner}
     * at {@code tier} holding {@code levels}: a refusal goes to the action bar; else the team surcharge is
     * charged, then, while {@code unchanged} still holds, the price is taken and {@code apply} runs.
     */
    public static void buy(ServerPlayer player, @Nullable UUID owner, @Nullable Buff buff, int tier,
                           ToIntFunction<Buff> levels, BooleanSupplier unchanged, Runnable apply) {
        CoinStamp.Purse purse = CoinStamp.forTotem(player.f_8924_, player.m_20148_(), owner);
        Component why = buff == null ? whyNotGate(tier, player, purse) : whyNot(buff, levels, tier, player, purse);
        if (why != null) {
            player.m_5661_(why.m_6881_().m_130940_(ChatFormatting.RED), true);
            return;
        }
        int before = buff == null ? tier : levels.applyAsInt(buff);
        Price price = buff == null ? gatePrice(tier) : price(buff, before);
        String what = buff == null ? "Tier " + roman(tier + 2) : buff.key + " " + roman(before + 1);
        TeamSurcharge.charge(player, price, TeamSurcharge.percent(player.f_8924_, owner, player.m_20148_()), what,
                unchanged, () -> {
                    pay(price, player, purse);
                    apply.run();
                    player.m_5661_(Component.m_237110_("message.bsp_core.upgrade.bought", what)
                            .m_130940_(ChatFormatting.GREEN), true);
                    BSPCore.LOGGER.info("{} bought {} on a Shatter Totem of {}", player.m_36316_().getName(), what, owner);
                });
    }

    /** Takes the price from the player: its XP levels and its coins, as {@code purse} allows; creative players pay nothing. */
    public static void pay(Price price, Player player, CoinStamp.Purse purse) {
        if (player.m_7500_()) return;
        player.m_6749_(-price.xp());
        CoinStamp.take(player, price.coin().coin(), price.coins(), purse);
    }

    private static Component why(String reason) {
        return Component.m_237115_("gui.bsp_core.tree.why." + reason);
    }

    // ---- A carried totem's stack ------------------------------------------------------

    /** The level of {@code b} on a carried totem; a mob power always reads 0. */
    public static int getLevel(ItemStack stack, Buff b) {
        CompoundTag tag = stack.m_41783_();
        if (!b.onTotem() || tag == null) return 0;
        return Math.max(0, Math.min(b.maxLevel(), tag.m_128469_("Upgrades").m_128451_(b.key)));
    }

    /** Sets the level of {@code b} on a carried totem; a mob power is never set. */
    public static void setLevel(ItemStack stack, Buff b, int level) {
        if (!b.onTotem()) return;
        CompoundTag upgrades = stack.m_41784_().m_128469_("Upgrades");
        if (level > 0) upgrades.m_128405_(b.key, Math.min(level, b.maxLevel()));
        else upgrades.m_128473_(b.key);
        stack.m_41784_().m_128365_("Upgrades", upgrades);
    }

    /** A carried totem's tier, 0 (Tier I) to {@link #MAX_TIER}. */
    public static int getTier(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : Math.max(0, Math.min(MAX_TIER, tag.m_128451_("Tier")));
    }

    public static void setTier(ItemStack stack, int tier) {
        stack.m_41784_().m_128405_("Tier", Math.max(0, Math.min(MAX_TIER, tier)));
    }

    /** A level or tier number in Roman numerals (1 is "I"); 0 and below read "0". */
    public static String roman(int n) {
        if (n <= 0) return "0";
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] numerals = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            for (; n >= values[i]; n -= values[i]) out.append(numerals[i]);
        }
        return out.toString();
    }
}
