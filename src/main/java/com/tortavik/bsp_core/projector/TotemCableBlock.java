package com.tortavik.bsp_core.projector;

import com.tortavik.bsp_core.plasma.RunChanges;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * A Totem Cable: carries plasma between the blocks of a run. Placing or breaking one reshapes the
 * run, so the runs that cross its chunk walk again ({@link RunChanges}).
 */
public class TotemCableBlock extends Block {

    /** What the cable is made of. */
    public enum Kind { ILLYRIUM }

    public final Kind kind;

    public TotemCableBlock(Kind kind) {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283750_).m_60999_()
                .m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_154663_).m_60955_());
        this.kind = kind;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        RunChanges.bump(level, pos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        RunChanges.bump(level, pos);
        super.m_6810_(state, level, pos, newState, moving);
    }
}
