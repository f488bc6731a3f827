/*
 * Offers a single process-wide trade hub through static methods, so callers can reach it without
 * holding a reference. Nearly every static forwards straight to the one TradeHub, so its clock,
 * opener, presence, requests, sessions and tick all share that hub's state. give is the only
 * method with its own logic. It hands items to a player when that player passes its presence
 * checks, and otherwise queues them in the market's collect store.
 */
package com.tortavik.bsp_core.trade;

import com.tortavik.bsp_core.market.Market;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Static access to the single trade hub. */
public final class Trades {

    private Trades() {}

    // One shared hub; the statics below delegate to it.
    private static final TradeHub HUB = new TradeHub("local");

    static {
        // This runs once when the class loads, so the hub opens trades with TradeMenu::open until
        // useOpener replaces it.
        HUB.useOpener(TradeMenu::open);
    }

    public static TradeHub hub() {
        return HUB;
    }

    public static final long REQUEST_MS = 30000L;
    public static final double REACH = 8.0;
    public static long now() {
        return HUB.now();
    }
    public static void useClock(@Nullable LongSupplier c) {
        HUB.useClock(c);
    }
    public static void useOpener(@Nullable BiConsumer<Player, Trade> o) {
        HUB.useOpener(o);
    }
    public static void join(Player player, @Nullable GlobalPos post) {
        HUB.join(player, post);
    }
    public static void leave(Player player, String reasonKey) {
        HUB.leave(player, reasonKey);
    }
    public static Optional<TradeHub.Present> present(UUID id) {
        return HUB.present(id);
    }
    public static boolean busy(UUID id) {
        return HUB.busy(id);
    }
    public static boolean inTrade(UUID id) {
        return HUB.inTrade(id);
    }
    public static List<TradeHub.Trader> traders(UUID viewer) {
        return HUB.traders(viewer);
    }
    public static Optional<TradeHub.Request> requestFrom(UUID from) {
        return HUB.requestFrom(from);
    }
    public static List<TradeHub.Request> requestsTo(UUID to) {
        return HUB.requestsTo(to);
    }
    public static String ask(Player from, UUID to) {
        return HUB.ask(from, to);
    }
    public static void withdraw(UUID from) {
        HUB.withdraw(from);
    }
    public static String answer(Player to, UUID from, boolean accept) {
        return HUB.answer(to, from, accept);
    }
    public static Optional<TradeSession> session(UUID player) {
        return HUB.session(player);
    }
    public static Optional<Trade> trade(UUID player) {
        return HUB.trade(player);
    }
    public static void tick() {
        HUB.tick();
    }
    public static void stopAll() {
        HUB.stopAll();
    }

    /** A trader who is still here gets the items into their inventory, with anything that does not
     *  fit dropped at their feet; otherwise the market stores the items for them to collect. */
    public static void give(MinecraftServer server, @Nullable Player kept,
                     UUID id, List<ItemStack> items) {
        // An empty list returns at once, so no player lookup or market store access happens.
        if (items.isEmpty()) return;
        // If kept is null or m_213877_ is true for it, the player is looked up again by id from
        // the server, which may also give null.
        Player now = kept;
        if (now == null || now.m_213877_()) {
            now = server.m_6846_().m_11259_(id);
        }
        // A player counts as present only when non-null, m_6084_ is true, m_213877_ is false, and,
        // for a ServerPlayer, m_9232_ is false. Any failing check sends the items to the market
        // instead.
        boolean here = now != null && now.m_6084_() && !now.m_213877_()
                && !(now instanceof ServerPlayer sp && sp.m_9232_());
        if (!here) {
            // The market keys the stored items by id, so they wait there for that player.
            Market.store(server).addCollect(server, id, items);
            return;
        }
        // Market.intoInventory returns the stacks it could not place, and each leftover is passed
        // to m_36176_ with false.
        for (ItemStack it : Market.intoInventory(now, items)) {
            now.m_36176_(it, false);
        }
    }
}
