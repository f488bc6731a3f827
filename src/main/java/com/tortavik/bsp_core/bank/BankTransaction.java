package com.tortavik.bsp_core.bank;

import net.minecraft.nbt.CompoundTag;

/**
 * This is one log row. pieces and coinCount may carry a sign. The refunded amounts are magnitudes,
 * compared against their absolute values.
 */
public record BankTransaction(long ms, Type type, String with, String detail,
		/** Worth moved. */
		long pieces,
		/** What actually changed hands: the coin and its count. */
		int coinTier, int coinCount,
		String server,
		/** What the sale was of: the shop and the item. Empty for anything that was never a trade. */
		String shopId,
		String itemId,
		long id,
		/** How much of this entry has been paid back so far, as magnitudes. */
		long refundedPieces, int refundedCoins,
		/** The row id this one is refunding, or 0. */
		long refundOf) {

	public BankTransaction(long ms, Type type, String with, String detail, long pieces, int coinTier, int coinCount,
			String server, String shopId, String itemId) {
		// An id of 0 means no row id yet, and a refundOf of 0 means this row refunds nothing.
		this(ms, type, with, detail, pieces, coinTier, coinCount, server, shopId, itemId, 0L, 0L, 0, 0L);
	}

	/** No trade data: for everything that was never a trade. */
	public BankTransaction(long ms, Type type, String with, String detail, long pieces, int coinTier, int coinCount, String server) {
		this(ms, type, with, detail, pieces, coinTier, coinCount, server, "", "");
	}

	/** A copy with a new row id. */
	public BankTransaction withId(long newId) {
		return new BankTransaction(ms, type, with, detail,
				pieces, coinTier, coinCount, server, shopId, itemId, newId, refundedPieces, refundedCoins, refundOf);
	}

	/** One more amount of money given back against this entry. */
	public BankTransaction refunded(long p, int c) {
		// This adds to the running totals without a cap; piecesLeft and coinsLeft clamp at 0.
		return new BankTransaction(ms, type, with, detail,
				pieces, coinTier, coinCount, server, shopId, itemId, id, refundedPieces + p, refundedCoins + c, refundOf);
	}

	/** A copy marked as the refund of the given row. */
	public BankTransaction refundOf(long rowId) {
		return new BankTransaction(ms, type, with, detail,
				pieces, coinTier, coinCount, server, shopId, itemId, id, refundedPieces, refundedCoins, rowId);
	}

	/** How much of this entry can still be paid back. */
	public long piecesLeft() {
		// E.g. pieces of -40 with 15 refunded leaves 25. With 50 refunded it leaves 0.
		return Math.max(0, Math.abs(pieces) - refundedPieces);
	}

	public int coinsLeft() {
		return Math.max(0, Math.abs(coinCount) - refundedCoins);
	}

	public enum Type {
		BOUGHT, SOLD,
		PAID, RECEIVED,
		DEPOSIT, CONVERT, WITHDRAW, GRANT, ADMIN, RENT, FEE, MARKET, TAX, LOTTERY, REFUND, BOUNTY
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128356_("Ms", ms);
		// The type is stored by name, so renaming a constant loads old rows as ADMIN while
		// reordering is harmless.
		tag.m_128359_("Type", type.name());
		tag.m_128359_("With", with);
		tag.m_128359_("Detail", detail);
		tag.m_128356_("Pieces", pieces);
		tag.m_128405_("Tier", coinTier);
		tag.m_128405_("Count", coinCount);
		tag.m_128359_("Server", server);
		// Trade ids, row id and refund fields are written only when set.
		if (!shopId.isEmpty()) { tag.m_128359_("ShopId", shopId); tag.m_128359_("ItemId", itemId); }
		if (id != 0) tag.m_128356_("Id", id);
		if (refundedPieces != 0 || refundedCoins != 0) { tag.m_128356_("RefP", refundedPieces); tag.m_128405_("RefC", refundedCoins); }
		if (refundOf != 0) tag.m_128356_("RefOf", refundOf);
		return tag;
	}

	public static BankTransaction load(CompoundTag tag) {
		Type type;
		try {
			type = Type.valueOf(tag.m_128461_("Type"));
		} catch (IllegalArgumentException e) {
			// A missing or unknown type name loads as ADMIN instead of failing the whole row.
			type = Type.ADMIN;
		}
		// Absent optional keys read back as 0 or the empty string, matching the defaults that save
		// leaves out.
		return new BankTransaction(tag.m_128454_("Ms"), type, tag.m_128461_("With"), tag.m_128461_("Detail"),
				tag.m_128454_("Pieces"), tag.m_128451_("Tier"), tag.m_128451_("Count"),
				tag.m_128461_("Server"), tag.m_128461_("ShopId"), tag.m_128461_("ItemId"),
				tag.m_128454_("Id"), tag.m_128454_("RefP"), tag.m_128451_("RefC"), tag.m_128454_("RefOf"));
	}
}
