/*
 * Drives the bounty API as staff with alice configured as admin. A bounty on her is refused, while
 * one on bob is filed and then read back by listing, by target and by placer. It is then extended,
 * its notes blanked, and removed. Each call answers through a callback into one shared list, so
 * later assertions index that list in call order.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.bounty.Bounties;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Staff of another mod file, extend, blank and remove a bounty through BspBounties; a bounty on staff is refused. */
class BountyApiTest extends HostTest {

    /**
     * ADMINS is shared config; clearing it keeps alice from staying staff in later tests.
     */
    @AfterEach
    void noAdmins() {
        BSPConfig.ADMINS.set(List.of());
    }

    @Test
    void aStaffBountyIsFiledReadExtendedAndRemovedButNeverOnStaff() {
        start("alice", "bob");
        BSPConfig.ADMINS.set(List.of("alice"));
        UUID alice = host.player("alice").m_20148_(), bob = host.player("bob").m_20148_();
        List<BspBounties.Result> results = new ArrayList<>();
        // results index 0: alice is staff, so this is refused with key "staff".
        BspBounties.add(host.server, "Staff Mod", alice, "alice", -1, 5000, 0, 0, Bounties.DAY_MS, "x", results::add);
        // results index 1: the tier -7 comes back as -1 and the colour code is stripped from the
        // notes, leaving "wanted".
        BspBounties.add(host.server, "Staff Mod", bob, "bob", -7, 5000, 0, 0, Bounties.DAY_MS, "§cwanted", results::add);
        assertEquals("staff", results.get(0).key());
        BspBounties.Info filed = results.get(1).bounty();
        assertEquals(-1, filed.coinTier());
        assertEquals("wanted", filed.notes());
        // bob is told: 5000 shows as "5,000 pieces" and DAY_MS as "1 d 0 h".
        has(host.take(), "[bob] message.bsp_core.bounty.placed_on_you[5,000 pieces, 1 d 0 h]");
        assertEquals(List.of(filed.id()), BspBounties.open(host.server).stream().map(BspBounties.Info::id).toList());
        assertEquals(1, BspBounties.on(host.server, bob).size());
        // A bounty filed through the API counts as placed by SERVER, not by the staff member.
        assertEquals(1, BspBounties.placedBy(host.server, BspBounties.SERVER).size());
        assertEquals("staff", BspBounties.targetRefusal(host.server, alice, "alice"));
        List<List<BspBounties.Player>> picked = new ArrayList<>();
        // An empty query lists every online player with the reason they cannot be targeted; null
        // means bob can be.
        BspBounties.players(host.server, "", picked::add);
        assertEquals(List.of("alice:staff", "bob:null"), picked.get(0).stream().map(p -> p.name() + ":" + p.refusal()).toList());

        // Index 2 is the zero-length extension, refused with "time"; index 3 moves endsMs one day
        // later; index 4 is the blanking.
        BspBounties.extend(host.server, filed.id(), 0, "Staff Mod", results::add);
        BspBounties.extend(host.server, filed.id(), Bounties.DAY_MS, "Staff Mod", results::add);
        BspBounties.blankNotes(host.server, filed.id(), "Staff Mod", results::add);
        assertEquals("time", results.get(2).key());
        assertEquals(filed.endsMs() + Bounties.DAY_MS, results.get(3).bounty().endsMs());
        assertEquals("", BspBounties.find(host.server, filed.id()).orElseThrow().notes());

        // Index 5: passing false removes without refund, which history records as
        // "REMOVED_NO_REFUND".
        BspBounties.remove(host.server, filed.id(), false, "Staff Mod", results::add);
        assertTrue(results.get(5).ok());
        assertTrue(BspBounties.open(host.server).isEmpty());
        assertEquals("REMOVED_NO_REFUND", BspBounties.history(host.server).get(0).ending());
    }
}
