/*
 * Carries either a player search or a full bounty request from the compose screen to the server,
 * with the search flag choosing which. Both forms share one layout, so search fills the unused
 * fields with fixed values. handle sends searches to BountyScreens.players with targetName as the
 * query, and everything else to BountyScreens.place as a Bounties.Ask.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.BountyScreens;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: search again, or post the bounty from the compose screen. */
public record BountyPlacePacket(boolean search, UUID target, String targetName,
                                 int coinTier, long amount, long bonus,
                                 long bonusWithinMs, long durationMs, String notes) {
    public static BountyPlacePacket search(String text) {
        // target must be non-null because encode always writes it; on the server a search reads
        // only targetName.
        return new BountyPlacePacket(true, new UUID(0, 0), text, -1, 0, 0, 0, 0, "");
    }

    public static void encode(BountyPlacePacket m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.search);
        buf.m_130077_(m.target);
        buf.m_130072_(BSPNetwork.cut(m.targetName, 16), 16);
        buf.m_130130_(m.coinTier + 1);                // -1 → 0
        // Negative longs go as 0, so amount, bonus, bonusWithinMs and durationMs never decode
        // negative from this encoder.
        buf.m_130103_(Math.max(0, m.amount));
        buf.m_130103_(Math.max(0, m.bonus));
        buf.m_130103_(Math.max(0, m.bonusWithinMs));
        buf.m_130103_(Math.max(0, m.durationMs));
        buf.m_130072_(BSPNetwork.cut(m.notes, 1000), 1000);
    }

    /**
     * Fields are read back in exactly the order encode wrote them, with 1 taken off the tier to
     * undo the shift.
     */
    public static BountyPlacePacket decode(FriendlyByteBuf buf) {
        return new BountyPlacePacket(buf.readBoolean(), buf.m_130259_(),
                buf.m_130136_(16), buf.m_130242_() - 1, buf.m_130258_(),
                buf.m_130258_(), buf.m_130258_(), buf.m_130258_(),
                buf.m_130136_(1000));
    }

    public static void handle(BountyPlacePacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        if (sp != null) {
            if (m.search) {
                BountyScreens.players(sp, m.targetName);
            } else {
                // No field is checked here; the decoded values go into the Ask as received.
                BountyScreens.place(sp, new Bounties.Ask(m.target, m.targetName,
                        m.coinTier, m.amount, m.bonus, m.bonusWithinMs,
                        m.durationMs, m.notes));
            }
        }
        ctx.get().setPacketHandled(true);
    }
}
