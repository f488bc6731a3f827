/*
 * Frame blocks that make up the accelerator structure around its intake. Each frame carries a
 * FORMED flag that only switches how it is drawn, and a LinkPartBlockEntity that remembers which
 * intake controls it. When a frame is removed on the server, that stored controller position is
 * looked up and its AcceleratorBlockEntity is told through partBroken, so the intake can react to
 * the structure no longer being whole.
 */
package com.tortavik.bsp_core.link;

import com.tortavik.bsp_core.machine.StructurePartBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;

/** A frame part of the accelerator structure. It renders invisibly once formed, and breaking it
 *  tells its controlling intake that a part is gone. */
public class AcceleratorFrameBlock extends Block implements EntityBlock {

    public AcceleratorFrameBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283750_).m_60999_()
                .m_60913_(3.5f, 6.0f).m_60918_(SoundType.f_154663_).m_60955_());
        // New frames start unformed, so they draw as a normal model until the structure is
        // assembled.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(StructurePartBlock.FORMED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(StructurePartBlock.FORMED);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return state.m_61143_(StructurePartBlock.FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LinkPartBlockEntity(pos, state);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Reports only when the block really becomes another block, not on a plain state change
        // such as FORMED flipping, and only on the server. It also needs the part to know a
        // controller that still holds an AcceleratorBlockEntity; otherwise nothing is told.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_
                && level.m_7702_(pos) instanceof LinkPartBlockEntity part
                && part.controller() != null
                && level.m_7702_(part.controller()) instanceof AcceleratorBlockEntity intake)
            intake.partBroken();
        super.m_6810_(state, level, pos, newState, moving);
    }
}
