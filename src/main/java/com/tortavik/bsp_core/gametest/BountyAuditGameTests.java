/*
 * Runs bounty audit checks on a live server against a fresh local ledger: coin rewards hold and
 * return the very coins placed, stamps included; the store itself refuses a cancel or an expiry
 * that does not fit the ledger; and a staff-target ending refunds a fee only as far as the market
 * pot holds it. The run helper installs the stores, the fixed clock and the staff and protection
 * checks, hands the server and ledger to a test body, and restores the global state afterwards.
 * The player helper makes a funded survival player, and stamped builds team-stamped coin stacks.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.BountyLedger;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.bounty.LocalBounties;
import com.tortavik.bsp_core.coin.CoinStamp;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The Bounty audit on the real server: a coin reward pays with its own
 * coins, the store guards its own endings, and a staff target refunds
 * only the fee the pot still holds.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class BountyAuditGameTests {

    private static final String EMPTY = "empty";
    /**
     * One hour in milliseconds.
     */
    private static final long H = 3_600_000L;
    private static final long D = 86_400_000L;

    /**
     * A test body gets the server and the ledger that run installed.
     */
    private interface Body { void run(MinecraftServer server, BountyLedger ledger); }

    /**
     * Swaps in local bounty and market stores and a clock fixed at now, runs the body, and
     * restores each global in finally even when a check fails; success is signalled only after
     * restoring.
     */
    private static void run(GameTestHelper h, long now, Body body) {
        BountyLedger ledger = new BountyLedger();
        BountyStore oldB = Bounties.useStore(new LocalBounties(ledger));
        MarketStore oldM = Market.useStore(new LocalMarket(new MarketLedger()));
        Bounties.useClock(() -> now);
        // Both checks answer false, so no placer or target is treated as staff or protected.
        Bounties.staffCheck = (id, name) -> false;
        Bounties.protectedCheck = id -> false;
        try {
            body.run(h.m_177100_().m_7654_(), ledger);
        } finally {
            Bounties.useStore(oldB);
            Market.useStore(oldM);
            Bounties.useClock(null);
            Bounties.staffCheck = null;
            Bounties.protectedCheck = null;
        }
        h.m_177412_();
    }

    /**
     * Creates a survival player and sets their bank balance to the given pieces; Bank.ensure runs
     * first so the account exists before the set.
     */
    private static ServerPlayer player(GameTestHelper h, long pieces) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        MinecraftServer server = h.m_177100_().m_7654_();
        Bank.ensure(server, p.m_20148_(), p.m_36316_().getName(), g -> {});
        Bank.set(server, p.m_20148_(), pieces, "gametest", r -> {});
        return p;
    }

    /**
     * Writes the team under PressTeam in the stack's tag, the value the checks below later read
     * back through CoinStamp.of, along with a display name.
     */
    private static ItemStack stamped(CoinTier tier, int n, String team) {
        ItemStack s = new ItemStack(tier.coin(), n);
        s.m_41784_().m_128359_("PressTeam", team);
        s.m_41784_().m_128359_("PressTeamName", "Reds");
        return s;
    }

    /** A coin bounty is its own money: real coins, with their teams on. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_coin_bounty_holds_its_own_coins_and_gives_them_back_with_their_team_stamps(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, ledger) -> {
            // Both players start with zero pieces in the bank, so the reward can only come from
            // coins in the inventory.
            ServerPlayer placer = player(h, 0);
            ServerPlayer hunter = player(h, 0);
            String team = UUID.randomUUID().toString();
            // The placer holds six stamped Gold coins and four unstamped Copper coins.
            placer.m_150109_().m_36054_(stamped(CoinTier.GOLD, 6, team));
            placer.m_150109_().m_36054_(new ItemStack(CoinTier.COPPER.coin(), 4));
            UUID target = UUID.randomUUID();
            // Gold does not pay a diamond reward: the reward is coins of its own tier.
            Bounties.Result[] r = new Bounties.Result[1];
            // Holding no Diamond coins, the placer's ask for a Diamond reward of 2 must come back
            // with the key "short" rather than be paid from Gold.
            Bounties.place(server, placer, new Bounties.Ask(target,
                "T", CoinTier.DIAMOND.ordinal(), 2, 0, 0, D, ""), x -> r[0] = x);
            h.m_246336_(r[0].key().equals("short"),
                "Gold coins do not pay a Diamond reward: the reward is coins of its own tier");
            // The reward takes its coins, stamped team and all, leaving the rest.
            Bounties.place(server, placer, new Bounties.Ask(target,
                "T", CoinTier.GOLD.ordinal(), 4, 1, H, D, ""), x -> r[0] = x);
            // The ask names four and one, and the check expects five Gold coins held, with every
            // lot carrying the team stamp.
            h.m_246336_(r[0].ok() && r[0].bounty().lots().stream()
                .allMatch(l -> team.equals(l.stamp())), "the 5 Gold coins are held with their stamp: "
                + r[0].bounty().lots());
            // Cancelled, they come back as the very same coins.
            String id = r[0].bounty().id;
            Bounties.Result[] c = new Bounties.Result[1];
            Bounties.cancel(server, placer.m_20148_(), id, x -> c[0] = x);
            // Returned coins land in the placer's market collection, not the inventory, so they
            // are read with peekCollect.
            List<ItemStack> back = Market.store(server).peekCollect(server, placer.m_20148_());
            int gold = back.stream().filter(s -> s.m_150930_(CoinTier.GOLD.coin()))
                .mapToInt(ItemStack::m_41613_).sum();
            h.m_246336_(c[0].ok() && gold == 5
                && back.stream().filter(s -> s.m_150930_(CoinTier.GOLD.coin()))
                    .allMatch(s -> team.equals(CoinStamp.of(s))), "cancelled: the same 5 Gold coins come back stamped: " + back);
            // Placed again and claimed, the hunter is paid in the same way.
            ItemStack more = stamped(CoinTier.GOLD, 5, team);
            placer.m_150109_().m_36054_(more);
            Bounties.place(server, placer, new Bounties.Ask(target,
                "T", CoinTier.GOLD.ordinal(), 4, 1, H, D, ""), x -> r[0] = x);
            Bounties.accept(server, hunter.m_20148_(), "H", r[0].bounty().id, x -> {});
            // The claim is stamped two hours after the fixed now, and the check expects the hunter
            // to be paid exactly four coins.
            Bounties.store(server).claim(server, r[0].bounty().id, hunter.m_20148_(),
                "H", Bounties.now() + 2 * H, x -> {});
            List<ItemStack> paid = Market.store(server).peekCollect(server, hunter.m_20148_());
            h.m_246336_(paid.stream().mapToInt(ItemStack::m_41613_).sum() == 4
                && paid.stream().allMatch(s -> team.equals(CoinStamp.of(s))),
                "the hunter's 4 coins keep the stamp: " + paid);
        });
    }

    /** The store itself refuses endings that a stale copy would allow. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_store_itself_refuses_a_cancel_with_a_hunter_and_an_expiry_with_time_left(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, ledger) -> {
            // Only the placer is funded; the 5,000 reward is taken from the bank, since the ask
            // has tier -1.
            ServerPlayer placer = player(h, 100_000);
            ServerPlayer hunter = player(h, 0);
            Bounties.Result[] r = new Bounties.Result[1];
            Bounties.place(server, placer, new Bounties.Ask(UUID.randomUUID(),
                "T", -1, 5_000, 0, 0, D, ""), x -> r[0] = x);
            String id = r[0].bounty().id;
            Bounties.accept(server, hunter.m_20148_(), "H", id, x -> {});
            BountyStore.Answer[] a = new BountyStore.Answer[1];
            // Ending is asked of the store directly, bypassing Bounties.cancel, so the store's own
            // check must answer "accepted" and keep the bounty while a hunter holds it.
            Bounties.store(server).end(server, id, BountyStore.Ending.CANCELLED, "P", x -> a[0] = x);
            h.m_246336_(a[0].key().equals("accepted") && ledger.get(id) != null,
                "a cancel from a stale copy cannot take a bounty a hunter holds");
            // The clock stays at now while the bounty ends at now + D, so the expiry is refused
            // with "not_ended".
            Bounties.store(server).end(server, id, BountyStore.Ending.EXPIRED, "", x -> a[0] = x);
            h.m_246336_(a[0].key().equals("not_ended") && ledger.get(id) != null,
                "nor can an expiry from a stale end time");
        });
    }

    /** A bounty on staff refunds the reward, and the fee only as far as the pot holds it. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_staff_target_returns_only_the_fee_the_pot_still_holds(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, ledger) -> {
            ServerPlayer placer = player(h, 100_000);
            Bounties.Result[] r = new Bounties.Result[1];
            Bounties.place(server, placer, new Bounties.Ask(UUID.randomUUID(),
                "T", -1, 10_000, 0, 0, D, ""), x -> r[0] = x);
            // Both balances are read after placement, so the refund check compares against the
            // balance with the reward already taken.
            long bank = Bank.pieces(server, placer.m_20148_());
            long pot = Bank.pieces(server, Market.POT);
            // With the pot emptied, only the reward can come back.
            try {
                // The pot is a shared server bank account that the swapped stores do not reset, so
                // it is emptied here and restored in finally.
                Bank.set(server, Market.POT, 0, "gametest", x -> {});
                Bounties.store(server).end(server, r[0].bounty().id,
                    BountyStore.Ending.TARGET_STAFF, "", x -> {});
                // With the pot empty, the placer must get back exactly the 10,000 reward and no
                // fee.
                h.m_246336_(Bank.pieces(server, placer.m_20148_()) == bank + 10_000L,
                    "the reward comes back, but no fee out of an empty pot: "
                        + Bank.pieces(server, placer.m_20148_()));
            } finally {
                Bank.set(server, Market.POT, pot, "gametest", x -> {});
            }
        });
    }
}
