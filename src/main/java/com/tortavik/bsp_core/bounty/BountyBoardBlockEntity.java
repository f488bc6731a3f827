package com.tortavik.bsp_core.bounty;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** The block entity on the board's controller square; its render box covers the whole board. */
public class BountyBoardBlockEntity extends BlockEntity {

    public BountyBoardBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BOUNTY_BOARD.get(), pos, state);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The controller's block grown by 1.5 each way, e.g. -1.5 to 2.5 at the origin, covers the
        // wing and upper squares in any facing.
        return new AABB(f_58858_).m_82400_(1.5);
    }
}
