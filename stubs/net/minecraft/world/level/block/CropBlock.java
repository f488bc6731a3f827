// Stand-in for Minecraft's CropBlock (wheat and the like): it grows one age a random tick until ripe.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Light and farmland are not looked at here: every random tick grows it. */
public class CropBlock extends Block {

    /** AGE: 0 (just sown) to 7 (ripe). */
    public static final IntegerProperty f_52244_ = IntegerProperty.m_61631_("age", 0, 7);

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_52244_, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52244_);
    }

    /** isRandomlyTicking: until it is ripe. */
    @Override
    public boolean m_6724_(BlockState state) {
        return state.m_61143_(f_52244_) < 7;
    }

    /** randomTick: one age older. */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (m_6724_(state)) level.m_7731_(pos, state.m_61124_(f_52244_, state.m_61143_(f_52244_) + 1), 2);
    }
}
