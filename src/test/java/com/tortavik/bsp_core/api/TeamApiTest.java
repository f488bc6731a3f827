/*
 * Builds two teams by packets: Reds, led by alice with bob, and Blues with carol. They are joined
 * in the alliance Pact and read back through the team API. A teleport request succeeds only once a
 * handler name is registered and the target fits: a teammate for a team teleport, an ally for an
 * ally teleport. A listener on the Forge bus records every TeamEvent in order and marks teleport
 * requests handled, and the last assertion checks the whole sequence of event kinds.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.event.TeamEvent;
import com.tortavik.bsp_core.network.TeamActionPacket;
import com.tortavik.bsp_core.network.TeamActionPacket.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Another mod reads teams and alliances through BspTeams and carries out the teleports it registered for; each step is posted. */
class TeamApiTest extends HostTest {

    /**
     * Filled by the listener in posting order, so the final assertion can compare the sequence.
     */
    final List<TeamEvent> events = new ArrayList<>();
    /** The teleport mod: carries out every request it is asked. */
    final Consumer<TeamEvent> teleporter = e -> {
        events.add(e);
        if (e instanceof TeamEvent.TeleportRequest t) t.setHandled();
        if (e instanceof TeamEvent.AllyTeleportRequest t) t.setHandled();
    };

    @AfterEach
    void noTeleporter() {
        // The bus listener and the handler names are global, so they are cleared for other tests.
        MinecraftForge.EVENT_BUS.unregister(teleporter);
        BspTeams.teleportsHandledBy(null);
        BspTeams.allyTeleportsHandledBy(null);
    }

    private UUID id(String player) {
        return host.player(player).m_20148_();
    }

    @Test
    void teamsAndAlliancesAreReadAndTeleportsGoToTheModThatHandlesThem() {
        start("alice", "bob", "carol");
        // Registered before the first packet so that the Created event is recorded.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TeamEvent.class, teleporter);
        host.send("alice", TeamActionPacket.text(Action.CREATE, "Reds", 0));
        host.send("alice", TeamActionPacket.target(Action.INVITE, id("bob")));
        host.send("bob", TeamActionPacket.of(Action.ACCEPT));
        host.send("carol", TeamActionPacket.text(Action.CREATE, "Blues", 0));
        host.send("alice", TeamActionPacket.text(Action.ALLY_CREATE, "Pact", 0));
        // The alliance invite targets carol's team id, not carol.
        host.send("alice", TeamActionPacket.target(Action.ALLY_INVITE, BspTeams.teamOf(host.server, id("carol")).orElseThrow().id()));
        host.send("carol", TeamActionPacket.of(Action.ALLY_ACCEPT));

        BspTeams.Team reds = BspTeams.teamOf(host.server, id("bob")).orElseThrow();
        assertEquals("Reds", reds.name());
        assertEquals(id("alice"), reds.leader());
        assertTrue(BspTeams.sameTeam(host.server, id("alice"), id("bob")));
        // A player is not counted as on the same team as himself.
        assertFalse(BspTeams.sameTeam(host.server, id("alice"), id("alice")));
        assertFalse(BspTeams.sameTeam(host.server, id("alice"), id("carol")));
        // teammates leaves out the player asked about.
        assertEquals(List.of(id("bob")), BspTeams.teammates(host.server, id("alice")));
        assertEquals(List.of("alice:true", "bob:false"), BspTeams.members(host.server, reds.id()).stream()
                .map(m -> m.name() + ":" + m.leader()).sorted().toList());
        assertEquals("Pact", BspTeams.allianceOf(host.server, id("bob")).orElseThrow().name());
        assertTrue(BspTeams.allied(host.server, id("bob"), id("carol")));
        // Allies are members of allied teams, so alice's own teammate bob is not listed.
        assertEquals(List.of("carol"), BspTeams.allies(host.server, id("alice")).stream().map(BspTeams.Ally::name).toList());

        // No teleport mod has registered: nobody could carry the request out.
        assertFalse(BspTeams.requestTeleport(host.player("alice"), id("bob")));
        BspTeams.teleportsHandledBy("teleport_mod");
        BspTeams.allyTeleportsHandledBy("teleport_mod");
        assertTrue(BspTeams.requestTeleport(host.player("alice"), id("bob")));
        // carol is not on alice's team and bob is not an ally, so each of these wrongly aimed
        // requests is refused.
        assertFalse(BspTeams.requestTeleport(host.player("alice"), id("carol")));
        assertTrue(BspTeams.requestAllyTeleport(host.player("alice"), id("carol")));
        assertFalse(BspTeams.requestAllyTeleport(host.player("alice"), id("bob")));

        host.send("alice", TeamActionPacket.target(Action.TRANSFER, id("bob")));
        host.send("alice", TeamActionPacket.of(Action.LEAVE));
        host.send("bob", TeamActionPacket.of(Action.DISBAND));
        // Only one TeleportRequest and one AllyTeleportRequest appear, so refused requests post no
        // event.
        assertEquals(List.of("Created", "Joined", "Created", "Allied", "Allied", "TeleportRequest", "AllyTeleportRequest",
                "LeaderChanged", "Left", "AllianceLeft", "Left", "Disbanded"), events.stream().map(e -> e.getClass().getSimpleName()).toList());
    }
}
