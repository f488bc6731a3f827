/*
 * Places decoy totems to check a per-player cap of three, has a stranger use one to see the fake
 * open packet sent once only, and checks that breaking a decoy frees a place again.
 */
package com.tortavik.bsp_core.decoy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** A player's decoys are capped, and a thief who falls for one is shown the fake totem screen once. */
class DecoyTotemTest extends HostTest {

    @Test
    void decoysAreCappedAndFoolAThiefOnce() {
        start("alice", "bob");
        host.run("console", "/give alice bsp_core:decoy_totem 4");
        host.run("alice", "/hold bsp_core:decoy_totem");
        // The first three places consume an item; the fourth, at 9 0 0, fails with the cap of 3 in
        // its message.
        for (int x = 6; x <= 8; x++) mentions(host.run("alice", "/place " + x + " 0 0"), "CONSUME");
        List<String> fourth = host.run("alice", "/place 9 0 0");
        has(fourth, "[alice] message.bsp_core.decoy.limit[3]");
        has(fourth, "[alice] Placed at 9 0 0: FAIL");

        has(host.run("bob", "/use 6 0 0"), "[bob] <DecoyFakeOpenPacket[pos=[6, 0, 0], ownerName=alice]>");
        DecoyTotemBlockEntity decoy = (DecoyTotemBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(6, 0, 0));
        assertTrue(decoy.isBroken());
        // Once a decoy is broken it sends bob nothing more, and its owner alice never gets the
        // fake screen from her own decoy.
        assertFalse(host.run("bob", "/use 6 0 0").stream().anyMatch(l -> l.contains("DecoyFakeOpenPacket")));
        assertFalse(host.run("alice", "/use 7 0 0").stream().anyMatch(l -> l.contains("DecoyFakeOpenPacket")));

        host.run("alice", "/break 6 0 0");
        // With one decoy broken, alice is back under the cap and the place succeeds.
        mentions(host.run("alice", "/place 9 0 0"), "CONSUME");
    }
}
