// Stand-in for Minecraft's LevelChunkSection (16x16x16 blocks of a chunk): a view of the level's blocks there.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {

    private final Level level;
    private final int x, y, z;

    LevelChunkSection(Level level, int x, int y, int z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** hasOnlyAir. */
    public boolean m_188008_() { return !m_63002_(s -> !s.m_60795_()); }

    /** maybeHas: whether a block of the section passes the test. */
    public boolean m_63002_(Predicate<BlockState> test) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++)
            for (int dy = 0; dy < 16; dy++)
                for (int dz = 0; dz < 16; dz++)
                    if (test.test(level.m_8055_(at.m_122178_(x * 16 + dx, y * 16 + dy, z * 16 + dz)))) return true;
        return false;
    }
}
