/*
 * Serializes a snapshot of the open shop for the client and rebuilds it there. encode writes the
 * header fields, a count-prefixed list of cards (each with an optional lock), the search flag,
 * then a message key and its arguments; decode reads the same fields back in the same order, and
 * handle passes the result to ShopScreen.receive. A field added to one method must be added at the
 * same position in the other, or every later read is misaligned.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ShopScreen;
import com.tortavik.bsp_core.shop.Requirement;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: a snapshot of the open shop. */
public record ShopDataPacket(String name, String path, Shop.Kind kind, boolean buyOnly, boolean open,
							 boolean admin, int offerPercent, long offerEnd, long rotatesIn,
							 int page, int pages, int columns, int rows, long balance,
							 String opensAt, int untilOpen, List<ShopMenu.Card> cards,
							 String messageKey, String[] messageArgs, boolean searchable) {

	/**
	 * Each string field is written with a length argument (64, 128 or 32) that decode repeats for
	 * the same field, so the two have to change together.
	 */
	public static void encode(ShopDataPacket m, FriendlyByteBuf buf) {
		buf.m_130072_(m.name, 64);
		buf.m_130072_(m.path, 128);
		buf.m_130068_(m.kind);
		buf.writeBoolean(m.buyOnly);
		buf.writeBoolean(m.open);
		buf.writeBoolean(m.admin);
		buf.m_130130_(m.offerPercent);
		buf.writeLong(m.offerEnd);
		buf.writeLong(m.rotatesIn);
		buf.m_130130_(m.page);
		buf.m_130130_(m.pages);
		buf.m_130130_(m.columns);
		buf.m_130130_(m.rows);
		buf.writeLong(m.balance);
		buf.m_130072_(m.opensAt, 32);
		buf.m_130130_(m.untilOpen);
		buf.m_130130_(m.cards.size());
		for (ShopMenu.Card c : m.cards) {
			buf.m_130130_(c.index());
			buf.m_130055_(c.stack());
			buf.writeLong(c.buy());
			buf.writeLong(c.sell());
			buf.m_130130_(c.currency() + 1); // offset so a currency of -1 is sent as a non-negative varint
			c.stock().write(buf);
			c.selling().write(buf);
			buf.writeBoolean(c.instant());
			buf.m_130072_(c.section(), 32);
			buf.m_130072_(c.sectionName(), 64);
			buf.writeBoolean(c.anyData());
			buf.m_130130_(c.note().size());
			c.note().forEach(l -> buf.m_130072_(l, 128));
			// A presence flag comes before the lock, so a card without a lock costs a single
			// boolean, and decode reads the five lock fields only when the flag is true.
			buf.writeBoolean(c.lock() != null);
			if (c.lock() != null) {
				buf.writeBoolean(c.lock().permission());
				buf.m_130072_(c.lock().node(), 128);
				buf.m_130130_(c.lock().hours());
				buf.m_130103_(c.lock().playedMinutes());
				buf.m_130072_(c.lock().reason(), 64);
			}
		}
		buf.writeBoolean(m.searchable); // whether the search tab is offered
		buf.m_130072_(m.messageKey, 64);
		buf.m_130130_(m.messageArgs.length);
		for (String arg : m.messageArgs) {
			buf.m_130072_(arg, 64);
		}
	}

	public static ShopDataPacket decode(FriendlyByteBuf buf) {
		String name = buf.m_130136_(64);
		String path = buf.m_130136_(128);
		Shop.Kind kind = buf.m_130066_(Shop.Kind.class);
		boolean buyOnly = buf.readBoolean();
		boolean open = buf.readBoolean();
		boolean admin = buf.readBoolean();
		int offer = buf.m_130242_();
		long offerEnd = buf.readLong();
		long rotatesIn = buf.readLong();
		int page = buf.m_130242_();
		int pages = buf.m_130242_();
		int columns = buf.m_130242_();
		int rows = buf.m_130242_();
		long balance = buf.readLong();
		String opensAt = buf.m_130136_(32);
		int until = buf.m_130242_();
		int n = buf.m_130242_();
		List<ShopMenu.Card> cards = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			// Java evaluates these constructor arguments left to right, so the reads follow
			// encode's write order. The currency read subtracts the 1 added on write, and the last
			// Lock argument is always false because it is never sent.
			cards.add(new ShopMenu.Card(buf.m_130242_(), buf.m_130267_(), buf.readLong(), buf.readLong(),
					buf.m_130242_() - 1, ShopMenu.Limit.read(buf), ShopMenu.Limit.read(buf), buf.readBoolean(),
					buf.m_130136_(32), buf.m_130136_(64), buf.readBoolean(), readNote(buf),
					buf.readBoolean()
							? new Requirement.Lock(buf.readBoolean(), buf.m_130136_(128), buf.m_130242_(),
							buf.m_130258_(), buf.m_130136_(64), false) : null));
		}
		// searchable is the last record component but travels between the cards and the message
		// key, so decode reads it here rather than at the end.
		boolean searchable = buf.readBoolean();
		String key = buf.m_130136_(64);
		String[] args = new String[buf.m_130242_()];
		for (int i = 0; i < args.length; i++) {
			args[i] = buf.m_130136_(64);
		}
		return new ShopDataPacket(name, path, kind, buyOnly, open, admin, offer, offerEnd, rotatesIn,
				page, pages, columns, rows, balance, opensAt, until, cards, key, args, searchable);
	}

	/**
	 * Keeps the smaller of the sent count and 3, so at most three note lines are returned: a count
	 * of 2 yields two lines, and a count of 0 yields an empty list.
	 */
	private static List<String> readNote(FriendlyByteBuf buf) {
		int n = Math.min(3, buf.m_130242_());
		List<String> note = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			note.add(buf.m_130136_(128));
		}
		return note;
	}

	/**
	 * enqueueWork runs the update on the main thread, and the Dist.CLIENT guard means ShopScreen
	 * is only reached on the client side.
	 */
	public static void handle(ShopDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ShopScreen.receive(msg)));
		ctx.get().setPacketHandled(true);
	}
}
