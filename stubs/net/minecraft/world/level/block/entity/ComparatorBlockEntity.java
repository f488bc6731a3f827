// Stand-in for Minecraft's ComparatorBlockEntity: the signal it last put out (comparators are not simulated, so 0).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ComparatorBlockEntity extends BlockEntity {

    private int output;

    public ComparatorBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    /** getOutputSignal. */
    public int m_59182_() { return output; }
}
