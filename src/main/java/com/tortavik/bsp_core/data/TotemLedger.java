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
    /** What each placed totem stands at: its tier, its upgrade levels and the coated layers around it. */
    private final Map<GlobalPos, Levels> levels = new HashMap<>();
    /** Totem ids destroyed on this server or the network: every instance of them is dead. */
    private final Set<UUID> retired = new HashSet<>();

    /** {@link Sighting#where} of a totem in a player's hands, standing placed, or lying dropped in the world. */
    public static final int HELD = 0, PLACED = 1, DROPPED = 2;
    /** {@link Sighting#where} of a totem on its way to its holder: neither lost nor standing. */
    private static final int IN_TRANSIT = 3;

    /**
     * Where a totem was last seen: the instance seen, where it was (0 to 2 held or put away, 3 in
     * transit), when (overworld game time), who held it, and a copy of its stack tag.
     */
    public record Sighting(UUID instance, int where, long lastSeen, @Nullable UUID holder,
                           @Nullable CompoundTag copy) {}

    /** A placed totem's tier, upgrade levels by power key, and coated layers counted around it. */
    private record Levels(int tier, Map<String, Integer> levels, int layers) {}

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

    /** {@code owner}'s totem stands at {@code pos}; a position belongs to one owner only. */
    public void recordPlaced(UUID owner, GlobalPos pos) {
        for (Set<GlobalPos> positions : placed.values()) positions.remove(pos);
        placed.values().removeIf(Set::isEmpty);
        placed.computeIfAbsent(owner, k -> new HashSet<>()).add(pos);
        m_77762_();
    }

    /** As {@link #recordPlaced(UUID, GlobalPos)}, with the totem's tier. */
    public void recordPlaced(UUID owner, GlobalPos pos, int tier) {
        recordPlaced(owner, pos);
        Levels was = levels.get(pos);
        levels.put(pos, new Levels(tier, was == null ? Map.of() : was.levels(), was == null ? 0 : was.layers()));
    }

    /** The upgrade levels, by power key, of the totem at {@code pos}. */
    public void recordLevels(GlobalPos pos, Map<String, Integer> byKey) {
        Levels was = levels.get(pos);
        levels.put(pos, new Levels(was == null ? 0 : was.tier(), Map.copyOf(byKey), was == null ? 0 : was.layers()));
        m_77762_();
    }

    /** The coated shielding layers counted around the totem at {@code pos}. */
    public void recordCoatedLayers(GlobalPos pos, int layers) {
        Levels was = levels.get(pos);
        levels.put(pos, new Levels(was == null ? 0 : was.tier(), was == null ? Map.of() : was.levels(), layers));
        m_77762_();
    }

    /** Whether levels were recorded for the totem at {@code pos}. */
    public boolean hasLevels(GlobalPos pos) {
        return levels.containsKey(pos);
    }

    public int tierAt(GlobalPos pos) {
        Levels l = levels.get(pos);
        return l == null ? 0 : l.tier();
    }

    public int levelAt(GlobalPos pos, String key) {
        Levels l = levels.get(pos);
        return l == null ? 0 : l.levels().getOrDefault(key, 0);
    }

    /** Every upgrade level of the totem at {@code pos}, added up. */
    public int levelSum(GlobalPos pos) {
        Levels l = levels.get(pos);
        return l == null ? 0 : l.levels().values().stream().mapToInt(Integer::intValue).sum();
    }

    public int coatedLayers(GlobalPos pos) {
        Levels l = levels.get(pos);
        return l == null ? 0 : l.layers();
    }

    /** The totem at {@code pos} is gone, whoever owned it. */
    public void recordRemoved(GlobalPos pos) {
        boolean changed = levels.remove(pos) != null;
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

    /** Forgets that {@code player} was handed their starting totem, so a first join gives one again. */
    public void clearGranted(UUID player) {
        if (granted.remove(player)) m_77762_();
    }

    /** The last sighting of this totem id, or null. */
    @Nullable
    public Sighting sighting(UUID id) {
        return sightings.get(id);
    }

    /** The instance of this totem id last seen, or null. */
    @Nullable
    public UUID currentInstance(UUID id) {
        Sighting s = sightings.get(id);
        return s == null ? null : s.instance();
    }

    /** Records where this instance of the totem was seen (0 to 2) and with whom. */
    public void seen(UUID id, UUID instance, @Nullable UUID holder, int where, @Nullable CompoundTag tag,
                     long gameTime) {
        sightings.put(id, new Sighting(instance, where, gameTime, holder, tag == null ? null : tag.m_6426_()));
        m_77762_();
    }

    /**
     * A totem arrives from another server: this instance is recorded as held by {@code holder}.
     * False, and nothing recorded, when the ledger knows it for a copy or a destroyed totem.
     */
    public boolean arrived(UUID id, UUID instance, UUID holder, @Nullable CompoundTag tag, long gameTime) {
        if (stale(id, instance)) return false;
        seen(id, instance, holder, 0, tag, gameTime);
        return true;
    }

    /**
     * How many totems {@code holder} dropped (seen lying in the world) within the last {@code windowTicks}
     * of overworld game time.
     */
    public int droppedFor(UUID holder, long gameTime, long windowTicks) {
        int n = 0;
        for (Sighting s : sightings.values())
            if (s.where() == 2 && holder.equals(s.holder()) && gameTime - s.lastSeen() <= windowTicks) n++;
        return n;
    }

    /** Forgets the sighting of this totem id. */
    public void forget(UUID id) {
        if (sightings.remove(id) != null) m_77762_();
    }

    /** Forgets all the ledger knows of this totem id: its sighting, and that it was destroyed. */
    public void drop(UUID id) {
        sightings.remove(id);
        retired.remove(id);
        m_77762_();
    }

    /**
     * The totem was handed on as a new instance, at {@code gameTime}: the instance seen so far, and
     * every copy of it, is dead from now on. Where it was and who held it stay as last seen. Returns the
     * new instance.
     */
    public UUID reissue(UUID id, long gameTime) {
        Sighting last = sightings.get(id);
        UUID instance = UUID.randomUUID();
        sightings.put(id, last == null ? new Sighting(instance, IN_TRANSIT, gameTime, null, null)
                : new Sighting(instance, last.where(), gameTime, last.holder(), last.copy()));
        m_77762_();
        return instance;
    }

    /** This totem was destroyed: its sighting goes, and every instance of it is dead from now on. */
    public void retire(UUID id) {
        sightings.remove(id);
        retired.add(id);
        m_77762_();
    }

    /** Forgets every sighting held by {@code holder} but those of {@code keep}; returns how many. */
    public int forgetHeldBy(UUID holder, Set<UUID> keep) {
        int before = sightings.size();
        sightings.entrySet().removeIf(e -> holder.equals(e.getValue().holder()) && !keep.contains(e.getKey()));
        if (sightings.size() != before) m_77762_();
        return before - sightings.size();
    }

    /**
     * Whether this instance of the totem is dead: the ledger last saw another instance of the
     * same id, so this one is a copy. A totem the ledger never saw is not stale.
     */
    public boolean stale(UUID id, @Nullable UUID instance) {
        Sighting last = sightings.get(id);
        return retired.contains(id) || last != null && !last.instance().equals(instance);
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
        ListTag at = new ListTag();
        levels.forEach((pos, l) -> {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Dim", pos.m_122640_().m_135782_().toString());
            e.m_128356_("Pos", pos.m_122646_().m_121878_());
            e.m_128405_("Tier", l.tier());
            e.m_128405_("Layers", l.layers());
            CompoundTag byKey = new CompoundTag();
            l.levels().forEach(byKey::m_128405_);
            e.m_128365_("Levels", byKey);
            at.add(e);
        });
        tag.m_128365_("Levels", at);
        ListTag dead = new ListTag();
        for (UUID id : retired) dead.add(NbtUtils.m_129226_(id));
        tag.m_128365_("Retired", dead);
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
        for (Tag raw : tag.m_128437_("Levels", 10)) {
            CompoundTag e = (CompoundTag) raw;
            ResourceLocation dim = ResourceLocation.m_135820_(e.m_128461_("Dim"));
            if (dim == null) continue;
            Map<String, Integer> byKey = new HashMap<>();
            CompoundTag saved = e.m_128469_("Levels");
            for (String key : saved.m_128431_()) byKey.put(key, saved.m_128451_(key));
            ledger.levels.put(GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                    BlockPos.m_122022_(e.m_128454_("Pos"))), new Levels(e.m_128451_("Tier"), byKey, e.m_128451_("Layers")));
        }
        for (Tag raw : tag.m_128437_("Retired", 11)) ledger.retired.add(NbtUtils.m_129233_(raw));
        return ledger;
    }
}
