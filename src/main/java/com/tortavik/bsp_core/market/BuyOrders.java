package com.tortavik.bsp_core.market;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.trade.TradePostMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Buy orders: a player posts "wants N of this, pays M each", and sellers
 * fill the order from what they carry. The buyer's money is held when the
 * order is placed ({@link BuyOrder#held}), and closing an order - by hand,
 * or when its time runs out - sends back what is still held.
 *
 * Orders live in the {@link NetworkStorage} store when there is one, else
 * in the local {@link OrderLedger}. Delivered pieces wait in the buyer's
 * market collect.
 */
public final class BuyOrders {

    /** One day in millis. */
    private static final long DAY_MS = 86_400_000L;

    /**
     * Static helpers only; never instantiated.
     */
    private BuyOrders() {
    }

    /** Store used instead of the usual one, when set. */
    @Nullable
    private static OrderStore storeOverride;

    /** Fallback over the local ledger. */
    private static final OrderStore LOCAL = new LocalOrders(null);

    /** The store answering now: the override if set, else the network
        store when there is one, else the local fallback. */
    public static OrderStore store(MinecraftServer server) {
        // An installed override wins even over a live network store.
        if (storeOverride != null) {
            return storeOverride;
        }
        OrderStore net = NetworkStorage.orders();
        return net != null ? net : LOCAL;
    }

    /** Install {@code store} as the override (null clears it); returns
        the old override. */
    @Nullable
    public static OrderStore useStore(@Nullable OrderStore store) {
        OrderStore old = storeOverride;
        storeOverride = store;
        return old;
    }

    /** How many open orders one player may hold at once. */
    public static int maxOrders() {
        return BSPConfig.getOr(BSPConfig.MARKET_MAX_ORDERS, 10);
    }

    /** The most pieces one order may ask for: the market's stack limit,
        in full stacks. */
    public static int maxCount(ItemStack item) {
        // Example: 4 market stacks of an item stacking to 64 give 256; an unstackable item gives
        // 4. The max(1, ...) keeps a zero stack size from allowing nothing.
        return Market.maxStacks() * Math.max(1, item.m_41741_());
    }

    /** Operator-only items, which may not be ordered. */
    private static final Set<net.minecraft.world.item.Item> OPERATOR_ONLY = Set.of(
            Items.f_42116_, Items.f_42257_, Items.f_42256_, Items.f_42657_,
            Items.f_42352_, Items.f_42263_, Items.f_42353_, Items.f_42127_,
            Items.f_151033_, Items.f_42751_, Items.f_42750_);

    /** The buy template for {@code item}: one piece of its default stack. */
    public static ItemStack plain(Item item) {
        return item.m_7968_().m_255036_(1);
    }

    /** Whether {@code item} may be ordered at all: not air, not
        operator-only, and not refused by the market. */
    public static boolean orderable(Item item) {
        return item != Items.f_41852_
                && !OPERATOR_ONLY.contains(item)
                && !Market.refused(plain(item));
    }

    /** The tax on an order's pay: the market rate, kept below the pay
        itself and never negative. */
    public static long tax(long pay) {
        // Example: a pay of 1 is taxed 0, so a seller paid at least 1 always keeps at least 1.
        return Math.max(0L, Math.min(Market.tax(pay), pay - 1));
    }

    /** {@code n} pieces of {@code item}, split into stacks no larger than
        its max stack size. */
    public static List<ItemStack> stacks(ItemStack item, int n) {
        List<ItemStack> out = new ArrayList<>();
        int max = Math.max(1, item.m_41741_());
        // Returns an empty list when n is zero or less or the item is empty. Example: 130 pieces
        // at 64 a stack give 64, 64, 2.
        while (n > 0 && !item.m_41619_()) {
            int k = Math.min(n, max);
            out.add(item.m_255036_(k));
            n -= k;
        }
        return out;
    }

    /** All open orders. */
    public static List<BuyOrder> open(MinecraftServer server) {
        return store(server).open(server);
    }

    /** The open order with {@code id}, if any. */
    public static Optional<BuyOrder> find(MinecraftServer server, String id) {
        // Linear scan over a fresh open list on every call.
        return open(server).stream().filter(o -> o.id.equals(id)).findFirst();
    }

    /** How many open orders {@code player} holds. */
    public static int ordersOf(MinecraftServer server, UUID player) {
        return (int) open(server).stream().filter(o -> o.buyer.equals(player)).count();
    }

    /** The open orders {@code player} placed. */
    public static List<BuyOrder> ordersBy(MinecraftServer server, UUID player) {
        return open(server).stream().filter(o -> o.buyer.equals(player)).toList();
    }

    /** Cancel any order on behalf of staff, logging who did it. */
    public static void cancelByStaff(MinecraftServer server, String id, String staffName,
            Consumer<OrderStore.Answer> then) {
        cancel(server, Market.STAFF, id, true, answer -> {
            if (answer.ok()) {
                BSPCore.LOGGER.info("BSP-Core orders: order {} cancelled by staff {}", id, staffName);
            }
            then.accept(answer);
        });
    }

    /** Place an order, holding {@code each * count} from {@code buyer}.
        Answers "unreachable", "refused", "count", "price", "orders"
        (cap reached), "short" (not enough money), or the store's own
        answer. */
    public static void place(MinecraftServer server, UUID buyer, String buyerName,
            Item item, int count, long each, Consumer<OrderStore.Answer> then) {
        ItemStack plain = plain(item);
        String fail = null;
        // The checks run in this order, and the first failure is the answer.
        if (NetworkStorage.down()) {
            fail = "unreachable";
        } else if (!orderable(item)) {
            fail = "refused";
        } else if (count < 1 || count > maxCount(plain)) {
            fail = "count";
        } else if (each < 1 || each > 1_000_000_000_000L / count) {
            fail = "price";
        } else if (ordersOf(server, buyer) >= maxOrders()) {
            fail = "orders";
        } else if (Bank.pieces(server, buyer) < count * each) {
            fail = "short";
        }
        if (fail != null) {
            then.accept(OrderStore.Answer.no(fail));
            return;
        }
        long now = Market.now();
        // Example: 3 listing days put endsMs 259_200_000 ms after now.
        BuyOrder order = new BuyOrder(newId(server), buyer, buyerName, plain,
                count, 0, each, now, now + DAY_MS * Market.listingDays(), Bank.serverId());
        // The cap is passed on so the store can check it again against its own data.
        store(server).place(server, order, maxOrders(), answer -> {
            if (answer.ok()) {
                BSPCore.LOGGER.info("BSP-Core orders: {} placed order {} for {} at {} each ({} held)",
                        buyerName, order.id, order.describe(), each,
                        Bank.format(order.held()));
            }
            then.accept(answer);
        });
    }

    /**
     * Fill an order from {@code seller}'s carried stacks: take up to
     * {@code count} pieces and hand them to the store, which pays the
     * seller. Answers "gone", "own", "unreachable", "none" (no carried
     * pieces), or the store's answer. Taken pieces come back on any
     * failure but "unsure".
     */
    public static void fill(MinecraftServer server, ServerPlayer seller, String id,
            int count, Consumer<OrderStore.Answer> then) {
        // This is a snapshot; the store checks the order again when filling.
        BuyOrder seen = find(server, id).orElse(null);
        if (seen == null || seen.endedBy(Market.now()) || seen.toGo() <= 0) {
            then.accept(OrderStore.Answer.no("gone"));
            return;
        }
        if (seen.buyer.equals(seller.m_20148_())) {
            then.accept(OrderStore.Answer.no("own"));
            return;
        }
        if (NetworkStorage.down()) {
            then.accept(OrderStore.Answer.no("unreachable"));
            return;
        }
        // Capped three ways, e.g. asked 100, 40 to go, 25 carried: 25 are taken.
        int n = Math.min(Math.min(count, seen.toGo()), carried(seller, seen));
        if (n <= 0) {
            then.accept(OrderStore.Answer.no("none"));
            return;
        }
        // Pieces leave the inventory before the store call, so the seller cannot use them
        // elsewhere meanwhile.
        take(seller, seen, n);
        String name = seller.m_36316_().getName();
        store(server).fill(server, seen, seller.m_20148_(), name, n, answer -> {
            // When the outcome is unsure the store may already have delivered the pieces, so
            // returning them could leave two copies.
            if (!answer.ok()) {
                // When the outcome is unsure, the pieces are not given back.
                if (!answer.key().equals("unsure")) {
                    TradePostMenu.giveBack(seller, stacks(seen.item(), n));
                }
                then.accept(answer);
                return;
            }
            // back is what the store did not accept, for instance when another fill shrank the
            // order first.
            if (answer.back() > 0) {
                // Pieces the order did not take go back to the seller.
                TradePostMenu.giveBack(seller, stacks(seen.item(), answer.back()));
            }
            BuyOrder after = answer.order();
            String what = answer.sent() + " " + after.item().m_41786_().getString();
            NetworkStorage.tellSafely(server, after.buyer, () -> Component.m_237110_(
                    answer.closed() ? "message.bsp_core.order.done"
                            : "message.bsp_core.order.sent_you",
                    name, what, after.filled, after.wanted));
            BSPCore.LOGGER.info("BSP-Core orders: {} sent {} to {}'s order {} for {} pieces + {} tax{}",
                    name, what, after.buyerName, after.id, answer.paid(), answer.tax(),
                    answer.closed() ? "; the order is filled" : "");
            then.accept(answer);
        });
    }

    /** How many pieces matching {@code order}'s item the player carries. */
    public static int carried(ServerPlayer player, BuyOrder order) {
        int n = 0;
        // Walks the same slots in the same order as take, so the count here matches what take can
        // remove.
        for (int i : slots(player.m_150109_())) {
            if (order.takes(player.m_150109_().m_8020_(i))) {
                n += player.m_150109_().m_8020_(i).m_41613_();
            }
        }
        return n;
    }

    /** The main inventory slots, then the off-hand slot. */
    private static int[] slots(Inventory inv) {
        int[] out = new int[inv.f_35974_.size() + 1];
        for (int i = 0; i < inv.f_35974_.size(); i++) {
            out[i] = i;
        }
        // The off-hand index is the main size plus the size of f_35975_; the slots in between are
        // never read or taken from.
        out[inv.f_35974_.size()] = inv.f_35974_.size() + inv.f_35975_.size();
        return out;
    }

    /** Remove up to {@code n} matching pieces from the player's inventory. */
    private static void take(ServerPlayer player, BuyOrder order, int n) {
        Inventory inv = player.m_150109_();
        for (int i : slots(inv)) {
            if (n <= 0) {
                break;
            }
            ItemStack s = inv.m_8020_(i);
            if (order.takes(s)) {
                int k = Math.min(n, s.m_41613_());
                s.m_41774_(k);
                if (s.m_41619_()) {
                    // An emptied slot is set to the shared empty stack.
                    inv.m_6836_(i, ItemStack.f_41583_);
                }
                n -= k;
            }
        }
        inv.m_6596_();
    }

    /** Cancel an order ("gone", "not_yours", "unreachable", or the
        store's answer): the held money comes back, the pieces already
        delivered stand. {@code admin} lets staff cancel any order. */
    public static void cancel(MinecraftServer server, UUID by, String id,
            boolean admin, Consumer<OrderStore.Answer> then) {
        BuyOrder seen = find(server, id).orElse(null);
        if (seen == null) {
            then.accept(OrderStore.Answer.no("gone"));
            return;
        }
        if (!admin && !seen.buyer.equals(by)) {
            then.accept(OrderStore.Answer.no("not_yours"));
            return;
        }
        if (NetworkStorage.down()) {
            then.accept(OrderStore.Answer.no("unreachable"));
            return;
        }
        store(server).close(server, id, answer -> {
            if (answer.ok()) {
                BuyOrder o = answer.order();
                // A buyer cancelling their own order gets no message.
                if (!o.buyer.equals(by)) {
                    NetworkStorage.tellOrKeepSafely(server, o.buyer, () -> Component.m_237110_(
                            "message.bsp_core.order.removed",
                            o.describe(), Bank.format(answer.refund())));
                }
                BSPCore.LOGGER.info("BSP-Core orders: order {} ({}) of {} cancelled{}, {} back",
                        o.id, o.describe(), o.buyerName,
                        admin && !o.buyer.equals(by) ? " by an admin" : "",
                        Bank.format(answer.refund()));
            }
            then.accept(answer);
        });
    }

    /** Tick hook: close orders whose time has run out, sending back what
        is still held. An order placed on another server is only closed
        here ten minutes after it ends. Returns how many were closed. */
    public static int expireDue(MinecraftServer server) {
        if (NetworkStorage.down()) {
            return 0;
        }
        long now = Market.now();
        String here = Bank.serverId();
        int n = 0;
        for (BuyOrder o : open(server)) {
            // An order is skipped if it has not ended, or if it came from another server and the
            // grace of 600_000 ms, ten minutes, has not passed.
            if (!o.endedBy(now) || !o.server.equals(here) && now < o.endsMs + 600_000L) {
                continue;
            }
            // Counts close requests issued, including any the store later answers with a failure.
            n++;
            store(server).close(server, o.id, answer -> {
                if (answer.ok()) {
                    BuyOrder closedOrder = answer.order();
                    NetworkStorage.tellSafely(server, closedOrder.buyer, () -> Component.m_237110_(
                            "message.bsp_core.order.expired",
                            closedOrder.describe(), closedOrder.filled, Bank.format(answer.refund())));
                    BSPCore.LOGGER.info("BSP-Core orders: order {} ({}) of {} ran out with {} sent; {} back",
                            closedOrder.id, closedOrder.describe(), closedOrder.buyerName,
                            closedOrder.filled, Bank.format(answer.refund()));
                }
            });
        }
        return n;
    }

    /** A random id not used by any open order. */
    private static String newId(MinecraftServer server) {
        List<BuyOrder> open = open(server);
        while (true) {
            String id = "o" + Long.toString(
                    ThreadLocalRandom.current().nextLong(2_176_782_336L, 78_364_164_096L), 36);
            // Uniqueness is checked against the one list read above.
            if (open.stream().noneMatch(o -> o.id.equals(id))) {
                return id;
            }
        }
    }
}
