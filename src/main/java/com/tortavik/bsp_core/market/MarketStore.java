package com.tortavik.bsp_core.market;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * Where the market's lots and Collect boxes live.
 *
 * <p>The operations answer through callbacks, so a store backed by a database
 * need not block the server while it waits.
 */
public interface MarketStore {
	/**
	 * A store's answer to a request.
	 *
	 * <p>{@code boxed} is {@code true} when the store has already put the lot's
	 * items into the buyer's Collect box.
	 */
	record Answer(String key, @Nullable MarketLot lot, boolean boxed) {
		public Answer(String key, @Nullable MarketLot lot) {
			// Unless it is set, the items are not in the Collect box yet.
			this(key, lot, false);
		}

		public boolean ok() {
			// Only the exact key "ok" is success. Any other key is a failure.
			return key.equals("ok");
		}
	}

	/** File a lot; {@code then} gets "ok" or a failure key. */
	void list(MinecraftServer server, MarketLot lot, long tax, Consumer<String> then);

	/** The open listings this store knows of. */
	List<MarketLot> open(MinecraftServer server);

	/** The time the store's lots were last read; by default, now. */
	default long readMs() {
		// A store that never reads reports itself as always fresh.
		return Market.now();
	}

	/** Read the open listings fresh, then run {@code then}. By default there is nothing to read. */
	default void refresh(MinecraftServer server, Runnable then) {
		// The default runs then at once, on the calling thread.
		then.run();
	}

	/** Buy a lot for {@code buyer}, paying {@code tax} on top of the price. */
	void buy(MinecraftServer server, String id, UUID buyer, String buyerName, long tax, Consumer<Answer> then);

	/** Take a lot off the market. */
	void close(MinecraftServer server, String id, Consumer<Answer> then);

	/** Close a batch of lots, {@code each} answering per lot. By default they are closed one by one. */
	default void closeAll(MinecraftServer server, List<String> ids, Consumer<Answer> each) {
		// Every id gets its own close and its own answer through the same each.
		ids.forEach(id -> close(server, id, each));
	}

	/** Fill a player's Collect box. */
	void addCollect(MinecraftServer server, UUID player, List<ItemStack> items);

	/** Empty a player's Collect box; empty when the box could not be taken. */
	void takeCollect(MinecraftServer server, UUID player, Consumer<Optional<List<ItemStack>>> then);

	/** What a player is owed, without taking it. */
	List<ItemStack> peekCollect(MinecraftServer server, UUID player);
}
