/*
 * Drives the bank screen as the client would: an ATM block is placed and used to open a BankMenu,
 * then BankActionPackets are sent for the player and the single BankDataPacket reply is read for
 * its message key and account. Deposits, withdrawals, conversion of coins to pieces and payments
 * go through the open menu. A portable banker's menu refuses cash, and actions sent with no bank
 * menu open get no reply at all.
 */
package com.tortavik.bsp_core.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BankActionPacket;
import com.tortavik.bsp_core.network.BankActionPacket.Action;
import com.tortavik.bsp_core.network.BankDataPacket;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The bank ATM opens the bank screen; its actions come through the channel and are answered. */
class BankAtmTest extends HostTest {

    ServerPlayer alice;

    @BeforeEach
    void players() {
        start("alice", "bob");
        alice = host.player("alice");
        host.run("console", "/give alice bsp_core:gold_coin 3");
    }

    /**
     * Clears the player's packet list first so only the reply to this one action is counted; more
     * or fewer than one BankDataPacket fails the test, printing every packet received.
     */
    private BankDataPacket act(Action action, int tier, int count, String text, long amount, boolean flag) {
        alice.packets.clear();
        host.send("alice", new BankActionPacket(action, tier, count, text, amount, flag));
        List<BankDataPacket> replies = alice.packets.stream()
                .filter(BankDataPacket.class::isInstance).map(BankDataPacket.class::cast).toList();
        assertEquals(1, replies.size(), alice.packets::toString);
        return replies.get(0);
    }

    /**
     * Gold coins carried by the player, counted by the coin item of the GOLD tier.
     */
    private int gold() {
        return alice.m_150109_().m_18947_(CoinTier.GOLD.coin());
    }

    /**
     * Each ATM test starts here; the use must print the opened line and leave a BankMenu in place.
     */
    private void openAtm() {
        host.run("console", "/setblock 0 64 0 bsp_core:bank_atm");
        assertTrue(host.run("alice", "/use 0 64 0").contains("[alice] opened bsp_core:bank"));
        assertInstanceOf(BankMenu.class, alice.f_36096_);
    }

    @Test
    void depositAndWithdrawAtTheAtm() {
        openAtm();
        // A count of 0 deposits every gold coin carried: all 3 reach the account and none stay in
        // hand.
        BankDataPacket banked = act(Action.DEPOSIT, CoinTier.GOLD.ordinal(), 0, "", 0, false);
        assertEquals("deposited", banked.messageKey());
        assertEquals(3, banked.account().coins(CoinTier.GOLD));
        assertEquals(0, gold());

        // Withdrawing 2 of the 3 leaves 1 in the account and 2 carried.
        BankDataPacket out = act(Action.WITHDRAW, CoinTier.GOLD.ordinal(), 2, "", 0, false);
        assertEquals("withdrawn", out.messageKey());
        assertEquals(1, Bank.account(host.server, alice.m_20148_()).coins(CoinTier.GOLD));
        assertEquals(2, gold());

        long pieces = Bank.pieces(host.server, alice.m_20148_());
        // With the flag set the deposit turns coins into pieces: 2 gold add 2 ×
        // piecesPerCoin(GOLD) to the balance.
        BankDataPacket converted = act(Action.DEPOSIT, CoinTier.GOLD.ordinal(), 2, "", 0, true);
        assertEquals("converted", converted.messageKey());
        assertEquals(pieces + 2 * Bank.piecesPerCoin(CoinTier.GOLD), converted.account().pieces);
        // Both carried coins were converted, so depositing one more is refused as coins_short.
        assertEquals("coins_short", act(Action.DEPOSIT, CoinTier.GOLD.ordinal(), 1, "", 0, false).messageKey());

        // After m_6027_(0, 0, 40) and one tick the ATM menu no longer stands, as the assertion
        // message says.
        alice.m_6027_(0, 0, 40);
        host.tick(1);
        assertEquals(alice.f_36095_, alice.f_36096_, "she walked away from the ATM: its screen closed");
    }

    @Test
    void payFromTheScreenConfirmsLargeAmounts() {
        openAtm();
        // A pay of 1000 without the confirm flag only asks for confirmation; with the flag, 1000
        // exceeds the 550 balance and comes back short.
        assertEquals("confirm_screen", act(Action.PAY, 0, 0, "bob", 1000, false).messageKey());
        assertEquals("short", act(Action.PAY, 0, 0, "bob", 1000, true).messageKey());
        // 100 needs no confirmation: 550 − 100 = 450.
        BankDataPacket paid = act(Action.PAY, 0, 0, "bob", 100, false);
        assertEquals("paid", paid.messageKey());
        assertEquals(450, paid.account().pieces);
        // The search with a capital B finds bob, so matching ignores case, and alice is not
        // listed.
        assertEquals(List.of("bob"), act(Action.SEARCH, 0, 0, "B", 0, false).found());
    }

    @Test
    void portableBankerHasNoCashSlot() {
        host.run("console", "/give alice bsp_core:portable_banker");
        // Steps the index field until the stack there is the Portable Banker, so /useitem uses it.
        while (!alice.m_150109_().m_8020_(alice.m_150109_().f_35977_).m_150930_(ModItems.PORTABLE_BANKER.get()))
            alice.m_150109_().f_35977_++;
        host.run("alice", "/useitem");
        assertTrue(((BankMenu) alice.f_36096_).portable());
        // The portable menu refuses deposits with at_bank_only, and the 3 gold stay carried.
        assertEquals("at_bank_only", act(Action.DEPOSIT, CoinTier.GOLD.ordinal(), 1, "", 0, false).messageKey());
        assertEquals(3, gold());
    }

    @Test
    void actionsWithoutAnOpenBankAreDropped() {
        alice.packets.clear();
        // No bank menu is open, so the server sends no bank reply and the coins stay.
        host.send("alice", new BankActionPacket(Action.DEPOSIT, CoinTier.GOLD.ordinal(), 0, "", 0, false));
        assertTrue(alice.packets.stream().noneMatch(BankDataPacket.class::isInstance), alice.packets::toString);
        assertEquals(3, gold());
    }
}
