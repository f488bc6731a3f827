// Stand-in for Minecraft's HopperBlockEntity: its five slots (items are not moved in or out here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends BaseContainerBlockEntity {

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 5);
    }
}
