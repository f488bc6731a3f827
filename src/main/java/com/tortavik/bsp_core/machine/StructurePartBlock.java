/*
 * Gives multiblock parts a block-state flag that a controller's showParts flips, so each part's
 * look follows the state stored at its own position.
 */
package com.tortavik.bsp_core.machine;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Block that is part of a multiblock structure. Carries {@link #FORMED}:
 * while it is true, the block renders invisible.
 */
public class StructurePartBlock extends Block {

    public static final BooleanProperty FORMED = BooleanProperty.m_61465_("formed");

    public StructurePartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New placements start unformed, so the normal model shows until a controller sets the
        // flag.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FORMED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Without registering the flag here, states could not carry it and reading or setting
        // FORMED would fail.
        builder.m_61104_(FORMED);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return state.m_61143_(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }
}
