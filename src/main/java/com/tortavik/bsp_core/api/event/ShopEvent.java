/*
 * Forge event types for shop updates: an abstract base holds the server, Changed carries a shop id
 * with deleted and heard flags, and VenuesChanged carries a shop id that may be null. Both
 * subtypes are final, so no further subtypes of them can exist.
 */
package com.tortavik.bsp_core.api.event;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Shops changed, or venues changed.
 */
public abstract class ShopEvent extends Event {

    private final MinecraftServer server;

    protected ShopEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * A shop changed.
     */
    public static final class Changed extends ShopEvent {
        private final String shopId;
        private final boolean deleted;
        private final boolean heard;

        /**
         * Stores all three values as passed; deleted and heard are independent, so any pairing of
         * the two can arrive.
         */
        public Changed(MinecraftServer server, String shopId, boolean deleted, boolean heard) {
            super(server);
            this.shopId = shopId;
            this.deleted = deleted;
            this.heard = heard;
        }

        public String getShopId() {
            return shopId;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public boolean isHeard() {
            return heard;
        }
    }

    /**
     * Venues changed; {@code shopId} may be null.
     */
    public static final class VenuesChanged extends ShopEvent {
        @Nullable
        private final String shopId;

        /**
         * A null shop id is accepted as is and handed back unchanged by getShopId.
         */
        public VenuesChanged(MinecraftServer server, @Nullable String shopId) {
            super(server);
            this.shopId = shopId;
        }

        @Nullable
        public String getShopId() {
            return shopId;
        }
    }
}
