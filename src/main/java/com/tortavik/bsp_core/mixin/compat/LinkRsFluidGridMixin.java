/*
 * Hooks the head of FluidGridHandler.onExtract and cancels it for a player that
 * InventoryLink.locked reports as locked. The fluid id and the shift flag are not looked at,
 * unlike the item grid, which blocks only shift extracts.
 */
package com.tortavik.bsp_core.mixin.compat;

import com.tortavik.bsp_core.tracking.InventoryLink;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks fluid extraction from the RS Fluid Grid for players that {@link InventoryLink#locked}
 * reports as locked.
 */
@Pseudo
@Mixin(targets = "com.refinedmods.refinedstorage.apiimpl.network.grid.handler.FluidGridHandler", remap = false)
public abstract class LinkRsFluidGridMixin {
    @Inject(method = "onExtract", at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedExtract(ServerPlayer player, UUID id, boolean shift, CallbackInfo ci) {
        // A cancel at HEAD means no fluid leaves the grid for that request.
        if (InventoryLink.locked(player)) ci.cancel();
    }
}
