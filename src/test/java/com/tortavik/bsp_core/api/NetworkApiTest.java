/*
 * Checks that chat is relayed on the proxy channel only while PROXY_RELAY_CHAT is on. The relayed
 * payload must decode back to the sender's name and text. It also checks what the storage API
 * reports about the JDBC driver on the classpath.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.proxy.ProxyRelay;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** BspProxy relays a chat line on the proxy channel while the relay is on; BspStorage names the JDBC driver found. */
class NetworkApiTest extends HostTest {

    /**
     * Both the setting and the last relayed payload held by ProxyRelay outlive a test, so both are
     * reset.
     */
    @AfterEach
    void relayOff() {
        BSPConfig.PROXY_RELAY_CHAT.set(false);
        ProxyRelay.forget();
    }

    @Test
    void aChatLineGoesOnTheProxyChannelOnlyWhileTheRelayIsOn() throws Exception {
        start("alice");
        ServerPlayer alice = host.player("alice");
        assertFalse(BspProxy.relayEnabled());
        BspProxy.relayChat(alice, Component.m_237113_("hello"));
        // With the relay off, no custom payload packet reaches alice at all.
        assertTrue(alice.packets.stream().noneMatch(ClientboundCustomPayloadPacket.class::isInstance));

        BSPConfig.PROXY_RELAY_CHAT.set(true);
        BspProxy.relayChat(alice, Component.m_237113_("hello"));
        // The channel is matched through the packet's toString, which starts with the class name
        // and then the channel.
        assertTrue(alice.packets.stream().anyMatch(p -> p instanceof ClientboundCustomPayloadPacket
                && p.toString().startsWith("ClientboundCustomPayloadPacket[" + BspProxy.CHANNEL + ",")));
        // Decoding the most recent relayed payload gives back the name and text sent.
        ProxyRelay.Relayed relayed = ProxyRelay.decode(ProxyRelay.last());
        assertEquals("alice: hello", relayed.name() + ": " + relayed.text());

        assertEquals(Optional.of("org.mariadb.jdbc.Driver"), BspStorage.jdbcDriverClass());
        assertEquals(Optional.of("jdbc:mariadb://"), BspStorage.jdbcUrlPrefix());
        // The driver found must accept a URL built from the reported prefix.
        assertTrue(BspStorage.jdbcDriver().orElseThrow().acceptsURL(BspStorage.jdbcUrlPrefix().get() + "127.0.0.1/bsp"));
    }
}
