/*
 * Places a trade post, has alice use it, and checks that her open menu becomes a trade post menu
 * and that a trade post data packet was among the packets sent to her.
 */
package com.tortavik.bsp_core.trade;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.network.TradePostDataPacket;

import org.junit.jupiter.api.Test;

/** The trade post booth opens its screen and sends what is on offer. */
class TradePostTest extends HostTest {

    @Test
    void theBoothOpens() {
        start("alice");
        host.run("console", "/setblock 0 64 0 bsp_core:trade_post");
        mentions(host.run("alice", "/use 0 64 0"), "[alice] opened bsp_core:trade_post");
        var alice = host.player("alice");
        assertInstanceOf(TradePostMenu.class, alice.f_36096_);
        // The message supplier prints every packet alice got, and it is only called when no data
        // packet is found.
        assertTrue(alice.packets.stream().anyMatch(TradePostDataPacket.class::isInstance), alice.packets::toString);
    }
}
