// Stand-in for Minecraft's ComparatorBlock: it faces one of the four sides and keeps its signal in a block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class ComparatorBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public ComparatorBlock(Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ComparatorBlockEntity(pos, state); }
}
