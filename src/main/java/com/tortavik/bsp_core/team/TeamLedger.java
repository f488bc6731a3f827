/*
 * Keeps every team in a map keyed by team id, plus a player-to-team index that teamOf reads
 * directly. The package-private mutations keep both maps in step, and each marks the data dirty so
 * the next save writes it. Save writes every team as a compound in a Teams list, and load rebuilds
 * both maps from that list.
 */
package com.tortavik.bsp_core.team;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every team that exists on this server, stored as {@link SavedData} on the
 * overworld, so a team is the same team from any dimension. {@link Teams} is the
 * thing other code should call; this is the storage it works against.
 */
public class TeamLedger extends SavedData {

    private static final String DATA_NAME = "bsp_core_teams";

    /**
     * Keyed by Team.id; add, replace and load all put teams under that id.
     */
    private final Map<UUID, Team> teams = new HashMap<>();
    /** Reverse index: which team a player is in. */
    private final Map<UUID, UUID> byPlayer = new HashMap<>();

    public static TeamLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                TeamLedger::load, TeamLedger::new, DATA_NAME);
    }

    // ---- Lookups --------------------------------------------------------------------

    @Nullable
    public Team team(UUID id) {
        return teams.get(id);
    }

    @Nullable
    public Team teamOf(UUID player) {
        UUID id = byPlayer.get(player);
        return id == null ? null : teams.get(id);
    }

    @Nullable
    public Team byName(String name) {
        for (Team t : teams.values()) {
            // Case-insensitive, and the first match wins, so with teams named Red and red the
            // result depends on HashMap iteration order.
            if (t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    public Collection<Team> all() {
        // Returns the map's live values view rather than a copy, so removing through it would
        // leave byPlayer entries behind.
        return teams.values();
    }

    // ---- Mutations ------------------------------------------------------------------

    void add(Team team) {
        teams.put(team.id, team);
        for (UUID p : team.members().keySet()) {
            byPlayer.put(p, team.id);
        }
        m_77762_();
    }

    void joined(Team team, UUID player) {
        byPlayer.put(player, team.id);
        m_77762_();
    }

    /**
     * Only drops the index entry; the team's own member set is untouched, and load rebuilds the
     * index from members.
     */
    void left(UUID player) {
        byPlayer.remove(player);
        m_77762_();
    }

    void remove(Team team) {
        teams.remove(team.id);
        // The index is keyed by player, so the whole index is scanned to clear every player
        // pointing at this team.
        byPlayer.values().removeIf(team.id::equals);
        m_77762_();
    }

    void replace(Team team) {
        Team old = teams.put(team.id, team);
        if (old != null) {
            // Clears every old member first, so anyone missing from the new member set loses their
            // entry; the loop below then re-adds the current members.
            byPlayer.values().removeIf(team.id::equals);
        }
        for (UUID p : team.members().keySet()) {
            byPlayer.put(p, team.id);
        }
        m_77762_();
    }

    void changed() {
        m_77762_();
    }

    // ---- Persistence ----------------------------------------------------------------

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Team t : teams.values()) {
            list.add(t.save());
        }
        tag.m_128365_("Teams", list);
        return tag;
    }

    public static TeamLedger load(CompoundTag tag) {
        TeamLedger l = new TeamLedger();
        // 10 is the compound tag type.
        for (Tag raw : tag.m_128437_("Teams", 10)) {
            Team t = Team.load((CompoundTag) raw);
            l.teams.put(t.id, t);
            for (UUID p : t.members().keySet()) {
                l.byPlayer.put(p, t.id);
            }
        }
        return l;
    }
}
