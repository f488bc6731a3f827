/*
 * Turns PROXY_RELAY_CHAT on and has alice chat. Checks that bob receives the line, that alice is
 * sent a custom payload on ProxyRelay.CHANNEL, and that the last relayed payload decodes back to
 * her name and text.
 */
package com.tortavik.bsp_core.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** With relayChat on, a player's chat line goes out on the bsp_core:proxy channel and reaches every player. */
class ProxyRelayTest extends HostTest {

    @AfterEach
    void relayOff() {
        // After every test, the config flag and ProxyRelay's remembered state are reset, so later
        // tests start with relaying off.
        BSPConfig.PROXY_RELAY_CHAT.set(false);
        ProxyRelay.forget();
    }

    @Test
    void aChatLineIsRelayedOnTheProxyChannel() {
        start("alice", "bob");
        BSPConfig.PROXY_RELAY_CHAT.set(true);
        List<String> chat = host.chat("alice", "hello");
        has(chat, "[bob] chat.type.text[alice, hello]");
        mentions(chat, "[alice] <ClientboundCustomPayloadPacket[" + ProxyRelay.CHANNEL + ",");
        ProxyRelay.Relayed relayed = ProxyRelay.decode(ProxyRelay.last());
        assertEquals("alice: hello", relayed.name() + ": " + relayed.text());
    }
}
