/*
 * Forge event types for player trades: the abstract base holds the server, and Completed records
 * both participants' ids, names, item lists and piece counts. Completed builds its item lists
 * through a private copy helper, once per side, so the two stored lists never share a list object
 * with each other or with the caller.
 */
package com.tortavik.bsp_core.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Trades between players.
 */
public abstract class TradeEvent extends Event {

    private final MinecraftServer server;

    protected TradeEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * A trade was completed, with the items and pieces each side gave.
     */
    public static class Completed extends TradeEvent {
        private final UUID first;
        private final UUID second;
        private final String firstName;
        private final String secondName;
        private final List<ItemStack> firstGave;
        private final List<ItemStack> secondGave;
        private final long firstPieces;
        private final long secondPieces;

        /**
         * Arguments arrive grouped by participant but are stored field by field. Piece counts are
         * kept as given with no sign check, and a null item list for either side throws
         * NullPointerException inside copy.
         */
        public Completed(MinecraftServer server, UUID first, String firstName,
                         List<ItemStack> firstGave, long firstPieces,
                         UUID second, String secondName,
                         List<ItemStack> secondGave, long secondPieces) {
            super(server);
            this.first = first;
            this.firstName = firstName;
            this.firstGave = copy(firstGave);
            this.firstPieces = firstPieces;
            this.second = second;
            this.secondName = secondName;
            this.secondGave = copy(secondGave);
            this.secondPieces = secondPieces;
        }

        /** Copies, as with {@link MarketEvent}: never hand out live stacks. */
        private static List<ItemStack> copy(List<ItemStack> items) {
            List<ItemStack> out = new ArrayList<>();
            // Same per-stack step as the market base: each stack goes through m_41777_ in order
            // into the fresh list, so an empty input gives an empty list.
            items.forEach(s -> out.add(s.m_41777_()));
            return out;
        }

        public UUID getFirst() {
            return first;
        }

        public String getFirstName() {
            return firstName;
        }

        /** What the first participant gave. */
        public List<ItemStack> getFirstGave() {
            // Returns the stored list itself, shared by every listener of this event;
            // getSecondGave works the same way.
            return firstGave;
        }

        public long getFirstPieces() {
            return firstPieces;
        }

        public UUID getSecond() {
            return second;
        }

        public String getSecondName() {
            return secondName;
        }

        /** What the second participant gave. */
        public List<ItemStack> getSecondGave() {
            return secondGave;
        }

        public long getSecondPieces() {
            return secondPieces;
        }
    }
}
