/*
 * Keeps market lots in this server's ledger and moves their money through the bank. Listing
 * charges the listing tax first and stores the lot only once that charge succeeds. Buying pulls
 * the lot out of the ledger before charging the buyer, and puts it back if the charge fails.
 * Closing moves the lot's items into the seller's collect bin. The collect methods pass straight
 * through to the ledger.
 */
package com.tortavik.bsp_core.market;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * {@link MarketStore} over the level-data ledger, used when there is no
 * network store. Money takes the ordinary bank path, and collect bins
 * live in this server's ledger.
 */
public class LocalMarket implements MarketStore {

    /** A fixed ledger; when null, {@link MarketLedger#get} is used. */
    @Nullable
    private final MarketLedger fixed;

    public LocalMarket(@Nullable MarketLedger fixed) {
        this.fixed = fixed;
    }

    /**
     * Without a fixed ledger, the server's ledger is looked up again on every call rather than
     * cached.
     */
    protected MarketLedger ledger(MinecraftServer server) {
        return fixed != null ? fixed : MarketLedger.get(server);
    }

    @Override
    public void list(MinecraftServer server, MarketLot lot, long tax,
            Consumer<String> then) {
        // Runs once the tax is settled: it stores the lot, sends the tax to the pot and answers
        // "ok".
        Runnable add = () -> {
            ledger(server).put(lot);
            toPot(server, tax, lot.sellerName, "listing tax, lot " + lot.id);
            then.accept("ok");
        };
        // A zero or negative tax skips the bank call, and the lot is added right away.
        if (tax <= 0) {
            add.run();
            return;
        }
        com.tortavik.bsp_core.bank.Bank.take(server, lot.seller, tax,
                com.tortavik.bsp_core.bank.BankTransaction.Type.TAX, "Market",
                "listing tax: " + lot.describe(), result -> {
            if (result.ok()) {
                add.run();
            } else {
                // When the tax cannot be taken, the lot is never stored and the caller gets the
                // bank's own answer key.
                then.accept(result.key());
            }
        });
    }

    @Override
    public List<MarketLot> open(MinecraftServer server) {
        return ledger(server).open();
    }

    @Override
    public void buy(MinecraftServer server, String id, UUID buyer, String buyerName,
            long tax, Consumer<Answer> then) {
        MarketLedger ledger = ledger(server);
        // The lot leaves the ledger before the buyer is charged, so a second buy of the same id
        // finds nothing and answers "gone".
        MarketLot lot = ledger.remove(id);
        if (lot == null) {
            then.accept(new Answer("gone", null));
            return;
        }
        com.tortavik.bsp_core.bank.Bank.take(server, buyer, lot.price + tax,
                com.tortavik.bsp_core.bank.BankTransaction.Type.MARKET, lot.sellerName,
                "bought " + lot.describe() + " (tax "
                        + com.tortavik.bsp_core.bank.Bank.format(tax) + ")", result -> {
            if (!result.ok()) {
                // A failed charge puts the lot back, so it stays listed.
                ledger.put(lot);
                then.accept(new Answer(result.key(), null));
                return;
            }
            // The seller receives the bare price, while the tax the buyer paid on top goes to the
            // pot.
            com.tortavik.bsp_core.bank.Bank.give(server, lot.seller, lot.price,
                    com.tortavik.bsp_core.bank.BankTransaction.Type.MARKET, buyerName,
                    "sold " + lot.describe(), ignored -> {
                    });
            toPot(server, tax, buyerName, "purchase tax, lot " + lot.id);
            then.accept(new Answer("ok", lot));
        });
    }

    @Override
    public void close(MinecraftServer server, String id, Consumer<Answer> then) {
        MarketLedger ledger = ledger(server);
        MarketLot lot = ledger.remove(id);
        if (lot == null) {
            then.accept(new Answer("gone", null));
            return;
        }
        // The lot's items go to the seller's collect bin, not straight into their inventory.
        ledger.addCollect(lot.seller, lot.items());
        then.accept(new Answer("ok", lot));
    }

    @Override
    public void addCollect(MinecraftServer server, UUID player,
            List<ItemStack> items) {
        ledger(server).addCollect(player, items);
    }

    @Override
    public void takeCollect(MinecraftServer server, UUID player,
            Consumer<Optional<List<ItemStack>>> then) {
        // The ledger's contents are always wrapped in a present Optional, so this store never
        // answers empty.
        then.accept(Optional.of(ledger(server).takeCollect(player)));
    }

    @Override
    public List<ItemStack> peekCollect(MinecraftServer server, UUID player) {
        return ledger(server).peekCollect(player);
    }

    private static void toPot(MinecraftServer server, long tax, String from,
            String detail) {
        Market.toPot(server, tax, from, detail);
    }
}
