/*
 * Block entity for the safety deposit box that stores no data of its own, only tying a position
 * and state to the registered type.
 */
package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Marker block entity for the safety deposit box block. */
public class SafetyDepositBoxBlockEntity extends BlockEntity {
    /**
     * Looks up the registered type each time a box entity is created.
     */
    public SafetyDepositBoxBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) ModBlockEntities.SAFETY_DEPOSIT_BOX.get(), pos, state);
    }
}
