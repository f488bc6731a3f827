package com.tortavik.bsp_core.mixin.compat;

import com.tortavik.bsp_core.tracking.InventoryLink;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels AE2 menu actions in {@code AEBaseMenu.doAction} that {@link InventoryLink#allowAe2} rejects.
 * The action is an AE2 type, so it is taken via {@code @Coerce}.
 */
@Pseudo
@Mixin(targets = "appeng.menu.AEBaseMenu", remap = false)
public abstract class LinkAe2BaseMenuMixin {
    @Inject(method = "doAction", at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedAction(ServerPlayer player, @Coerce Object action, int slot, long id,
                                       CallbackInfo ci) {
        // The AE2 menu is passed as a vanilla menu together with the coerced action.
        if (!InventoryLink.allowAe2((AbstractContainerMenu) (Object) this, action)) {
            ci.cancel();
        }
    }
}
