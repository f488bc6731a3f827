package com.tortavik.bsp_core.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** One listing: a set of item stacks offered for money. */
public final class MarketLot {
	/**
	 * Lots are built in the constructor and by load, and nothing here changes them afterwards.
	 */
	public final String id;
	public final UUID seller;
	public final String sellerName;
	/**
	 * Unmodifiable. items() hands out new lists, so a caller can never change what the lot holds.
	 */
	private final List<ItemStack> items;
	public final long price;
	public final long listedMs;
	public final long endsMs;
	public final String server;
	// Built on first use.
	private List<ItemStack> pictures;
	// The seller and every item name in one lowercase string, so a search is a
	// substring test instead of a walk over every item.
	private String searchText;

	public MarketLot(String id, UUID seller, String sellerName, List<ItemStack> items, long price,
			long listedMs, long endsMs, String server) {
		this.id = id;
		this.seller = seller;
		this.sellerName = sellerName;
		List<ItemStack> copy = new ArrayList<>();
		// Stacks for which m_41619_ is true are dropped, so stacks() can be smaller than the list
		// passed in.
		for (ItemStack s : items) if (!s.m_41619_()) copy.add(s.m_41777_());
		this.items = Collections.unmodifiableList(copy);
		this.price = price;
		this.listedMs = listedMs;
		this.endsMs = endsMs;
		this.server = server;
	}

	/** One picture per stack, in the order of {@link #items()}. */
	public List<ItemStack> pictures() {
		// Built once. Every later call returns the same unmodifiable list.
		if (pictures == null) {
			List<ItemStack> out = new ArrayList<>(items.size());
			items.forEach(s -> out.add(ItemPicture.of(s)));
			pictures = Collections.unmodifiableList(out);
		}
		return pictures;
	}

	/**
	 * Whether {@code query} (already lowercase) is in the seller's name or any item's
	 * name. The names are joined once, on the first test.
	 */
	public boolean matches(String query) {
		// The names are read once. The newline between them stops a query from matching across two
		// names.
		if (searchText == null) {
			StringBuilder b = new StringBuilder(sellerName.toLowerCase(Locale.ROOT));
			items.forEach(s -> b.append('\n').append(s.m_41786_().getString().toLowerCase(Locale.ROOT)));
			searchText = b.toString();
		}
		// An empty query is contained in any string, so it matches every lot.
		return searchText.contains(query);
	}

	public List<ItemStack> items() {
		// A new mutable list on each call. Changing it leaves the lot as it was.
		List<ItemStack> out = new ArrayList<>(items.size());
		items.forEach(s -> out.add(s.m_41777_()));
		return out;
	}

	public int stacks() {
		return items.size();
	}

	public boolean endedBy(long now) {
		// At exactly endsMs the lot has already ended.
		return now >= endsMs;
	}

	/** A short label: "Golden Sword", "16 Oak Log" or "16 Oak Log +2 more". */
	public String describe() {
		if (items.isEmpty()) return "an empty lot";
		ItemStack first = items.get(0);
		// The count shows only when it is above 1: one sword gives "Golden Sword", and 16 logs
		// plus two other stacks give "16 Oak Log +2 more".
		String s = (first.m_41613_() > 1 ? first.m_41613_() + " " : "") + first.m_41786_().getString();
		return items.size() > 1 ? s + " +" + (items.size() - 1) + " more" : s;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("Id", id);
		tag.m_128362_("Seller", seller);
		tag.m_128359_("SellerName", sellerName);
		ListTag list = new ListTag();
		items.forEach(s -> list.add(s.m_41739_(new CompoundTag())));
		tag.m_128365_("Items", list);
		tag.m_128356_("Price", price);
		tag.m_128356_("Listed", listedMs);
		tag.m_128356_("Ends", endsMs);
		tag.m_128359_("Server", server);
		return tag;
	}

	/**
	 * This must read the same keys that save writes.
	 */
	public static MarketLot load(CompoundTag tag) {
		List<ItemStack> items = new ArrayList<>();
		ListTag list = tag.m_128437_("Items", 10);
		for (int i = 0; i < list.size(); i++) items.add(ItemStack.m_41712_(list.m_128728_(i)));
		// The loaded stacks pass through the constructor's filter again.
		return new MarketLot(tag.m_128461_("Id"), tag.m_128342_("Seller"), tag.m_128461_("SellerName"),
				items, tag.m_128454_("Price"), tag.m_128454_("Listed"), tag.m_128454_("Ends"), tag.m_128461_("Server"));
	}
}
