/*
 * Defines the port block that sits behind a decelerator core. It carries only the FORMED property,
 * hides its model while formed, and gives its block entity a server-only ticker. When it is
 * replaced by another block, it finds the core through its part entity's controller position and
 * makes it unform.
 */
package com.tortavik.bsp_core.link;

import com.tortavik.bsp_core.machine.StructurePartBlock;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;

/** The decelerator's port, behind the core; breaking it unforms the core. */
public class DeceleratorPortBlock extends Block implements EntityBlock {

    public DeceleratorPortBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283750_)
                .m_60999_()
                .m_60913_(3.5f, 6f)
                .m_60918_(SoundType.f_154663_)
                .m_60955_());
        // Starts unformed; the core's structure check sets FORMED.
        m_49959_(f_49792_.m_61090_().m_61124_(StructurePartBlock.FORMED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(StructurePartBlock.FORMED);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // While formed, the port's model is not drawn.
        return state.m_61143_(StructurePartBlock.FORMED)
                ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DeceleratorPortBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // The type check guards the cast below: only the port's own block entity type gets a
        // ticker, and the client gets none.
        if (level.f_46443_ || type != ModBlockEntities.DECELERATOR_PORT.get()) return null;
        return (lvl, p, st, be) -> ((DeceleratorPortBlockEntity) be).serverTick(
                (ServerLevel) lvl);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Acts only on a real block change on the server, and only when the port has a recorded
        // controller that is still a decelerator core. A port that no core has claimed does
        // nothing.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_
                && level.m_7702_(pos) instanceof LinkPartBlockEntity part
                && part.controller() != null
                && level.m_7702_(part.controller()) instanceof DeceleratorBlockEntity core) {
            core.partBroken();
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
