/*
 * Packs the outcome of a market action for the menu: whether it worked, a result key, the lot if
 * any, and the items involved; every factory here sets count to zero.
 */
package com.tortavik.bsp_core.market;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/** What happened when a lot was bought / listed / closed, for the menu. */
public record MarketResult(boolean ok, String key, @Nullable MarketLot lot, List<ItemStack> items, int count) {
	public static MarketResult ok(@Nullable MarketLot lot, List<ItemStack> items) {
		return new MarketResult(true, "ok", lot, items, 0);
	}

	/**
	 * A failure never carries a lot; giveBack holds the stacks to return.
	 */
	public static MarketResult fail(String key, List<ItemStack> giveBack) {
		return new MarketResult(false, key, null, giveBack, 0);
	}

	/**
	 * Returns nothing, so the items are an empty, immutable list.
	 */
	public static MarketResult fail(String key) {
		return fail(key, List.of());
	}
}
