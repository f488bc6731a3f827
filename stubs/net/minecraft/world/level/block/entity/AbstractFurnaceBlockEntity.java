// Stand-in for Minecraft's AbstractFurnaceBlockEntity: its three slots, input, fuel and result (nothing burns here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {

    public AbstractFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 3);
    }
}
