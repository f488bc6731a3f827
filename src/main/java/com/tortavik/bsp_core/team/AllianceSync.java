package com.tortavik.bsp_core.team;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.event.TeamEvent;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Cross-server alliance sync: pushes local alliance changes to network
 * storage and applies storage's reads to the local ledger, announcing joins,
 * departures and ends.
 */
public final class AllianceSync {

    private AllianceSync() {}

    // ---- own-write protection ----

    private static final java.util.Map<java.util.UUID, Long> TOUCHED = new java.util.HashMap<>();
    /**
     * For 30 s an alliance written here is kept out of unscoped reads, so storage lag can't undo
     * the write.
     */
    private static final long TOUCH_MS = 30_000;
    /** Own-alliance reloads still on their way, counted per alliance. */
    private static final java.util.Map<java.util.UUID, Integer> OWN_READS = new java.util.HashMap<>();

    private static void touch(java.util.UUID id) {
        long now = System.currentTimeMillis();
        // Expired entries are pruned on every touch, so the map only holds alliances written in
        // the last 30 s.
        TOUCHED.values().removeIf(when -> now - when >= TOUCH_MS);
        TOUCHED.put(id, now);
    }

    private static boolean touched(java.util.UUID id) {
        Long when = TOUCHED.get(id);
        // The age is checked again here, because entries are only pruned when another touch
        // happens.
        return when != null && System.currentTimeMillis() - when < TOUCH_MS;
    }

    /** Our own alliance write: shield it from stale reads and reload it from storage. */
    private static void wrote(java.util.UUID allianceId) {
        // The touch comes first, and the expected read is counted before the reload is requested,
        // so its reply finds the count in place.
        touch(allianceId);
        if (NetworkStorage.enabled()) {
            expectOwnRead(allianceId);
            NetworkStorage.allianceReload(allianceId, true);
        }
    }

    /**
     * A reload of this alliance caused by our own write is on its way: the
     * next {@link #apply} for it counts as our own read. Counted, so several
     * can be in flight at once.
     */
    public static void expectOwnRead(java.util.UUID allianceId) {
        // An absent alliance starts at 1.
        OWN_READS.merge(allianceId, 1, Integer::sum);
    }

    /** One expected own read arrived; the entry goes once the count reaches zero. */
    private static void ownReadDone(@Nullable java.util.UUID allianceId) {
        if (allianceId == null) return;
        // A count of 1 or less removes the entry. An id with no entry is left alone, so a stray
        // completion never drives the count negative.
        OWN_READS.computeIfPresent(allianceId, (k, n) -> n <= 1 ? null : n - 1);
    }

    /** An own read was cancelled or failed outright: stop waiting for it. */
    public static void ownReadFailed(@Nullable java.util.UUID allianceId) {
        ownReadDone(allianceId);
    }

    /** Teams that recently broke a pact: their departure isn't announced again. */
    private static final java.util.Map<java.util.UUID, Long> BROKE = new java.util.HashMap<>();

    /** Mark a team as having just broken its pact. */
    public static void broke(java.util.UUID teamId) {
        long now = System.currentTimeMillis();
        // Breaks older than 120 s are pruned whenever a new one is recorded.
        BROKE.values().removeIf(when -> now - when > 120_000);
        BROKE.put(teamId, now);
    }

    private static boolean brokeLately(java.util.UUID teamId) {
        Long when = BROKE.get(teamId);
        // The 120 s window includes its end, unlike the 30 s touch check.
        return when != null && System.currentTimeMillis() - when <= 120_000;
    }

    static void created(MinecraftServer server, Alliance alliance, java.util.UUID team) {
        Alliance.Seat seat = alliance.teams().get(team);
        // Storage may refuse the seat; the local one is undone then.
        NetworkStorage.allianceJoin(alliance, alliance.id, team, seat, Alliances.maxTeams(),
                ok -> refused(server, alliance.id, team, ok));
        wrote(alliance.id);
    }

    static void joined(MinecraftServer server, Alliance alliance, java.util.UUID team) {
        Alliance.Seat seat = alliance.teams().get(team);
        // Unlike created, no alliance object goes along with the seat.
        NetworkStorage.allianceJoin(null, alliance.id, team, seat, Alliances.maxTeams(),
                ok -> refused(server, alliance.id, team, ok));
        wrote(alliance.id);
    }

    /**
     * Storage turned a join away: take the team back out of the local
     * alliance, end the alliance if it is left empty, and tell the team.
     */
    private static void refused(MinecraftServer server, java.util.UUID allianceId,
                                java.util.UUID teamId, @Nullable Boolean acked) {
        // Only an explicit false undoes the seat. Null and true both leave it in place.
        if (acked != null && !acked) {
            AllianceLedger ledger = AllianceLedger.get(server);
            Alliance now = ledger.alliance(allianceId);
            Team team = TeamLedger.get(server).team(teamId);
            java.util.Set<java.util.UUID> concerned = new java.util.HashSet<>();
            // Only undo a seat the team still holds in this alliance.
            if (now != null && now.has(teamId)) {
                // Members are gathered before the removal so their totems are resynced afterwards.
                concerned.addAll(Alliances.players(server, now));
                now.remove(teamId);
                ledger.left(teamId);
                // A refusal that leaves the alliance empty ends it both locally and in storage.
                if (now.size() == 0) { ledger.remove(now); NetworkStorage.allianceDelete(allianceId); }
                ledger.changed();
                if (team != null) {
                    for (java.util.UUID m : team.members().keySet()) Alliances.chatOff(server, m);
                    Teams.tellTeam(server, team, Component.m_237115_("message.bsp_core.alliance.join_refused")
                            .m_130940_(ChatFormatting.RED), null);
                    // The last flag is true when fewer than two teams remain.
                    MinecraftForge.EVENT_BUS.post(new TeamEvent.AllianceLeft(
                            server, team.id, team.name, allianceId, now.name, now.size() < 2));
                }
                TeamAccessSync.resyncOwners(server, concerned);
            }
        }
    }

    static void left(MinecraftServer server, Alliance alliance, java.util.UUID team, boolean disbanded) {
        NetworkStorage.allianceLeave(alliance.id, team);
        wrote(alliance.id);
    }

    static void removed(Alliance alliance) {
        NetworkStorage.allianceDelete(alliance.id);
        wrote(alliance.id);
    }

    static void seat(Alliance alliance, java.util.UUID team, Alliance.Seat seat) {
        NetworkStorage.allianceSeat(alliance.id, team, seat);
        wrote(alliance.id);
    }

    static void waits(java.util.List<AllianceLedger.Wait> entries) {
        NetworkStorage.allianceWaits(entries);
    }

    /**
     * Formers we added stay in view of every read for 30 s — our write may
     * not have reached storage yet when a read races it, like {@link #TOUCHED}
     * protects a fresh alliance.
     */
    private static final java.util.List<AllianceLedger.Former> FORMERS_ADDED = new ArrayList<>();
    /** Teams whose former entry we just spent: a racing read must not bring it back. */
    private static final java.util.Map<java.util.UUID, Long> FORMERS_SPENT = new java.util.HashMap<>();
    private static final java.util.Map<AllianceLedger.Former, Long> FORMERS_ADDED_AT = new java.util.HashMap<>();

    static void formers(java.util.List<AllianceLedger.Former> formers) {
        long now = System.currentTimeMillis();
        for (AllianceLedger.Former former : formers) {
            // Each addition is time-stamped, so formersRead keeps it for 30 s even if storage's
            // list lacks it.
            FORMERS_ADDED.add(former);
            FORMERS_ADDED_AT.put(former, now);
        }
        NetworkStorage.allianceFormers(formers);
    }

    /** A spent former stays absent from every read for 30 s. */
    static void formersSpent(java.util.UUID team) {
        FORMERS_SPENT.put(team, System.currentTimeMillis());
        NetworkStorage.allianceFormerSpend(team);
    }

    /** Adopt storage's formers, keeping our own recent additions and spends. */
    public static void formersRead(MinecraftServer server, java.util.List<AllianceLedger.Former> fresh) {
        long now = System.currentTimeMillis();
        // Spends and additions older than 30 s are dropped before merging. An addition with no
        // stamp counts from time 0 and is dropped.
        FORMERS_SPENT.values().removeIf(when -> now - when >= TOUCH_MS);
        FORMERS_ADDED.removeIf(former ->
                now - FORMERS_ADDED_AT.getOrDefault(former, 0L) >= TOUCH_MS);
        // Keeps the stamp map in step with the pruned list.
        FORMERS_ADDED_AT.keySet().retainAll(FORMERS_ADDED);
        AllianceLedger.get(server).replaceFormers(fresh, FORMERS_ADDED, FORMERS_SPENT.keySet(), now);
    }

    static void posted(Alliance alliance, Alliance.Message message) {
        // The history cap is 50 lines when unset.
        int limit = BSPConfig.getOr(BSPConfig.TEAM_HISTORY_SIZE, 50);
        NetworkStorage.allianceMessage(alliance.id, message, limit);
        wrote(alliance.id);
    }

    static void read(Alliance alliance, java.util.UUID player) {
        NetworkStorage.allianceRead(alliance.id, player, alliance.readSeq(player));
    }

    /** Apply storage's alliance reads to the local ledger, announcing what
     *  changed. {@code only} limits the read to that alliance, and an empty
     *  scoped read ends it; {@code waits} are merged into the ledger. */
    public static void apply(MinecraftServer server, java.util.List<Alliance> fresh,
                             @Nullable java.util.UUID only,
                             @Nullable java.util.List<AllianceLedger.Wait> waits) {
        apply(server, fresh, only, waits, false, true);
    }

    /**
     * @param own the read answers one of our own expected reads.
     * @param authoritative on a full listing, alliances missing from it (and
     *            not recently written here) are gone.
     */
    public static void apply(MinecraftServer server, java.util.List<Alliance> fresh,
                             @Nullable java.util.UUID only,
                             @Nullable java.util.List<AllianceLedger.Wait> waits,
                             boolean own, boolean authoritative) {
        AllianceLedger ledger = AllianceLedger.get(server);
        // Waits are merged even when the rest of the read is skipped below.
        if (waits != null) ledger.mergeWaits(waits);
        // An own read is spent before any early return below; any other read of an
        // alliance with own reads pending is skipped.
        if (own) ownReadDone(only); else if (only != null && OWN_READS.containsKey(only)) return;
        java.util.List<Alliance> living = new ArrayList<>();
        // Alliances with no teams count as absent.
        for (Alliance alliance : fresh) if (alliance.size() > 0) living.add(alliance);
        if (only == null && authoritative) {
            // A full listing IS the authoritative set: an alliance that is
            // neither listed nor recently touched here is gone in storage.
            java.util.Set<java.util.UUID> present = new java.util.HashSet<>();
            living.forEach(a -> present.add(a.id));
            // Iterates over a copy because gone() removes entries from the ledger.
            for (Alliance former : new ArrayList<>(ledger.all())) {
                // Alliances with our own writes in flight are spared.
                if (!present.contains(former.id) && !touched(former.id) && !OWN_READS.containsKey(former.id)) {
                    gone(server, former);
                }
            }
        }
        // A scoped read came empty: the alliance is gone fleet-wide.
        if (only != null && living.isEmpty()) {
            // An empty scoped read ends the alliance even if it was touched just now. Only pending
            // own reads, checked above, hold it back.
            Alliance doomed = ledger.alliance(only);
            if (doomed != null) gone(server, doomed);
            return;
        }
        for (Alliance now : living) {
            // An unscoped pass leaves alliances with recent own writes alone.
            if (only == null && (touched(now.id) || OWN_READS.containsKey(now.id))) continue;
            Alliance old = ledger.alliance(now.id);
            // Everyone whose totem access may change: the new members, those of any
            // alliance a team is coming from, and the old members.
            java.util.Set<java.util.UUID> reach = Alliances.players(server, now);
            for (java.util.UUID teamId : now.teams().keySet()) {
                Alliance adopted = ledger.allianceOf(teamId);
                // A team arriving from another alliance brings that alliance's players into the
                // resync.
                if (adopted != null && !adopted.id.equals(now.id))
                    reach.addAll(Alliances.players(server, adopted));
            }
            // The ledger is replaced before announcing, while old still holds the previous state
            // for the diffs.
            ledger.replace(now);
            // Without an old copy nothing is announced, but the resync below still runs.
            if (old != null) {
                reach.addAll(Alliances.players(server, old));
                // Announce messages we haven't shown yet.
                java.util.Set<String> seen = new java.util.HashSet<>();
                for (Alliance.Message m : old.messages()) seen.add(lineKey(m));
                // Say old had seq 40 with 10 lines kept. Only lines above seq 30 can be announced.
                for (Alliance.Message m : now.messages())
                    // skip lines older than the window we held
                    if (!seen.contains(lineKey(m)) && m.seq() > old.messageSeq() - old.messages().size())
                        Alliances.tellAlliance(server, now, Alliances.chatLine(m), null);
                for (java.util.UUID teamId : now.teams().keySet()) {
                    Team team = TeamLedger.get(server).team(teamId);
                    if (!old.has(teamId) && team != null) {
                        Alliances.tellTeams(server, now.teams().keySet(), Component.m_237110_(
                                "message.bsp_core.alliance.team_joined", Teams.styled(team),
                                Alliances.styled(now)).m_130940_(ChatFormatting.GREEN));
                    }
                }
                for (java.util.UUID teamId : old.teams().keySet()) {
                    if (now.has(teamId)) continue;
                    // Departed members lose alliance chat.
                    for (java.util.UUID m : Alliances.players(server, java.util.List.of(teamId)))
                        Alliances.chatOff(server, m);
                    // Chat is switched off even for a team that broke its pact; only the
                    // announcement is skipped.
                    if (brokeLately(teamId)) continue;
                    Team departed = TeamLedger.get(server).team(teamId);
                    // A departed team missing from the team ledger is shown as "?".
                    var who = departed == null ? Component.m_237113_("?") : Teams.styled(departed);
                    Alliances.tellTeams(server, java.util.List.of(teamId), Component.m_237110_(
                            "message.bsp_core.alliance.we_left", Alliances.styled(now))
                            .m_130940_(ChatFormatting.YELLOW));
                    Alliances.tellTeams(server, now.teams().keySet(), Component.m_237110_(
                                    "message.bsp_core.alliance.team_left",
                                    who, Alliances.styled(now))
                            .m_130940_(ChatFormatting.YELLOW));
                }
            }
            TeamAccessSync.resyncOwners(server, reach);
        }
    }

    private static String lineKey(Alliance.Message m) {
        // A line is identified by its author, time and text, not its seq.
        return m.author() + "|" + m.ms() + "|" + m.text();
    }

    private static void gone(MinecraftServer server, Alliance dead) {
        AllianceLedger ledger = AllianceLedger.get(server);
        // Collected before removal, so chat-off, the notice and the totem resync still reach every
        // former member.
        java.util.Set<java.util.UUID> exManagers = Alliances.players(server, dead);
        ledger.remove(dead);
        for (java.util.UUID id : exManagers) {
            Alliances.chatOff(server, id);
            ServerPlayer online = server.m_6846_().m_11259_(id);
            if (online != null) online.m_5661_(Component.m_237110_("message.bsp_core.alliance.ended",
                    Alliances.styled(dead)).m_130940_(ChatFormatting.YELLOW), false);
        }
        // Former members' totems lose the alliance's access.
        TeamAccessSync.resyncOwners(server, exManagers);
    }
}
