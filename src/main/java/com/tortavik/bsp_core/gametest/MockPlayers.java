package com.tortavik.bsp_core.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

/**
 * A {@link ServerPlayer} with an embedded connection, for exercising
 * spawn/respawn and game-mode flows inside game tests.
 */
public final class MockPlayers {

    /**
     * Shared by every test in the run, so each generated profile name gets a number no earlier
     * player used.
     */
    private static int counter;

    private MockPlayers() {}

    /** Fresh player with an embedded connection, in the given game mode. */
    public static ServerPlayer serverPlayer(GameTestHelper h, GameType mode) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel is only built to attach the connection to a pipeline; no reference to it is
        // kept.
        new EmbeddedChannel(new ChannelHandler[]{connection});
        ServerPlayer player = new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "bsp_test_" + (++counter)));
        player.f_8906_ = new ServerGamePacketListenerImpl(h.m_177100_().m_7654_(), connection, player);
        player.m_143403_(mode);
        return player;
    }

    /**
     * A brand-new player object carrying the same profile, game mode and
     * PlayerPersisted data as {@code dead}.
     */
    public static ServerPlayer respawned(GameTestHelper h, ServerPlayer dead) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ChannelHandler[]{connection});
        // Reuses the dead player's profile, so the UUID and name carry over to the new object.
        ServerPlayer player = new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(), dead.m_36316_());
        player.f_8906_ = new ServerGamePacketListenerImpl(h.m_177100_().m_7654_(), connection, player);
        player.m_143403_(dead.f_8941_.m_9290_());
        // Only the "PlayerPersisted" compound moves across; the rest of the dead player's
        // persistent data is not carried over.
        player.getPersistentData().m_128365_("PlayerPersisted",
                dead.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
        return player;
    }
}
