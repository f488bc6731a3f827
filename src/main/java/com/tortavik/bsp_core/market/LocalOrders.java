/*
 * Keeps buy orders in this server's ledger and moves their money through the bank. Placing an
 * order re-checks the buyer's order cap and takes the held amount, and only then stores the order.
 * A fill writes the order's new state to the ledger before paying the seller, and restores the old
 * order if that payment fails. Closing removes the order and refunds what is still held, putting
 * it back if the refund fails.
 */
package com.tortavik.bsp_core.market;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * {@link OrderStore} over the level-data ledger, used when there is no
 * network store. Money takes the ordinary bank path, and delivered pieces
 * go to the market's collect bins.
 */
public class LocalOrders implements OrderStore {

    /** A fixed ledger; when null, {@link OrderLedger#get} is used. */
    @Nullable
    private final OrderLedger fixed;

    public LocalOrders(@Nullable OrderLedger fixed) {
        this.fixed = fixed;
    }

    protected OrderLedger ledger(MinecraftServer server) {
        return fixed != null ? fixed : OrderLedger.get(server);
    }

    @Override
    public void place(MinecraftServer server, BuyOrder order, int maxOrders,
            Consumer<Answer> then) {
        OrderLedger ledger = ledger(server);
        // The cap is checked again against the ledger itself.
        if (ledger.open().stream()
                .filter(o -> o.buyer.equals(order.buyer))
                .count() >= maxOrders) {
            then.accept(Answer.no("orders"));
            return;
        }
        // A new order has nothing filled, so held() is wanted times each; the order enters the
        // ledger only after that sum is taken.
        com.tortavik.bsp_core.bank.Bank.take(server, order.buyer, order.held(),
                com.tortavik.bsp_core.bank.BankTransaction.Type.MARKET, "Market",
                "order placed: " + order.describe() + " at "
                        + com.tortavik.bsp_core.bank.Bank.format(order.each) + " each",
                result -> {
            if (!result.ok()) {
                then.accept(Answer.no(result.key()));
                return;
            }
            ledger.put(order);
            then.accept(new Answer("ok", order, 0, 0, 0, 0, 0, false));
        });
    }

    @Override
    public List<BuyOrder> open(MinecraftServer server) {
        return ledger(server).open();
    }

    @Override
    public void fill(MinecraftServer server, BuyOrder seen, UUID seller,
            String sellerName, int count, Consumer<Answer> then) {
        OrderLedger ledger = ledger(server);
        BuyOrder o = ledger.get(seen.id);
        if (o == null || o.endedBy(Market.now()) || o.toGo() <= 0) {
            then.accept(Answer.no("gone"));
            return;
        }
        if (o.buyer.equals(seller)) {
            then.accept(Answer.no("own"));
            return;
        }
        // The count is clamped to what is still wanted. For example, if 3 pieces are to go and 5
        // are offered, 3 are paid for and 2 are reported back to the seller.
        int n = Math.min(count, o.toGo());
        long pay = n * o.each;
        long tax = BuyOrders.tax(pay);
        BuyOrder after = o.filledBy(n);
        // The ledger is updated before the payment so that another fill sees the reduced order. A
        // filled order is removed outright.
        boolean closed = after.toGo() <= 0;
        if (closed) {
            ledger.remove(o.id);
        } else {
            ledger.put(after);
        }
        com.tortavik.bsp_core.bank.Bank.give(server, seller, pay - tax,
                com.tortavik.bsp_core.bank.BankTransaction.Type.MARKET, o.buyerName,
                "filled an order: " + n + " " + o.item().m_41786_().getString()
                        + " (tax " + com.tortavik.bsp_core.bank.Bank.format(tax) + ")",
                result -> {
            if (!result.ok()) {
                // Restore the order as it was before this fill.
                ledger.put(o);
                then.accept(Answer.no(result.key()));
                return;
            }
            // The delivered pieces go through whatever market store is active, not necessarily
            // this server's ledger.
            Market.toPot(server, tax, sellerName, "order tax, order " + o.id);
            Market.store(server).addCollect(server, o.buyer,
                    BuyOrders.stacks(o.item(), n));
            // The answer carries the new order state, n sent, count - n back, pay after tax, the
            // tax, no refund, and whether the order closed.
            then.accept(new Answer("ok", after, n, count - n,
                    pay - tax, tax, 0, closed));
        });
    }

    @Override
    public void close(MinecraftServer server, String id, Consumer<Answer> then) {
        OrderLedger ledger = ledger(server);
        // Removing the order first makes any later fill or close of the same id answer "gone".
        BuyOrder o = ledger.remove(id);
        if (o == null) {
            then.accept(Answer.no("gone"));
            return;
        }
        // What is refunded is what is still held. For example, 10 wanted with 4 filled at 5 each
        // gives 6 * 5 = 30.
        long refund = o.held();
        // A fully filled order has nothing held, so it closes without a bank call.
        if (refund <= 0) {
            then.accept(new Answer("ok", o, 0, 0, 0, 0, 0, false));
            return;
        }
        com.tortavik.bsp_core.bank.Bank.give(server, o.buyer, refund,
                com.tortavik.bsp_core.bank.BankTransaction.Type.MARKET, "Market",
                "order closed: " + o.toGo() + " " + o.item().m_41786_().getString()
                        + " not sent", result -> {
            if (!result.ok()) {
                // Restore: the held money was not paid back.
                ledger.put(o);
                then.accept(Answer.no(result.key()));
                return;
            }
            then.accept(new Answer("ok", o, 0, 0, 0, 0, refund, false));
        });
    }
}
