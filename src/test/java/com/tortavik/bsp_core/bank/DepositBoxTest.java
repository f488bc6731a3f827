package com.tortavik.bsp_core.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.network.DepositBoxActionPacket;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The safety deposit box opens from its block; renting is paid from the account and opens the box; slots bought with it open take items. */
class DepositBoxTest extends HostTest {

    @Test
    void rentFromTheAccountOpensTheBox() {
        start("alice");
        host.run("console", "/setblock 0 64 0 bsp_core:safety_deposit_box");
        host.run("alice", "/use 0 64 0");
        var alice = host.player("alice");
        assertTrue(alice.f_36096_ instanceof DepositBoxMenu menu && !menu.open);

        host.send("alice", new DepositBoxActionPacket(false, 2, -1));
        BankAccount account = Bank.account(host.server, alice.m_20148_());
        assertEquals(6, account.boxSlots);
        assertEquals(550 - 2 * 50, account.pieces);
        assertTrue(alice.f_36096_ instanceof DepositBoxMenu menu && menu.open);
        // More days than the box may hold are refused.
        host.send("alice", new DepositBoxActionPacket(false, 400, -1));
        assertEquals(450, account.pieces);

        // Seven stacks: six fill the box; three slots bought with it open take the seventh.
        host.run("console", "/bsp bank give alice 2000");
        host.run("console", "/give alice minecraft:diamond 448");
        for (int i = 0; i < 7; i++) host.run("alice", "/shiftclick " + (46 + i)); // the hotbar after her totem
        assertEquals(64, count("alice", Items.f_42415_));
        host.send("alice", new DepositBoxActionPacket(true, 0, -1));
        assertEquals(9, account.boxSlots);
        has(host.run("alice", "/shiftclick 52"), "[alice] Shift-clicked slot 52: moved 64 minecraft:diamond");
        assertEquals(64, account.box.getStackInSlot(6).m_41613_());
    }
}
