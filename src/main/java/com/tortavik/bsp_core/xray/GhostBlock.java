/*
 * Defines a block type that is drawn as invisible and whose three state predicates passed to its
 * properties always answer false; its properties are fixed once in the constructor and the two
 * overrides return constants regardless of state or position.
 */
package com.tortavik.bsp_core.xray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * An invisible block without occlusion whose state predicates all report false.
 */
public class GhostBlock extends Block {
    public GhostBlock() {
        // Each of the three lambdas ignores its state, level and position and returns false, so
        // these checks never pass for any placement of this block.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283808_)
                .m_60913_(1.5F, 6.0F)
                .m_60918_(SoundType.f_56742_)
                .m_60955_()
                .m_222994_()
                .m_60971_((state, level, pos) -> false)
                .m_60960_((state, level, pos) -> false)
                .m_60924_((state, level, pos) -> false));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Every state of this block uses the invisible render shape, so nothing is drawn for it.
        return RenderShape.INVISIBLE;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // Returns true for every state, level and position without inspecting them.
        return true;
    }
}
