/*
 * Applies the three player gates of LinkRsGridNetworkNodeMixin to RS's PortableGrid: clear,
 * shift-craft and recipe transfer. The hooks are copied rather than shared, so a change to the
 * gates must be made in both classes. Each hook cancels at HEAD when InventoryLink.locked reports
 * the player as locked, and it ignores its other arguments.
 */
package com.tortavik.bsp_core.mixin.compat;

import com.tortavik.bsp_core.tracking.InventoryLink;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The same gates as {@link LinkRsGridNetworkNodeMixin}, applied to RS's {@code PortableGrid}.
 */
@Pseudo
@Mixin(targets = "com.refinedmods.refinedstorage.blockentity.grid.portable.PortableGrid", remap = false)
public abstract class LinkRsPortableGridMixin {
    /**
     * This hooks the clearing of the portable grid's crafting area.
     */
    @Inject(method = "onClear",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedClear(Player player, CallbackInfo ci) {
        // When the player is locked, the grid is left as it is.
        if (InventoryLink.locked(player)) ci.cancel();
    }

    /**
     * This hooks the shift-click on the portable grid's crafting result.
     */
    @Inject(method = "onCraftedShift",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedCraftedShift(Player player, CallbackInfo ci) {
        // When the player is locked, nothing is crafted.
        if (InventoryLink.locked(player)) ci.cancel();
    }

    /**
     * This hooks the filling of the portable grid from a recipe.
     */
    @Inject(method = "onRecipeTransfer",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedTransfer(Player player, ItemStack[][] recipe, CallbackInfo ci) {
        // The recipe contents play no part; only the player's lock is checked.
        if (InventoryLink.locked(player)) ci.cancel();
    }
}
