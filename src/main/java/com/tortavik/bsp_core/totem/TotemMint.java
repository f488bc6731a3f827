package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Makes Shatter Totem stacks: owned ones for a player, and blank ones.
 */
public final class TotemMint {

    private TotemMint() {}

    /**
     * A new totem, owned by the player it was made for and stamped with the season that is
     * now running, so that {@link TotemIdentity#oldSeason} can tell how old it is.
     */
    public static ItemStack fresh(ServerPlayer player) {
        ItemStack totem = new ItemStack((ItemLike) ModItems.SHATTER_TOTEM.get());
        new TotemOwner(player.m_20148_(), player.m_36316_().getName()).applyTo(totem);
        TotemIdentity.stampSeason(totem, SeasonData.get(player.f_8924_).number);
        // Gives the new totem its identity right away.
        TotemIdentity.ensure(totem);
        return totem;
    }

    /** A stack of blank totems, at least one. */
    public static ItemStack blank(int count) {
        // A count of 0 or below still gives one totem: blank(0) and blank(-5) both return a stack
        // of 1.
        return new ItemStack((ItemLike) ModItems.SHATTER_TOTEM.get(), Math.max(1, count));
    }
}
