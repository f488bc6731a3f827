/*
 * Defines a block whose state carries the structure FORMED flag and which hands its behaviour to a
 * FactoryPortBlockEntity made for each placed block. The constructor sets the block's properties
 * and a default state, the state builder declares the flag, and the render shape reads it, so the
 * block draws as a model until the flag becomes true.
 */
package com.tortavik.bsp_core.coin;

import com.tortavik.bsp_core.machine.StructurePartBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

/**
 * Factory port block. See {@link FactoryPortBlockEntity} for its logic.
 */
public class FactoryPortBlock extends BaseEntityBlock {

    public FactoryPortBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60999_()
                .m_60913_(3.5f, 6f)
                .m_60918_(SoundType.f_56743_)
                .m_60955_());
        // Not part of a formed structure by default.
        m_49959_(f_49792_.m_61090_().m_61124_(StructurePartBlock.FORMED, false));
    }

    /**
     * FORMED must be declared here because the constructor's default state and the render shape
     * both read it.
     */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{StructurePartBlock.FORMED});
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Invisible once the structure is formed.
        return state.m_61143_(StructurePartBlock.FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed block gets its own entity, built from its position and current state.
        return new FactoryPortBlockEntity(pos, state);
    }
}
