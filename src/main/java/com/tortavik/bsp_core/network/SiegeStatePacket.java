/*
 * Carries two siege tick counters from server to client. encode writes activeTicks then
 * readyInTicks, and decode reads them in that same order as constructor arguments.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.SiegeClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: siege timers, in ticks. */
public record SiegeStatePacket(int activeTicks, int readyInTicks) {

	public static void encode(SiegeStatePacket msg, FriendlyByteBuf buf) {
		buf.m_130130_(msg.activeTicks);
		buf.m_130130_(msg.readyInTicks);
	}

	public static SiegeStatePacket decode(FriendlyByteBuf buf) {
		return new SiegeStatePacket(buf.m_130242_(), buf.m_130242_());
	}

	/**
	 * SiegeClient.receive is queued onto the main thread and runs only on the client dist.
	 */
	public static void handle(SiegeStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> SiegeClient.receive(msg)));
		ctx.get().setPacketHandled(true);
	}
}
