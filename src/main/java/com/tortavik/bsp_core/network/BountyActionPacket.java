/*
 * Sends a bounty-board action from client to server as an index into BountyScreens.Action, a
 * bounty id and a page, and hands them to BountyScreens.act for the sender.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.bounty.BountyScreens;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: act on a bounty from the board (place screen uses BountyPlacePacket). */
public record BountyActionPacket(int action, String id, int page) {
    public static void encode(BountyActionPacket m, FriendlyByteBuf b) {
        // id is passed through BSPNetwork.cut with the same 16 used by this write and by the read
        // in decode.
        b.m_130130_(m.action); b.m_130072_(BSPNetwork.cut(m.id, 16), 16); b.m_130130_(m.page);
    }

    public static BountyActionPacket decode(FriendlyByteBuf b) {
        return new BountyActionPacket(b.m_130242_(), b.m_130136_(16), b.m_130242_());
    }

    public static void handle(BountyActionPacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        var vals = BountyScreens.Action.values();
        // An index outside Action.values() is ignored, and the page is clamped to 0..3, so 7
        // becomes 3 and -2 becomes 0.
        if (sp != null && m.action >= 0 && m.action < vals.length)
            BountyScreens.act(sp, vals[m.action], m.id,
                    Math.max(0, Math.min(3, m.page)));
        ctx.get().setPacketHandled(true);
    }
}
