package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.shop.StallDisplayBlockEntity;
import com.tortavik.bsp_core.shop.StallDisplayMenu;
import com.tortavik.bsp_core.shop.StallSkin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: apply one config change from the stall display GUI. The target is the
 *  menu's own block entity, and the sender must be an admin.
 *  Actions and their integer argument (ignored where unused):
 *  {@code INTERVAL} seconds 0-600 · {@code PIN} index into the menu's cards (negative = unpin) ·
 *  {@code SCALE} 0-300% · {@code HEIGHT} 0-400% · {@code RESET} scale/height/interval back to 0 ·
 *  {@code SHOP} index into the menu's shop list · {@code UNLINK} · {@code SKIN} skin index (wraps).
 *  Arguments are clamped; {@code SHOP} and {@code UNLINK} reopen the menu, the rest refresh the display. */
public record StallDisplayConfigPacket(Action action, int value) {

	public enum Action { INTERVAL, PIN, SCALE, HEIGHT, RESET, SHOP, UNLINK, SKIN }

	public static void encode(StallDisplayConfigPacket m, FriendlyByteBuf buf) {
		buf.m_130068_(m.action);
		buf.m_130130_(m.value);
	}

	public static StallDisplayConfigPacket decode(FriendlyByteBuf buf) {
		return new StallDisplayConfigPacket(buf.m_130066_(Action.class), buf.m_130242_());
	}

	/**
	 * The menu and admin checks run before queueing. A non-admin, or a player without this menu
	 * open, changes nothing, though the packet is still marked handled.
	 */
	public static void handle(StallDisplayConfigPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer player = ctx.get().getSender();
		if (player != null && player.f_36096_ instanceof StallDisplayMenu menu
				&& Admins.isAdmin(player)) {
			ctx.get().enqueueWork(() -> {
				// The block entity comes from the menu's position rather than the packet, so only
				// the display the player has open can be changed.
				BlockEntity be = player.m_9236_().m_7702_(menu.pos);
				if (!(be instanceof StallDisplayBlockEntity display)) {
					return;
				}
				switch (msg.action) {
					// The value is clamped, so 900 becomes 600 and -5 becomes 0.
					case INTERVAL -> display.intervalSec = Math.max(0, Math.min(600, msg.value));
					case PIN -> {
						if (msg.value < 0) {
							display.pin(null);
						} else if (msg.value < menu.cards.size() && menu.shopId.equals(display.shopId)) {
							// only pin from the menu's cards while they belong to the display's shop
							display.pin(menu.cards.get(msg.value));
						}
					}
					case SCALE -> display.scalePct = Math.max(0, Math.min(300, msg.value));
					case HEIGHT -> display.heightPct = Math.max(0, Math.min(400, msg.value));
					case RESET -> { display.scalePct = 0; display.heightPct = 0; display.intervalSec = 0; }
					case SHOP -> {
						// An out-of-range index links nothing, but the menu is still reopened.
						if (msg.value >= 0 && msg.value < menu.shops.size()) {
							display.linkShop(menu.shops.get(msg.value)[0]);
						}
						// the link changed, so reopen the menu for the new state
						player.m_6915_();
						StallDisplayMenu.open(player, display);
						// Returning here skips the refreshNow call below.
						return;
					}
					case UNLINK -> {
						display.unlink();
						player.m_6915_();
						StallDisplayMenu.open(player, display);
						return;
					}
					// floorMod keeps the index in range for any int, so -1 picks the last skin and
					// values past the end wrap back to the start.
					case SKIN -> display.setSkin(StallSkin.values()[Math.floorMod(msg.value,
							StallSkin.values().length)]);
				}
				// Every action except SHOP and UNLINK reaches this line.
				display.refreshNow();
			});
		}
		ctx.get().setPacketHandled(true);
	}
}
