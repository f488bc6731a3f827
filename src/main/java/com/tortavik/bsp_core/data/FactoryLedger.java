/*
 * Records which owner holds each factory position and when it was placed, and merges those local
 * entries with the remote totals and lists from NetworkStorage. Each owner UUID maps to its own
 * position-to-millis map; add removes the position from every owner first, so a position sits
 * under one owner. Each successful add or remove calls m_77762_ and then reports the change to
 * NetworkStorage. m_7176_ flattens the map into a "Factories" list of Owner/Dim/Pos/Placed
 * compounds, and load rebuilds the map from that list.
 */
package com.tortavik.bsp_core.data;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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

/**
 * Per-server ledger of factory placements, grouped by owner.
 *
 * <p>Every mutation marks the data dirty (see {@link #m_77762_()}) so it is saved.
 */
public class FactoryLedger extends SavedData {
    private static final String DATA_NAME = "bsp_core_factories";

    /**
     * Owners with no positions have no key here, because remove prunes empty inner maps; this
     * keeps localCount at zero for them and keeps them out of all.
     */
    private final Map<UUID, Map<GlobalPos, Long>> owned = new HashMap<>();

    /**
     * One counted factory, as a comparable value.
     * Ordering is (placedMs, server, dim, pos).
     */
    public record Slice(long placedMs, String server, String dimension, long pos)
            implements Comparable<Slice> {
        /**
         * Uses the same encoding as m_7176_: the dimension's location string and the block
         * position packed into a long.
         */
        public static Slice of(long placedMs, String server, GlobalPos at) {
            return new Slice(placedMs, server, at.m_122640_().m_135782_().toString(),
                    at.m_122646_().m_121878_());
        }

        @Override
        public int compareTo(Slice o) {
            // Slices placed at 1000 and 2000 ms sort in that order whatever their servers; only
            // equal times fall through to server id, then dimension string (lexicographic), then
            // the packed position.
            int c = Long.compare(placedMs, o.placedMs);
            if (c == 0) c = server.compareTo(o.server);
            if (c == 0) c = dimension.compareTo(o.dimension);
            return c != 0 ? c : Long.compare(pos, o.pos);
        }
    }

    public static FactoryLedger get(MinecraftServer server) {
        // Rebuilds stored data with load, or uses the no-argument constructor when nothing is
        // stored under DATA_NAME.
        return server.m_129783_().m_8895_().m_164861_(
                FactoryLedger::load, FactoryLedger::new, DATA_NAME);
    }

    /** This server's slices plus the owner's slices known on other servers. */
    public int count(UUID owner) {
        return localCount(owner) + NetworkStorage.slicesElsewhere(owner);
    }

    public int localCount(UUID owner) {
        return owned.getOrDefault(owner, Map.of()).size();
    }

    /** Unmodifiable view of the owned positions per owner. */
    public Map<UUID, Set<GlobalPos>> all() {
        Map<UUID, Set<GlobalPos>> out = new HashMap<>();
        // The inner sets are views over the live key sets, so later changes to an existing owner
        // show through, but owners added afterwards do not appear.
        owned.forEach((owner, slices) -> out.put(owner, Collections.unmodifiableSet(slices.keySet())));
        return Collections.unmodifiableMap(out);
    }

    /** Defensive copy with placement times. */
    public Map<UUID, Map<GlobalPos, Long>> allWithTimes() {
        Map<UUID, Map<GlobalPos, Long>> out = new HashMap<>();
        // The inner maps are copied, so editing the result never changes the ledger.
        owned.forEach((owner, slices) -> out.put(owner, new HashMap<>(slices)));
        return out;
    }

    /** This server's slices plus every networked server's remote slices for the
     *  owner, in the canonical {@link Slice#compareTo} order. */
    public List<Slice> ranked(UUID owner) {
        // Local entries are tagged with this server's id so they compare on equal terms with the
        // remote slices.
        String here = Bank.serverId();
        List<Slice> out = new ArrayList<>(NetworkStorage.slicesElsewhereList(owner));
        owned.getOrDefault(owner, Map.of()).forEach(
                (pos, ms) -> out.add(Slice.of(ms, here, pos)));
        Collections.sort(out);
        return out;
    }

    /** Placement time of any owned slice at this position, any owner; -1 when
     *  untracked. */
    public long placedAt(GlobalPos pos) {
        // Because a position is kept under one owner, at most one map can match; an entry loaded
        // without "Placed" returns 0, not -1.
        for (Map<GlobalPos, Long> slices : owned.values()) {
            Long ms = slices.get(pos);
            if (ms != null) return ms;
        }
        return -1;
    }

    public void add(UUID owner, GlobalPos pos) {
        add(owner, pos, System.currentTimeMillis());
    }

    public void add(UUID owner, GlobalPos pos, long placedMs) {
        // Moving a position to a new owner therefore sends sliceRemoved before sliceAdded.
        remove(pos); // a position belongs to one owner only
        owned.computeIfAbsent(owner, k -> new HashMap<>()).put(pos, placedMs);
        m_77762_();
        NetworkStorage.sliceAdded(owner, pos, placedMs);
    }

    public void remove(GlobalPos pos) {
        boolean changed = false;
        for (Map<GlobalPos, Long> slices : owned.values()) {
            // The non-short-circuit |= keeps removing from every owner's map after the first hit.
            changed |= slices.remove(pos) != null;
        }
        owned.values().removeIf(Map::isEmpty);
        // When nothing was removed, the data is not marked and NetworkStorage is not told.
        if (changed) {
            m_77762_();
            NetworkStorage.sliceRemoved(pos);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // One flat compound is written per position, so an owner with no positions writes nothing.
        owned.forEach((owner, slices) -> slices.forEach((pos, ms) -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Owner", owner);
            e.m_128359_("Dim", pos.m_122640_().m_135782_().toString());
            e.m_128356_("Pos", pos.m_122646_().m_121878_());
            e.m_128356_("Placed", ms);
            list.add(e);
        }));
        tag.m_128365_("Factories", list);
        return tag;
    }

    private static FactoryLedger load(CompoundTag tag) {
        FactoryLedger ledger = new FactoryLedger();
        for (Tag raw : tag.m_128437_("Factories", 10)) {
            CompoundTag e = (CompoundTag) raw;
            ResourceLocation dim = ResourceLocation.m_135820_(e.m_128461_("Dim"));
            if (dim == null || !e.m_128403_("Owner")) continue; // invalid dimension or no owner
            // Entries go straight into the map rather than through add, so loading sends nothing
            // to NetworkStorage and does not call m_77762_.
            ledger.owned.computeIfAbsent(e.m_128342_("Owner"), k -> new HashMap<>()).put(
                    GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                            BlockPos.m_122022_(e.m_128454_("Pos"))),
                    e.m_128454_("Placed")); // 0 when absent
        }
        return ledger;
    }
}
