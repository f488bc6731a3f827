package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopMenu;
import com.tortavik.bsp_core.shop.ShopOpener;
import com.tortavik.bsp_core.shop.ShopSearch;
import com.tortavik.bsp_core.shop.Shops;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a jump from the shop search overlay. An empty {@code shop} asks for the search
 *  tree of the open shop; otherwise the shop (by id, checked against the open shop) to open at the
 *  page holding {@code index}. A request that can't be found re-syncs the current page with a notice. */
public record ShopSearchPacket(String shop, int index) {

	public static void encode(ShopSearchPacket m, FriendlyByteBuf buf) {
		buf.m_130072_(m.shop, 32);
		buf.m_130130_(m.index);
	}

	public static ShopSearchPacket decode(FriendlyByteBuf buf) {
		return new ShopSearchPacket(buf.m_130136_(32), buf.m_130242_());
	}

	/**
	 * A player without a shop menu open gets no reply at all, but the packet is still marked
	 * handled.
	 */
	public static void handle(ShopSearchPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer player = ctx.get().getSender();
		if (player != null && player.f_36096_ instanceof ShopMenu menu) {
			ctx.get().enqueueWork(() -> {
				// The open shop is looked up by the menu's id. If it no longer exists, the request
				// is dropped silently.
				Shop top = Shops.ledger(player.f_8924_).shop(menu.shopId);
				if (top == null) {
					return;
				}
				if (msg.shop.isEmpty()) {
					// send the search tree for the open shop
					BSPNetwork.sendTo(player, new ShopTreePacket(ShopSearch.tree(player.f_8924_, top, player)));
					return;
				}
				Shop target = Shops.ledger(player.f_8924_).shop(msg.shop);
				if (target == null || !ShopSearch.findable(player.f_8924_, top, target, msg.index, player)) {
					// missing, or not reachable from the open shop for this player
					ShopOpener.sync(player, menu, menu.page, "search_gone", null);
					return;
				}
				// The page is worked out against the target shop and the requested index before
				// any reopen happens.
				int page = ShopSearch.pageOf(player.f_8924_, target, player, msg.index);
				if (target == top) {
					ShopOpener.sync(player, menu, page, "", null);
				} else {
					// open the target shop, then move the newly opened menu to the found page
					ShopOpener.open(player, target, menu.at, menu.remote, menu.hours, menu.test);
					// Opening may leave a different container in place, so the new menu is
					// type-checked before it is synced.
					if (player.f_36096_ instanceof ShopMenu opened) {
						ShopOpener.sync(player, opened, page, "", null);
					}
				}
			});
		}
		ctx.get().setPacketHandled(true);
	}
}
