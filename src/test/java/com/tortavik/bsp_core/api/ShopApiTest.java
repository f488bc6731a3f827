/*
 * Builds a shop through the shop API and checks the id rules and the stale-token guard on edits.
 * bob then buys from it by command. The shop is read back and exported, and a vendor post is set
 * up as its venue, with ShopEvents checked along the way.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.event.ShopEvent;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Another mod makes a shop through BspShops, a player trades at it, and its changes are posted on the bus. */
class ShopApiTest extends HostTest {

    @Test
    void aShopMadeThroughTheApiSellsAndRefusesStaleOrBadEdits() {
        start("bob");
        List<ShopEvent> events = posted(ShopEvent.class);
        BspShops.Answer made = BspShops.create(host.server, "Hats", "Hat Shop", "shop", "Hat Mod");
        // The id comes from the name: "Hats" yields "hats", so the later "hats" create answers
        // "taken".
        assertEquals("hats", made.shop());
        // "all" is refused as an id; reading or exporting "all" gives null below.
        assertEquals("bad_id", BspShops.create(host.server, "all", "All", "shop", "Hat Mod").key());
        assertEquals("taken", BspShops.create(host.server, "hats", "Hats Again", "shop", "Hat Mod").key());

        // The first card goes in at index 0, and its edited token is the one the next edit needs.
        BspShops.Answer card = BspShops.addItem(host.server, "hats", "bsp_core:vendor_post", "", 1, 5, made.edited(), "Hat Mod");
        assertEquals(0, card.index());
        // made.edited() is outdated once the card was added, so this is "stale"; with the current
        // token, a price of -2 is "bad_value".
        assertEquals("stale", BspShops.setItem(host.server, "hats", 0, "buy", "120", made.edited(), "Hat Mod").key());
        assertEquals("bad_value", BspShops.setItem(host.server, "hats", 0, "buy", "-2", card.edited(), "Hat Mod").key());
        BspShops.Answer priced = BspShops.setItem(host.server, "hats", 0, "buy", "120", card.edited(), "Hat Mod");
        assertTrue(BspShops.setEnabled(host.server, "hats", true, priced.edited(), "Hat Mod").ok());
        // The shop must be enabled before bob can buy one for 120.
        has(host.run("bob", "/shop buy hats 0 1"), "[bob] message.bsp_core.shop.bought[1, 120, 430]");

        // Asking for "HATS" finds "hats", so reads ignore case.
        BspShops.Detail hats = BspShops.read(host.server, "HATS");
        assertEquals("bsp_core:vendor_post", hats.cards().get(0).item());
        assertEquals(120, hats.cards().get(0).buy());
        assertTrue(hats.shop().enabled());
        assertEquals(List.of("hats"), BspShops.list(host.server).stream().map(BspShops.Summary::id).toList());
        assertNull(BspShops.read(host.server, "nowhere"));
        assertNull(BspShops.export(host.server, "all"));
        assertTrue(BspShops.export(host.server, "hats").contains("Hat Shop"));
        assertTrue(events.stream().anyMatch(e -> e instanceof ShopEvent.Changed c && c.getShopId().equals("hats")));

        // A vendor post standing for the shop is a venue.
        host.run("console", "/setblock 2 0 0 bsp_core:vendor_post{Shop:\"hats\"}");
        // The block entity's Shop tag ties the post to "hats", which is enough to list it as a
        // venue.
        assertEquals(List.of("hats"), BspShops.venues(host.server).stream().map(BspShops.Venue::shop).toList());
        assertTrue(events.stream().anyMatch(e -> e instanceof ShopEvent.VenuesChanged v && "hats".equals(v.getShopId())));
    }
}
