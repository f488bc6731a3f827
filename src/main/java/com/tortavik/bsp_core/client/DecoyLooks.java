/*
 * Finds, on the client, the ShatterTotemBlockEntity a decoy copies: the totem owned by the decoy's
 * owner that is closest to the decoy within a square of chunks around it. copied keeps one cache
 * entry per decoy in a WeakHashMap, holding the totem only through a WeakReference. It re-runs
 * nearest only when the entry is missing, at least EVERY_TICKS old, or ahead of the current level
 * time. Between searches, the cached totem is re-checked on every call for being cleared, removed
 * or no longer owned.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.decoy.DecoyTotemBlockEntity;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Client-side lookup of the totem a decoy copies, cached per decoy so the
 * surrounding chunks are not re-scanned every frame.
 */
public final class DecoyLooks {

    private DecoyLooks() {
    }

    /** Last totem found for each decoy; re-searched only every {@link #EVERY_TICKS} ticks. */
    private static final Map<DecoyTotemBlockEntity, Found> FOUND = new WeakHashMap<>();
    /**
     * The search covers a 9×9 square of 81 chunks centred on the decoy's chunk.
     */
    private static final int CHUNKS = 4;
    private static final long EVERY_TICKS = 40;

    /** The nearest loaded totem owned by the decoy's owner, or null if there is
     *  none or it has been removed. */
    @Nullable
    public static ShatterTotemBlockEntity copied(DecoyTotemBlockEntity decoy) {
        Level level = decoy.m_58904_();
        UUID owner = decoy.getOwner();
        if (level == null || owner == null) {
            return null;
        }
        long now = level.m_46467_();
        Found found = FOUND.get(decoy);
        // The now < found.at test forces a fresh search when level time moves backwards; without
        // it, the negative age would keep a stale entry until time caught up.
        if (found == null || now - found.at >= EVERY_TICKS || now < found.at) {
            // A null result is cached as well, so a decoy with no totem nearby is not rescanned
            // every call.
            found = new Found(new WeakReference<>(nearest(level, decoy.m_58899_(), owner)), now);
            FOUND.put(decoy, found);
        }
        ShatterTotemBlockEntity live = found.totem.get();
        // Until the next search, this check runs on every call, so a totem that is collected,
        // flagged by m_58901_ or re-owned is not returned.
        return live == null || live.m_58901_() || !live.isOwner(owner) ? null : live;
    }

    @Nullable
    private static ShatterTotemBlockEntity nearest(Level level, BlockPos at, UUID owner) {
        ShatterTotemBlockEntity best = null;
        double bestD = Double.MAX_VALUE;
        // The shift floors negative coordinates correctly; for example, x = −1 gives chunk −1.
        int cx = at.m_123341_() >> 4;
        int cz = at.m_123343_() >> 4;
        for (int dx = -CHUNKS; dx <= CHUNKS; dx++) {
            for (int dz = -CHUNKS; dz <= CHUNKS; dz++) {
                // Only a LevelChunk returned by the chunk source is scanned; any other result,
                // including null, is skipped.
                if (!(level.m_7726_().m_7587_(cx + dx, cz + dz, ChunkStatus.f_62326_, false) instanceof LevelChunk chunk)) {
                    continue;
                }
                for (BlockEntity be : chunk.m_62954_().values()) {
                    if (be instanceof ShatterTotemBlockEntity totem && totem.isOwner(owner)) {
                        double dist = totem.m_58899_().m_123331_(at);
                        // The strict comparison keeps the first totem found when distances tie.
                        if (dist < bestD) {
                            bestD = dist;
                            best = totem;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Pairs the weakly held totem with the level time at which it was searched for.
     */
    private record Found(java.lang.ref.WeakReference<ShatterTotemBlockEntity> totem, long at) {
    }
}
