/*
 * Keeps, as saved data of a server level, a count of recorded changes for each chunk. bump raises
 * the count for the chunk holding a block position, and count reads it back. Saving flattens the
 * map into two parallel arrays that read pairs up again on load.
 */
package com.tortavik.bsp_core.plasma;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class RunChanges extends SavedData {
    private static final String NAME = "bsp_core_plasma_runs";

    // Number of recorded changes per chunk, keyed by packed chunk position.
    private final Long2IntOpenHashMap counts = new Long2IntOpenHashMap();

    static RunChanges get(ServerLevel level) {
        return level.m_8895_().m_164861_(RunChanges::read, RunChanges::new, NAME);
    }

    public static void bump(Level level, BlockPos pos) {
        // Only server levels are counted; a call with any other Level does nothing.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        RunChanges data = get(server);
        // addTo starts an unseen chunk from the map's default of 0, so its first bump stores 1.
        data.counts.addTo(ChunkPos.m_151388_(pos), 1);
        data.m_77762_();
    }

    int count(BlockPos pos) {
        // A chunk with no recorded changes returns 0.
        return this.counts.get(ChunkPos.m_151388_(pos));
    }

    private static RunChanges read(CompoundTag tag) {
        RunChanges data = new RunChanges();
        long[] chunks = tag.m_128467_("Chunks");
        int[] counts = tag.m_128465_("Counts");
        // Entries are paired by index and stop at the shorter array, so a length mismatch drops
        // the extras instead of throwing.
        for (int i = 0; i < chunks.length && i < counts.length; i++) {
            data.counts.put(chunks[i], counts[i]);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        long[] chunks = new long[this.counts.size()];
        int[] values = new int[this.counts.size()];
        // One index fills both arrays, so each key and its count share a position, as read
        // expects.
        int i = 0;
        for (var entry : this.counts.long2IntEntrySet()) {
            chunks[i] = entry.getLongKey();
            values[i] = entry.getIntValue();
            i++;
        }
        tag.m_128388_("Chunks", chunks);
        tag.m_128385_("Counts", values);
        return tag;
    }
}
