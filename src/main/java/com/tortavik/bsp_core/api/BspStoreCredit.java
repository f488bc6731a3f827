package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.credit.CreditKind;
import com.tortavik.bsp_core.credit.CreditLand;
import com.tortavik.bsp_core.credit.CreditPlace;
import com.tortavik.bsp_core.credit.CreditSpend;
import com.tortavik.bsp_core.credit.CreditTicket;
import com.tortavik.bsp_core.credit.StoreCredit;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Sibling-mod API for store credit: the balance carried on credit tickets,
 * spent together with bank pieces. Amounts are in pieces.
 *
 * <p>Paying {@link #charge}s; undoing a paid charge {@link #refund}s its
 * receipt.
 */
public final class BspStoreCredit {

    private BspStoreCredit() {}

    /** Where the credit is being spent. */
    public enum Use {
        /** Paid teleports. */
        TELEPORT
    }

    /**
     * A paid charge; keep it if a {@link #refund} may need to undo it.
     */
    public static final class Receipt {
        private final CreditSpend.Receipt inner;
        // Makes sure a receipt is refunded at most once.
        private final AtomicBoolean refunded = new AtomicBoolean();

        /**
         * Package-private, so receipts only come from charge().
         */
        Receipt(CreditSpend.Receipt inner) { this.inner = inner; }

        public UUID player() { return inner.player(); }

        /** What the ticket(s) gave. */
        public long credit() { return inner.credit(); }

        /** What the bank gave. */
        public long bank() { return inner.bank(); }

        /** The ticket's name. */
        public String ticketName() { return inner.ticketName(); }

        /** The balance left on the ticket after the charge. */
        public long creditLeft() { return inner.creditLeft(); }

        /** Whether the charge used up the ticket. */
        public boolean ticketSpent() { return inner.ticketSpent(); }

        @Override
        public String toString() {
            return "Receipt[credit=" + credit() + ", bank=" + bank()
                    + ", ticket=" + ticketName() + ", left=" + creditLeft() + "]";
        }
    }

    private static CreditPlace place(Use use) {
        // No default branch: a new Use constant fails to compile until it is mapped to a place.
        return switch (use) {
            case TELEPORT -> CreditPlace.teleport();
        };
    }

    /** The credit the player could put toward a charge at {@code use}, in pieces. */
    public static long credit(ServerPlayer player, Use use) {
        return CreditSpend.available(player, place(use));
    }

    /**
     * What the player could put toward a charge at {@code use}: bank pieces plus
     * the credit that place accepts.
     */
    public static long spendable(ServerPlayer player, Use use) {
        // The sum of the bank balance and the accepted credit.
        return Bank.pieces(player.f_8924_, player.m_20148_()) + credit(player, use);
    }

    /**
     * Charge {@code pieces} for {@code use}. {@code then} receives a
     * {@link Receipt} when paid, or null when the charge was refused.
     */
    public static void charge(ServerPlayer player, long pieces, Use use,
                              String from, String reason, Consumer<Receipt> then) {
        // The reason for a refusal is not passed on; then only sees null.
        CreditSpend.pay(player, pieces, place(use), from, reason,
                r -> then.accept(r.ok() ? new Receipt(r.receipt()) : null));
    }

    /**
     * Undo a paid charge. See {@link CreditSpend#refund}. No-op for a null
     * receipt or one already refunded.
     */
    public static void refund(MinecraftServer server, @Nullable Receipt receipt, String reason) {
        // compareAndSet flips the flag before refunding, so a second or concurrent call on the
        // same receipt sees true and does nothing.
        if (receipt != null && receipt.refunded.compareAndSet(false, true)) {
            CreditSpend.refund(server, receipt.inner, reason);
        }
    }

    /**
     * For testing: mint a ticket for {@code use} with its balance set to
     * {@code pieces} and put it in the player's inventory. Creates the test
     * kind if missing. Throws when the kind can't be saved, storage is down or
     * the inventory has no room. Returns the item.
     */
    public static ItemStack testTicket(ServerPlayer player, long pieces, Use use) {
        // The kind id follows the use, e.g. TELEPORT gives "bsp_test_teleport"; Locale.ROOT keeps
        // the lowercasing the same whatever the default locale.
        String place = "bsp_test_" + use.name().toLowerCase(Locale.ROOT);
        // The kind is created only when missing; an existing kind's fields are left as they are.
        if (StoreCredit.kind(player.f_8924_, place) == null) {
            CreditKind k = new CreditKind(place);
            k.name = "Test " + use.name().toLowerCase(Locale.ROOT);
            k.value = 1000000000L;
            k.teleports = (use == Use.TELEPORT);
            String err = StoreCredit.saveKind(player.f_8924_, k);
            if (err != null) throw new IllegalStateException(err);
        }
        ItemStack stack = StoreCredit.fresh(place);
        CreditTicket ticket = StoreCredit.mint(player, stack);
        if (ticket == null) throw new IllegalStateException("store credit storage is down");
        // A negative amount is clamped to 0.
        ticket.left = Math.max(0, pieces); // overwrite, not add-on
        // The kind is looked up again because k exists only when it was just created.
        StoreCredit.refresh(stack, ticket, StoreCredit.kind(player.f_8924_, place));
        // Adding to the inventory is the last step; when there is no room the method throws
        // instead of returning the stack.
        if (!player.m_150109_().m_36054_(stack)) throw new IllegalStateException("no room for the test ticket");
        return stack;
    }

    /**
     * Season refund for one claim. See {@link CreditLand#seasonRefund}.
     */
    public static int seasonRefundClaim(MinecraftServer server, String dimension, String claimId) {
        return CreditLand.seasonRefund(server, dimension, claimId);
    }
}
