// Stand-in-only: a vanilla block that holds a block entity of its own (the chest, the furnace, the comparator).
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ContainerBlock extends Block implements EntityBlock {

    private final BiFunction<BlockPos, BlockState, BlockEntity> entity;

    public ContainerBlock(Properties properties, BiFunction<BlockPos, BlockState, BlockEntity> entity) {
        super(properties);
        this.entity = entity;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return entity.apply(pos, state); }
}
