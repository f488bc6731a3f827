package com.tortavik.bsp_core.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.tortavik.bsp_core.client.tracking.RealScreens;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While {@link RealScreens} is building a screen, {@code Level.getBlockEntity} returns its stand-in
 * block entity for the sentinel position.
 *
 * <p>The guard stays narrow: client-side level, render thread, sentinel position only. Everything
 * else proceeds unchanged.
 */
@Mixin(Level.class)
public abstract class StandInBlockEntityMixin {
    /**
     * Setting the return value at HEAD skips the normal lookup entirely.
     */
    @Inject(method = "getBlockEntity", at = @At("HEAD"), cancellable = true, require = 0)
    private void bspCore$standIn(BlockPos pos, CallbackInfoReturnable<BlockEntity> cir) {
        BlockEntity standIn = RealScreens.building();
        if (standIn != null && RealScreens.SENTINEL.equals(pos)
                && ((Level) (Object) this).m_5776_() && RenderSystem.isOnRenderThread()) {
            cir.setReturnValue(standIn);
        }
    }
}
