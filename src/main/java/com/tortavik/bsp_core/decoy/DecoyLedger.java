/*
 * Keeps, as saved data, the set of positions where each player's decoys stand, so the per-player
 * count can be read at any time. The decoy block calls add when a player places one and remove
 * when the block is replaced by another, and count reads the size of the owner's set. The data is
 * saved as a flat Decoys list of owner, dimension and packed position, and load rebuilds the
 * per-owner sets from it.
 */
package com.tortavik.bsp_core.decoy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Where each player's decoy totems stand on this server, so the per-player cap can be kept. */
public class DecoyLedger extends SavedData {
    private static final String DATA_NAME = "bsp_core_decoys";

    /**
     * A position is in at most one owner's set, and owners with no decoys left are dropped.
     */
    private final Map<UUID, Set<GlobalPos>> placed = new HashMap<>();

    public static DecoyLedger get(MinecraftServer server) {
        // The ledger is created empty the first time it is asked for, under DATA_NAME on the
        // overworld's data storage, so every dimension reads the same ledger.
        return server.m_129783_().m_8895_().m_164861_(DecoyLedger::load, DecoyLedger::new, DATA_NAME);
    }

    /** How many decoys the player has standing. */
    public int count(UUID owner) {
        // An unknown owner gets the empty Set.of(), so the count is 0 and no entry is added.
        return placed.getOrDefault(owner, Set.of()).size();
    }

    public void add(UUID owner, GlobalPos pos) {
        // If owner A had a decoy at pos and B now adds one there, pos leaves A's set (and A goes
        // if left empty) before joining B's.
        remove(pos); // a position holds one owner's decoy
        placed.computeIfAbsent(owner, k -> new HashSet<>()).add(pos);
        m_77762_();
    }

    public void remove(GlobalPos pos) {
        boolean changed = false;
        // The map is keyed by owner, so finding a position means scanning every owner's set.
        for (Set<GlobalPos> at : placed.values()) changed |= at.remove(pos);
        placed.values().removeIf(Set::isEmpty);
        // The data is flagged for saving only when a position was actually removed.
        if (changed) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        placed.forEach((owner, at) -> at.forEach(pos -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Owner", owner);
            e.m_128359_("Dim", pos.m_122640_().m_135782_().toString());
            e.m_128356_("Pos", pos.m_122646_().m_121878_());
            list.add(e);
        }));
        tag.m_128365_("Decoys", list);
        return tag;
    }

    private static DecoyLedger load(CompoundTag tag) {
        DecoyLedger ledger = new DecoyLedger();
        // 10 is the compound tag type.
        for (Tag raw : tag.m_128437_("Decoys", 10)) {
            CompoundTag e = (CompoundTag) raw;
            ResourceLocation dim = ResourceLocation.m_135820_(e.m_128461_("Dim"));
            // Entries with an unparseable dimension or no owner are skipped.
            if (dim == null || !e.m_128403_("Owner")) continue;
            ledger.placed.computeIfAbsent(e.m_128342_("Owner"), k -> new HashSet<>()).add(GlobalPos.m_122643_(
                    ResourceKey.m_135785_(Registries.f_256858_, dim), BlockPos.m_122022_(e.m_128454_("Pos"))));
        }
        return ledger;
    }
}
