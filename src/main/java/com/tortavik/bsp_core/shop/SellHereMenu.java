package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.compat.InventorySyncPlaceholders;
import com.tortavik.bsp_core.registry.ModMenus;
import com.tortavik.bsp_core.totem.TotemInventories;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * The deposit screen ({@link ModMenus#SELL_HERE}). Items placed in the grid
 * are matched to {@code sellable} cards of the shop and sold, limited by what
 * each card can still take ({@link Shops#sellLeft}); everything not sold goes
 * back to the player.
 */
public class SellHereMenu extends AbstractContainerMenu {
	/**
	 * The grid is laid out as 2 rows of 7 (i % 7, i / 7). It occupies menu slots 0..13, and the
	 * player inventory follows from 14.
	 */
	public static final int GRID = 14;

	public static final int WIDTH = 300;
	public static final int SLOT_X = 24;
	public static final int SLOT_Y = 40;
	public static final int INV_X = 24;
	public static final int INV_Y = 132;
	public static final int HEIGHT = 214;

	public final String shopId;
	/** The block the menu was opened at — distance checked — or null when not bound to a block. */
	@Nullable
	public final BlockPos at;
	/** Whether the menu was opened remotely. */
	public final boolean remote;
	@Nullable
	public final OpenHours hours;
	public final ItemStackHandler grid = new ItemStackHandler(GRID) {
		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			// Totems cannot be deposited.
			return !TotemInventories.isTotem(stack);
		}
	};
	/** Result of the last sale (server-side only): lots sold and the amount paid. */
	public int lots;
	public long total;
	/** Some lots could not be sold in full during the last sale. */
	public boolean capped;
	/** The shop's name. */
	public String name = "";

	private final UUID player;
	private final Player user;

	public SellHereMenu(int id, Inventory inv, String shopId, @Nullable BlockPos at, boolean remote,
						@Nullable OpenHours hours) {
		super(ModMenus.SELL_HERE.get(), id);
		this.shopId = shopId;
		this.at = at;
		this.remote = remote;
		this.hours = hours;
		this.player = inv.f_35978_.m_20148_();
		this.user = inv.f_35978_;
		for (int i = 0; i < GRID; i++) {
			this.m_38897_(new SlotItemHandler(this.grid, i, SLOT_X + 1 + (i % 7) * 18, SLOT_Y + 1 + (i / 7) * 18));
		}
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Main inventory slots 9..35 come first, then the hotbar 0..8 in its own row 58
				// pixels below. The quick-move code depends on the grid being first.
				this.m_38897_(new Slot(inv, col + row * 9 + 9, INV_X + 1 + col * 18, INV_Y + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			this.m_38897_(new Slot(inv, col, INV_X + 1 + col * 18, INV_Y + 58));
		}
	}

	@Override
	public ItemStack m_7648_(Player player, int index) {
		Slot slot = this.f_38839_.get(index);
		if (!slot.m_6657_()) {
			return ItemStack.f_41583_;
		}
		ItemStack stack = slot.m_7993_();
		ItemStack original = stack.m_41777_();
		if (index < GRID) {
			// Shift-click from the grid fills the player slots from the end; from the player it
			// goes into the grid.
			if (!this.m_38903_(stack, GRID, this.f_38839_.size(), true)) {
				return ItemStack.f_41583_;
			}
		} else if (!this.m_38903_(stack, 0, GRID, false)) {
			return ItemStack.f_41583_;
		}
		if (stack.m_41619_()) {
			slot.m_5852_(ItemStack.f_41583_);
		} else {
			slot.m_6654_();
		}
		return original;
	}

	@Override
	public boolean m_6875_(Player player) {
		// 64.0 is a squared distance, so the player must stay within 8 blocks of the block centre.
		// With no block there is no distance check.
		return this.at == null || player.m_20275_(this.at.m_123341_() + 0.5, this.at.m_123342_() + 0.5, this.at.m_123343_() + 0.5) < 64.0;
	}

	/**
	 * What a sale would pay right now, computed from the live grid: the lots
	 * and the summed price, with the same limits as {@link #sellAll}.
	 */
	public long[] quote(MinecraftServer server, Shop shop, long now) {
		long lots = 0, pieces = 0;
		Map<Integer, Integer> room = new HashMap<>();
		List<Integer> shown = shown(server, shop, now);
		for (int i = 0; i < GRID; i++) {
			ItemStack s = this.grid.getStackInSlot(i);
			int index = s.m_41619_() ? -1 : match(shop, s, shown, user);
			if (index >= 0) {
				// Only whole lots count and the remainder stays in the slot: with a card stack of
				// 16, a slot of 40 gives 2 lots and 8 left over.
				int n = take(server, shop, index, s.m_41613_() / shop.item(index).stack.m_41613_(), room, now);
				lots += n;
				pieces += n * Shops.price(shop, shop.item(index), false, now);
			}
		}
		return new long[]{lots, pieces};
	}

	/**
	 * The cards currently shown by a rotating shop — null on other shops, where
	 * every card counts.
	 */
	@Nullable
	private static List<Integer> shown(MinecraftServer server, Shop shop, long now) {
		return shop.kind == Shop.Kind.ROTATING ? Shops.visible(server, shop, now) : null;
	}

	/**
	 * How many of the wanted lots the card can still take. The room left per
	 * card comes from {@link Shops#sellLeft} once and is then tracked in
	 * {@code room} for this pass; a negative value means no limit.
	 */
	private int take(MinecraftServer server, Shop shop, int index, int want, Map<Integer, Integer> room, long now) {
		// sellLeft is asked once per card per pass, so several slots matching the same card share
		// one limit. With 3 left, a first slot taking 2 leaves 1 for the next.
		int left = room.computeIfAbsent(index, k -> Shops.sellLeft(server, shop, k, this.player, now));
		// A negative room means no limit, and it is never decremented.
		int n = left < 0 ? want : Math.min(want, left);
		if (left >= 0) {
			room.put(index, left - n);
		}
		return n;
	}

	/**
	 * The first sellable, shown card paying in the default currency that
	 * {@code sells} the stack and isn't locked for the user — exact-item cards
	 * before match-item cards — or -1 if none.
	 */
	private static int match(Shop shop, ItemStack s, @Nullable List<Integer> shown, Player user) {
		// Buy-only shops and placeholder stacks never match any card.
		if (shop.buyOnly || InventorySyncPlaceholders.is(s)) {
			return -1;
		}
		List<ShopItem> all = shop.all();
		for (int i = 0; i < all.size(); i++) {
			ShopItem it = all.get(i);
			// Exact-item cards are searched in a full first pass, so they win over any match-item
			// card regardless of list position.
			if (!it.matchItem && it.sellable() && !it.hidden && it.currency < 0 && (shown == null || shown.contains(i))
					&& Shops.sells(shop, i, s) && Shops.lock(shop, i, user) == null) return i;
		}
		for (int i = 0; i < all.size(); i++) {
			ShopItem it = all.get(i);
			if (it.matchItem && it.sellable() && !it.hidden && it.currency < 0 && (shown == null || shown.contains(i))
					&& Shops.sells(shop, i, s) && Shops.lock(shop, i, user) == null) return i;
		}
		return -1;
	}

	/** Sells the grid's contents without a completion hook. */
	public void sellAll(ServerPlayer player) {
		sellAll(player, () -> {});
	}

	/** {@link #sellAll} with a completion hook, run once the sale is done. */
	public void sellAll(ServerPlayer player, Runnable done) {
		Shop shop = Shops.ledger(player.f_8924_).shop(this.shopId);
		long now = Shops.now();
		// With shared counts the items are sold through the player's inventory.
		if (shop != null && Shops.sharedCounts()) {
			sellThroughInventory(player, shop, now, done);
			return;
		}
		long paid = 0;
		int lots = 0;
		boolean held = false;
		// Each card is paid out as its own bank entry.
		Map<Integer, long[]> perCard = new LinkedHashMap<>();
		// Missing, switched off or outside the shop's hours: everything goes back.
		if (shop != null && !Shops.off(player.f_8924_, shop)
				&& (this.hours == null || this.hours.isOpen(player.m_9236_()))) {
			Map<Integer, Integer> room = new HashMap<>();
			List<Integer> shown = shown(player.f_8924_, shop, now);
			for (int i = 0; i < GRID; i++) {
				ItemStack s = this.grid.getStackInSlot(i);
				int index = s.m_41619_() ? -1 : match(shop, s, shown, this.user);
				if (index >= 0) {
					ShopItem it = shop.item(index);
					int want = s.m_41613_() / it.stack.m_41613_();
					int n = take(player.f_8924_, shop, index, want, room, now);
					// This is also set when the card took nothing at all (n == 0).
					held |= n < want; // the card couldn't take everything
					if (n > 0) {
						// The sold part is removed before the return loop below, so only unsold
						// items go back.
						s.m_41774_(n * it.stack.m_41613_());
						this.grid.setStackInSlot(i, s);
						Shops.hold(player.f_8924_, shop, index, player.m_20148_(), true, n, now, got -> {});
						paid += n * Shops.price(shop, it, false, now);
						lots += n;
						long[] c = perCard.computeIfAbsent(index, k -> new long[2]);
						c[0] += (long) n * it.stack.m_41613_();
						c[1] += n * Shops.price(shop, it, false, now);
					}
				}
			}
		}
		// Whatever the inventory can't hold is dropped at the player. The slot is then cleared so
		// nothing is returned twice.
		for (int i = 0; i < GRID; i++) {
			ItemStack s = this.grid.getStackInSlot(i);
			if (!s.m_41619_()) {
				if (!player.m_150109_().m_36054_(s)) {
					player.m_36176_(s, false);
				}
				this.grid.setStackInSlot(i, ItemStack.f_41583_);
			}
		}
		if (shop != null) {
			for (var e : perCard.entrySet()) {
				ShopItem it = shop.item(e.getKey());
				// Cards with a zero total get no bank entry. Each entry's text is the piece count
				// and the item name.
				if (e.getValue()[1] > 0) {
					Bank.give(player.f_8924_, player.m_20148_(), e.getValue()[1], BankTransaction.Type.SOLD, shop.name, (e.getValue()[0]) + " " + it.stack.m_41786_().getString(), shop.id, Shops.itemId(it), r -> {});
				}
			}
		}
		// The results are written only after payment, and the completion hook reads them.
		this.lots = lots;
		this.total = paid;
		this.capped = held;
		done.run();
	}

	/**
	 * Returns every grid item to the player's inventory, then sells the
	 * matched lots through {@link Shops#sell}, one card after another.
	 */
	private void sellThroughInventory(
			ServerPlayer player,
			Shop shop,
			long now,
			Runnable done) {
		// Lots for the same card are summed across slots. Insertion order keeps cards sold in the
		// order first seen.
		Map<Integer, Integer> wanted = new LinkedHashMap<>();
		boolean open = !Shops.off(player.f_8924_, shop)
			&& (this.hours == null || this.hours.isOpen(player.m_9236_()));
		List<Integer> shown = shown(player.f_8924_, shop, now);
		for (int i = 0; i < GRID; i++) {
			ItemStack s = this.grid.getStackInSlot(i);
			// A closed or switched-off shop matches nothing, so everything just goes back.
			int index = !s.m_41619_() && open ? match(shop, s, shown, this.user) : -1;
			if (index >= 0) {
				wanted.merge(
					index,
					s.m_41613_() / shop.item(index).stack.m_41613_(),
					Integer::sum);
			}
			// Every item goes back to the inventory first, because Shops.sell takes the lots from
			// there.
			if (!s.m_41619_()) {
				if (!player.m_150109_().m_36054_(s)) {
					player.m_36176_(s, false);
				}
				this.grid.setStackInSlot(i, ItemStack.f_41583_);
			}
		}
		// The results are reset here because the sell callbacks only add to them.
		this.lots = 0;
		this.total = 0;
		this.capped = false;
		sellNext(player, shop, List.copyOf(wanted.entrySet()), 0, done);
	}

	/** Sells the card at {@code at}, then the next; stops early once the shop is gone. */
	private void sellNext(
			ServerPlayer player,
			Shop shop,
			List<Map.Entry<Integer, Integer>> cards,
			int at,
			Runnable done) {
		if (at >= cards.size()) {
			done.run();
			return;
		}
		Map.Entry<Integer, Integer> card = cards.get(at);
		// A card whose slots held less than one lot is skipped.
		if (card.getValue() <= 0) {
			sellNext(player, shop, cards, at + 1, done);
			return;
		}
		Shops.sell(
			player.f_8924_,
			player,
			shop,
			card.getKey(),
			card.getValue(),
			false,
			o -> {
				if (o.ok()) {
					this.lots += o.lots();
					this.total += o.amount();
				}
				// These outcome keys mean the card took less than asked, which sets the capped
				// message.
				this.capped |= o.key().equals("sold_capped")
					|| o.key().equals("sell_full")
					|| o.key().equals("counts_unreachable");
				sellNext(
					player,
					shop,
					cards,
					o.key().equals("gone") ? cards.size() : at + 1,
					done);
			});
	}

	/**
	 * Sells the grid when the shop exists and counts aren't shared; otherwise
	 * returns everything to the player unsold.
	 */
	public void leaving(ServerPlayer player) {
		Shop shop = Shops.ledger(player.f_8924_).shop(this.shopId);
		// With shared counts, leaving never sells; the grid is only emptied back to the player.
		if (shop != null && !Shops.sharedCounts()) {
			sellAll(player);
			return;
		}
		for (int i = 0; i < GRID; i++) {
			ItemStack s = this.grid.getStackInSlot(i);
			if (!s.m_41619_()) {
				if (!player.m_150109_().m_36054_(s)) {
					player.m_36176_(s, false);
				}
				this.grid.setStackInSlot(i, ItemStack.f_41583_);
			}
		}
	}

	/** True when the shop is missing or switched off. */
	public boolean closedForChanges(MinecraftServer server) {
		Shop shop = Shops.ledger(server).shop(this.shopId);
		return shop == null || Shops.off(server, shop);
	}

	/** Closing sells what qualifies, returns the rest and reports the result. */
	@Override
	public void m_6877_(Player player) {
		super.m_6877_(player);
		if (player instanceof ServerPlayer sp) {
			// The message is sent from the completion hook, so it reflects the totals after every
			// asynchronous sale has reported.
			sellAll(sp, () -> {
				if (this.lots > 0) {
					sp.m_5661_(Component.m_237110_(
							"message.bsp_core.shop.sold_all",
							new Object[]{this.lots, Bank.format(this.total), Bank.format(Bank.pieces(sp.f_8924_, sp.m_20148_()))})
							.m_130940_(ChatFormatting.GOLD), false);
				}
				if (this.capped) {
					sp.m_5661_(Component.m_237115_("message.bsp_core.shop.sell_here_capped")
							.m_130940_(ChatFormatting.YELLOW), false);
				}
			});
		}
	}
}
