package com.tortavik.bsp_core.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-server ledger of Shatter Totems: where each owner has a totem standing, who has been
 * given their starting totem, and where each totem id was last seen. Stored as {@link SavedData}
 * on the overworld so every dimension reads the same ledger.
 */
public class TotemLedger extends SavedData {

    private static final String DATA_NAME = "bsp_core_totems";

    /** Placed totems per owner. A position belongs to one owner only. */
    private final Map<UUID, Set<GlobalPos>> placed = new HashMap<>();
    /** Players who were handed their starting totem on this server. */
    private final Set<UUID> granted = new HashSet<>();
    /** The last sighting of each totem id; it names the instance of the totem that is live. */
    private final Map<UUID, Sighting> sightings = new HashMap<>();

    /** {@link Sighting#where} of a totem on its way to its holder: neither lost nor standing. */
    private static final int IN_TRANSIT = 3;

    /**
     * Where a totem was last seen: the instance seen, where it was (0 to 2 held or put away, 3 in
     * transit), when (overworld game time), who held it, and a copy of its stack tag.
     */
    public record Sighting(UUID instance, int where, long lastSeen, @Nullable UUID holder,
                           @Nullable CompoundTag copy) {}

    public static TotemLedger get(MinecraftServer server) {
        // Lazily creates an empty ledger the first time it is asked for.
        return server.m_129783_().m_8895_().m_164861_(
                TotemLedger::load, TotemLedger::new, DATA_NAME);
    }

    /**
     * Where {@code owner} has a totem placed on this server; empty when nowhere. This is the
     * ledger's own set, so later changes show through: a caller that changes the ledger while
     * walking it walks a copy.
     */
    public Set<GlobalPos> placedFor(UUID owner) {
        return placed.getOrDefault(owner, Set.of());
    }

    /** Every owner with a totem placed, and where. A read-only view: later changes show through. */
    public Map<UUID, Set<GlobalPos>> allPlaced() {
        return Collections.unmodifiableMap(placed);
    }

    /** The totem at {@code pos} is gone, whoever owned it. */
    public void recordRemoved(GlobalPos pos) {
        boolean changed = false;
        for (Set<GlobalPos> positions : placed.values()) changed |= positions.remove(pos);
        // An owner left with nothing placed is dropped, so allPlaced lists only real owners.
        placed.values().removeIf(Set::isEmpty);
        if (changed) m_77762_();
    }

    /** Whether {@code player} was already handed their starting totem here. */
    public boolean hasBeenGranted(UUID player) {
        return granted.contains(player);
    }

    /** Records that {@code player} was handed their starting totem. */
    public void markGranted(UUID player) {
        if (granted.add(player)) m_77762_();
    }

    /** The last sighting of each totem id. A read-only view: later changes show through. */
    public Map<UUID, Sighting> sightings() {
        return Collections.unmodifiableMap(sightings);
    }

    /**
     * Whether this instance of the totem is dead: the ledger last saw another instance of the
     * same id, so this one is a copy. A totem the ledger never saw is not stale.
     */
    public boolean stale(UUID id, @Nullable UUID instance) {
        Sighting last = sightings.get(id);
        return last != null && !last.instance().equals(instance);
    }

    /**
     * Records the totem as on its way to {@code holder} (carried off, or owed to them), this
     * instance being the live one. The caller checks {@link #stale} first where a copy may come.
     */
    public void inTransit(UUID id, UUID instance, @Nullable UUID holder, @Nullable CompoundTag tag,
                          long gameTime) {
        sightings.put(id, new Sighting(instance, IN_TRANSIT, gameTime, holder,
                tag == null ? null : tag.m_6426_()));
        m_77762_();
    }

    // ---- Persistence ----------------------------------------------------------------

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        placed.forEach((owner, positions) -> positions.forEach(pos -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Owner", owner);
            e.m_128359_("Dim", pos.m_122640_().m_135782_().toString());
            e.m_128356_("Pos", pos.m_122646_().m_121878_());
            list.add(e);
        }));
        tag.m_128365_("Placed", list);
        ListTag given = new ListTag();
        for (UUID id : granted) given.add(NbtUtils.m_129226_(id));
        tag.m_128365_("Granted", given);
        ListTag seen = new ListTag();
        sightings.forEach((id, s) -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Id", id);
            e.m_128362_("Instance", s.instance());
            e.m_128405_("Where", s.where());
            e.m_128356_("Seen", s.lastSeen());
            if (s.holder() != null) e.m_128362_("Holder", s.holder());
            if (s.copy() != null) e.m_128365_("Copy", s.copy());
            seen.add(e);
        });
        tag.m_128365_("Sightings", seen);
        return tag;
    }

    private static TotemLedger load(CompoundTag tag) {
        TotemLedger ledger = new TotemLedger();
        // 10 is the compound tag type.
        for (Tag raw : tag.m_128437_("Placed", 10)) {
            CompoundTag e = (CompoundTag) raw;
            ResourceLocation dim = ResourceLocation.m_135820_(e.m_128461_("Dim"));
            if (dim == null || !e.m_128403_("Owner")) continue; // invalid dimension or no owner
            ledger.placed.computeIfAbsent(e.m_128342_("Owner"), k -> new HashSet<>()).add(
                    GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                            BlockPos.m_122022_(e.m_128454_("Pos"))));
        }
        // 11 is the int array tag type a UUID is written as.
        for (Tag raw : tag.m_128437_("Granted", 11)) ledger.granted.add(NbtUtils.m_129233_(raw));
        for (Tag raw : tag.m_128437_("Sightings", 10)) {
            CompoundTag e = (CompoundTag) raw;
            if (!e.m_128403_("Id") || !e.m_128403_("Instance")) continue; // not a sighting
            ledger.sightings.put(e.m_128342_("Id"), new Sighting(e.m_128342_("Instance"),
                    e.m_128451_("Where"), e.m_128454_("Seen"),
                    e.m_128403_("Holder") ? e.m_128342_("Holder") : null,
                    e.m_128441_("Copy") ? e.m_128469_("Copy") : null));
        }
        return ledger;
    }
}
