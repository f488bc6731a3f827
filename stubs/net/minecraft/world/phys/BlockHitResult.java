// Stand-in for Minecraft's BlockHitResult (where a player's click hit a block): only the members bsp_core calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {

    private final Direction direction;
    private final BlockPos pos;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        this(false, location, direction, pos);
    }

    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos pos) {
        super(location);
        this.direction = direction;
        this.pos = pos;
        this.miss = miss;
    }

    /** miss: a hit that struck no block, at the point. */
    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) {
        return new BlockHitResult(true, location, direction, pos);
    }

    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }

    /** getDirection: the face hit. */
    public Direction m_82434_() { return direction; }

    /** getBlockPos. */
    public BlockPos m_82425_() { return pos; }
}
