package com.tortavik.bsp_core.coin;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.data.FactoryLedger;
import com.tortavik.bsp_core.team.Teams;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;

/**
 * Factory building cap. The cap depends on the owner's team size and is bounded
 * by the per-player maximum.
 */
public final class FactoryCap {
    private FactoryCap() {}

    private static final List<Integer> DEFAULT = List.of(10, 8, 7, 6, 5); // size 1..5

    /** The player's team size; 1 when solo or when teams are disabled. */
    public static int teamSize(MinecraftServer server, UUID player) {
        // Team size is never below 1, even for an empty member map.
        var team = Teams.enabled() ? Teams.teamOf(server, player) : null;
        return team == null ? 1 : Math.max(1, team.members().size());
    }

    /** The effective cap at a given team size. */
    public static int capFor(int size) {
        // With the default list and a per-player maximum of 10, a team of 3 gets min(7, 10) = 7.
        // The result is never negative.
        int perSize = BSPConfig.levelValue(BSPConfig.getOr(BSPConfig.FACTORY_MAX_PER_TEAM_SIZE, DEFAULT), Math.max(1, size), 10);
        return Math.max(0, Math.min(perSize, BSPConfig.getOr(BSPConfig.FACTORY_MAX_PER_PLAYER, 10)));
    }

    public static int cap(MinecraftServer server, UUID player) {
        return capFor(teamSize(server, player));
    }

    /** Newest member's join time; 0 without a team. */
    public static long sizeSince(MinecraftServer server, UUID player) {
        var team = Teams.enabled() ? Teams.teamOf(server, player) : null;
        if (team == null) return 0L;
        long newest = 0L;
        for (var m : team.members().values()) newest = Math.max(newest, m.joinedMs);
        return newest;
    }

    /** Time since which this port has been over cap: the join time of the member
     *  that made the team the smallest size whose cap the port's rank reaches.
     *  Falls back to {@link #sizeSince}; 0 without a ledger entry or a team. */
    public static long overSince(MinecraftServer server, UUID owner, GlobalPos pos) {
        var ledger = FactoryLedger.get(server);
        long placed = ledger.placedAt(pos);
        var team = Teams.enabled() ? Teams.teamOf(server, owner) : null;
        // Without a ledger entry the team is never consulted.
        if (placed < 0) return 0L;
        // rank is 0-based, so rank >= cap means the port is over cap. A port missing from the
        // ranked list gives a negative rank, which never reaches a cap, so it falls back to
        // sizeSince.
        int rank = Collections.binarySearch(ledger.ranked(owner),
                FactoryLedger.Slice.of(placed, Bank.serverId(), pos));
        if (team == null) return 0L;
        // Sorted ascending, joins[s - 1] is the join that brought the team to s members. For
        // example, with caps 10, 8, 7 and rank 7, s = 3 gives the third join.
        long[] joins = team.members().values().stream().mapToLong(m -> m.joinedMs).sorted().toArray();
        for (int s = 1; s <= joins.length; s++) {
            if (rank >= capFor(s)) return joins[s - 1]; // the join that grew the team to this size
        }
        return sizeSince(server, owner);
    }

    /** True if this port is among the owner's over-cap ports. The rank lookup
     *  only runs when the owner's count exceeds the cap. */
    public static boolean overCap(MinecraftServer server, UUID owner, GlobalPos pos) {
        var ledger = FactoryLedger.get(server);
        int cap = cap(server, owner); // already within max/player
        // Also keeps the rank lookup off the common path.
        if (ledger.count(owner) <= cap) return false; // nobody can be over-cap
        long placed = ledger.placedAt(pos);
        if (placed < 0) return false; // not in the ledger
        // binarySearch needs ranked() sorted in the same order Slice compares.
        int rank = Collections.binarySearch(ledger.ranked(owner),
                FactoryLedger.Slice.of(placed, Bank.serverId(), pos));
        return rank >= cap;
    }
}
