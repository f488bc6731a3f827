/*
 * Forge event types for market lots, sharing one abstract base that stores the server, lot id,
 * seller id and name, price and a list of item stacks. Listed adds a listing tax, and Sold adds
 * the buyer's id and name plus a sale tax. Both pass their common values straight to the base
 * constructor, so the item copying happens in one place for every market event.
 */
package com.tortavik.bsp_core.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Lots on the market: a player listed something, or a buyer bought it.
 */
public abstract class MarketEvent extends Event {

    private final MinecraftServer server;
    private final String lotId;
    private final java.util.UUID seller;
    private final String sellerName;
    private final long price;
    private final List<ItemStack> items;

    /**
     * Values are stored without checks, so price may be zero or negative and names may be null. A
     * null items list throws NullPointerException at the forEach below, before the event exists.
     */
    protected MarketEvent(MinecraftServer server, String lotId, java.util.UUID seller,
                          String sellerName, long price, List<ItemStack> items) {
        this.server = server;
        this.lotId = lotId;
        this.seller = seller;
        this.sellerName = sellerName;
        this.price = price;
        // Keep copies so listeners never hold the caller's live stacks.
        List<ItemStack> copy = new ArrayList<>();
        // Each stack goes through m_41777_ in list order into a new ArrayList. An empty input
        // gives an empty list, and later adds or removals on the caller's list never show here.
        items.forEach(s -> copy.add(s.m_41777_()));
        this.items = copy;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getLotId() {
        return lotId;
    }

    public java.util.UUID getSeller() {
        return seller;
    }

    public String getSellerName() {
        return sellerName;
    }

    public long getPrice() {
        return price;
    }

    /** The lot's items, as copies. */
    public List<ItemStack> getItems() {
        // Hands back the stored list itself, so every listener of one event works on the same list
        // object.
        return items;
    }

    /** Someone listed a lot. */
    public static class Listed extends MarketEvent {
        private final long tax;

        public Listed(MinecraftServer server, String lotId, java.util.UUID seller,
                      String sellerName, long price, List<ItemStack> items, long tax) {
            super(server, lotId, seller, sellerName, price, items);
            this.tax = tax;
        }

        /** Listing tax. */
        public long getTax() {
            return tax;
        }
    }

    /** A buyer bought a lot. */
    public static class Sold extends MarketEvent {
        private final java.util.UUID buyer;
        private final String buyerName;
        private final long tax;

        public Sold(MinecraftServer server, String lotId, java.util.UUID seller,
                    String sellerName, long price, List<ItemStack> items,
                    java.util.UUID buyer, String buyerName, long tax) {
            super(server, lotId, seller, sellerName, price, items);
            this.buyer = buyer;
            this.buyerName = buyerName;
            this.tax = tax;
        }

        public java.util.UUID getBuyer() {
            return buyer;
        }

        public String getBuyerName() {
            return buyerName;
        }

        /** Sale tax. */
        public long getTax() {
            return tax;
        }
    }
}
