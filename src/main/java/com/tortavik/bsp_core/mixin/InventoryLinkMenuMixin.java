/*
 * Hooks the head of AbstractContainerMenu.removed, so InventoryLink.beforeRemoved sees the menu
 * and the player before the base removal code runs.
 */
package com.tortavik.bsp_core.mixin;

import com.tortavik.bsp_core.tracking.InventoryLink;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link InventoryLink} handle a menu before it is removed for a player.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class InventoryLinkMenuMixin {
    @Inject(method = "removed", at = @At("HEAD"))
    private void bsp_core$lockedRemoved(Player player, CallbackInfo ci) {
        // The double cast turns the mixin's this into the target menu type, which the compiler
        // does not know it is.
        InventoryLink.beforeRemoved((AbstractContainerMenu) (Object) this, player);
    }
}
