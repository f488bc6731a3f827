package com.tortavik.bsp_core.proxy;

import com.tortavik.bsp_core.BSPConfig;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Push relay. Server-side Forge chat events are captured here and, when the
 * relay config option is on, each message is encoded and sent on the
 * {@link #CHANNEL} custom payload channel through the player's connection so a
 * proxy in front of the server can pick it up.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ProxyRelay {
    private ProxyRelay() {}

    public static final ResourceLocation CHANNEL =
            new ResourceLocation("bsp_core", "proxy");

    /**
     * Sent as a single byte; readByte is signed, so a version above 127 would decode as negative.
     */
    public static final int VERSION = 1;
    public static final String KIND_CHAT = "chat";

    /** Last encoded relay payload. */
    @Nullable
    private static volatile byte[] last;

    /** Wire form of one relayed action. */
    public record Relayed(int version, String kind, UUID sender, String name,
                          String text, String json, String server) {}

    public static boolean enabled() {
        return BSPConfig.getOr(BSPConfig.PROXY_RELAY_CHAT, false);
    }

    /**
     * Relays every uncanceled server chat message, at lowest priority so other
     * handlers run first. Only fires when relay is on.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChat(ServerChatEvent event) {
        // Skips messages another handler canceled; at LOWEST priority those handlers have already
        // run.
        if (!enabled() || event.isCanceled()) return;
        relay(event.getPlayer(), event.getMessage());
    }

    /** Encode one chat action, remember it and send it on the relay channel. */
    public static void relay(ServerPlayer player, Component message) {
        // Checked again because relay is public and can be called without going through onChat.
        if (!enabled()) return;
        // Render the line the way vanilla chat formats it for this player.
        Component line = ChatType.m_240980_(ChatType.f_130598_, player).m_240977_(message);
        byte[] bytes = encode(new Relayed(VERSION, KIND_CHAT,
                player.m_20148_(), player.m_36316_().getName(),
                message.getString(), Component.Serializer.m_130703_(line),
                BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "server")));
        last = bytes;
        player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(
                CHANNEL, new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes))));
    }

    /**
     * Fields are written in record order, and each length argument here must equal the one decode
     * uses for the same field.
     */
    public static byte[] encode(Relayed r) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(r.version());
        buf.m_130072_(r.kind(), 32);
        buf.m_130077_(r.sender());
        buf.m_130072_(r.name(), 64);
        buf.m_130072_(r.text(), 32767);
        buf.m_130072_(r.json(), 32767);
        buf.m_130072_(r.server(), 64);
        // The readable bytes are copied out so the buffer can be released before returning.
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        buf.release();
        return out;
    }

    public static Relayed decode(byte[] bytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        // Java evaluates arguments left to right, so the reads run in field order; that order and
        // each length argument must match encode.
        Relayed r = new Relayed(buf.readByte(), buf.m_130136_(32), buf.m_130259_(),
                buf.m_130136_(64), buf.m_130136_(32767), buf.m_130136_(32767),
                buf.m_130136_(64));
        buf.release();
        return r;
    }

    /** Most recent encoded action (null if none captured). */
    @Nullable
    public static byte[] last() {
        return last;
    }

    /** Drop the captured payload. */
    public static void forget() {
        last = null;
    }
}
