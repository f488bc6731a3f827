package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.api.BspBounties;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.BountyLedger;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.bounty.BountySummary;
import com.tortavik.bsp_core.bounty.LocalBounties;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketStore;
import com.tortavik.bsp_core.network.BountySummaryPacket;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Staff and API: a server bounty, extending, blanking notes and removing, the API's read-outs and
// player search, and the bounty summary with its packet, what it leaves out, and its order.
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class BountyStaffGameTests {

	/**
	 * Name of the structure template every test here runs in.
	 */
	private static final String EMPTY = "empty";
	/**
	 * An hour and a day in milliseconds.
	 */
	private static final long H = 3_600_000L, D = 86_400_000L;

	/**
	 * A test's body gets the server and the ledger its bounties are kept in for this test alone.
	 */
	private interface Body {
		void run(net.minecraft.server.MinecraftServer server, BountyLedger ledger);
	}

	// Each test stands on its own bounty ledger and market, with no one staff or protected unless the
	// test says so, and a fixed clock that only moves when a test moves it.
	private static void run(GameTestHelper h, long now, Body body) {
		BountyLedger ledger = new BountyLedger();
		// Each swap returns the store it replaced, so the finally block can put it back.
		BountyStore oldB = Bounties.useStore(new LocalBounties(ledger));
		MarketStore oldM = Market.useStore(new LocalMarket(new MarketLedger()));
		Bounties.useClock(() -> now);
		Bounties.staffCheck = (id, name) -> false;
		Bounties.protectedCheck = id -> false;
		try {
			// A failing check throws out of the body, so the state is still put back.
			body.run(h.m_177100_().m_7654_(), ledger);
		} finally {
			// These hooks are static and shared by every test, so they are put back even when the
			// body throws. Otherwise a later test would see this test's store, clock or checks.
			Bounties.useStore(oldB);
			Market.useStore(oldM);
			Bounties.useClock(null);
			Bounties.staffCheck = null;
			Bounties.protectedCheck = null;
		}
		// Reached only when the body returned without throwing.
		h.m_177412_();
	}

	private static ServerPlayer player(GameTestHelper h, long pieces) {
		ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
		MinecraftServer server = h.m_177100_().m_7654_();
		// The account has to exist before its balance is set; the callbacks' results are not
		// checked.
		Bank.ensure(server, p.m_20148_(), p.m_36316_().getName(), g -> {});
		Bank.set(server, p.m_20148_(), pieces, "gametest", r -> {});
		return p;
	}

	// A one-element holder for a callback's result.
	private static BspBounties.Result[] slot() {
		// Lambdas can only capture effectively final locals, so a callback writes its result into
		// this array.
		return new BspBounties.Result[1];
	}

	// --- staff bounties, removal, history ---

	@GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
	public void staff_add_a_server_bounty_remove_with_or_without_refund_extend_to_the_cap_and_blank_notes(
			GameTestHelper h) {
		long start = 1_800_000_000_000L;
		run(h, start, (server, ledger) -> {
			UUID target = UUID.randomUUID();
			UUID staffer = UUID.randomUUID();
			Bounties.staffCheck = (id, name) -> id.equals(staffer);

			// A staff bounty is the server's, and free to place.
			BspBounties.Result[] r = slot();
			// An amount of 25,000 with a 5,000 bonus for the first day, ending three days from
			// start.
			BspBounties.add(server, "Mod (panel)", target, "Wanted", -1, 25_000L, 5_000L, D, 3 * D,
					"Spawn event", x -> r[0] = x);
			h.m_246336_(r[0].ok() && r[0].bounty().placer().equals(BspBounties.SERVER)
					&& r[0].bounty().placerName().equals("Server") && r[0].bounty().fee() == 0,
					"a staff bounty is the server's, with no fee: " + r[0]);
			// The server's own account stays at zero, so placing it charged no one.
			h.m_246336_(Bank.pieces(server, Bounties.SERVER) == 0, "nothing was taken from anyone");

			// Staff may not be targets, even through the API.
			BspBounties.add(server, "Mod", staffer, "Staffer", -1, 25_000L, 0, 0, D, "", x -> r[0] = x);
			h.m_246336_(r[0].key().equals("staff"), "staff cannot be targets, even for staff: " + r[0].key());

			// Extend is additive and clamped to bounty.maxDays from now.
			String id = BspBounties.open(server).get(0).id();
			BspBounties.extend(server, id, 7 * D, "Mod", x -> r[0] = x);
			// It ended at start + 3 days; seven more days make start + 10 days.
			h.m_246336_(r[0].ok() && r[0].bounty().endsMs() == start + 10 * D, "extended by 7 days");
			// Thirty more days would pass the cap, so the end is set to maxDays from now. The
			// clock still reads start.
			BspBounties.extend(server, id, 30 * D, "Mod", x -> r[0] = x);
			h.m_246336_(r[0].ok() && r[0].bounty().endsMs() == start + Bounties.maxDays() * D,
					"never past bounty.maxDays from now");
			// Once at the cap, even an hour more is refused with "max".
			BspBounties.extend(server, id, H, "Mod", x -> r[0] = x);
			h.m_246336_(r[0].key().equals("max"), "already at the cap: " + r[0].key());
			// A zero extension is refused with "time", not treated as a no-op.
			BspBounties.extend(server, id, 0, "Mod", x -> r[0] = x);
			h.m_246336_(r[0].key().equals("time"), "no time is no extension");

			// The notes can be blanked.
			BspBounties.blankNotes(server, id, "Mod", x -> r[0] = x);
			h.m_246336_(r[0].ok() && BspBounties.find(server, id).get().notes().isEmpty(), "the notes are blank");

			// A player's bounty: removed with a refund it pays the placer back its amount and bonus;
			// removed without one, nothing comes back.
			ServerPlayer placer = player(h, 100_000);
			Bounties.Result[] pr = new Bounties.Result[1];
			// A stake of 10,000 plus a 2,000 bonus: the refund expected below is their sum,
			// 12,000.
			Bounties.place(server, placer, new Bounties.Ask(target, "Wanted", -1, 10_000L, 2_000L, H, D, ""),
					x -> pr[0] = x);
			Bounties.place(server, placer, new Bounties.Ask(target, "Wanted", -1, 10_000L, 0, 0, D, ""),
					x -> pr[0] = x);
			// Read after both placements, so the refund checks leave out whatever placing took.
			long bank = Bank.pieces(server, placer.m_20148_());
			List<BspBounties.Info> theirs = BspBounties.placedBy(server, placer.m_20148_());
			h.m_246336_(theirs.size() == 2, "two bounties placed by the player");
			// The two bounties are told apart only by their bonus.
			BspBounties.Info withBonus = theirs.stream().filter(i -> i.bonus() > 0).findFirst().get();
			BspBounties.Info plain = theirs.stream().filter(i -> i.bonus() == 0).findFirst().get();

			BspBounties.remove(server, withBonus.id(), true, "Mod", x -> r[0] = x);
			h.m_246336_(r[0].ok() && Bank.pieces(server, placer.m_20148_()) == bank + 12_000,
					"removed with a refund: 12,000 back");
			BspBounties.remove(server, plain.id(), false, "Mod", x -> r[0] = x);
			// The balance stays at bank + 12,000, so the second removal paid nothing.
			h.m_246336_(r[0].ok() && Bank.pieces(server, placer.m_20148_()) == bank + 12_000,
					"removed with no refund: nothing back");
			// Removing the same id again answers "gone".
			BspBounties.remove(server, plain.id(), false, "Mod", x -> r[0] = x);
			h.m_246336_(r[0].key().equals("gone"), "a removed bounty is gone");

			List<BspBounties.Closed> hist = BspBounties.history(server);
			// The latest ending comes first: the no-refund removal, then the refunded one.
			h.m_246336_(hist.size() == 2 && hist.get(0).ending().equals("REMOVED_NO_REFUND")
					&& hist.get(1).ending().equals("REMOVED") && hist.get(0).by().equals("Mod"),
					"the history names how and who: " + hist);
		});
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
	public void a_player_who_is_not_staff_may_not_change_bounties(GameTestHelper h) {
		ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
		try {
			// The permission source says yes to everyone, and the player is still refused.
			Admins.bountyPermissionSource = x -> true;
			h.m_277053_(Admins.canBounty(p),
					"a player who is not even a moderator may not, whatever the permission says");
		} finally {
			Admins.bountyPermissionSource = null;
		}
		h.m_177412_();
	}

	// --- the API's read-out and the known players ---

	@GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
	public void the_api_reads_notes_and_hunters_and_lists_known_players_online_first(GameTestHelper h) {
		long start = 1_800_000_000_000L;
		long[] now = {start};
		run(h, start, (server, ledger) -> {
			// The clock reads this array, so the test can move time forward during the run.
			Bounties.useClock(() -> now[0]);
			ServerPlayer placer = player(h, 100_000);
			ServerPlayer hunter = player(h, 0);
			UUID target = UUID.randomUUID();
			// Built from the clock so each run has its own name, and the search below matches this
			// target alone.
			String tag = "Bq" + Long.toString(System.nanoTime() % 100_000_000L, 36);
			// The bank is the only place this target's name is known, since the target is not a
			// player on the server.
			Bank.ensure(server, target, tag + "Wanted", g -> {});

			Bounties.Result[] pr = new Bounties.Result[1];
			Bounties.place(server, placer, new Bounties.Ask(target, tag + "Wanted", -1, 5_000L, 0, 0, 2 * H,
					"Hides in the mine"), x -> pr[0] = x);
			Bounties.accept(server, hunter.m_20148_(), "Hunter", pr[0].bounty().id, x -> {});

			BspBounties.Info info = BspBounties.open(server).get(0);
			h.m_246336_(info.notes().equals("Hides in the mine") && info.hunters().size() == 1
					&& info.hunters().get(0).id().equals(hunter.m_20148_())
					&& info.placer().equals(placer.m_20148_()) && info.coinTier() == -1 && !info.coins(),
					"the api gives everything, notes included: " + info);
			h.m_246336_(BspBounties.huntedBy(server, hunter.m_20148_()).size() == 1
					&& BspBounties.on(server, target).size() == 1, "by hunter and by target");

			// Past its end, a bounty is over for the API whether or not the sweep has said so yet.
			now[0] = start + 2 * H;
			h.m_246336_(BspBounties.open(server).isEmpty(),
					"a bounty past its end is left out before the sweep closes it");

			// The known players: a search by name finds the name the bank knows.
			List<BspBounties.Player>[] got = new List[1];
			// The search is lowercased, yet it finds the mixed-case name.
			BspBounties.players(server, tag.toLowerCase(Locale.ROOT), x -> got[0] = x);
			h.m_246336_(got[0] != null && got[0].size() == 1 && got[0].get(0).id().equals(target)
					&& !got[0].get(0).online(), "the search finds the bank's name: " + got[0]);

			// An empty search leaves out the lottery's pot and the server.
			BspBounties.players(server, "", x -> got[0] = x);
			h.m_246336_(got[0].stream().noneMatch(p -> p.id().equals(Market.POT) || p.id().equals(Bounties.SERVER)),
					"the lottery pot and the server are not players");

			// A target no rule refuses.
			h.m_246336_(BspBounties.targetRefusal(server, target, tag + "Wanted") == null, "a fair target");
		});
	}

	// --- the summary: packet, what it leaves out, and its order ---

	@GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
	public void the_summary_leaves_out_notes_and_ended_bounties_sorts_by_worth_and_travels_whole(GameTestHelper h) {
		long start = 1_800_000_000_000L;
		long[] now = {start};
		run(h, start, (server, ledger) -> {
			Bounties.useClock(() -> now[0]);
			ServerPlayer placer = player(h, 1_000_000);
			// Ten netherite coins, enough for the coin bounty's stake of two.
			placer.m_150109_().m_36054_(
					new ItemStack(CoinTier.NETHERITE.coin(), 10));

			UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
			// A small flat bounty, a bounty in netherite coins, and one with a bonus that ends early.
			Bounties.Result[] pr = new Bounties.Result[1];
			Bounties.place(server, placer, new Bounties.Ask(a, "Small", -1, 2_000L, 0, 0, D, "secret"),
					x -> pr[0] = x);
			Bounties.place(server, placer, new Bounties.Ask(b, "Coins",
					CoinTier.NETHERITE.ordinal(), 2, 0, 0, D, "secret"), x -> pr[0] = x);
			Bounties.place(server, placer, new Bounties.Ask(c, "Soon", -1, 9_000L, 1_000L, 30 * 60_000L, H,
					"secret"), x -> pr[0] = x);

			List<BountySummary.Entry> list = BountySummary.build(server);
			// Two netherite coins rank above Soon's 9,000 + 1,000, which ranks above Small's flat
			// 2,000.
			h.m_246336_(list.size() == 3 && list.get(0).targetName().equals("Coins")
					&& list.get(1).targetName().equals("Soon") && list.get(2).targetName().equals("Small"),
					"worth first, coins at their bank value: " + list.stream().map(BountySummary.Entry::targetName).toList());

			// The packet carries the list whole, in its order, with the clock and the kinds intact.
			BountySummaryPacket packet = new BountySummaryPacket(now[0], list);
			// Encoded and then decoded from the same buffer, as a round trip.
			FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
			BountySummaryPacket.encode(packet, buf);
			BountySummaryPacket back = BountySummaryPacket.decode(buf);
			h.m_246336_(back.now() == now[0] && back.entries().equals(list), "the packet carries the summary whole");
			h.m_246336_(back.entries().get(0).coinTier() == CoinTier.NETHERITE.ordinal()
					&& back.entries().get(2).coinTier() == -1
					&& back.entries().get(1).bonusEndsMs() == start + 30 * 60_000L,
					"kinds and bonus times survive");

			// Once a bounty has ended it leaves the summary.
			now[0] = start + H;
			h.m_246336_(BountySummary.build(server).size() == 2, "the ended one leaves the summary");
		});
	}
}
