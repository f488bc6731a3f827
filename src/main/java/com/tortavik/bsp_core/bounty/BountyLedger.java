/*
 * Keeps the world's bounty state in four collections that persist as saved data: open and unsure
 * bounties keyed by id in insertion order, a capped list of closed bounties, and pending kills.
 * Each mutator marks the data dirty whenever it changes something, so the change is written out on
 * the next save. Where a lookup or removal misses, it leaves the dirty flag alone. The list
 * readers return new lists, so callers cannot change which entries the ledger holds. The save
 * method writes each collection as a list under a fixed key, and load rebuilds a fresh ledger from
 * the same keys, so the two must change together.
 */
package com.tortavik.bsp_core.bounty;

import java.util.ArrayList;
import java.util.Collections;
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

/**
 * Saved bounty data for this world: open bounties, a history of closed ones
 * bounded at {@link #HISTORY}, bounties in an unsure state, and kills waiting
 * to be settled.
 */
public class BountyLedger extends SavedData {

    /**
     * The ledger is stored and looked up under this name, so changing it would leave data already
     * saved under the old name unread.
     */
    private static final String DATA_NAME = "bsp_core_bounties";
    public static final int HISTORY = 500;

    /**
     * The LinkedHashMap keeps insertion order, which open() reverses. Putting an id that is
     * already present replaces the bounty but keeps its original position.
     */
    private final Map<String, Bounty> open = new LinkedHashMap<>();
    private final List<BountyStore.Closed> closed = new ArrayList<>();
    private final Map<String, Bounty> unsure = new LinkedHashMap<>();
    /** Kills not yet settled; at most one per target and hunter. */
    private final List<PendingKill> kills = new ArrayList<>();

    /** A kill waiting to be claimed. */
    public record PendingKill(UUID target, String targetName, UUID hunter,
                              String hunterName, long killMs) {
    }

    public static BountyLedger get(MinecraftServer server) {
        // Returns the ledger already held by the server's saved data. If there is none, it builds
        // one with load from saved data, or with the no-argument constructor when nothing was
        // saved.
        return server.m_129783_().m_8895_().m_164861_(
                BountyLedger::load, BountyLedger::new, DATA_NAME);
    }

    // Open ---------------------------------------------------------------

    public void put(Bounty b) {
        open.put(b.id, b);
        m_77762_();
    }

    @Nullable
    public Bounty get(String id) {
        return open.get(id);
    }

    @Nullable
    public Bounty remove(String id) {
        Bounty b = open.remove(id);
        // Only a real removal marks the data dirty, so a missing id leads to no save.
        if (b != null) m_77762_();
        return b;
    }

    public List<Bounty> open() {
        List<Bounty> out = new ArrayList<>(open.values());
        Collections.reverse(out); // newest first
        return out;
    }

    // Closed -------------------------------------------------------------

    public void addClosed(BountyStore.Closed c) {
        // Appends and then trims from the front, so the oldest entries go first. Adding a 501st
        // entry drops index 0 and leaves 500.
        closed.add(c);
        while (closed.size() > HISTORY) closed.remove(0);
        m_77762_();
    }

    /** Newest first. */
    public List<BountyStore.Closed> closed() {
        List<BountyStore.Closed> out = new ArrayList<>(closed);
        Collections.reverse(out);
        return out;
    }

    // Unsure -------------------------------------------------------------

    public void putUnsure(Bounty b) {
        unsure.put(b.id, b);
        m_77762_();
    }

    @Nullable
    public Bounty dropUnsure(String id) {
        Bounty b = unsure.remove(id);
        if (b != null) m_77762_();
        return b;
    }

    public List<Bounty> unsure() {
        // Unlike open() and closed(), this keeps insertion order, oldest first.
        return new ArrayList<>(unsure.values());
    }

    // Kills ----------------------------------------------------------------

    public void addKill(PendingKill k) {
        // One pending kill per hunter and target.
        if (kills.stream().anyMatch(x -> x.target().equals(k.target())
                && x.hunter().equals(k.hunter()))) return;
        // A duplicate returns earlier, so the first kill's time and names are kept, and the
        // duplicate does not mark the data dirty.
        kills.add(k);
        m_77762_();
    }

    /** Removes and returns all pending kills, marking dirty only if there were any. */
    public List<PendingKill> takeKills() {
        // The copy is taken before clearing, so the caller still receives every kill.
        List<PendingKill> out = new ArrayList<>(kills);
        if (!kills.isEmpty()) {
            kills.clear();
            m_77762_();
        }
        return out;
    }

    public List<PendingKill> kills() {
        return new ArrayList<>(kills);
    }

    // Persistence --------------------------------------------------------

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag os = new ListTag();
        // Bounties are written in map order, and load puts them back in that order, which keeps
        // open() newest first across a restart.
        open.values().forEach(b -> os.add(b.save()));
        tag.m_128365_("Open", os);

        ListTag cs = new ListTag();
        for (BountyStore.Closed c : closed) {
            CompoundTag t = new CompoundTag();
            t.m_128365_("Bounty", c.bounty().save());
            t.m_128359_("Ending", c.ending().name());
            t.m_128356_("At", c.closedMs());
            // Hunter is written only when present, and load reads it back as null when the key is
            // absent.
            if (c.hunter() != null) t.m_128362_("Hunter", c.hunter());
            t.m_128359_("HunterName", c.hunterName());
            t.m_128359_("By", c.by());
            t.m_128379_("Bonus", c.bonusPaid());
            cs.add(t);
        }
        tag.m_128365_("Closed", cs);

        ListTag us = new ListTag();
        unsure.values().forEach(b -> us.add(b.save()));
        tag.m_128365_("Unsure", us);

        ListTag ks = new ListTag();
        for (PendingKill k : kills) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Target", k.target());
            t.m_128359_("TargetName", k.targetName());
            t.m_128362_("Hunter", k.hunter());
            t.m_128359_("HunterName", k.hunterName());
            t.m_128356_("At", k.killMs());
            ks.add(t);
        }
        tag.m_128365_("Kills", ks);
        return tag;
    }

    public static BountyLedger load(CompoundTag tag) {
        BountyLedger l = new BountyLedger();
        for (Tag t : tag.m_128437_("Open", 10)) {
            Bounty b = Bounty.load((CompoundTag) t);
            l.open.put(b.id, b);
        }
        for (Tag t : tag.m_128437_("Closed", 10)) {
            CompoundTag c = (CompoundTag) t;
            BountyStore.Ending ending;
            // The ending is stored by its enum name, so renaming a constant would make old entries
            // load as REMOVED through the catch below.
            try {
                ending = BountyStore.Ending.valueOf(c.m_128461_("Ending"));
            } catch (IllegalArgumentException e) {
                ending = BountyStore.Ending.REMOVED;
            }
            UUID hunter = c.m_128403_("Hunter") ? c.m_128342_("Hunter") : null;
            l.closed.add(new BountyStore.Closed(Bounty.load(c.m_128469_("Bounty")),
                    ending, c.m_128454_("At"), hunter, c.m_128461_("HunterName"),
                    c.m_128461_("By"), c.m_128471_("Bonus")));
        }
        for (Tag t : tag.m_128437_("Unsure", 10)) {
            Bounty b = Bounty.load((CompoundTag) t);
            l.unsure.put(b.id, b);
        }
        // Each pending kill comes back as saved, with no duplicate check, because addKill already
        // allowed only one per target and hunter when the kills were saved.
        for (Tag t : tag.m_128437_("Kills", 10)) {
            CompoundTag c = (CompoundTag) t;
            l.kills.add(new PendingKill(c.m_128342_("Target"), c.m_128461_("TargetName"),
                    c.m_128342_("Hunter"), c.m_128461_("HunterName"), c.m_128454_("At")));
        }
        return l;
    }
}
