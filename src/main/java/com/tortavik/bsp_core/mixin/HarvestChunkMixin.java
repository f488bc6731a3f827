/*
 * Runs at the return of LevelChunk.setBlockState, after the chunk has stored the new state, and
 * passes HarvestWatch the chunk's level, the position, the replaced state and the requested new
 * state.
 */
package com.tortavik.bsp_core.mixin;

import com.tortavik.bsp_core.totem.HarvestWatch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports each block-state change in a chunk to {@link HarvestWatch}, with the old and the new state.
 */
@Mixin(LevelChunk.class)
public abstract class HarvestChunkMixin {
    /**
     * The chunk's own level, shadowed so HarvestWatch can tell which level the change happened in.
     */
    @Shadow @Final Level f_62776_;

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void bsp_core$harvestWatch(BlockPos pos, BlockState state, boolean moving,
                                       CallbackInfoReturnable<BlockState> cir) {
        // At RETURN the return value is the state that was replaced.
        BlockState old = cir.getReturnValue();
        // A null return carries no previous state, so nothing is reported for that call.
        if (old != null) {
            HarvestWatch.changed(f_62776_, pos, old, state);
        }
    }
}
