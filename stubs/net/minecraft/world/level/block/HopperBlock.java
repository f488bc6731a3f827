// Stand-in for Minecraft's HopperBlock: it faces down or to a side and holds five slots.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class HopperBlock extends ContainerBlock {

    /** FACING: down or one of the four sides. */
    public static final DirectionProperty f_54021_ = BlockStateProperties.f_61373_;

    public HopperBlock(Properties properties) {
        super(properties, HopperBlockEntity::new);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54021_, Direction.DOWN));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54021_);
    }
}
