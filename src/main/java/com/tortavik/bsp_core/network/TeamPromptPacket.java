package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.PromptHud;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: a prompt for the HUD — a team invite, an alliance invite, or an
 *  {@code ALLY_BROKEN} notice that cannot be answered. With {@code clear} set, the prompt
 *  with the given id is removed. */
public record TeamPromptPacket(int id, boolean clear, int kind, UUID inviter, String inviterName,
							   String team, int colour, int members, int maxMembers,
							   String leader, String extra, int seconds) {

	public static final int TEAM_INVITE = 0;
	public static final int ALLY_INVITE = 1;
	public static final int ALLY_BROKEN = 2;

	// all fields besides the id are blank in the clear form
	public static TeamPromptPacket clear(int id) {
		return new TeamPromptPacket(id, true, TEAM_INVITE, new UUID(0L, 0L), "", "", 0, 0, 0, "", "", 0);
	}

	/** Whether the card accepts an answer — everything that isn't an {@code ALLY_BROKEN} notice. */
	public boolean answerable() {
		// Only ALLY_BROKEN is unanswerable. Any other kind value, including ones outside the three
		// constants, counts as answerable.
		return kind != ALLY_BROKEN;
	}

	/**
	 * Field order is the wire format and must match the order of decode's constructor arguments.
	 */
	public static void encode(TeamPromptPacket m, FriendlyByteBuf buf) {
		buf.m_130130_(m.id);
		buf.writeBoolean(m.clear);
		// kind and colour each go out as a single byte and come back signed. The kind constants 0
		// to 2 fit, but colour survives unchanged only within -128..127.
		buf.writeByte(m.kind);
		buf.m_130077_(m.inviter);
		buf.m_130070_(m.inviterName);
		buf.m_130070_(m.team);
		buf.writeByte(m.colour);
		buf.m_130130_(m.members);
		buf.m_130130_(m.maxMembers);
		buf.m_130070_(m.leader);
		buf.m_130070_(m.extra);
		buf.m_130130_(m.seconds);
	}

	public static TeamPromptPacket decode(FriendlyByteBuf buf) {
		return new TeamPromptPacket(buf.m_130242_(), buf.readBoolean(), buf.readByte(), buf.m_130259_(),
				buf.m_130277_(), buf.m_130277_(), buf.readByte(), buf.m_130242_(), buf.m_130242_(),
				buf.m_130277_(), buf.m_130277_(), buf.m_130242_());
	}

	/**
	 * The work is queued to the main thread and runs only on the client, so PromptHud never loads
	 * on a server.
	 */
	public static void handle(TeamPromptPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> PromptHud.receive(msg)));
		ctx.get().setPacketHandled(true);
	}
}
