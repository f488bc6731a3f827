/*
 * A block that carries its own zone: it has a block entity, renders as a model and gives light
 * level 10, and when it leaves its spot its entry in ZoneLedger is removed.
 */
package com.tortavik.bsp_core.zone;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The Anti-Totem: an admin's block whose zone keeps out what its rules name. The zone goes with the
 * block.
 */
public class AntiTotemBlock extends BaseEntityBlock {

    public AntiTotemBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283818_).m_60913_(-1.0F, 3_600_000.0F)
                .m_60918_(SoundType.f_56743_).m_278166_(PushReaction.BLOCK).m_60953_(state -> 10));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed block gets its own AntiTotemBlockEntity.
        return new AntiTotemBlockEntity(pos, state);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Replacing the block with another state of itself keeps the zone. The zone is dropped
        // only when a different block takes the spot, and only on a ServerLevel, where the ledger
        // is.
        if (!newState.m_60713_(this) && level instanceof ServerLevel sl) {
            // The key is the dimension plus position, the same GlobalPos a zone is stored under,
            // so only this block's zone goes.
            ZoneLedger.get(sl.m_7654_()).remove(GlobalPos.m_122643_(sl.m_46472_(), pos));
        }
        // The parent handling runs after the ledger update on every path.
        super.m_6810_(state, level, pos, newState, moving);
    }
}
