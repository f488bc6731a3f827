package com.tortavik.bsp_core.chunk;

import com.tortavik.bsp_core.data.TotemLedger;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The chunks totems keep loaded, and which totem is an owner's main one. The plasma and links part owns the
 * chunk loading; until it lands here this holds only the main-totem question the public API asks.
 */
public final class ChunkLoading {

    private ChunkLoading() {}

    /**
     * Whether the totem at {@code pos} is its owner's main one: of the owner's placed totems, the one of the
     * highest tier (at an equal tier, the one first in block order).
     */
    public static boolean isMain(ServerLevel level, BlockPos pos) {
        TotemLedger ledger = TotemLedger.get(level.m_7654_());
        GlobalPos here = GlobalPos.m_122643_(level.m_46472_(), pos);
        for (Map.Entry<UUID, Set<GlobalPos>> e : ledger.allPlaced().entrySet()) {
            if (!e.getValue().contains(here)) continue;
            GlobalPos main = e.getValue().stream()
                    .max(Comparator.<GlobalPos>comparingInt(ledger::tierAt)
                            .thenComparing(g -> -g.m_122646_().m_121878_()))
                    .orElse(here);
            return main.equals(here);
        }
        return false;
    }
}
