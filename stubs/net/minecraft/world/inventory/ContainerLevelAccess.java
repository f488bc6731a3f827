// Stand-in for Minecraft's ContainerLevelAccess (the block a menu belongs to): only the members bsp_core calls.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {

    /** NULL: no block. */
    ContainerLevelAccess f_39287_ = new ContainerLevelAccess() {
        @Override
        public <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> f) { return Optional.empty(); }
    };

    /** create. */
    static ContainerLevelAccess m_39289_(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> f) { return Optional.ofNullable(f.apply(level, pos)); }
        };
    }

    /** evaluate. */
    <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> f);

    /** evaluate, with a default. */
    default <T> T m_39299_(BiFunction<Level, BlockPos, T> f, T otherwise) { return m_6721_(f).orElse(otherwise); }
}
