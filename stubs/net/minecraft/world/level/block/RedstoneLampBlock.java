// Stand-in for Minecraft's RedstoneLampBlock: only the members bsp_core calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A lamp: lit while a neighbour powers it (it is told when a neighbour changes). */
public class RedstoneLampBlock extends Block {

    /** LIT. */
    public static final BooleanProperty f_55654_ = BooleanProperty.m_61465_("lit");

    public RedstoneLampBlock() {
        super(BlockBehaviour.Properties.m_284310_());
        m_49959_(m_49966_().m_61124_(f_55654_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_55654_);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        boolean powered = level.m_276867_(pos);
        if (state.m_61143_(f_55654_) != powered) level.m_7731_(pos, state.m_61124_(f_55654_, powered), 2);
    }
}
