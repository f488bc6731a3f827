/*
 * Replaces VipList.source, a function from a set of group names to a future map of UUIDs to names,
 * to drive /bsp vips and /bsp vips refresh. The saved default is put back after each test. Covers
 * an empty answer from the default source, a player caller being refused, a successful refresh
 * that prints the names and sends a list packet to players, and a failed future that leaves the
 * previous list in place.
 */
package com.tortavik.bsp_core.score;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortavik.bsp_core.HostTest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /bsp vips and /bsp vips refresh, from the VIP list. */
class VipListTest extends HostTest {

    /**
     * Captured when the test instance is built, before any test replaces the static source.
     */
    private final Function<Set<String>, CompletableFuture<Map<UUID, String>>> luckPerms = VipList.source;

    @AfterEach
    void backToLuckPerms() {
        VipList.source = luckPerms;
    }

    @Test
    void vipsAreListedAndRefreshed() {
        start("alice", "bob");
        // LuckPerms is absent here: its groups have no members.
        has(host.run("console", "/bsp vips"), "[console] No VIPs found in the LuckPerms groups: vip.");
        // When a player runs it, the command is rejected as an argument error.
        mentions(host.run("alice", "/bsp vips"), "[alice] Incorrect argument");

        UUID zed = UUID.randomUUID();
        // A future that is already complete, with two entries, printed below as Alex, zed.
        VipList.source = groups -> CompletableFuture.completedFuture(Map.of(zed, "zed", UUID.randomUUID(), "Alex"));
        List<String> printed = host.run("console", "/bsp vips refresh");
        has(printed, "[console] Asking LuckPerms for the VIPs...");
        has(printed, "[console] 2 VIPs (groups: vip): Alex, zed");
        mentions(printed, "[bob] <VipListPacket[vips=[Vip[id=");

        // A failed answer keeps the last list.
        VipList.source = groups -> CompletableFuture.failedFuture(new IllegalStateException("down"));
        has(host.run("console", "/bsp vips refresh"),
                "[console] LuckPerms could not list the VIPs; the board keeps its last list. See the server log.");
        // The list still holds the two names from the last successful refresh.
        assertEquals(List.of("Alex", "zed"), VipList.vips().stream().map(VipList.Vip::name).toList());
    }
}
