package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.api.BspKits;
import com.tortavik.bsp_core.kit.KitLedger;
import com.tortavik.bsp_core.kit.KitSync;
import com.tortavik.bsp_core.kit.Kits;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the explicit-player kit API: outstanding gifts, the records list,
 * the reset, and the owed counts.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class KitApiPlayerGameTests {

	private static final String EMPTY = "empty";
	private static final String BATCH = "kit_api";
	/**
	 * Every call names this as the acting staff member.
	 */
	private static final String BY = "TestStaff";

	private static MinecraftServer server(GameTestHelper h) {
		return h.m_177100_().m_7654_();
	}

	private static String freshId(String prefix) {
		var id = (prefix + "_" + java.lang.Long.toString(System.nanoTime() % 1_000_000_000L, 36))
				.toLowerCase(Locale.ROOT);
		return id.substring(0, Math.min(24, id.length()));
	}

	/** Makes a kit with one item so tests can give, reset, and delete it. */
	private static String made(GameTestHelper h, String prefix, String name) {
		var server = server(h);
		var id = freshId(prefix);
		h.m_246336_(BspKits.create(server, id, name, BY).ok(), "made " + id);
		// setItems is given the kit's current edit stamp, read straight after create.
		long at = BspKits.detail(server, id).orElseThrow().edited();
		h.m_246336_(BspKits.setItems(server, id, List.of(new BspKits.ItemRow("minecraft:apple", 2, "")), at, BY).ok(),
				"items for " + id);
		return id;
	}

	//region give
	/**
	 * Give is an admin gift for a player who may be offline; it stays owed until taken.
	 */
	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void kit_api_give_is_an_admin_gift_that_waits_for_an_offline_player(GameTestHelper h) {
		var server = server(h);
		var id = made(h, "gift", "Gift kit");
		var away = UUID.randomUUID();
		try {
			// The id is given in upper case, yet the answer names the kit in its stored case.
			var a = BspKits.give(server, away, id.toUpperCase(Locale.ROOT), BY);
			h.m_246336_(a.ok() && a.key().equals("given") && a.kit().equals(id) && a.owed() == 1,
					"given, owed once: " + a);
			var b = BspKits.give(server, away, id, BY);
			// Gifts stack: a second give raises the count owed to the same player to 2.
			h.m_246336_(b.ok() && b.owed() == 2, "a second gift is owed twice: " + b);
			h.m_246336_(BspKits.owed(server, away).equals(List.of(id)), "owed: " + BspKits.owed(server, away));

			h.m_246336_(BspKits.give(server, away, "no_such_kit_g", BY).key().equals("no_kit"), "an unknown kit");
			// A null player answers bad_value rather than throwing.
			h.m_246336_(BspKits.give(server, null, id, BY).key().equals("bad_value"), "no player");
		} finally {
			// A null kit clears all of the player's rows, including every gift given here.
			Kits.reset(server, away, null);
			Kits.delete(server, id);
		}
		h.m_177412_();
	}
	//endregion

	//region records
	/**
	 * The records answer is this server's synced copy at once, naming each row's kit; reset
	 * forgets one kit's rows — or, with no kit given, all of a player's.
	 */
	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void kit_api_records_list_a_players_rows_and_reset_forgets_them(GameTestHelper h) {
		var server = server(h);
		// A kit no longer here keeps its id in the records, with no name.
		String one = made(h, "recone", "Record one");
		String two = made(h, "rectwo", "Record two");
		var player = UUID.randomUUID();
		try {
			// Plant synced rows as the other servers send them, one of them for a kit that
			// no longer exists.
			KitSync.applyRows(server, player, List.of(
					KitLedger.Redeem.of(one, "", 3, 1000L, 0),
					KitLedger.Redeem.of(one, "survival", 1, 2000L, 0),
					KitLedger.Redeem.of(two, "", 1, 3000L, 1),
					KitLedger.Redeem.of("gone_kit_here", "", 2, 4000L, 0)), false);

			// This server's own copy is answered at once, as synced.
			var got = new ArrayList<List<BspKits.Record>>();
			var fresh = new ArrayList<Boolean>();
			BspKits.records(server, player, (rowList, isFresh) -> { got.add(rowList); fresh.add(isFresh); });
			// With no network, the callback runs once, synchronously, and is flagged not fresh.
			h.m_246336_(got.size() == 1 && !fresh.get(0), "answered at once, from this server's copy (no network here)");

			var rows = got.get(0);
			h.m_246336_(rows.size() == 4, "four rows: " + rows);
			h.m_246336_(rows.contains(new BspKits.Record(one, "Record one", "", 3, 1000L, 0)), "the network row of kit one: " + rows);
			h.m_246336_(rows.contains(new BspKits.Record(one, "Record one", "survival", 1, 2000L, 0)), "the grant row on survival");
			h.m_246336_(rows.contains(new BspKits.Record(two, "Record two", "", 1, 3000L, 1)), "kit two, owed once");
			// A kit that does not exist here keeps its id and gets a blank name.
			h.m_246336_(rows.contains(new BspKits.Record("gone_kit_here", "", "", 2, 4000L, 0)), "a kit no longer here has no name");

			h.m_246336_(BspKits.reset(server, player, "no_such_kit_r", BY).key().equals("no_kit"), "an unknown kit");

			// owed() here is the number of rows forgotten: kit one had two, a network row and a
			// survival row.
			var a = BspKits.reset(server, player, one.toUpperCase(Locale.ROOT), BY);
			h.m_246336_(a.ok() && a.key().equals("reset") && a.kit().equals(one) && a.owed() == 2,
					"kit one's two rows went: " + a);
			h.m_246336_(BspKits.timesTaken(server, player, one) == 0 && BspKits.timesTaken(server, player, two) == 1,
					"kit two's row stays");

			var gone = BspKits.reset(server, player, "gone_kit_here", BY);
			// A reset still works for a kit that no longer exists; with no kit to read, the edited
			// stamp comes back 0.
			h.m_246336_(gone.ok() && gone.owed() == 1 && gone.edited() == 0, "the deleted kit's row went: " + gone);

			var all = BspKits.reset(server, player, null, BY);
			// With no kit given, kit() is empty and only kit two's row was left to remove.
			h.m_246336_(all.ok() && all.kit().isEmpty() && all.owed() == 1, "the last one went: " + all);
			h.m_246336_(KitLedger.get(server).redeems(player).isEmpty() && BspKits.owed(server, player).isEmpty(),
					"nothing left, nothing owed");

			var none = BspKits.reset(server, player, null, BY);
			h.m_246336_(none.ok() && none.owed() == 0, "a reset with nothing to forget forgets nothing");
		} finally {
			Kits.reset(server, player, null);
			Kits.delete(server, one);
			Kits.delete(server, two);
		}
		h.m_177412_();
	}
	//endregion
	//region owed counts
	/**
	 * The read shows how many players are owed a kit, in the detail and in the list; the
	 * number moves with give and reset, and the delete answers it.
	 */
	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void kit_api_detail_counts_the_players_a_kit_is_owed_to(GameTestHelper h) {
		var server = server(h);
		String id = made(h, "owedcount", "Owed count");
		var a = UUID.randomUUID();
		var b = UUID.randomUUID();
		try {
			h.m_246336_(BspKits.detail(server, id).orElseThrow().owed() == 0, "nobody is owed a new kit");

			// Owing the same player twice counts that player once.
			BspKits.give(server, a, id, BY);
			BspKits.give(server, a, id, BY);
			BspKits.give(server, b, id, BY);
			h.m_246336_(BspKits.detail(server, id).orElseThrow().owed() == 2,
					"two players are owed it (one of them twice): " + BspKits.detail(server, id).orElseThrow().owed());
			h.m_246336_(BspKits.details(server).stream().filter(d -> d.id().equals(id))
					.allMatch(d -> d.owed() == 2), "the list counts the same");

			// A reset takes one off; the delete answers the count.
			BspKits.reset(server, a, id, BY);
			h.m_246336_(BspKits.detail(server, id).orElseThrow().owed() == 1,
					"a reset takes one off");
			long at = BspKits.detail(server, id).orElseThrow().edited();
			// The delete takes the current stamp and reports how many players were still owed the
			// kit.
			h.m_246336_(BspKits.delete(server, id, at, BY).owed() == 1, "the delete answers the same count");
		} finally {
			// Both players are reset in finally so their gift rows do not outlive the test.
			Kits.reset(server, a, null);
			Kits.reset(server, b, null);
			Kits.delete(server, id);
		}
		h.m_177412_();
	}
	//endregion
}
