package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.coin.CoinWallet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Player facts the core holds: staff status, the coin wallet and the dimension deny-list.
 */
public final class BspPlayers {
    private BspPlayers() {}

    /** True when this player is an admin. */
    public static boolean isAdmin(Player player) {
        return Admins.isAdmin(player);
    }

    /** True when this player is a moderator. */
    public static boolean isModerator(Player player) {
        return Admins.isModerator(player);
    }

    /** The total coin value a player carries. */
    public static int coinValue(Player player) {
        return CoinWallet.totalValue(player);
    }

    /** Take a coin value out of a player. True when it was paid. */
    public static boolean payCoins(Player player, int value) {
        // Callers should check the result before granting anything, since a false result means
        // nothing was paid.
        return CoinWallet.pay(player, value);
    }

    /** Add a coin value to a player. */
    public static void giveCoins(Player player, int value) {
        // This is a value, not a count of coins; how it is split into coins is left to CoinWallet.
        CoinWallet.give(player, value);
    }

    /** True when the config allows this dimension. */
    public static boolean isDimensionAllowed(ResourceLocation dimension) {
        // This reads the config on every call, so it follows the current configured deny-list.
        return BSPConfig.isDimensionAllowed(dimension);
    }
}
