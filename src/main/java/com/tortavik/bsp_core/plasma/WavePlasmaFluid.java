/*
 * A fluid whose overrides each return a fixed value and ignore every argument, so nothing about it
 * changes with state, position, level or neighbours. Only getFluidType reaches outside the class,
 * through ModFluids.WAVE_PLASMA_TYPE. No fields are kept, so the methods share no state and need
 * no call order.
 */
package com.tortavik.bsp_core.plasma;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.fluids.FluidType;

public class WavePlasmaFluid extends Fluid {

    @Override
    public Item m_6859_() {
        return Items.f_41852_; // No bucket item
    }

    @Override
    protected boolean m_5486_(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) {
        return false; // Cannot be replaced by other fluids
    }

    @Override
    protected Vec3 m_7000_(BlockGetter level, BlockPos pos, FluidState state) {
        return Vec3.f_82478_; // No flow
    }

    @Override
    public int m_6718_(LevelReader level) {
        return 0; // No tick delay
    }

    @Override
    protected float m_6752_() {
        return 100.0F; // High explosion resistance
    }

    @Override
    public float m_6098_(FluidState state, BlockGetter level, BlockPos pos) {
        return 0.0F; // Zero fluid height
    }

    @Override
    public float m_7427_(FluidState state) {
        return 0.0F; // Zero own height
    }

    @Override
    protected BlockState m_5804_(FluidState state) {
        return Blocks.f_50016_.m_49966_(); // Placed as air
    }

    @Override
    public boolean m_7444_(FluidState state) {
        return true; // Always a source
    }

    /**
     * Returning 8 for every state agrees with m_7444_, which reports every state as a source.
     */
    @Override
    public int m_7430_(FluidState state) {
        return 8; // Full amount
    }

    @Override
    public VoxelShape m_7999_(FluidState state, BlockGetter level, BlockPos pos) {
        // Returns the shape from Shapes.m_83040_ at every position; state, level and pos are not
        // consulted.
        return Shapes.m_83040_();
    }

    public FluidType getFluidType() {
        return ModFluids.WAVE_PLASMA_TYPE.get();
    }
}
