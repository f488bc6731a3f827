/*
 * Checks the shatter totem's life on a running host. Alice is given a totem and places it at AT,
 * and the totem ledger records that position for her. She opens it, and bob's use starts a steal.
 * While that steal runs, no break goes through. The owner's use defends against the steal, and
 * only then does her break succeed and return the item. A second test stops the host and starts it
 * again on the same world, then checks that the ledger entry and the totem's screen are still
 * there. placeGiven needs start to have logged alice in first.
 */
package com.tortavik.bsp_core.totem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.menu.ShatterTotemMenu;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import standin.Host;

/** A totem placed from its item stands as its owner's, opens for them, is stolen by others and broken by its owner. */
class ShatterTotemTest extends HostTest {

    /**
     * The position placeGiven puts the totem at, 2 0 0. The assertions compare ledger sets with it
     * by equality, so both its level and its block must equal the ones recorded.
     */
    static final GlobalPos AT = GlobalPos.m_122643_(Level.f_46428_, new BlockPos(2, 0, 0));

    /**
     * Fetched from the current host on each call, so after the restart it reads the new server's
     * ledger, not the stopped one's.
     */
    private TotemLedger ledger() {
        return TotemLedger.get(host.server);
    }

    private int totems(ServerPlayer player) {
        return player.m_150109_().m_18947_(ModItems.SHATTER_TOTEM.get());
    }

    /**
     * The /place reply must mention CONSUME, so the helper fails the calling test at once if the
     * place was refused.
     */
    private void placeGiven() {
        host.run("console", "/give alice bsp_core:shatter_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        mentions(host.run("alice", "/place 2 0 0"), "Placed at 2 0 0: CONSUME");
    }

    @Test
    void placedOwnedOpenedStolenFromAndBroken() {
        start("alice", "bob");
        ServerPlayer alice = host.player("alice");
        placeGiven();
        assertEquals(Set.of(AT), ledger().placedFor(alice.m_20148_()));

        has(host.run("alice", "/use 2 0 0"), "[alice] opened bsp_core:shatter_totem container.bsp_core.shatter_totem[alice]");
        assertInstanceOf(ShatterTotemMenu.class, alice.f_36096_);
        // A stranger's use does not open the screen; it starts a steal.
        mentions(host.run("bob", "/use 2 0 0"), "[bob] message.bsp_core.steal.started");
        // While the steal runs, bob's break leaves the block standing.
        mentions(host.run("bob", "/break 2 0 0"), "stays");

        // Counted before the owner's successful break, so the returned item can be checked as
        // exactly one more.
        int carried = totems(alice);
        mentions(host.run("alice", "/break 2 0 0"), "stays"); // not while it is being stolen
        // The owner's use while a steal runs defends the totem against bob and ends the steal,
        // which is what lets the next break through.
        has(host.run("alice", "/use 2 0 0"), "[alice] message.bsp_core.steal.defended[bob]");
        mentions(host.run("alice", "/break 2 0 0"), "Broke the block at 2 0 0");
        assertTrue(ledger().placedFor(alice.m_20148_()).isEmpty());
        assertEquals(carried + 1, totems(alice));
    }

    @Test
    void aRestartKeepsTheTotemAndItsLedger() {
        start("alice", "bob");
        UUID alice = host.player("alice").m_20148_();
        placeGiven();
        // The new host starts on the same world, so whatever is found afterwards comes from what
        // the stopped server saved.
        host.stop();
        host = Host.start(world);
        host.login("alice");
        // Runs past 1200 ticks, the span TotemRulesTest waits for the ledger check, so the check
        // has had its chance to drop the position if the reloaded block did not stand.
        host.tick(1201); // past the ledger's own check
        assertEquals(Set.of(AT), ledger().placedFor(alice));
        has(host.run("alice", "/use 2 0 0"), "[alice] opened bsp_core:shatter_totem container.bsp_core.shatter_totem[alice]");
    }
}
