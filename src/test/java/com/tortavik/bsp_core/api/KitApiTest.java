/*
 * Takes a kit through its life via the kit API: create, fill, set to once-only, enable, then
 * redeem and give. Each edit must carry the edited token from the answer before it, and an older
 * token is refused as "stale". KitEvents posted on the bus are collected from the start and
 * checked at the end.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_core.coin.CoinTier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Another mod defines a kit through BspKits, players redeem it or are given it, and each step is posted on the bus. */
class KitApiTest extends HostTest {

    @Test
    void aKitMadeThroughTheApiIsRedeemedOnceAndGivenToThoseAway() {
        start("alice", "bob");
        List<KitEvent> events = posted(KitEvent.class);
        // The id comes from the name: "Starter" yields "starter", so creating "starter" next
        // clashes and answers "taken".
        BspKits.Answer made = BspKits.create(host.server, "Starter", "Starter", "Kit Mod");
        assertEquals("starter", made.kit());
        assertEquals("taken", BspKits.create(host.server, "starter", "Again", "Kit Mod").key());
        List<BspKits.ItemRow> coins = List.of(new BspKits.ItemRow("bsp_core:copper_coin", 5, ""));
        // An air row is not a valid kit item, so the list is refused with "bad_item" and no token
        // is produced.
        assertEquals("bad_item", BspKits.setItems(host.server, "starter",
                List.of(new BspKits.ItemRow("minecraft:air", 1, "")), made.edited(), "Kit Mod").key());
        BspKits.Answer filled = BspKits.setItems(host.server, "starter", coins, made.edited(), "Kit Mod");
        // made.edited() was superseded by the setItems call, so this is "stale"; the retry with
        // filled.edited() goes through.
        assertEquals("stale", BspKits.set(host.server, "starter", "once", "true", made.edited(), "Kit Mod").key());
        BspKits.Answer once = BspKits.set(host.server, "starter", "once", "true", filled.edited(), "Kit Mod");
        assertTrue(BspKits.setEnabled(host.server, "starter", true, once.edited(), "Kit Mod").ok());

        List<Boolean> redeemed = new ArrayList<>();
        // With once set, bob's first redeem adds true and pays 5 copper coins; the second adds
        // false and pays nothing.
        BspKits.redeem(host.player("bob"), "starter", redeemed::add);
        assertEquals(5, count("bob", CoinTier.COPPER.coin()));
        BspKits.redeem(host.player("bob"), "starter", redeemed::add);
        assertEquals(List.of(true, false), redeemed);
        has(host.take(), "[bob] message.bsp_core.kit.redeemed[Starter]");
        assertEquals(1, BspKits.timesTaken(host.server, host.player("bob").m_20148_(), "starter"));
        // No longer ready after the single allowed redemption.
        assertFalse(BspKits.status(host.player("bob"), "starter").orElseThrow().ready());

        // A reward for a player away waits as owed; one online is handed it at once.
        UUID alice = host.player("alice").m_20148_();
        host.logout("alice");
        // alice is logged out, so give still answers true but the kit waits in her owed list.
        assertTrue(BspKits.give(host.server, alice, "starter"));
        assertEquals(List.of("starter"), BspKits.owed(host.server, alice));
        // bob is online, so nothing is owed and 5 more coins arrive: 5 + 5 = 10.
        assertEquals(0, BspKits.give(host.server, host.player("bob").m_20148_(), "starter", "Kit Mod").owed());
        assertEquals(10, count("bob", CoinTier.COPPER.coin()));

        assertTrue(events.stream().anyMatch(e -> e instanceof KitEvent.Changed c && c.getKitId().equals("starter")));
        // The give without a source name is posted as REWARD; the one naming "Kit Mod" is posted
        // as ADMIN.
        assertTrue(events.stream().anyMatch(e -> e instanceof KitEvent.Owed o && o.getPlayer().equals(alice)
                && o.getHow() == KitEvent.How.REWARD));
        assertTrue(events.stream().anyMatch(e -> e instanceof KitEvent.Given g && g.getHow() == KitEvent.How.ADMIN));
        // Exactly two Given events: bob's redemption and the admin give; alice's kit was posted as
        // Owed instead.
        assertEquals(2, events.stream().filter(e -> e instanceof KitEvent.Given).count());
    }
}
