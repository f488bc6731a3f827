/*
 * Covers what happens to totems around a logout and the next login. A logout places the carried
 * totem where the player stands, and the ledger records it for them. The next login takes the
 * totem back into the inventory, clears the entry and sends a message. Other tests show three
 * cases: a totem under steal is not handed back, a no-totem server places nothing yet keeps the
 * item, and a totem stolen while its owner was away is reported gone. BSPConfig values outlive a
 * test, so each test that changes them restores them in a finally block.
 */
package com.tortavik.bsp_core.totem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;

import org.junit.jupiter.api.Test;

/** The first join gives the starting totem once; a logout places the totems carried, the next login gives them back. */
class TotemLogoutTest extends HostTest {

    /** Where a totem carried at the origin comes to rest: the ground below, the world's floor here. */
    static final BlockPos FLOOR = new BlockPos(0, -64, 0);

    /**
     * The count of shatter totems the player carries, as the login checks read it.
     */
    private int totems(ServerPlayer player) {
        return player.m_150109_().m_18947_(ModItems.SHATTER_TOTEM.get());
    }

    @Test
    void theStartingTotemIsPlacedAtLogoutAndComesBackOnce() {
        start("alice");
        UUID alice = host.player("alice").m_20148_();
        // Only the first join hands out the starting totem, so exactly one is carried before any
        // logout.
        assertEquals(1, totems(host.player("alice")));

        host.logout("alice");
        // The logout placed the totem at FLOOR; a totem block entity there shows it stands, and
        // the ledger holds one entry for alice.
        assertInstanceOf(ShatterTotemBlockEntity.class, host.server.m_129783_().m_7702_(FLOOR));
        assertEquals(1, TotemLedger.get(host.server).placedFor(alice).size());

        host.login("alice");
        List<String> back = host.take();
        mentions(back, "[alice] message.bsp_core.shatter_totem.back");
        // The count is one, not two: the login gave back the placed totem and did not hand out a
        // second starting one.
        assertEquals(1, totems(host.player("alice")), "given back, and no second starting totem");
        assertTrue(TotemLedger.get(host.server).placedFor(alice).isEmpty());
    }

    @Test
    void aTotemBeingStolenStaysWhereItStands() {
        start("alice", "bob");
        host.logout("alice");
        ServerPlayer bob = host.player("bob");
        // Bob is moved onto the block above the totem at FLOOR so that his use reaches it.
        bob.m_6034_(0.5, -63, 0.5);
        mentions(host.run("bob", "/use 0 -64 0"), "[bob] message.bsp_core.steal.started");

        host.login("alice");
        mentions(host.take(), "[alice] message.bsp_core.shatter_totem.being_stolen");
        // The totem under steal stays placed, so nothing comes back at this login.
        assertEquals(0, totems(host.player("alice")));
    }

    @Test
    void onAServerWithoutTotemsTheTotemIsKeptForTheNextLogin() {
        start("alice");
        // The name "server" goes on the no-totem list and alice on the admin list, so /bsp admin
        // answers with the no-totem admin message.
        BSPConfig.NO_TOTEM_SERVERS.set(List.of("server"));
        BSPConfig.ADMINS.set(List.of("alice"));
        try {
            has(host.run("alice", "/bsp admin"), "[alice] message.bsp_core.no_totem.admin");
            host.logout("alice");
            // With totems barred on this server, the logout leaves FLOOR empty.
            assertNull(host.server.m_129783_().m_7702_(FLOOR), "nothing placed");
            host.login("alice");
            assertEquals(1, totems(host.player("alice")), "given back at the login");
        } finally {
            BSPConfig.NO_TOTEM_SERVERS.set(List.of());
            BSPConfig.ADMINS.set(List.of());
        }
    }

    @Test
    void aTotemStolenAfterTheLogoutIsReportedGoneAndATossedOneCountsAsDropped() {
        start("alice", "bob");
        // One-second steals: the 21 ticks below are enough for bob's steal to finish before alice
        // logs back in.
        BSPConfig.MIN_STEAL_SECONDS.set(1);
        BSPConfig.STEAL_SECONDS.set(1);
        try {
            host.logout("alice");
            host.player("bob").m_6034_(0.5, -63, 0.5);
            host.run("bob", "/use 0 -64 0");
            host.tick(21);
            host.login("alice");
            mentions(host.take(), "[alice] message.bsp_core.shatter_totem.gone");
        } finally {
            // Restored to 30 and 120 seconds, the same values TotemStealTest puts back after each
            // of its tests.
            BSPConfig.MIN_STEAL_SECONDS.set(30);
            BSPConfig.STEAL_SECONDS.set(120);
        }
        ServerPlayer bob = host.player("bob");
        // Bob holds the totem he took, and a toss event is posted by hand for a copy of it.
        host.run("bob", "/hold bsp_core:shatter_totem");
        MinecraftForge.EVENT_BUS.post(new ItemTossEvent(new ItemEntity(bob.m_284548_(), 0, 0, 0, bob.m_21205_().m_41777_()), bob));
        // droppedFor is asked about bob at the current game time with a window of 20, and it
        // counts the single toss.
        assertEquals(1, TotemLedger.get(host.server).droppedFor(bob.m_20148_(), host.server.m_129783_().m_46467_(), 20));
    }
}
