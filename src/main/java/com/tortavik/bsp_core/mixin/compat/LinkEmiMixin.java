package com.tortavik.bsp_core.mixin.compat;

import com.tortavik.bsp_core.tracking.InventoryLink;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks EMI's recipe-fill packet for players that {@link InventoryLink#locked} reports as locked.
 * The target is {@code @Pseudo}, so nothing happens when EMI is absent.
 */
@Pseudo
@Mixin(targets = "dev.emi.emi.network.FillRecipeC2SPacket", remap = false)
public abstract class LinkEmiMixin {
    /**
     * Cancelling at HEAD drops the whole fill, so a locked player never gets a partial fill.
     */
    @Inject(method = "apply", at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedFill(Player player, CallbackInfo ci) {
        if (InventoryLink.locked(player)) ci.cancel();
    }
}
