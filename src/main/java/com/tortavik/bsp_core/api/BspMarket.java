package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.market.BuyOrder;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLot;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * Sibling-mod API for the market: read-only views of the live listings and
 * standing buy orders, plus the two staff cancel actions.
 *
 * <p>Reads come from each store's cache; {@link #lotsReadMs} and
 * {@link #ordersReadMs} tell how old that cache is.
 */
public final class BspMarket {

    private BspMarket() {}

    /** @see MarketLot */
    public record Lot(String id, UUID seller, String sellerName, long price,
            long listedMs, long endsMs, String serverId, List<ItemStack> items) {
        /**
         * List.copyOf keeps the list unmodifiable and rejects a null list or null element; the
         * ItemStacks inside are the same objects, not copies.
         */
        public Lot { items = List.copyOf(items); }
    }

    /** @see BuyOrder */
    public record Order(String id, UUID buyer, String buyerName, ItemStack item,
            int wanted, int filled, long each, long placedMs, long endsMs, String serverId) {

        /** The pieces the order stakes in total. */
        public long price() { return (long) wanted * each; }

        /** How many items the order still wants. */
        public int toGo() { return Math.max(0, wanted - filled); }
    }

    /**
     * Every listing that has not ended yet. Empty when storage is down.
     */
    public static List<Lot> openLots(MinecraftServer server) {
        // Taken once, so every lot in this call is judged against the same instant.
        long now = Market.now();
        List<Lot> out = new ArrayList<>();
        // When storage is down the store is not read at all, and the caller gets an empty list,
        // not the cache.
        if (NetworkStorage.down()) return out;
        for (MarketLot lot : Market.store(server).open(server)) {
            // Lots the store hands back that have ended by now are dropped here.
            if (lot.endedBy(now)) continue;
            out.add(new Lot(lot.id, lot.seller, lot.sellerName, lot.price,
                    lot.listedMs, lot.endsMs, lot.server, lot.items()));
        }
        return out;
    }

    /**
     * Every buy order that has not ended and still wants items. Empty when
     * storage is down.
     */
    public static List<Order> openOrders(MinecraftServer server) {
        long now = Market.now();
        List<Order> out = new ArrayList<>();
        if (NetworkStorage.down()) return out;
        for (BuyOrder o : BuyOrders.store(server).open(server)) {
            // Skips ended orders and filled ones; toGo() clamps at 0, so an over-filled order also
            // counts as done.
            if (o.endedBy(now) || o.toGo() <= 0) continue;
            out.add(new Order(o.id, o.buyer, o.buyerName, o.item(), o.wanted,
                    o.filled, o.each, o.placedMs, o.endsMs, o.server));
        }
        return out;
    }

    /**
     * The time (ms) of the listing store's last read. 0 when storage is down.
     */
    public static long lotsReadMs(MinecraftServer server) {
        // 0 stands for storage down here, not a real read time.
        return NetworkStorage.down() ? 0L : Market.store(server).readMs();
    }

    /**
     * The time (ms) of the buy-order store's last read. 0 when storage is down.
     */
    public static long ordersReadMs(MinecraftServer server) {
        return NetworkStorage.down() ? 0L : BuyOrders.store(server).readMs();
    }

    /**
     * Refresh the listing store, then the buy-order store, then run {@code then}.
     */
    public static void refresh(MinecraftServer server, Runnable then) {
        // Checked up front so a null callback fails here, not later inside the nested refresh
        // callback.
        Objects.requireNonNull(then, "then");
        // The buy-order refresh starts only from the listing refresh's callback, so then runs
        // after both.
        Market.store(server).refresh(server,
                () -> BuyOrders.store(server).refresh(server, then));
    }

    /** Live {@link Lot}s listed by one player. */
    public static List<Lot> lotsOf(MinecraftServer server, UUID seller) {
        // Built on openLots, so ended lots are left out and storage down gives an empty list.
        return openLots(server).stream().filter(l -> l.seller().equals(seller)).toList();
    }

    /** Live {@link Order}s placed by one player. */
    public static List<Order> ordersOf(MinecraftServer server, UUID buyer) {
        return openOrders(server).stream().filter(o -> o.buyer().equals(buyer)).toList();
    }

    /**
     * The outcome of a {@link #cancelLot} / {@link #cancelOrder} call.
     * {@code key} is {@code "ok"} on success, otherwise the rejection key;
     * {@code piecesBack} is the refund of a cancelled {@link Order}, and always
     * 0 for a {@link Lot}.
     */
    public record Cancelled(String key, long piecesBack) {}

    /**
     * Cancel a live listing for staff.
     *
     * @param by   who cancelled it
     * @param then receives the outcome, {@code piecesBack} always 0
     */
    public static void cancelLot(MinecraftServer server, String id, String by,
            Consumer<Cancelled> then) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(by, "by");
        Objects.requireNonNull(then, "then");
        // piecesBack is fixed at 0 for a listing, whatever the result.
        Market.cancelByStaff(server, id, by,
                r -> then.accept(new Cancelled(r.ok() ? "ok" : r.key(), 0L)));
    }

    /**
     * Cancel a live buy order for staff.
     *
     * @param by   who cancelled it
     * @param then receives the outcome with the refunded pieces, 0 on rejection
     */
    public static void cancelOrder(MinecraftServer server, String id, String by,
            Consumer<Cancelled> then) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(by, "by");
        Objects.requireNonNull(then, "then");
        // The refund is passed on only on success; a rejection always reports 0.
        BuyOrders.cancelByStaff(server, id, by,
                res -> then.accept(new Cancelled(res.ok() ? "ok" : res.key(),
                        res.ok() ? res.refund() : 0L)));
    }
}
