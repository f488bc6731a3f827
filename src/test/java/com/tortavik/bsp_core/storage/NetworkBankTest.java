package com.tortavik.bsp_core.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The bank across two servers on one database and one Redis. */
class NetworkBankTest extends TwoServers {

    @Test
    void aPaymentOnOneServerIsSeenAndToldOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        await(a, "message.bsp_core.bank.welcome");
        await(b, "message.bsp_core.bank.welcome");
        settle();

        a.run("alice", "/bank pay bob 100");
        List<String> paid = await(a, "message.bsp_core.bank.paid");
        assertTrue(paid.contains("[alice] message.bsp_core.bank.paid[100, bob, 450]"), paid::toString);
        await(b, "[bob] message.bsp_core.bank.received[100, alice]");

        // bob's balance on b follows the notice's database read, which may land after the line.
        repeat(b, "bob", "/bank", "[bob] message.bsp_core.bank.balance[650]");
    }
}
