/*
 * Hooks the head of MEStorageMenu.handleInteraction and cancels the call when
 * InventoryLink.allowAe2 refuses this menu with this action. The call then returns before any of
 * AE2's own handling runs. With require = 0, a missing method does not stop loading.
 */
package com.tortavik.bsp_core.mixin.compat;

import com.tortavik.bsp_core.tracking.InventoryLink;

import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The same gate as {@link LinkAe2BaseMenuMixin}, for interactions routed through
 * {@code MEStorageMenu.handleInteraction}.
 */
@Pseudo
@Mixin(targets = "appeng.menu.me.common.MEStorageMenu", remap = false)
public abstract class LinkAe2StorageMenuMixin {
    /**
     * The serial is not consulted; only the menu and the action decide.
     */
    @Inject(method = "handleInteraction", at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedInteraction(long serial, @Coerce Object action, CallbackInfo ci) {
        // The action stays an untyped Object here; InventoryLink inspects it.
        if (!InventoryLink.allowAe2((AbstractContainerMenu) (Object) this, action)) {
            ci.cancel();
        }
    }
}
