package com.tortavik.bsp_core.trade;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.event.TradeEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankResult;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.market.Market;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/**
 * One trade between two people, either both on this server or one of them
 * on another host. A remote trade is run by this host: the other host is
 * sent the state and answers with its side's actions, and the hand-over is
 * settled through the database, one named attempt at a time, so that answers
 * to an older attempt are ignored.
 */
public final class TradeSession implements Trade {

	/** Offer slots per side. */
	public static final int SLOTS = 12;

	/** Once both are ready, the trade goes through after five seconds. */
	public static final long COUNTDOWN_MS = 5_000L;
	/**
	 * Characters per chat line, lines kept, and lines sent to the other host.
	 */
	public static final int CHAT_MAX = 120, CHAT_KEEP = 50, CHAT_SENT = 20;

	/** Passed instead of a name when the database could not be reached. */
	private static final String UNREACHABLE = "\0unreachable";

	public enum State { OPEN, COUNTDOWN, SETTLING, DONE, CANCELLED }

	/** One person's half. */
	public static final class Side {
		/** Null when the person is on another server. */
		@Nullable public final Player player;
		public final UUID id;
		public final String name;
		/** The host they are on, for a person somewhere else; otherwise null. */
		@Nullable public final String server;

		/** The items they offer. */
		public final SimpleContainer offer = new SimpleContainer(SLOTS);
		long pieces;
		boolean ready;

		Side(Player player) {
			this.player = player;
			id = player.m_20148_();
			name = player.m_36316_().getName();
			server = null;
		}

		Side(UUID id, String name, String server) {
			this.player = null;
			this.id = id;
			this.name = name;
			this.server = server;
		}

		public boolean remote() { return server != null; }

		public long pieces() { return pieces; }
		public boolean ready() { return ready; }

		/** What they have put up, empty slots left out. */
		public List<ItemStack> items() {
			var out = new ArrayList<ItemStack>();
			for (int i = 0; i < offer.m_6643_(); i++)
				if (!offer.m_8020_(i).m_41619_()) out.add(offer.m_8020_(i).m_41777_());
			return out;
		}
	}

	public record Line(String name, String text) {}

	public final String id;
	public final MinecraftServer server;
	private final TradeHub hub;
	private final Side firstSide, secondSide;

	private State state = State.OPEN;
	private long endsAt;
	private final List<Line> chat = new ArrayList<>();

	/** Set while the session itself changes the offers, so that is not taken as a change of trade. */
	private boolean quiet;

	/** A cancel asked for while settling, carried out once settling has ended without a trade. */
	private String cancelAfter = "";

	// A remote trade: when the other host last answered, when the state is
	// next sent there, and whether something changed since it was sent.
	private long lastHeard, nextBeat;
	private boolean dirty = true;

	/** Counts settle attempts; each attempt is named after it. */
	private int attempts;
	private String attempt = "";

	// While handing a remote trade over: when to stop waiting for the other
	// host, what is awaited, and the room this host's player has for the
	// items coming to them.
	private long deadline;
	private boolean waitingEscrow, retryAbort;
	/**
	 * A transaction that may have committed but was not acknowledged, so
	 * its outcome must be looked up before trying again.
	 */
	private String unsettled = "";

	private int hostRoom, hostNeed;
	private List<ItemStack> inFlight = List.of();

	TradeSession(TradeHub hub, String id, MinecraftServer server, Side first, Side second) {
		this.hub = hub;
		this.id = id;
		this.server = server;
		firstSide = first;
		secondSide = second;
		lastHeard = hub.now();
		// Every slot change on either offer goes through changed(), which the quiet flag can mute.
		firstSide.offer.m_19164_(c -> changed());
		secondSide.offer.m_19164_(c -> changed());
	}

	@Override public String id() { return id; }

	public State state() { return state; }
	@Override public boolean finished() { return state == State.DONE || state == State.CANCELLED; }
	@Override public boolean locked() { return state == State.COUNTDOWN || state == State.SETTLING || finished(); }

	public long countdownLeft(long now) {
		return state == State.COUNTDOWN ? Math.max(0, endsAt - now) : 0;
	}

	public Side first() { return firstSide; }
	public Side second() { return secondSide; }

	/** Anyone who is not the first side is taken as the second. */
	public Side side(UUID player) { return firstSide.id.equals(player) ? firstSide : secondSide; }
	@Override public boolean has(UUID player) { return firstSide.id.equals(player) || secondSide.id.equals(player); }

	public Side other(Side s) { return s == firstSide ? secondSide : firstSide; }

	/** One's own side, not the common pool. */
	@Override public Container mine(UUID player) { return side(player).offer; }
	@Override public Container theirs(UUID player) { return other(side(player)).offer; }

	@Override public List<Line> chat() { return List.copyOf(chat); }
	@Override public List<String> names() { return List.of(firstSide.name, secondSide.name); }

	/** What this player sees. */
	@Override
	public TradeMenu.State state(UUID player) {
		Side s = side(player), o = other(s);
		return new TradeMenu.State(
				o.name, o.server == null ? hub.serverId() : o.server,
				s.pieces, o.pieces, s.ready, o.ready,
				state.name(), countdownLeft(hub.now()), locked(),
				Bank.pieces(server, s.id), chat());
	}

	/** The person on the other host, when there is one. */
	@Nullable private Side remoteSide() {
		// If both sides were remote, the second would be chosen.
		return secondSide.remote() ? secondSide : firstSide.remote() ? firstSide : null;
	}

	private void changed() {
		if (quiet || finished()) return;
		dirty = true;
		if (firstSide.ready || secondSide.ready || state == State.COUNTDOWN) {
			firstSide.ready = false;
			secondSide.ready = false;
			state = State.OPEN;
			note("message.bsp_core.trade.changed");
		}
	}

	/** @return "ok", or why it could not change */
	public String setPieces(Side s, long pieces) {
		if (locked()) return "locked";
		// Clamped to the range 0 to 10^12: -5 becomes 0, and 2×10^12 becomes 10^12.
		long p = Math.max(0, Math.min(pieces, 1_000_000_000_000L));
		if (p != s.pieces) { s.pieces = p; changed(); }
		return "ok";
	}

	/**
	 * Both press ready; the countdown then starts.
	 * @return "ok", "empty", "refused", "short" or "locked"
	 */
	public String ready(Side s) {
		if (locked()) return "locked";
		if (s.items().stream().anyMatch(Market::refused)) return "refused";
		// Only a local player's balance can be checked here.
		if (!s.remote() && s.pieces > Bank.pieces(server, s.id)) return "short";
		// "empty" only when neither side offers items or pieces; one side giving alone is allowed.
		if (firstSide.items().isEmpty() && secondSide.items().isEmpty()
				&& firstSide.pieces == 0 && secondSide.pieces == 0) return "empty";

		s.ready = true;
		dirty = true;
		if (other(s).ready) {
			state = State.COUNTDOWN;
			endsAt = hub.now() + COUNTDOWN_MS;
			note("message.bsp_core.trade.countdown");
		}
		return "ok";
	}

	/** Takes back a ready; a running countdown stops. */
	public String unready(Side s) {
		// Unlike ready(), this is allowed during the countdown and stops it.
		if (state == State.SETTLING || finished()) return "locked";
		s.ready = false;
		dirty = true;
		if (state == State.COUNTDOWN) {
			state = State.OPEN;
			note("message.bsp_core.trade.stopped", s.name);
		}
		return "ok";
	}

	public void say(Side s, String text) {
		var t = clean(text);
		if (t.isEmpty() || finished()) return;
		addLine(new Line(s.name, t));
		BSPCore.LOGGER.info("BSP-Core trade {}: {}: {}", id, s.name, t);
		var line = Component.m_237110_("message.bsp_core.trade.chat", new Object[]{s.name, t});
		tell(firstSide, line);
		tell(secondSide, line);
	}

	static String clean(String text) {
		// Each section sign is removed together with the character after it, then the text is
		// trimmed. A 130-character result keeps its first 120 characters.
		var t = text.replaceAll("\u00a7.?", "").strip();
		return t.length() > CHAT_MAX ? t.substring(0, CHAT_MAX) : t;
	}

	@Override public String setPieces(UUID player, long pieces) { return setPieces(side(player), pieces); }
	@Override public String ready(UUID player) { return ready(side(player)); }
	@Override public String unready(UUID player) { return unready(side(player)); }
	@Override public void say(UUID player, String text) { say(side(player), text); }
	@Override public void leave(UUID player, String reasonKey, String by) { cancel(reasonKey, by); }

	// ---- the other host -----------------------------------------------------

	/** What the other host says about this trade. */
	void onRemote(CompoundTag m) {
		Side r = remoteSide(); if (r == null) return;
		lastHeard = hub.now();

		switch (m.m_128461_("t")) {
			case "act" -> {
				switch (m.m_128461_("op")) {
					case "offer" -> {
						var items = TradeHub.load(m.m_128437_("items", 10));
						// An offer equal to the current one is ignored, so repeated messages do
						// not cancel readiness.
						if (state != State.SETTLING && !same(items, r.items())) {
							quiet = true; r.offer.m_6211_();
							// Items beyond SLOTS are dropped.
							for (int i = 0; i < items.size() && i < SLOTS; i++) r.offer.m_6836_(i, items.get(i));
							quiet = false; changed();
						}
					}
					case "pieces" -> setPieces(r, m.m_128454_("pieces"));
					case "ready" -> ready(r);
					case "unready" -> unready(r);
					case "say" -> say(r, m.m_128461_("text"));
					case "cancel" -> cancel(m.m_128461_("key"), m.m_128461_("by"));
				}
			}
			// The other side lacks room: back to an open trade.
			case "short" -> {
				// An answer naming an older attempt, or arriving when no answer is awaited, is
				// dropped, so a late reply cannot reopen a newer attempt.
				if (!waitingEscrow || !m.m_128461_("attempt").equals(attempt)) return;
				waitingEscrow = false;
				backToOpen();
				note("message.bsp_core.trade.no_room", r.name, m.m_128451_("room"), m.m_128451_("need"));
				Side here = other(r);
				// hostRoom and hostNeed were worked out in settle(), so this host's own shortfall
				// is reported as well.
				if (hostRoom < hostNeed)
					note("message.bsp_core.trade.no_room", here.name, hostRoom, hostNeed);
				if (!cancelAfter.isEmpty()) {
					String why = cancelAfter; cancelAfter = "";
					cancel(why, "");
				}
			}
			case "escrowed" -> {
				// Same check as for "short": only the current attempt's answer counts, and only
				// once, because waitingEscrow is cleared at once.
				if (!m.m_128461_("attempt").equals(attempt) || !waitingEscrow) return;
				waitingEscrow = false;
				Side here = other(r);

				if (!m.m_128471_("ok")) {
					backToOpen();
					note("message.bsp_core.trade.unreachable");
					if (!cancelAfter.isEmpty()) {
						String why = cancelAfter; cancelAfter = "";
						cancel(why, "");
					}
					return;
				}

				// Room here and the items the other host holds must still
				// match what was agreed.
				if (hostRoom < hostNeed) {
					// The other host has already answered for this attempt, so it is decided
					// aborted in the database rather than only reopened here.
					abortAttempt(() -> note("message.bsp_core.trade.no_room", here.name, hostRoom, hostNeed));
					return;
				}
				if (!same(TradeHub.load(m.m_128437_("items", 10)), r.items())) {
					abortAttempt(() -> note("message.bsp_core.trade.changed"));
					return;
				}
				handOver(here, r);
			}
		}
	}

	/** What the other host needs to show. */
	private void pushState(long now) {
		Side r = remoteSide(); if (r == null) return;
		Side here = other(r);
		var m = TradeHub.msg("state");
		m.m_128359_("trade", id);
		m.m_128359_("state", state.name());
		m.m_128356_("left", countdownLeft(now));
		m.m_128365_("theirs", TradeHub.save(here.items()));
		m.m_128356_("theirPieces", here.pieces);
		m.m_128379_("theirReady", here.ready);
		m.m_128356_("myPieces", r.pieces);
		m.m_128379_("myReady", r.ready);
		var lines = new ListTag();
		// Only the last CHAT_SENT lines are sent: with 50 kept, lines 30 to 49.
		for (Line l : chat.subList(Math.max(0, chat.size() - CHAT_SENT), chat.size())) {
			var t = new CompoundTag();
			t.m_128359_("name", l.name());
			t.m_128359_("text", l.text());
			lines.add(t);
		}
		m.m_128365_("chat", lines);
		hub.send(r.server, m);
	}

	@Override
	public void tick(long now) {
		// settle() always moves the state off COUNTDOWN, to SETTLING or OPEN, so it runs once per
		// countdown.
		if (state == State.COUNTDOWN && now >= endsAt) settle();

		Side r = remoteSide();
		if (r == null || finished()) return;

		if (state == State.SETTLING) {
			// Past the deadline: give up the attempt if the other host never
			// answered, or retry an abort that could not reach the database.
			if (now >= deadline && waitingEscrow) {
				waitingEscrow = false;
				abortAttempt(() -> note("message.bsp_core.trade.lost", r.name));
			} else if (now >= deadline && retryAbort) {
				retryAbort = false;
				abortAttempt(() -> note("message.bsp_core.trade.unreachable"));
			}
		} else if (now - lastHeard > 10_000) {
			cancel("lost", r.name);
			return;
		}

		// State is sent whenever something changed and at least every two seconds, which also
		// serves as a heartbeat.
		if (dirty || now >= nextBeat) {
			dirty = false;
			nextBeat = now + TradeHub.HEARTBEAT_MS;
			pushState(now);
		}
	}

	private void settle() {
		Side r = remoteSide();
		if (r != null) {
			// Ask the other host to prepare its side; the hand-over waits
			// for its answer.
			Side here = other(r);
			List<ItemStack> toHere = r.items();
			// Counted in stacks: with three stacks coming and two fitting, hostRoom 2 is below
			// hostNeed 3, and the trade reopens.
			hostNeed = toHere.size();
			hostRoom = fits(here.player.m_150109_(), toHere);

			state = State.SETTLING;
			// Example: a session "t7" settling for the second time names its attempt "t7-2".
			// Answers carry this name back.
			attempt = id + "-" + ++attempts;
			deadline = hub.now() + TradeHub.REPLY_MS;
			waitingEscrow = true;
			dirty = true;

			var m = TradeHub.msg("prepare");
			m.m_128359_("trade", id);
			m.m_128359_("attempt", attempt);
			m.m_128365_("items", TradeHub.save(here.items()));
			hub.send(r.server, m);
			return;
		}

		var fromA = firstSide.items();
		var fromB = secondSide.items();
		int roomB = fits(secondSide.player.m_150109_(), fromA);
		int roomA = fits(firstSide.player.m_150109_(), fromB);
		// The room check comes before any pieces move, so a failure only needs a return to an open
		// trade.
		if (roomB < fromA.size() || roomA < fromB.size()) {
			backToOpen();
			if (roomB < fromA.size()) note("message.bsp_core.trade.no_room", secondSide.name, roomB, fromA.size());
			if (roomA < fromB.size()) note("message.bsp_core.trade.no_room", firstSide.name, roomA, fromB.size());
			return;
		}

		// Set before paying so that locked() refuses edits, and cancel() defers, while the bank
		// answers.
		state = State.SETTLING;

		pay(who -> {
			if (!who.isEmpty()) {
				backToOpen();
				if (who.equals(UNREACHABLE))
					note("message.bsp_core.trade.unreachable");
				else
					note("message.bsp_core.trade.short", who);
				// A cancel that arrived during settling is carried out only now, after the failed
				// payment has reopened the trade.
				if (!cancelAfter.isEmpty()) {
					String why = cancelAfter;
					cancelAfter = "";
					cancel(why, "");
				}
				return;
			}

			// Emptying the offers is not a change of trade.
			quiet = true;
			firstSide.offer.m_6211_();
			secondSide.offer.m_6211_();
			quiet = false;

			// The offers were copied into fromA and fromB before settling, so the items survive
			// the clearing above.
			give(secondSide, fromA);
			give(firstSide, fromB);

			done(fromA, fromB);
		});
	}

	private void backToOpen() {
		firstSide.ready = false;
		secondSide.ready = false;
		state = State.OPEN;
		dirty = true;
	}

	// ---- the money ----------------------------------------------------------

	/**
	 * Moves the pieces of a trade on this server. With a database both legs
	 * go in one transaction; without one the two sides are taken one after
	 * the other. Passes "" when paid, otherwise the name of whoever was
	 * short, or {@link #UNREACHABLE}.
	 */
	private void pay(Consumer<String> then) {
		if (hub.db != null) {
			// An earlier attempt may have committed without an answer: look
			// up its outcome before trying again.
			if (!unsettled.isEmpty()) {
				String old = unsettled;
				hub.db("find out whether a trade was paid", d -> d.decideAbort(old),
						out -> {
							unsettled = "";
							if (out.equals("done")) {
								BSPCore.LOGGER.warn("BSP-Core trade {}: attempt {} was found paid "
										+ "after its answer was lost", id, old);
								// The lost answer held no balances, so moved(null) records the
								// change and then fetches fresh balances.
								moved(null);
								then.accept("");
							} else {
								// The old attempt is now decided as not paid, so a fresh attempt
								// under a new name is safe.
								pay(then);
							}
						},
						() -> then.accept(UNREACHABLE));
				return;
			}

			// The same counter names remote attempts in settle, so a name is never used twice
			// within one session, for example "t7-3" for the third.
			String at = id + "-" + ++attempts;
			hub.dbOr("settle a trade",
					d -> d.settle(at, firstSide.id, firstSide.pieces,
							secondSide.id, secondSide.pieces, List.of(), null, null, null),
					st -> {
						if (st.ok()) {
							moved(st);
							then.accept("");
						} else {
							then.accept(st.key().equals("short_b") ? secondSide.name : firstSide.name);
						}
					},
					untouched -> {
						// If it may have committed, find out before anything else.
						if (untouched) {
							then.accept(UNREACHABLE);
							return;
						}
						// The next pay call sees unsettled and looks this attempt up before paying
						// again, so the pieces cannot move twice.
						unsettled = at;
						pay(then);
					});
			return;
		}

		// Without a database the two sides are paid one at a time, and what
		// was taken from the first goes back if the second cannot pay.
		take(firstSide, ra -> {
			if (!ra.ok()) { then.accept(firstSide.name); return; }
			take(secondSide, rb -> {
				if (!rb.ok()) {
					// The first side is only refunded if something was taken; take() leaves the
					// bank alone for zero pieces.
					if (firstSide.pieces > 0)
						Bank.give(server, firstSide.id, firstSide.pieces, BankTransaction.Type.RECEIVED,
								secondSide.name, "trade not made: pieces back", x -> {});
					then.accept(secondSide.name);
					return;
				}
				if (firstSide.pieces > 0)
					Bank.give(server, secondSide.id, firstSide.pieces, BankTransaction.Type.RECEIVED,
							firstSide.name, "trade", x -> {});
				if (secondSide.pieces > 0)
					Bank.give(server, firstSide.id, secondSide.pieces, BankTransaction.Type.RECEIVED,
							secondSide.name, "trade", x -> {});
				then.accept("");
			});
		});
	}

	/**
	 * Records pieces moved in the database in each player's bank history.
	 */
	private void moved(@Nullable TradeDb.Settled st) {
		// -1 when the balances after the transaction are not known.
		long aAfter = st == null ? -1 : st.aPieces(), bAfter = st == null ? -1 : st.bPieces();
		if (firstSide.pieces > 0) {
			Bank.changedInDatabase(server, firstSide.id, aAfter, BankTransaction.Type.PAID,
					secondSide.name, "trade", -firstSide.pieces);
			Bank.changedInDatabase(server, secondSide.id, bAfter, BankTransaction.Type.RECEIVED,
					firstSide.name, "trade", firstSide.pieces);
		}
		if (secondSide.pieces > 0) {
			Bank.changedInDatabase(server, secondSide.id, bAfter, BankTransaction.Type.PAID,
					firstSide.name, "trade", -secondSide.pieces);
			Bank.changedInDatabase(server, firstSide.id, aAfter, BankTransaction.Type.RECEIVED,
					secondSide.name, "trade", secondSide.pieces);
		}
		// Balances unknown: fetch them from the database.
		if (st == null) {
			Bank.refresh(server, firstSide.id);
			Bank.refresh(server, secondSide.id);
		}
	}

	private void take(Side s, Consumer<BankResult> then) {
		// A side that offers no pieces passes without touching the bank, so a trade of items alone
		// still settles.
		if (s.pieces <= 0) { then.accept(BankResult.ok(-1)); return; }
		Bank.take(server, s.id, s.pieces, BankTransaction.Type.PAID, other(s).name, "trade", then);
	}

	/**
	 * Settles a remote trade in the database: the pieces move and this
	 * host's offered items are stored for the other side. Until that is
	 * answered the items are held in {@link #inFlight}.
	 */
	private void handOver(Side here, Side there) {
		List<ItemStack> fromHere = here.items(), fromThere = there.items();
		// The offered items leave the offer before the database call. inFlight keeps them so
		// putBack can restore them if nothing moved.
		inFlight = fromHere;
		quiet = true; here.offer.m_6211_(); quiet = false;

		String at = attempt;
		hub.db("hand a trade over",
				d -> d.settle(at, firstSide.id, firstSide.pieces, secondSide.id, secondSide.pieces,
						fromHere, there.id, there.id, here.id),
				st -> {
					if (!st.ok()) {
						// Nothing moved, so what is being held goes back.
						putBack(here);
						// An attempt already decided aborted is not tried again; the trade is
						// cancelled instead.
						if (st.key().equals("aborted"))
							lostTouch(here, there);
						else
							abortAttempt(() -> note("message.bsp_core.trade.short",
									st.key().equals("short_b") ? secondSide.name : firstSide.name));
						return;
					}
					inFlight = List.of();
					moved(st);

					finishHere(here, fromHere, fromThere);
				},
				// The database could not be reached: give the attempt up.
				() -> abortAttempt(() -> note("message.bsp_core.trade.unreachable")));
	}

	/**
	 * Tells the other host the attempt is done, delivers what is pending
	 * for this host's player from the database, and ends the trade.
	 */
	private void finishHere(Side here, List<ItemStack> fromHere, List<ItemStack> fromThere) {
		Side there = other(here);
		var m = TradeHub.msg("outcome");
		m.m_128359_("trade", id);
		m.m_128359_("attempt", attempt);
		m.m_128359_("outcome", "done");
		hub.send(there.server, m);

		hub.db("deliver a trade", d -> d.takePending(here.id),
				items -> give(here, items), () -> {});

		// done() takes the first side's items first, whichever side is here.
		if (here == firstSide) done(fromHere, fromThere);
		else done(fromThere, fromHere);
	}

	/** Decides the attempt as aborted in the database, then puts everything back. */
	private void abortAttempt(Runnable noteIt) {
		Side r = remoteSide();
		String at = attempt;
		hub.db("give up a trade's hand-over", d -> d.decideAbort(at), outcome -> {
			if (outcome.equals("done")) {
				// The attempt had already committed: finish it instead.
				inFlight = List.of();
				moved(null);
				Side here = other(r);
				finishHere(here, List.of(), r.items());
				return;
			}

			// Aborted: the held items go back and the other host is told.
			putBack(other(r));
			var m = TradeHub.msg("outcome");
			m.m_128359_("trade", id);
			m.m_128359_("attempt", at);
			m.m_128359_("outcome", "aborted");
			hub.send(r.server, m);

			backToOpen();
			noteIt.run();
			if (!cancelAfter.isEmpty()) {
				String why = cancelAfter; cancelAfter = "";
				cancel(why, "");
			}
		}, () -> {
			// The database could not be reached: try the abort again later.
			retryAbort = true;
			deadline = hub.now() + 10_000;
		});
	}

	/** Cancels the trade, giving the items back. */
	private void lostTouch(Side here, Side there) {
		backToOpen();
		cancel("lost", there.name);
	}

	private void putBack(Side here) {
		if (inFlight.isEmpty()) return;
		quiet = true;
		for (ItemStack s : inFlight) {
			// Whatever does not fit back into the offer goes to the player, but only when the
			// player is on this server.
			ItemStack left = here.offer.m_19173_(s);
			if (!left.m_41619_() && here.player != null) here.player.m_36176_(left, false);
		}
		quiet = false;
		inFlight = List.of();
	}

	private void done(List<ItemStack> fromA, List<ItemStack> fromB) {
		state = State.DONE;
		BSPCore.LOGGER.info("BSP-Core trade {}: {} gave {} stack(s) and {} pieces, "
						+ "{} gave {} stack(s) and {} pieces",
				id, firstSide.name, fromA.size(), firstSide.pieces,
				secondSide.name, fromB.size(), secondSide.pieces);
		tell(firstSide, Component.m_237110_("message.bsp_core.trade.done", new Object[]{secondSide.name}));
		tell(secondSide, Component.m_237110_("message.bsp_core.trade.done", new Object[]{firstSide.name}));
		MinecraftForge.EVENT_BUS.post(new TradeEvent.Completed(server,
				firstSide.id, firstSide.name, fromA, firstSide.pieces,
				secondSide.id, secondSide.name, fromB, secondSide.pieces));
		hub.ended(this);
	}

	/**
	 * Items go back. While settling, the cancel is kept until settling has
	 * ended, unless the server is stopping before anything was handed over.
	 */
	public void cancel(String reasonKey, String by) {
		// Cancelling a finished trade does nothing, so repeated cancels are harmless.
		if (finished()) return;

		// Stopping while still waiting for the other host's answer, with
		// nothing handed over yet, may cancel at once.
		boolean stoppingBeforeHandOver = reasonKey.equals("stopping")
				&& waitingEscrow && inFlight.isEmpty();

		// While settling, only the reason is kept, and the deferred cancel later runs with an
		// empty "by". A stop before any hand-over cancels at once.
		if (state == State.SETTLING && !stoppingBeforeHandOver) {
			cancelAfter = reasonKey;
			return;
		}
		state = State.CANCELLED;

		// clearing the offers would otherwise read as a change of trade
		quiet = true;
		List<ItemStack> backA = firstSide.items(), backB = secondSide.items();
		firstSide.offer.m_6211_();
		secondSide.offer.m_6211_();
		quiet = false;

		give(firstSide, backA);
		give(secondSide, backB);

		var why = Component.m_237110_("message.bsp_core.trade.cancelled." + reasonKey, new Object[]{by});
		tell(firstSide, why);
		tell(secondSide, why);

		Side r = remoteSide();
		if (r != null) {
			var m = TradeHub.msg("cancel");
			m.m_128359_("trade", id);
			m.m_128359_("key", reasonKey);
			m.m_128359_("by", by);
			hub.send(r.server, m);
		}

		BSPCore.LOGGER.info("BSP-Core trade {} between {} and {} cancelled: {}{}",
				id, firstSide.name, secondSide.name, reasonKey, by.isEmpty() ? "" : " (" + by + ")");
		hub.ended(this);
	}

	private void addLine(Line line) {
		chat.add(line);
		// At most CHAT_KEEP lines are kept; the oldest is dropped first.
		if (chat.size() > CHAT_KEEP) chat.remove(0);
		dirty = true;
	}

	private void note(String key, Object... args) {
		var c = Component.m_237110_(key, args);
		addLine(new Line("", c.getString()));
		tell(firstSide, c);
		tell(secondSide, c);
	}

	private static void tell(Side s, Component c) {
		// A remote side has no player and gets nothing here; the other host learns through
		// messages.
		if (s.player instanceof ServerPlayer sp && !sp.m_9232_())
			sp.m_5661_(c, false);
	}

	private void give(Side s, List<ItemStack> items) {
		// Items are only handed to a player on this server.
		if (s.player == null || items.isEmpty()) return;
		Trades.give(server, s.player, s.id, items);
	}

	static boolean same(List<ItemStack> x, List<ItemStack> y) {
		// Stacks are compared in order, so the same items in a different order count as a change.
		if (x.size() != y.size()) return false;
		for (int i = 0; i < x.size(); i++)
			if (!ItemStack.m_41728_(x.get(i), y.get(i))) return false;
		return true;
	}

	/** How many of the stacks would fit into the inventory, tried on copies of its slots. */
	public static int fits(Inventory inv, List<ItemStack> items) {
		var slots = new ArrayList<ItemStack>();
		for (int i = 0; i < inv.f_35974_.size(); i++) slots.add(inv.f_35974_.get(i).m_41777_());
		int n = 0;
		for (ItemStack stack : items) {
			ItemStack rest = stack.m_41777_();
			for (ItemStack slot : slots) {
				if (rest.m_41619_()) break;
				if (!slot.m_41619_() && ItemStack.m_150942_(slot, rest)
						&& slot.m_41613_() < slot.m_41741_()) {
					int move = Math.min(rest.m_41613_(), slot.m_41741_() - slot.m_41613_());
					slot.m_41769_(move);
					rest.m_41774_(move);
				}
			}
			if (!rest.m_41619_())
				for (int i = 0; i < slots.size(); i++)
					if (slots.get(i).m_41619_()) { slots.set(i, rest.m_41777_()); rest = ItemStack.f_41583_; break; }
			// A stack counts only if it was placed whole. The result is compared with the number
			// of stacks, not with item counts.
			if (rest.m_41619_()) n++;
		}
		return n;
	}
}
