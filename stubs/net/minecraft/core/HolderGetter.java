// Stand-in for Minecraft's HolderGetter (looks registry entries up by key): only what bsp_core hands on.
package net.minecraft.core;

/** Handed to NbtUtils' readBlockState, which reads the block from the registry. */
public interface HolderGetter<T> {
}
