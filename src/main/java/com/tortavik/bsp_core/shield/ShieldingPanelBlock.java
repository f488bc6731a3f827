/*
 * Full lead cube whose only state is the coating flag, uncoated by default.
 */
package com.tortavik.bsp_core.shield;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** Lead panel — full cube, full occlusion, coatable. */
public class ShieldingPanelBlock extends Block {
    public ShieldingPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default is uncoated; TotemCoating.coat later flips the flag in place.
        m_49959_(f_49792_.m_61090_().m_61124_(TotemCoating.COATED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // COATED is the sole property, so the block has exactly two states.
        builder.m_61104_(TotemCoating.COATED);
    }
}
