/*
 * Gives alice a 300-piece teleport ticket and charges rides against it. Credit is spent first and
 * the bank covers the rest. The receipt lets a refund put both parts back, and only once.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.BspStoreCredit.Use;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A teleport mod charges a ride through BspStoreCredit, credit first and the bank for the rest, and refunds it once. */
class StoreCreditApiTest extends HostTest {

    @Test
    void aRideIsPaidWithCreditAndBankAndItsReceiptRefundsOnce() {
        start("alice");
        ServerPlayer alice = host.player("alice");
        BspStoreCredit.testTicket(alice, 300, Use.TELEPORT);
        assertEquals(300, BspStoreCredit.credit(alice, Use.TELEPORT));
        // 850 spendable with 300 credit means 550 in the bank.
        assertEquals(850, BspStoreCredit.spendable(alice, Use.TELEPORT));

        List<BspStoreCredit.Receipt> receipts = new ArrayList<>();
        // 500 takes all 300 credit and 200 from the bank, leaving 550 - 200 = 350.
        BspStoreCredit.charge(alice, 500, Use.TELEPORT, "Teleport Mod", "a ride", receipts::add);
        BspStoreCredit.charge(alice, 400, Use.TELEPORT, "Teleport Mod", "a longer ride", receipts::add);
        BspStoreCredit.Receipt ride = receipts.get(0);
        assertEquals(300, ride.credit());
        assertEquals(200, ride.bank());
        // With no credit left, 350 does not cover 400, so the callback receives null.
        assertNull(receipts.get(1), "350 pieces and no credit left do not cover 400");
        assertEquals(0, BspStoreCredit.credit(alice, Use.TELEPORT));
        assertEquals(350, pieces("alice"));

        // The same receipt is refunded twice, yet below only one refund shows.
        BspStoreCredit.refund(host.server, ride, "the ride failed");
        BspStoreCredit.refund(host.server, ride, "the ride failed");
        // One server tick runs before the balances are read.
        host.tick(1);
        // 350 + 200 = 550 back in the bank, and the credit is 300 again.
        assertEquals(550, pieces("alice"));
        assertEquals(300, BspStoreCredit.credit(alice, Use.TELEPORT));
    }
}
