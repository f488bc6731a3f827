// Stand-in for Minecraft's Holder (a registry entry's handle): only the members bsp_core calls.
package net.minecraft.core;

import java.util.function.Supplier;

public interface Holder<T> extends Supplier<T> {

    /** value. */
    T m_203334_();

    @Override
    default T get() { return m_203334_(); }

    /** isBound: whether the holder has its value. */
    default boolean m_203633_() { return true; }

    /** A holder of a value that is already there. */
    static <T> Holder<T> direct(T value) { return () -> value; }

    /** unwrapKey: the key of a registered entry; none for a direct holder. */
    default java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() { return java.util.Optional.empty(); }

    /** A registered entry with its key. */
    record Reference<T>(net.minecraft.resources.ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public T m_203334_() { return value; }

        @Override
        public java.util.Optional<net.minecraft.resources.ResourceKey<T>> m_203543_() { return java.util.Optional.of(key); }
    }
}
