package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.CoinWallet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.player.Player;

/**
 * What coins are worth and what a player is carrying.
 */
public final class BspCoins {
    private BspCoins() {}

    /** The coin tier keys, in tier order. */
    public static List<String> tiers() {
        List<String> out = new ArrayList<>();
        // The order follows CoinTier.values(); Account.coins is indexed by this same order.
        for (CoinTier t : CoinTier.values()) out.add(t.key);
        return out;
    }

    /** The value of one coin of a tier in the base unit, or 0 for an unknown tier. */
    public static int value(String tier) {
        // Surrounding spaces and letter case are ignored, and Locale.ROOT keeps the lowercasing
        // the same whatever the server's locale. A null tier doesn't throw; it goes through the
        // same lookup as any other key.
        String key = tier == null ? "" : tier.trim().toLowerCase(Locale.ROOT);
        for (CoinTier t : CoinTier.values()) if (t.key.equals(key)) return t.value();
        return 0;
    }

    /** The total value of the coins a player is carrying, in the base unit. */
    public static int worth(Player player) { return CoinWallet.totalValue(player); }

    /**
     * Takes a value in coins from a player. False when it could not be taken.
     */
    public static boolean pay(Player player, int value) { return CoinWallet.pay(player, value); }

    /** Gives a value in coins to a player. */
    public static void give(Player player, int value) { CoinWallet.give(player, value); }
}
