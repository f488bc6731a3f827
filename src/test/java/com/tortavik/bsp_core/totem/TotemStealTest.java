/*
 * Drives a full steal on a running host. Setup has alice place a totem and bob start a steal, with
 * the minimum, steal and grace times all cut to one second so that 21 ticks decide the outcome.
 * The tests check the outcome in three ways: the messages each player got, the TotemEvents
 * gathered through posted, and the running steal as read through the BspTotems API. Discord alerts
 * are captured by a recorder that one test adds and removes in a finally block. settingsBack puts
 * the three times back to 30, 120 and 10 seconds.
 */
package com.tortavik.bsp_core.totem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.BspTotems;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.discord.AlertSender;
import com.tortavik.bsp_core.discord.DiscordAlert;
import com.tortavik.bsp_core.discord.DiscordAlerts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A steal runs while the thief stays near and hands the totem over, or fails; a steal-back after a kit is refused. */
class TotemStealTest extends HostTest {

    /**
     * The TotemEvents gathered by posted from setup on; the tests only search it for a match.
     */
    List<TotemEvent> events;
    /**
     * The block entity at 2 0 0, read once in setup and kept to check its owner after the steal
     * ends.
     */
    ShatterTotemBlockEntity totem;

    @BeforeEach
    void aTotemAndAThief() {
        start("alice", "bob");
        events = posted(TotemEvent.class);
        BSPConfig.MIN_STEAL_SECONDS.set(1);
        BSPConfig.STEAL_SECONDS.set(1);
        BSPConfig.STEAL_GRACE_SECONDS.set(1);
        host.run("console", "/give alice bsp_core:shatter_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        host.run("alice", "/place 2 0 0");
        totem = (ShatterTotemBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(2, 0, 0));
        // Every test begins with this steal already running, started by bob's use.
        mentions(host.run("bob", "/use 2 0 0"), "[bob] message.bsp_core.steal.started[1, 16]");
    }

    @AfterEach
    void settingsBack() {
        BSPConfig.MIN_STEAL_SECONDS.set(30);
        BSPConfig.STEAL_SECONDS.set(120);
        BSPConfig.STEAL_GRACE_SECONDS.set(10);
    }

    @Test
    void theThiefWhoStaysTakesTheTotemAndTheOwnerMayNotStealItBackAfterAKit() {
        UUID alice = host.player("alice").m_20148_(), bob = host.player("bob").m_20148_();
        // Another mod sees the steal running through the API.
        assertEquals(bob, BspTotems.thiefAt(host.server.m_129783_(), new BlockPos(2, 0, 0)).orElseThrow().thief());
        assertEquals(bob, BspTotems.beingStolen(host.server, alice).orElseThrow().thief());
        assertTrue(BspTotems.stealsAnywhere(host.server, alice).get(0).local());
        // 21 ticks is just past one second at the game's 20 ticks per second, so the one-second
        // steal completes while bob stays near.
        host.tick(21);
        List<String> told = host.take();
        has(told, "[alice] message.bsp_core.steal.lost[bob, 2, 0, 0]");
        has(told, "[bob] message.bsp_core.steal.done[alice]");
        // The totem now belongs to bob, and the ledger has moved its position from alice's set to
        // his.
        assertTrue(totem.isOwner(bob));
        assertEquals(1, TotemLedger.get(host.server).placedFor(bob).size());
        assertTrue(TotemLedger.get(host.server).placedFor(alice).isEmpty());
        assertTrue(events.stream().anyMatch(e -> e instanceof TotemEvent.StealStarted));
        assertTrue(events.stream().anyMatch(e -> e instanceof TotemEvent.StealEnded end && end.isSuccess()));
        assertTrue(events.stream().anyMatch(e -> e instanceof TotemEvent.OwnerChanged changed
                && alice.equals(changed.getPrevious()) && bob.equals(changed.getOwner())));
        // Once the totem is handed over, nothing of bob's counts as being stolen.
        assertTrue(BspTotems.beingStolen(host.server, bob).isEmpty());

        // Marks alice as having just received a totem, so her use of the stolen one is refused
        // with a NaughtyPacket reply and starts no steal.
        StealBacks.watch(host.server, alice); // a kit just handed her a totem
        List<String> refused = host.run("alice", "/use 2 0 0");
        has(refused, "[alice] <NaughtyPacket[]>");
        assertTrue(totem.getSteal().isEmpty());
    }

    @Test
    void aThiefWhoWalksOffLosesTheSteal() {
        // 100 blocks away is out of reach, so when the second runs out the steal fails as left and
        // the totem stays alice's.
        host.player("bob").m_6034_(100, 0, 0);
        host.tick(21);
        List<String> told = host.take();
        has(told, "[bob] message.bsp_core.steal.failed_left[alice]");
        has(told, "[alice] message.bsp_core.steal.defended[bob]");
        assertTrue(totem.isOwner(host.player("alice").m_20148_()));
        assertTrue(events.stream().anyMatch(e -> e instanceof TotemEvent.StealEnded end && !end.isSuccess()));
    }

    @Test
    void theStealOfATotemWhoseOwnerHasHeraldWarnsOnDiscordAndReportsTheEnd() {
        List<DiscordAlert.Type> sent = new ArrayList<>();
        AlertSender recorder = alert -> sent.add(alert.type());
        DiscordAlerts.listen(recorder);
        try {
            // Alice defends the steal that setup started before the recorder was added, so the
            // next steal is the first one the recorder sees.
            host.run("alice", "/use 2 0 0"); // defended: this steal started before anyone listened
            // Herald at level 1 is what makes a new steal on this totem alert Discord.
            totem.setUpgradeLevel(TotemUpgrades.Buff.HERALD, 1);
            host.run("bob", "/use 2 0 0");
            // A steal that starts sends a CHANNEL alert and then a WARNING, in that order.
            assertEquals(List.of(DiscordAlert.Type.CHANNEL, DiscordAlert.Type.WARNING), sent);
            host.player("bob").m_6034_(100, 0, 0);
            host.tick(21);
            // Bob walks off, and the failed steal adds SAVED as the third alert.
            assertEquals(DiscordAlert.Type.SAVED, sent.get(2));
        } finally {
            // Removed in finally, so the recorder hears nothing from later tests even if an
            // assertion fails.
            DiscordAlerts.stopListening(recorder);
        }
    }
}
