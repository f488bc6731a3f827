/*
 * Sends the shop search list to the client as a count followed by one fixed-order record per
 * entry. decode rebuilds the entries in that order, and handle queues ShopScreen.receiveTree on
 * the main thread on the client dist only.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ShopScreen;
import com.tortavik.bsp_core.shop.ShopSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the search list for the open shop — per entry the shop id, path, section,
 *  index, item, buy/sell prices, currency and whether it is locked for the viewer. */
public record ShopTreePacket(List<ShopSearch.Entry> entries) {

	public static void encode(ShopTreePacket m, FriendlyByteBuf buf) {
		buf.m_130130_(m.entries.size());
		for (ShopSearch.Entry e : m.entries) {
			buf.m_130072_(e.shop(), 32);
			buf.m_130072_(e.path(), 160);
			buf.m_130072_(e.section(), 64);
			buf.m_130130_(e.index());
			buf.m_130055_(e.stack());
			buf.writeLong(e.buy());
			buf.writeLong(e.sell());
			// Currency is shifted up by one on write and down by one on read, so -1 travels as 0
			// and comes back as -1, while 2 travels as 3.
			buf.m_130130_(e.currency() + 1);
			buf.writeBoolean(e.locked());
		}
	}

	public static ShopTreePacket decode(FriendlyByteBuf buf) {
		int n = buf.m_130242_();
		List<ShopSearch.Entry> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			// The string lengths 32, 160 and 64 match the ones encode uses for shop, path and
			// section.
			out.add(new ShopSearch.Entry(buf.m_130136_(32), buf.m_130136_(160), buf.m_130136_(64), buf.m_130242_(),
					buf.m_130267_(), buf.readLong(), buf.readLong(), buf.m_130242_() - 1, buf.readBoolean()));
		}
		return new ShopTreePacket(out);
	}

	public static void handle(ShopTreePacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ShopScreen.receiveTree(msg.entries())));
		ctx.get().setPacketHandled(true);
	}
}
