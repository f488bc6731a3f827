// Stand-in for Minecraft's GlobalPos (a dimension and a block position): only the members bsp_core calls.
package net.minecraft.core;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Pairs a dimension key with a block position; equal when the same key object and equal positions.
 */
public final class GlobalPos {

    private final ResourceKey<Level> dimension;
    private final BlockPos pos;

    private GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
        this.dimension = dimension;
        this.pos = pos;
    }

    /** of. */
    public static GlobalPos m_122643_(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }

    /** dimension. */
    public ResourceKey<Level> m_122640_() { return dimension; }

    /** pos. */
    public BlockPos m_122646_() { return pos; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalPos g && g.dimension == dimension && g.pos.equals(pos);
    }

    @Override
    public int hashCode() { return Objects.hash(dimension, pos); }

    @Override
    public String toString() { return dimension.m_135782_() + " " + pos; }
}
