/*
 * Carries one tracker action from client to server: an action code, a short id, a text field and
 * an NBT layout. encode and decode mirror each other field for field. handle passes the decoded
 * packet and its sender to TrackerActions.handle, which decides what the action does.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.tracking.TrackerActions;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the holder acting on their tracker. The server decides what, if anything,
 * comes of it.
 */
public record TrackerActionPacket(int action, String id, String text, CompoundTag layout) {

    /**
     * Action codes carried in the action int; the server side interprets them.
     */
    public static final int RENAME        = 0;
    public static final int UNTAG         = 1;
    public static final int BUY_SLOT      = 2;
    public static final int UNLOCK_REMOTE = 3;
    public static final int LAYOUT        = 4;
    /** Operates the tracked block named by {@code id}. */
    public static final int OPERATE       = 5;

    public static void encode(TrackerActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.action);
        // id and text pass through BSPNetwork.cut with the same limits decode reads with, 16 and
        // 64, so both sides must change together.
        buf.m_130072_(BSPNetwork.cut(msg.id, 16), 16);
        buf.m_130072_(BSPNetwork.cut(msg.text, 64), 64);
        buf.m_130079_(msg.layout);
    }

    public static TrackerActionPacket decode(FriendlyByteBuf buf) {
        int action = buf.m_130242_();
        String id = buf.m_130136_(16);
        String text = buf.m_130136_(64);
        CompoundTag layout = buf.m_130260_();
        // A missing layout decodes as an empty CompoundTag, so the handler never receives null
        // there.
        return new TrackerActionPacket(action, id, text, layout == null ? new CompoundTag() : layout);
    }

    public static void handle(TrackerActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // A packet with no sending player is dropped, but it is still marked handled.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) TrackerActions.handle(player, msg);
        ctx.get().setPacketHandled(true);
    }
}
