package com.tortavik.bsp_core.kit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved kit definitions and per-player redeem rows, stored with the overworld. */
public class KitLedger extends SavedData {

    /**
     * Key the ledger is stored under. Changing it makes existing saves unreachable, so a new empty
     * ledger is created instead.
     */
    private static final String DATA_NAME = "bsp_core_kits";

    /** One player's redeem record for one kit and scope. */
    public static final class Redeem {
        public final String kit;
        public final String scope;
        public int count;
        public long lastMs;
        public int owed; // claims owed to the player but not yet delivered

        Redeem(String kit, String scope) {
            this.kit = kit;
            this.scope = scope;
        }

        public static Redeem of(String kit, String scope, int count, long lastMs, int owed) {
            Redeem r = new Redeem(kit, scope);
            r.count = count;
            r.lastMs = lastMs;
            r.owed = owed;
            return r;
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Kit", kit);
            t.m_128359_("Scope", scope);
            t.m_128405_("Count", count);
            t.m_128356_("Last", lastMs);
            t.m_128405_("Owed", owed);
            return t;
        }

        static Redeem load(CompoundTag t) {
            Redeem r = new Redeem(t.m_128461_("Kit"), t.m_128461_("Scope"));
            r.count = t.m_128451_("Count");
            r.lastMs = t.m_128454_("Last");
            r.owed = t.m_128451_("Owed");
            return r;
        }
    }

    /**
     * Insertion order is kept, so all() and the saved "Kits" list come back in the same order
     * after a reload. Re-putting an existing id keeps its place.
     */
    private final Map<String, Kit> kits = new LinkedHashMap<>();
    private final Map<UUID, List<Redeem>> redeems = new HashMap<>();

    public static KitLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                KitLedger::load, KitLedger::new, DATA_NAME);
    }

    @Nullable public Kit kit(String id) { return kits.get(id); }
    public Collection<Kit> all() { return kits.values(); }

    void put(Kit kit) {
        kits.put(kit.id, kit);
        m_77762_();
    }

    @Nullable Kit remove(String id) {
        Kit k = kits.remove(id);
        if (k != null) {
            // Deleting a kit also drops every player's rows for it, owed claims included. A player
            // can be left with an empty list here.
            redeems.values().forEach(rows -> rows.removeIf(r -> r.kit.equals(id)));
            m_77762_();
        }
        return k;
    }

    /** Marks the ledger dirty after a kit was changed in place. */
    void changed() { m_77762_(); }

    /** Installs a kit definition, replacing any with the same id. */
    void replace(Kit kit) {
        kits.put(kit.id, kit);
        m_77762_();
    }

    /** Replaces all of a player's rows. Empty rows clear the player. */
    void replaceRows(UUID player, List<Redeem> rows) {
        if (rows.isEmpty()) redeems.remove(player);
        else redeems.put(player, new ArrayList<>(rows));
        m_77762_();
    }

    /** All redeem rows, keyed by player. */
    public Map<UUID, List<Redeem>> allRedeems() { return redeems; }

    @Nullable public Redeem redeem(UUID player, String kit, String scope) {
        List<Redeem> rows = redeems.get(player);
        if (rows == null) return null;
        for (Redeem r : rows) {
            if (r.kit.equals(kit) && r.scope.equals(scope)) return r;
        }
        return null;
    }

    /** Get the player/kit clock, creating it the first time they ever touch this kit. */
    Redeem redeemOrNew(UUID player, String kit, String scope) {
        Redeem r = redeem(player, kit, scope);
        if (r == null) {
            r = new Redeem(kit, scope);
            // A new row starts with count 0, lastMs 0 and owed 0.
            redeems.computeIfAbsent(player, k -> new ArrayList<>()).add(r);
            m_77762_();
        }
        return r;
    }

    public List<Redeem> redeems(UUID player) {
        List<Redeem> rows = redeems.get(player);
        // Returns an unmodifiable copy, so callers cannot edit the ledger's rows through it.
        return rows == null ? List.of() : List.copyOf(rows);
    }

    /** Every clock zeroed for a new season. Rows with owed claims survive it, the rest
     *  are dropped, and players left without rows are removed. Returns the rows seen. */
    public int seasonReset() {
        int n = 0;
        Iterator<Map.Entry<UUID, List<Redeem>>> it = redeems.entrySet().iterator();
        while (it.hasNext()) {
            List<Redeem> rows = it.next().getValue();
            // Rows are counted before dropping. For example, a player with 3 rows, one of them
            // owed, adds 3 to n and keeps one row with count and lastMs zeroed but owed intact.
            n += rows.size();
            rows.removeIf(r -> r.owed <= 0);
            for (Redeem r : rows) { r.count = 0; r.lastMs = 0; }
            if (rows.isEmpty()) it.remove();
        }
        // This runs even when there were no rows at all.
        m_77762_();
        return n;
    }

    /** Delete one player's clocks: all of them, or the named kit. Returns rows cleared. */
    int reset(UUID player, @Nullable String kit) {
        List<Redeem> rows = redeems.get(player);
        if (rows == null) return 0;
        int before = rows.size();
        // A null kit matches every row.
        rows.removeIf(r -> kit == null || r.kit.equals(kit));
        if (rows.isEmpty()) redeems.remove(player);
        if (rows.size() != before) m_77762_();
        // For example, 4 rows before and 1 left after a named reset returns 3.
        return before - rows.size();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Kit k : kits.values()) list.add(k.save());
        tag.m_128365_("Kits", list);
        ListTag players = new ListTag();
        for (var e : redeems.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.m_128362_("Id", e.getKey());
            ListTag rows = new ListTag();
            for (Redeem r : e.getValue()) rows.add(r.save());
            p.m_128365_("Rows", rows);
            players.add(p);
        }
        tag.m_128365_("Redeems", players);
        return tag;
    }

    public static KitLedger load(CompoundTag tag) {
        KitLedger l = new KitLedger();
        // Type 10 selects compound entries only, which the casts below rely on.
        for (Tag x : tag.m_128437_("Kits", 10)) {
            Kit k = Kit.load((CompoundTag) x);
            // Definitions with an empty id are dropped on load.
            if (!k.id.isEmpty()) l.kits.put(k.id, k);
        }
        for (Tag x : tag.m_128437_("Redeems", 10)) {
            CompoundTag p = (CompoundTag) x;
            List<Redeem> rows = new ArrayList<>();
            for (Tag y : p.m_128437_("Rows", 10)) {
                rows.add(Redeem.load((CompoundTag) y));
            }
            // If the same player id appears twice, the later entry wins.
            l.redeems.put(p.m_128342_("Id"), rows);
        }
        return l;
    }
}
