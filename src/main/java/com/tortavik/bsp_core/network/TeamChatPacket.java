package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.TeamChatBadge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: team chat state for the chat badge — {@code on} whether it is active,
 *  {@code ally} whether the alliance channel is selected, {@code colour} the badge colour,
 *  and {@code team} the name shown. */
public record TeamChatPacket(boolean on, boolean ally, int colour, String team) {

	public static void encode(TeamChatPacket m, FriendlyByteBuf buf) {
		buf.writeBoolean(m.on);
		buf.writeBoolean(m.ally);
		// Only the low eight bits of colour are sent, and decode reads them back signed. A colour
		// therefore round-trips unchanged only within -128..127.
		buf.writeByte(m.colour);
		buf.m_130070_(m.team);
	}

	public static TeamChatPacket decode(FriendlyByteBuf buf) {
		return new TeamChatPacket(buf.readBoolean(), buf.readBoolean(), buf.readByte(), buf.m_130277_());
	}

	/**
	 * The work is queued to the main thread and runs only on the client, so TeamChatBadge stays
	 * off servers.
	 */
	public static void handle(TeamChatPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> TeamChatBadge.receive(msg)));
		ctx.get().setPacketHandled(true);
	}
}
