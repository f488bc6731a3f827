package com.tortavik.bsp_core.mixin.compat;

import com.tortavik.bsp_core.tracking.InventoryLink;

import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks JEI's server-side recipe transfer for players that {@link InventoryLink#locked} reports as
 * locked: {@code setItems} is cancelled and {@code setItemsWithResult} returns {@code false}. The
 * target is {@code @Pseudo}, so nothing happens when JEI is absent.
 */
@Pseudo
@Mixin(targets = "mezz.jei.common.transfer.BasicRecipeTransferHandlerServer", remap = false)
public abstract class LinkJeiMixin {
    /**
     * The target is static, so this handler is static too. Its parameters must match the target's,
     * or with require = 0 the gate silently does nothing.
     */
    @Inject(method = "setItems", at = @At("HEAD"), cancellable = true, require = 0)
    private static void bsp_core$lockedFill(Player player, List<?> ops, List<?> crafting, List<?> inventory,
                                            boolean maxTransfer, boolean all, CallbackInfo ci) {
        if (InventoryLink.locked(player)) {
            ci.cancel();
        }
    }

    /**
     * A method with a result cannot simply be cancelled; setting false both cancels it and reports
     * that no transfer happened.
     */
    @Inject(method = "setItemsWithResult", at = @At("HEAD"), cancellable = true, require = 0)
    private static void bsp_core$lockedFillResult(Player player, List<?> ops, List<?> crafting, List<?> inventory,
                                                  boolean maxTransfer, boolean all,
                                                  CallbackInfoReturnable<Boolean> cir) {
        if (InventoryLink.locked(player)) {
            cir.setReturnValue(false);
        }
    }
}
