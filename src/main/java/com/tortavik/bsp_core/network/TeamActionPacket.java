/*
 * Carries a team GUI action from client to server as an action, a text, a target UUID and an int,
 * and hands it to TeamActions.apply for the sending player. The three factories fill the fields an
 * action doesn't use with an empty string, NONE and 0, so packets built through them have a value
 * in every field.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.team.TeamActions;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a team GUI action, handed to {@link TeamActions} for the sending player. */
public record TeamActionPacket(Action action, String text, UUID target, int value) {

	public enum Action { VIEW, REFRESH, CREATE, INVITE, ACCEPT, DECLINE, LEAVE, KICK, TRANSFER,
		RENAME, RECOLOUR, DISBAND, PIN, POST, MARK_READ, CHAT_TOGGLE, TELEPORT,
		ALLY_CREATE, ALLY_INVITE, ALLY_ACCEPT, ALLY_DECLINE, ALLY_LEAVE, ALLY_PERK, ALLY_SHARE,
		ALLY_POST, ALLY_READ, ALLY_CHAT, ALLY_TELEPORT }

	public static final int ON = 256;

	private static final UUID NONE = new UUID(0L, 0L);

	public static TeamActionPacket of(Action action) {
		return new TeamActionPacket(action, "", NONE, 0);
	}

	public static TeamActionPacket text(Action action, String text, int value) {
		return new TeamActionPacket(action, text, NONE, value);
	}

	public static TeamActionPacket target(Action action, UUID target) {
		return new TeamActionPacket(action, "", target, 0);
	}

	public static void encode(TeamActionPacket m, FriendlyByteBuf buf) {
		buf.m_130068_(m.action);
		// The text limit of 512 is repeated in decode, and both must stay equal.
		buf.m_130072_(m.text, 512);
		buf.m_130077_(m.target);
		buf.m_130130_(m.value);
	}

	public static TeamActionPacket decode(FriendlyByteBuf buf) {
		return new TeamActionPacket(buf.m_130066_(Action.class), buf.m_130136_(512), buf.m_130259_(),
				buf.m_130242_());
	}

	/**
	 * apply is called directly in the handler rather than through enqueueWork. A packet with no
	 * sender player is dropped but still marked handled.
	 */
	public static void handle(TeamActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer player = ctx.get().getSender();
		if (player != null) {
			TeamActions.apply(player, msg);
		}
		ctx.get().setPacketHandled(true);
	}
}
