package com.tortavik.bsp_core.admin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** The server's record of player resets, kept as SavedData so it survives
 *  restarts.
 *
 *  Holds three things:
 *  - the floor ({@code since}), set to the creation time for a new ledger;
 *  - one entry per player — the latest reset only;
 *  - the skip records: per player, the time of the latest skipped reset. */
public final class PlayerResetLedger extends SavedData {
    private static final String NAME = "bsp_core_player_resets";

    /**
     * Both maps are keyed by player id: one latest reset row and one latest skip time per player.
     */
    private final Map<UUID, PlayerResetRow> resets = new HashMap<>();
    private final Map<UUID, Long> skipped = new HashMap<>();
    private long since;

    private PlayerResetLedger(long since) { this.since = since; }

    public static PlayerResetLedger get(MinecraftServer server) {
        // Returns the stored ledger under NAME, or creates a new one whose floor is the current
        // time.
        return server.m_129783_().m_8895_().m_164861_(
                PlayerResetLedger::load,
                () -> new PlayerResetLedger(System.currentTimeMillis()),
                NAME);
    }

    /** Latest reset for a player, or null if none is recorded. */
    @Nullable
    public PlayerResetRow latest(UUID player) { return resets.get(player); }

    public long since() { return since; }

    /** Move the floor to {@code ms}. */
    public void since(long ms) {
        this.since = ms;
        // Marked changed so the new floor is saved.
        m_77762_();
    }

    /** Record a reset for a player. Only the latest reset is kept, so a
     *  reset not newer than the recorded one is refused; returns whether
     *  it was recorded. */
    public boolean note(PlayerResetRow row) {
        PlayerResetRow had = resets.get(row.id());
        // Equal times are refused too. With 1000 recorded, a row at 1000 returns false and a row
        // at 1001 replaces it.
        if (had != null && had.resetMs() >= row.resetMs()) return false;
        resets.put(row.id(), row);
        m_77762_();
        return true;
    }

    /** Record a reset as skipped for this player. Only a newer skip
     *  replaces the recorded one; returns whether it was recorded. */
    public boolean skip(PlayerResetRow row) {
        Long had = skipped.get(row.id());
        // Only the time of a skip is kept, not its name or who did it.
        if (had != null && had >= row.resetMs()) return false;
        skipped.put(row.id(), row.resetMs());
        m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("Since", since);
        CompoundTag old = new CompoundTag();
        // Skips are stored as one compound keyed by the id's string form.
        skipped.forEach((id, ms) -> old.m_128356_(id.toString(), ms));
        tag.m_128365_("Skipped", old);
        ListTag list = new ListTag();
        resets.values().forEach(r -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Id", r.id());
            e.m_128359_("Name", r.name());
            e.m_128356_("At", r.resetMs());
            e.m_128359_("By", r.by());
            list.add(e);
        });
        tag.m_128365_("Resets", list);
        return tag;
    }

    private static PlayerResetLedger load(CompoundTag tag) {
        // A save without Since takes the load time as its floor.
        PlayerResetLedger l = new PlayerResetLedger(tag.m_128441_("Since")
                ? tag.m_128454_("Since") : System.currentTimeMillis());
        // Only compound entries are read (list type 10).
        for (Tag raw : tag.m_128437_("Resets", 10)) {
            CompoundTag e = (CompoundTag) raw;
            // Entries without an id are skipped.
            if (!e.m_128403_("Id")) continue;
            l.resets.put(e.m_128342_("Id"), new PlayerResetRow(e.m_128342_("Id"),
                    e.m_128461_("Name"), e.m_128454_("At"), e.m_128461_("By")));
        }
        CompoundTag old = tag.m_128469_("Skipped");
        for (String key : old.m_128431_()) {
            // A key that is not a valid UUID is dropped, and the remaining skips still load.
            try { l.skipped.put(UUID.fromString(key), old.m_128454_(key)); }
            catch (IllegalArgumentException ignored) { /* malformed key */ }
        }
        return l;
    }
}
