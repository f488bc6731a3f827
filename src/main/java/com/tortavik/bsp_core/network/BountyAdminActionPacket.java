/*
 * Carries one admin edit of the bounty board from client to server and passes the decoded record,
 * with the sender, to AdminBounty.handle. The action is sent as a plain int from the constants
 * below. of builds the short form, which sets only action, id and addMs. The long and tier fields
 * are shifted or clamped on the way out so that decode can restore them.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.admin.AdminBounty;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: an admin bounty-board edit. */
public record BountyAdminActionPacket(int action, String id, long addMs,
                                       String targetName, int coinTier, long amount,
                                       long bonus, long bonusWithinMs, long durationMs,
                                       String notes) {
    /**
     * These travel as the plain action int; nothing in this record checks that a received int is
     * one of them.
     */
    public static final int REFRESH = 0, REMOVE = 1, REMOVE_NO_REFUND = 2, EXTEND = 3,
            BLANK = 4, ADD = 5;

    /** Small actions name a bounty by id + ms; longs default to "not used". */
    public static BountyAdminActionPacket of(int action, String id, long addMs) {
        // coinTier -1 and empty strings fill the unused fields; the -1 survives the +1 shift in
        // encode.
        return new BountyAdminActionPacket(action, id, addMs, "", -1, 0, 0, 0, 0, "");
    }

    public static void encode(BountyAdminActionPacket m, FriendlyByteBuf buf) {
        buf.m_130130_(m.action);
        buf.m_130072_(BSPNetwork.cut(m.id, 16), 16);
        // Negative longs are sent as 0, so a record encoded here never decodes with a negative
        // long.
        buf.m_130103_(Math.max(0, m.addMs));
        buf.m_130072_(BSPNetwork.cut(m.targetName, 16), 16);
        // Shifted by one so that -1 goes as 0, and decode subtracts 1 again; tier 2 goes as 3 and
        // comes back as 2.
        buf.m_130130_(m.coinTier + 1);
        buf.m_130103_(Math.max(0, m.amount));
        buf.m_130103_(Math.max(0, m.bonus));
        buf.m_130103_(Math.max(0, m.bonusWithinMs));
        buf.m_130103_(Math.max(0, m.durationMs));
        buf.m_130072_(BSPNetwork.cut(m.notes, 1000), 1000);
    }

    public static BountyAdminActionPacket decode(FriendlyByteBuf buf) {
        return new BountyAdminActionPacket(buf.m_130242_(), buf.m_130136_(16),
                buf.m_130258_(), buf.m_130136_(16), buf.m_130242_() - 1,
                buf.m_130258_(), buf.m_130258_(), buf.m_130258_(), buf.m_130258_(),
                buf.m_130136_(1000));
    }

    public static void handle(BountyAdminActionPacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        if (sp != null) AdminBounty.handle(sp, m);
        ctx.get().setPacketHandled(true);
    }
}
