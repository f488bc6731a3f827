/*
 * Holds and uses a Portable Banker and checks that it opens the bank menu, sends the player a
 * BankDataPacket and marks the menu portable, with no ATM block placed.
 */
package com.tortavik.bsp_core.bank;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The Portable Banker opens the bank screen with no ATM. */
class PortableBankerTest extends HostTest {

    @Test
    void usingItOpensTheRemoteBank() {
        start("alice");
        host.run("console", "/give alice bsp_core:portable_banker");
        host.run("alice", "/hold bsp_core:portable_banker");
        List<String> printed = host.run("alice", "/useitem");
        has(printed, "[alice] opened bsp_core:bank");
        has(printed, "[alice] <BankDataPacket>");
        assertTrue(assertInstanceOf(BankMenu.class, host.player("alice").f_36096_).portable());
    }
}
