package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.Shops;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/** Shared setup for the shop GameTests, in the style of {@link MockPlayers}. */
final class ShopTestKit {

    private ShopTestKit() {
    }

    /** A created shop that is switched on. {@code Shops.create} makes a shop off, so without
     *  this every trade in a test would answer {@code closed_for_changes}. */
    @Nullable
    static Shop on(MinecraftServer server, String id, String name, Shop.Kind kind) {
        // A null from create is passed on as is.
        Shop s = Shops.create(server, id, name, kind);
        if (s != null) {
            // Saved after switching on, so the stored record agrees with the object returned.
            s.enabled = true;
            Shops.save(server, s);
        }
        return s;
    }
}
