// Stand-in for Minecraft's ChunkMap (the server's chunks and their files): only the members bsp_core calls.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {

    /** readChunk: the chunk's saved NBT; no chunk is ever written to disk here. */
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
