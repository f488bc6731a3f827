/*
 * Cancels RS item-grid calls for players that InventoryLink.locked reports as locked. There are
 * two kinds of hook. Both onExtract overloads, one taking an item id and one taking a stack, are
 * cancelled only when the flags carry the shift bit. The four scroll hooks, instance and static
 * overloads of inventory and grid scrolling, are cancelled for any locked player. Full descriptors
 * pick each overload, since the names repeat.
 */
package com.tortavik.bsp_core.mixin.compat;

import com.tortavik.bsp_core.tracking.InventoryLink;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Honor an active link lock on RS item grids ({@code ItemGridHandler}): extracts carrying the shift
 * flag are blocked, as are inventory and grid scrolling, for players that {@link InventoryLink#locked}
 * reports as locked.
 */
@Pseudo
@Mixin(targets = "com.refinedmods.refinedstorage.apiimpl.network.grid.handler.ItemGridHandler", remap = false)
public abstract class LinkRsGridMixin {
    /** The extract flag bit for a shift-click. */
    private static final int EXTRACT_SHIFT = 4;

    /**
     * The descriptor picks the onExtract overload that takes a UUID rather than the one taking an
     * ItemStack.
     */
    @Inject(method = "onExtract(Lnet/minecraft/server/level/ServerPlayer;Ljava/util/UUID;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedExtract(ServerPlayer player, UUID id, int preferredSlot, int flags, CallbackInfo ci) {
        // The bit test comes first, so a plain extract never queries the lock. Flags 5 give 5 & 4
        // = 4, so the call is cancelled if the player is locked. Flags 1 give 1 & 4 = 0, so the
        // call goes on whether locked or not.
        if ((flags & EXTRACT_SHIFT) != 0 && InventoryLink.locked(player)) ci.cancel();
    }

    /**
     * The overload that takes the stack itself follows the same shift-bit rule as the UUID
     * overload.
     */
    @Inject(method = "onExtract(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/item/ItemStack;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedExtractStack(ServerPlayer player, net.minecraft.world.item.ItemStack stack,
                                             int preferredSlot, int flags, CallbackInfo ci) {
        // This is the same test as for the UUID overload: both the shift bit and the lock are
        // needed to cancel.
        if ((flags & EXTRACT_SHIFT) != 0 && InventoryLink.locked(player)) ci.cancel();
    }

    /**
     * This is the instance overload of inventory scrolling.
     */
    @Inject(method = "onInventoryScroll(Lnet/minecraft/server/level/ServerPlayer;IZZ)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedInventoryScroll(ServerPlayer player, int slot, boolean shift, boolean up, CallbackInfo ci) {
        // The shift and up flags are ignored, so any inventory scroll by a locked player is
        // stopped.
        if (InventoryLink.locked(player)) ci.cancel();
    }

    /**
     * This is the instance overload of grid scrolling.
     */
    @Inject(method = "onGridScroll(Lnet/minecraft/server/level/ServerPlayer;Ljava/util/UUID;ZZ)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void bsp_core$lockedGridScroll(ServerPlayer player, UUID id, boolean shift, boolean up, CallbackInfo ci) {
        // The shift and up flags are ignored, so any grid scroll by a locked player is stopped.
        if (InventoryLink.locked(player)) ci.cancel();
    }

    /** Static overload taking the handler and network; both are RS types, taken via {@code @Coerce}. */
    @Inject(method = "onInventoryScroll(Lcom/refinedmods/refinedstorage/api/network/grid/handler/IItemGridHandler;"
            + "Lnet/minecraft/server/level/ServerPlayer;IZZLcom/refinedmods/refinedstorage/api/network/INetwork;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void bsp_core$lockedInventoryScrollStatic(@Coerce Object handler, ServerPlayer player,
                                                             int slot, boolean shift, boolean up,
                                                             @Coerce Object network, CallbackInfo ci) {
        // In the static overload the player comes second, after the handler. The rule is the same
        // as for the instance overload.
        if (InventoryLink.locked(player)) ci.cancel();
    }

    /** Static overload of the grid scroll, taking the handler and network via {@code @Coerce}. */
    @Inject(method = "onGridScroll(Lcom/refinedmods/refinedstorage/api/network/grid/handler/IItemGridHandler;"
            + "Lnet/minecraft/server/level/ServerPlayer;Ljava/util/UUID;ZZLcom/refinedmods/refinedstorage/api/network/INetwork;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void bsp_core$lockedGridScrollStatic(@Coerce Object handler, ServerPlayer player,
                                                        UUID id, boolean shift, boolean up,
                                                        @Coerce Object network, CallbackInfo ci) {
        // In the static grid-scroll overload the player also comes second. A locked player is
        // stopped whatever the other arguments are.
        if (InventoryLink.locked(player)) ci.cancel();
    }
}
