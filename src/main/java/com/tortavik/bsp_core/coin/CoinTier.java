package com.tortavik.bsp_core.coin;

import com.tortavik.bsp_core.registry.ModItems;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;

/**
 * The Shatter coin tiers, cheapest first.
 *
 * <p>The ordinal order is saved in NBT count arrays and sent on the wire, so tiers are never
 * reordered; a new tier goes at the end.</p>
 */
public enum CoinTier {
    COPPER(1),
    GOLD(2),
    DIAMOND(4),
    NETHERITE(8),
    ILLYRIUM(16);

    private static final CoinTier[] ALL = values();

    /** The lowercase name, used in lang keys and config values. */
    public final String key;
    private final int value;

    CoinTier(int value) {
        this.key = name().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** What one coin is worth in Copper coins. */
    public int value() {
        return value;
    }

    /** Forge Energy a Coin Factory spends pressing one coin of this tier. */
    public int energyPerCoin() {
        return value * 1_000;
    }

    /** How long a Coin Factory takes to press one coin of this tier, in milliseconds. */
    public long pressMillis() {
        return value * 600_000L;
    }

    /** The coin item of this tier. */
    public Item coin() {
        return ModItems.COINS.get(this).get();
    }

    /** The tier with this ordinal, or null when it is out of range. */
    @Nullable
    public static CoinTier byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : null;
    }
}
