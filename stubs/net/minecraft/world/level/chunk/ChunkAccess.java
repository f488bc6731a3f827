// Stand-in for Minecraft's ChunkAccess (a chunk, loaded or being generated): only the type bsp_core tests for.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
