// Stand-in for Minecraft's HorizontalDirectionalBlock (a block facing one of the four sides): only the members bsp_core calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class HorizontalDirectionalBlock extends Block {

    /** FACING. */
    public static final DirectionProperty f_54117_ = BlockStateProperties.f_61374_;

    protected HorizontalDirectionalBlock(Properties properties) {
        super(properties);
    }
}
