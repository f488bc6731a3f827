package com.tortavik.bsp_core.market;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * The market kept in one {@link MarketDb} shared by every server, with a
 * {@link MarketLedger} on this server holding what could not be written yet.
 * Database work runs on {@code worker}; its results are handed back through
 * {@code onServer}.
 */
public final class NetworkMarket implements MarketStore {
	private final MarketDb db;
	private final Executor worker;
	private final Consumer<Runnable> onServer;
	private final Runnable announce;
	private final Function<MinecraftServer, MarketLedger> held;
	/** Told when a player's Collect box changed. */
	private final Consumer<UUID> boxChanged;
	/**
	 * Swapped for a new list when a read lands. Callers only ever get copies.
	 */
	private List<MarketLot> open = new ArrayList<>();
	private final Map<UUID, List<ItemStack>> boxes = new HashMap<>();
	/**
	 * Set while a batch of held items is being written, so at most one batch is in flight.
	 */
	private boolean flushing;
	private boolean refreshing;
	private boolean refreshAgain;
	/**
	 * The lots listed, and the lots bought or closed, here while a read of the open
	 * listings was in flight, so the read's result does not undo them.
	 */
	private final Set<String> addedDuring = new HashSet<>();
	private final Set<String> removedDuring = new HashSet<>();
	/** When the open listings were last read. */
	private long readMs;

	/** Callers waiting for the next refresh. */
	private final List<Runnable> afterRefresh = new ArrayList<>();
	/** Callers waiting for the refresh in flight. */
	private final List<Runnable> riding = new ArrayList<>();

	public NetworkMarket(MarketDb db, Executor worker, Consumer<Runnable> onServer, Runnable announce,
			Function<MinecraftServer, MarketLedger> held) {
		this(db, worker, onServer, announce, held, id -> {});
	}

	public NetworkMarket(MarketDb db, Executor worker, Consumer<Runnable> onServer, Runnable announce,
			Function<MinecraftServer, MarketLedger> held, Consumer<UUID> boxChanged) {
		this.db = db;
		this.worker = worker;
		this.onServer = onServer;
		this.announce = announce;
		this.held = held;
		this.boxChanged = boxChanged;
	}

	/** Puts a lot listed here at the front of the cached listings. */
	private void added(MarketLot lot) {
		// The old entry goes first, so a lot listed again is never held twice.
		open.removeIf(l -> l.id.equals(lot.id));
		open.add(0, lot);
		// Recorded only while a read is in flight. The sets are cleared when a refresh starts and
		// when it ends.
		if (refreshing) addedDuring.add(lot.id);
	}

	/** Drops a lot bought or closed here from the cache, so a read in flight cannot put it back. */
	private void removed(String id) {
		open.removeIf(l -> l.id.equals(id));
		if (refreshing) removedDuring.add(id);
	}

	/** Runs work on the worker, then its result or failure on the server thread. */
	private <T> void run(String what, Callable<T> work, Consumer<T> done, Runnable failed) {
		runOr(what, work, done, untouched -> failed.run());
	}

	/** Like {@link #run}, but tells the failure whether the database was left untouched. */
	private <T> void runOr(String what, Callable<T> work, Consumer<T> done, Consumer<Boolean> failed) {
		worker.execute(() -> {
			T result;
			try {
				result = work.call();
			} catch (Exception e) {
				BSPCore.LOGGER.error("BSP-Core market: could not {}: {}", what, e.toString());
				// Untouched means the database never got the request, so nothing changed there.
				// Anything else may have gone through with its answer lost.
				boolean untouched = e instanceof MarketDb.Untouched;
				// Success and failure are both handed back through onServer, never run on the
				// worker.
				onServer.accept(() -> failed.accept(untouched));
				return;
			}
			onServer.accept(() -> done.accept(result));
		});
	}

	/** A read: the open ids in order, and the lots not yet known here. */
	private record Fresh(List<String> ids, List<MarketLot> fetched) {}

	/**
	 * Writes what the ledger holds, then reads the open listings, fetching only the
	 * lots not yet known here. A refresh asked for during one runs once it ends.
	 */
	public void refresh(MinecraftServer server) {
		// Held items are flushed even when a refresh is already running.
		flushHeld(server);
		if (refreshing) {
			// Any number of requests made during a read collapse into one follow-up refresh.
			refreshAgain = true;
			return;
		}
		refreshing = true;
		addedDuring.clear();
		removedDuring.clear();
		// Callers queued before this refresh are answered when it ends.
		riding.addAll(afterRefresh);
		afterRefresh.clear();
		// The worker sees only this snapshot of ids, never the live cache.
		Set<String> known = new HashSet<>();
		open.forEach(l -> known.add(l.id));
		run("read the market", () -> {
			List<String> ids = db.openIds();
			List<String> missing = new ArrayList<>();
			for (String id : ids) if (!known.contains(id)) missing.add(id);
			// When every id is already known, db.lots is not called.
			return new Fresh(ids, missing.isEmpty() ? List.of() : db.lots(missing));
		}, f -> {
			Map<String, MarketLot> by = new HashMap<>();
			open.forEach(l -> by.put(l.id, l));
			// A fetched lot replaces the cached lot with the same id.
			f.fetched().forEach(l -> by.put(l.id, l));
			// The read's lots in its order, minus what was bought or closed here meanwhile.
			List<MarketLot> next = new ArrayList<>();
			for (String id : f.ids()) {
				MarketLot l = by.get(id);
				// An id the read lists but that has no lot in by is left out.
				if (l != null && !removedDuring.contains(id)) next.add(l);
			}
			// Lots listed here during the read, which it did not see, go first.
			for (String id : addedDuring) {
				// Lots removed here since they were listed are gone from open, so by no longer has
				// them.
				if (!f.ids().contains(id) && by.containsKey(id)) next.add(0, by.get(id));
			}
			open = next;
			// Set only when the read succeeds. A failed read keeps the old time.
			readMs = Market.now();
			refreshDone(server);
		}, () -> refreshDone(server));
	}

	@Override
	public long readMs() {
		return readMs;
	}

	/** Runs {@code then} once a refresh started after this call has ended. */
	@Override
	public void refresh(MinecraftServer server, Runnable then) {
		afterRefresh.add(then);
		refresh(server);
	}

	/** Ends a refresh, starts a queued one if any, and runs the callers waiting on this one. */
	private void refreshDone(MinecraftServer server) {
		refreshing = false;
		addedDuring.clear();
		removedDuring.clear();
		List<Runnable> done = new ArrayList<>(riding);
		riding.clear();
		if (refreshAgain) {
			refreshAgain = false;
			refresh(server);
		}
		// A failed read also ends here, so waiters are never left hanging.
		runWaiting(done);
	}

	/** Runs each waiting caller on its own, so one that throws does not stop the rest. */
	static void runWaiting(List<Runnable> done) {
		for (Runnable r : done) {
			try {
				r.run();
			} catch (RuntimeException e) {
				BSPCore.LOGGER.error("BSP-Core market: a caller waiting for a refresh failed", e);
			}
		}
	}

	/** Asks the database to sweep the Collect boxes. */
	public void sweep() {
		run("sweep the Collect boxes", () -> {
			// Both the result and a failure are ignored. A failure is only logged.
			db.sweep(Market.now());
			return true;
		}, ok -> {}, () -> {});
	}

	/** Drops a player's cached Collect box. */
	public void forget(UUID player) {
		boxes.remove(player);
	}

	/** Re-reads a player's Collect box into the cache. */
	public void refreshBox(UUID player) {
		run("read a Collect box", () -> db.peekCollect(player),
				items -> boxes.put(player, new ArrayList<>(items)), () -> {});
	}

	/**
	 * Writes what the ledger holds: finished box emptyings, then one batch of held
	 * lots, unsure listings and Collect boxes. Only one batch is in flight at a time.
	 */
	private void flushHeld(MinecraftServer server) {
		MarketLedger ledger = held.apply(server);
		// While a batch is in flight, neither the deletes nor a new batch are sent.
		if (flushing) {
			return;
		}
		List<String> deletes = ledger.deletes();
		if (!deletes.isEmpty()) {
			// Deletes are dropped from the ledger only after they are written. On failure they
			// stay for the next flush.
			run("finish emptying Collect boxes", () -> {
				for (String d : deletes) db.taken(d);
				return true;
			}, ok -> ledger.dropDeletes(deletes), () -> {});
		}
		// Attempt ids start with "f-" here and with "t-" for box emptyings.
		MarketLedger.Batch batch = ledger.batch(() -> "f-" + UUID.randomUUID());
		if (batch == null) return;
		flushing = true;
		// flushing is cleared on both outcomes. Otherwise no batch could ever be written again.
		run("write the market items held on this server", () -> {
			db.flush(batch.attempt(), batch.lots(), batch.unsure(), batch.boxes());
			return true;
		}, ok -> {
			flushing = false;
			ledger.batchWritten();
			// The database now holds these boxes, so the cache is read again and the owners are
			// told.
			batch.boxes().keySet().forEach(this::refreshBox);
			batch.boxes().keySet().forEach(boxChanged);
			batch.unsure().forEach(l -> boxChanged.accept(l.seller));
			BSPCore.LOGGER.info("BSP-Core market: wrote {} held lot(s), {} unsure listing(s) and {} held Collect box(es) to the network",
					batch.lots().size(), batch.unsure().size(), batch.boxes().size());
			announce.run();
		}, () -> flushing = false);
	}

	@Override
	public void list(MinecraftServer server, MarketLot lot, long tax, Consumer<String> then) {
		// maxLots is read before the job goes to the worker.
		int maxLots = Market.maxLots();
		runOr("list a lot",
				() -> db.list(lot, tax, maxLots),
				d -> {
					if (!d.ok()) {
						then.accept(d.key());
						return;
					}
					// The lot is cached only once the database has accepted it.
					added(lot);
					// The seller is charged the tax and the pot receives it, as two mirrored
					// entries.
					if (tax > 0) {
						Bank.changedInDatabase(server, lot.seller, d.pieces(), BankTransaction.Type.TAX,
								"Market", "listing tax: " + lot.describe(), -tax);
						Bank.changedInDatabase(server, Market.POT, d.potPieces(), BankTransaction.Type.TAX,
								lot.sellerName, "listing tax, lot " + lot.id, tax);
					}
					announce.run();
					then.accept("ok");
				},
				// Untouched means nothing was taken; otherwise ask whether the lot went in.
				untouched -> {
					// If the database was untouched, no tax was taken and no lot was filed.
					if (untouched) then.accept("unreachable");
					else settleListing(server, lot, then);
				});
	}

	/**
	 * The answer to a listing was lost: asks the database whether the lot went in.
	 * If that cannot be told either, the lot is held here as unsure.
	 */
	private void settleListing(MinecraftServer server, MarketLot lot, Consumer<String> then) {
		run("ask whether a listing went in", () -> db.committed(lot.id),
				in -> {
					// The database says the lot never went in.
					if (!in) {
						then.accept("unreachable");
						return;
					}
					BSPCore.LOGGER.warn("BSP-Core market: the answer to listing lot {} was lost, but the lot is on the market", lot.id);
					added(lot);
					// The tax was taken without this server hearing of it.
					Bank.refresh(server, lot.seller);
					announce.run();
					then.accept("ok");
				},
				() -> {
					BSPCore.LOGGER.warn("BSP-Core market: the answer to listing lot {} was lost; its stacks wait here until the database can say", lot.id);
					// The lot stays in the ledger and is written as unsure by a later flush.
					held.apply(server).putUnsure(lot);
					then.accept("unsure");
				});
	}

	@Override
	public List<MarketLot> open(MinecraftServer server) {
		// A copy, so callers cannot change the cache.
		return new ArrayList<>(open);
	}

	@Override
	public void buy(MinecraftServer server, String id, UUID buyer, String buyerName, long tax, Consumer<Answer> then) {
		runOr("buy a lot", () -> db.buy(id, buyer, tax, Market.now()),
				d -> {
					if (!d.ok()) {
						// The lot is gone. Drop it from the local cache so the next menu
						// open doesn't reshow a lot another server bought.
						if (d.key().equals("gone")) removed(id);
						then.accept(new Answer(d.key(), null));
						return;
					}
					MarketLot lot = d.lot();
					removed(id);
					// Matches boxed=true in the answer: the database has already boxed the items.
					boxes.computeIfAbsent(buyer, k -> new ArrayList<>()).addAll(lot.items());
					// The database already moved the money; the local books follow.
					Bank.changedInDatabase(server, buyer, d.pieces(), BankTransaction.Type.MARKET,
							lot.sellerName, "bought " + lot.describe() + " (tax " + Bank.format(tax) + ")", -(lot.price + tax));
					Bank.changedInDatabase(server, lot.seller, d.otherPieces(), BankTransaction.Type.MARKET,
							buyerName, "sold " + lot.describe(), lot.price);
					if (tax > 0) {
						Bank.changedInDatabase(server, Market.POT, d.potPieces(), BankTransaction.Type.TAX,
								buyerName, "purchase tax, lot " + lot.id, tax);
					}
					announce.run();
					then.accept(new Answer("ok", lot, true));
				},
				// If the database may have been touched, the purchase may have gone
				// through: re-read the buyer's money, Collect box and the market.
				untouched -> {
					if (untouched) {
						then.accept(new Answer("unreachable", null));
						return;
					}
					// The purchase may have gone through, so the money, the box and the listings
					// are all read fresh.
					Bank.refresh(server, buyer);
					refreshBox(buyer);
					refresh(server);
					then.accept(new Answer("unsure_buy", null));
				});
	}

	@Override
	public void close(MinecraftServer server, String id, Consumer<Answer> then) {
		run("take a lot off the market", () -> db.close(id),
				d -> { if (closed(d, id, then)) announce.run(); },
				() -> then.accept(new Answer("unreachable", null)));
	}

	/** Applies a take-off's verdict to the local cache and reports whether the lot left. */
	private boolean closed(MarketDb.Done d, String id, Consumer<Answer> then) {
		// Any verdict, including a failure, drops the lot from the cache.
		removed(id);
		if (!d.ok()) {
			then.accept(new Answer(d.key(), null));
			return false;
		}
		// A lot taken off the market returns its items to the seller's box.
		boxes.computeIfAbsent(d.lot().seller, k -> new ArrayList<>()).addAll(d.lot().items());
		boxChanged.accept(d.lot().seller);
		then.accept(new Answer("ok", d.lot()));
		return true;
	}

	@Override
	public void closeAll(MinecraftServer server, List<String> ids, Consumer<Answer> each) {
		run("close the lots that ran out",
				() -> {
					List<MarketDb.Done> out = new ArrayList<>();
					for (String id : ids) {
						// Each lot is tried on its own, so one failure does not stop the rest. out
						// stays in step with ids.
						try {
							out.add(db.close(id));
						} catch (Exception e) {
							// That lot is reported unreachable; the rest still count.
							BSPCore.LOGGER.error("BSP-Core market: could not close lot {}: {}", id, e.toString());
							out.add(MarketDb.Done.no("unreachable"));
						}
					}
					return out;
				},
				out -> {
					boolean any = false;
					for (int i = 0; i < ids.size(); i++) {
						MarketDb.Done d = out.get(i);
						// An unreachable lot stays in the cache.
						if (d.key().equals("unreachable")) each.accept(new Answer("unreachable", null));
						else any |= closed(d, ids.get(i), each);
					}
					if (any) announce.run();
				},
				() -> ids.forEach(id -> each.accept(new Answer("unreachable", null))));
	}

	@Override
	public void addCollect(MinecraftServer server, UUID player, List<ItemStack> items) {
		// Nothing is cached or written for an empty list.
		if (items.isEmpty()) return;
		List<ItemStack> copy = new ArrayList<>();
		items.forEach(s -> copy.add(s.m_41777_()));
		// The cache is filled before the write, so peekCollect shows the items at once.
		boxes.computeIfAbsent(player, k -> new ArrayList<>()).addAll(copy);
		// A failed write leaves the items in the ledger, to be written later.
		Runnable hold = () -> {
			List<ItemStack> box = boxes.get(player);
			if (box != null) box.removeAll(copy);
			held.apply(server).addCollect(player, copy);
		};
		// Written as a batch under an id made here, so a lost answer can be asked about.
		String attempt = "f-" + UUID.randomUUID();
		runOr("fill a Collect box", () -> { db.flush(attempt, List.of(), List.of(), Map.of(player, copy)); return true; },
				ok -> {},
				// A lost answer leaves the items in the ledger only if the database says they did
				// not go in, or cannot say.
				untouched -> {
					if (untouched) hold.run();
					else run("ask whether a Collect box was filled", () -> db.committed(attempt),
							in -> { if (!in) hold.run(); }, hold);
				});
	}

	@Override
	public void takeCollect(MinecraftServer server, UUID player, Consumer<Optional<List<ItemStack>>> then) {
		// Names this emptying so it can later be marked finished or put back.
		String attempt = "t-" + UUID.randomUUID();
		runOr("empty a Collect box", () -> db.takeCollect(player, attempt),
				items -> {
					boxes.remove(player);
					then.accept(Optional.of(new ArrayList<>(items)));
					// Mark the emptying finished; if that fails, the ledger does it later.
					run("finish emptying a Collect box", () -> { db.taken(attempt); return true; },
							ok -> {}, () -> held.apply(server).addDelete(attempt));
				},
				// If the database may have emptied the box, put it back.
				untouched -> {
					// The caller hears empty at once. The put-back is best effort, and its failure
					// is ignored.
					then.accept(Optional.empty());
					if (!untouched) {
						run("put a Collect box back", () -> { db.untake(attempt); return true; },
								ok -> {}, () -> {});
					}
				});
	}

	@Override
	public List<ItemStack> peekCollect(MinecraftServer server, UUID player) {
		List<ItemStack> out = new ArrayList<>();
		// The cached box, then what the ledger holds and the batch in flight for this player.
		boxes.getOrDefault(player, List.of()).forEach(s -> out.add(s.m_41777_()));
		MarketLedger ledger = held.apply(server);
		out.addAll(ledger.peekCollect(player));
		out.addAll(ledger.batchFor(player));
		return out;
	}
}
