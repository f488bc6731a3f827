package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.bounty.BountyKills;
import com.tortavik.bsp_core.bounty.BountyLedger;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.bounty.LocalBounties;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.CoinWallet;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketStore;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Teams;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The bounty board end to end: placing in pieces and in coins, who may place and what is refused, the fee into
 * the pot, accepting and its limits, the placer's cancel, expiry with a refund of both parts, claims — the kill
 * bonus only inside its window — the staff removals and their refunds, the clean-up when a target is promoted,
 * and the kill hook itself: who was hit, by whom, how far back, and which hunter is paid.
 *
 * The kill tests drive {@link BountyKills} with {@link LivingDamageEvent} and {@link LivingDeathEvent} built by
 * hand, attacked by real players, a real wolf on the side, a real {@link net.minecraft.world.entity.projectile.Arrow}
 * and a Forge {@link net.minecraftforge.common.util.FakePlayer}.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class BountyGameTests {

    private static final String EMPTY = "empty";
    private static final long H = 3_600_000L;
    private static final long D = 86_400_000L;

    /** A board and a market with their own ledgers, nobody staff or protected, and a clock fixed at {@code now}
     *  — then tidies all of it away again. */
    private static void run(GameTestHelper h, long now, Body body) {
        BountyLedger ledger = new BountyLedger();
        BountyStore oldB = Bounties.useStore(new LocalBounties(ledger));
        MarketStore oldM = Market.useStore(new LocalMarket(new MarketLedger()));
        Bounties.useClock(() -> now);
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

    /** A real player with a bank account and some pieces, the setup most bounties need on them. */
    private static ServerPlayer player(GameTestHelper h, long pieces) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        MinecraftServer server = h.m_177100_().m_7654_();
        Bank.ensure(server, p.m_20148_(), p.m_36316_().getName(), g -> {});
        Bank.set(server, p.m_20148_(), pieces, "gametest", r -> {});
        return p;
    }

    /** A bank account with no player behind it. */
    private static UUID account(MinecraftServer server, String name, long pieces) {
        UUID id = UUID.randomUUID();
        Bank.ensure(server, id, name, g -> {});
        Bank.set(server, id, pieces, "gametest", r -> {});
        return id;
    }

    /** An Ask in pieces, everything else spelt out. */
    private static Bounties.Ask pieces(UUID target, long amount, long bonus, long within, long duration) {
        return new Bounties.Ask(target, "Target", -1, amount, bonus, within, duration, "");
    }

    private static Bounties.Result place(MinecraftServer server, ServerPlayer placer, Bounties.Ask ask) {
        final Bounties.Result[] r = new Bounties.Result[1];
        Bounties.place(server, placer, ask, x -> r[0] = x);
        return r[0];
    }

    private static Bounties.Result accept(MinecraftServer server, ServerPlayer hunter, String id) {
        final Bounties.Result[] r = new Bounties.Result[1];
        Bounties.accept(server, hunter.m_20148_(), hunter.m_36316_().getName(), id, x -> r[0] = x);
        return r[0];
    }

    /** Coins of one tier waiting in a player's Collect box. */
    private static long collected(MinecraftServer server, UUID player, CoinTier tier) {
        return Market.store(server).peekCollect(server, player).stream()
                .filter(s -> s.m_150930_(tier.coin())).mapToLong(ItemStack::m_41613_).sum();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_pieces_bounty_holds_reward_and_bonus_and_the_fee_goes_to_the_pot(GameTestHelper h) {
        long now = 1_800_000_000_000L;
        run(h, now, (server, ledger) -> {
            ServerPlayer placer = player(h, 100_000L);
            UUID target = account(server, "Wanted", 0L);
            long pot = Bank.pieces(server, Market.POT);
            Bounties.Ask ask = new Bounties.Ask(target, "Wanted", -1, 45_000L, 10_000L,
                    D, 7 * D, "At dusk §cin red§r, by the mesa.");

            Bounties.Result r = place(server, placer, ask);
            h.m_246336_(r != null && r.ok(), "the bounty is placed: " + r);
            Bounty b = r.bounty();

            // The fee is the market tax on everything they put up — reward plus bonus.
            long fee = Market.tax(45_000L + 10_000L);
            h.m_246336_(fee == 2_750L, "the fee is the market tax on reward and bonus: " + fee);
            h.m_246336_(Bank.pieces(server, placer.m_20148_()) == 45_000L - fee,
                    "reward, bonus and fee are taken: " + Bank.pieces(server, placer.m_20148_()));
            h.m_246336_(Bank.pieces(server, Market.POT) - pot == fee,
                    "the fee goes into the lottery pot");

            h.m_246336_(b.target.equals(target) && b.placer.equals(placer.m_20148_())
                            && b.amount == 45_000L && b.bonus == 10_000L && b.fee == fee
                            && b.placedMs == now && b.endsMs == now + 7 * D && b.bonusEndsMs == now + D
                            && !b.coins() && b.hunters().isEmpty(),
                    "the bounty's fields: " + b);
            h.m_246336_(b.notes.equals("At dusk in red, by the mesa."),
                    "formatting codes are taken out of the notes: " + b.notes);

            h.m_246336_(Bounties.open(server).size() == 1 && ledger.get(b.id) != null, "the board holds it");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_coin_bounty_takes_coins_with_change_and_pays_its_fee_into_the_pot_as_pieces(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, ledger) -> {
            ServerPlayer placer = player(h, 0L);
            placer.m_150109_().m_36054_(new ItemStack(CoinTier.DIAMOND.coin(), 5));
            UUID target = account(server, "Coined", 0L);
            long pot = Bank.pieces(server, Market.POT);
            int before = CoinWallet.totalValue(placer);

            // Reward and bonus come to four Diamond coins; the fee is the tax on what they are worth.
            long value = 4L * CoinTier.DIAMOND.value();
            long feeCopper = Market.tax(value);
            Bounties.Result r = place(server, placer,
                    new Bounties.Ask(target, "Coined", CoinTier.DIAMOND.ordinal(), 3, 1, 20 * H, 2 * D, ""));
            h.m_246336_(r != null && r.ok(), "the coin bounty is placed: " + r);

            // Whatever is taken beyond whole coins comes back as change.
            h.m_246336_(CoinWallet.totalValue(placer) == before - value - feeCopper,
                    "coins worth the reward, bonus and fee are taken, with change: "
                            + CoinWallet.totalValue(placer) + " of " + before);
            h.m_246336_(Bank.pieces(server, Market.POT) - pot == feeCopper * Bounties.piecesPerCopper(),
                    "the coin fee reaches the pot as pieces");

            h.m_246336_(r.bounty().coins() && r.bounty().tier() == CoinTier.DIAMOND
                            && r.bounty().amount == 3 && r.bounty().bonus == 1,
                    "kept in coins: " + r.bounty());

            // More than they hold is refused.
            Bounties.Result poor = place(server, placer,
                    new Bounties.Ask(target, "Coined", CoinTier.NETHERITE.ordinal(), 9, 0, 0, D, ""));
            h.m_246336_(poor != null && poor.key().equals("short"), "more coins than they hold is refused: " + poor);
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void bad_asks_and_targets_are_refused_and_nothing_is_taken(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, ledger) -> {
            ServerPlayer placer = player(h, 1_000_000L);
            UUID target = account(server, "Fair", 0L);
            UUID staff = account(server, "Staffer", 0L);
            UUID fresh = account(server, "Newbie", 0L);
            Bounties.staffCheck = (id, name) -> id.equals(staff);
            Bounties.protectedCheck = id -> id.equals(fresh);

            String[][] cases = {
                    {"self", key(server, placer, pieces(placer.m_20148_(), 5_000L, 0L, 0L, D))},
                    {"staff", key(server, placer, pieces(staff, 5_000L, 0L, 0L, D))},
                    {"protected", key(server, placer, pieces(fresh, 5_000L, 0L, 0L, D))},
                    {"time", key(server, placer, pieces(target, 5_000L, 0L, 0L, H - 1L))},
                    {"time", key(server, placer, pieces(target, 5_000L, 0L, 0L, (Bounties.maxDays() + 1) * D))},
                    {"price", key(server, placer, pieces(target, Bounties.minPieces() - 1L, 0L, 0L, D))},
                    {"bonus_time", key(server, placer, pieces(target, 5_000L, 1_000L, D, D))},
                    {"bonus_time", key(server, placer, pieces(target, 5_000L, 1_000L, 0L, D))},
                    {"short", key(server, placer, pieces(target, 999_999L, 0L, 0L, D))},
                    // A tier that is not a tier.
                    {"price", key(server, placer, new Bounties.Ask(target, "Fair", 9, 1, 0, 0L, D, ""))},
            };
            for (String[] c : cases) {
                h.m_246336_(c[0].equals(c[1]), "expected " + c[0] + " but got " + c[1]);
            }
            h.m_246336_(Bank.pieces(server, placer.m_20148_()) == 1_000_000L
                            && Bounties.open(server).isEmpty(),
                    "nothing was taken or placed");

            // The open limit.
            for (int i = 0; i < Bounties.maxOpen(); i++) {
                h.m_246336_(key(server, placer, pieces(target, 1_000L, 0L, 0L, D)).equals("ok"),
                        "bounty " + (i + 1) + " is placed");
            }
            h.m_246336_(key(server, placer, pieces(target, 1_000L, 0L, 0L, D)).equals("too_many"),
                    "one more than bounty.maxOpenPerPlayer is refused");
        });
    }

    private static String key(MinecraftServer server, ServerPlayer placer, Bounties.Ask ask) {
        Bounties.Result r = place(server, placer, ask);
        return r == null ? "no answer" : r.key();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_target_the_placer_teammates_and_allies_cannot_accept_and_a_hunter_holds_at_most_five(
            GameTestHelper h) {
        ServerPlayer target = player(h, 0L);
        ServerPlayer mate = player(h, 0L);
        ServerPlayer allyLead = player(h, 0L);
        try {
            run(h, 1_800_000_000_000L, (server, ledger) -> {
                ServerPlayer placer = player(h, 1_000_000L);
                ServerPlayer hunter = player(h, 0L);

                // One team, one ally.
                String tag = "Bt" + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
                h.m_246336_(Teams.create(target, tag, ChatFormatting.RED).ok(), "the target's team");
                h.m_246336_(Teams.invite(target, mate).ok() && Teams.accept(mate).ok(), "a teammate joins");
                String tag2 = "Ba" + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
                h.m_246336_(Teams.create(allyLead, tag2, ChatFormatting.BLUE).ok(), "a second team");
                boolean allied = Alliances.create(target, "Bp" + Long.toString(System.nanoTime() % 1_000_000_000L, 36)).ok()
                        && Alliances.invite(target, Teams.teamOf(server, allyLead.m_20148_()).id, allyLead).ok()
                        && Alliances.accept(allyLead).ok();
                h.m_246336_(allied, "the two teams are allies");

                Bounty b = place(server, placer, new Bounties.Ask(target.m_20148_(), "T", -1, 2_000L, 0L, 0L, D, "")).bounty();

                h.m_246336_(accept(server, target, b.id).key().equals("target"), "the target cannot accept");
                h.m_246336_(accept(server, placer, b.id).key().equals("own"), "the placer cannot accept");
                h.m_246336_(accept(server, mate, b.id).key().equals("team"), "a teammate cannot accept");
                h.m_246336_(accept(server, allyLead, b.id).key().equals("ally"), "an ally cannot accept");

                // Anyone else can.
                Bounties.Result ok = accept(server, hunter, b.id);
                h.m_246336_(ok.ok() && ok.bounty().hasHunter(hunter.m_20148_()), "anyone else accepts: " + ok.key());
                h.m_246336_(accept(server, hunter, b.id).key().equals("already"), "accepting twice is refused");

                // Up to bounty.maxAcceptedPerHunter at a time, on any bounties.
                UUID other = account(server, "Other", 0L);
                for (int i = 1; i < Bounties.maxAccepted(); i++) {
                    Bounty more = place(server, player(h, 100_000L),
                            new Bounties.Ask(other, "O", -1, 1_000L, 0L, 0L, D, "")).bounty();
                    h.m_246336_(accept(server, hunter, more.id).ok(), "accepted " + (i + 1));
                }
                Bounty extra = place(server, player(h, 100_000L),
                        new Bounties.Ask(other, "O", -1, 1_000L, 0L, 0L, D, "")).bounty();
                h.m_246336_(accept(server, hunter, extra.id).key().equals("too_many"),
                        "one more than bounty.maxAcceptedPerHunter is refused");

                // Dropping one frees a place, and only one they actually hold.
                Bounties.Result[] ab = new Bounties.Result[1];
                Bounties.abandon(server, hunter.m_20148_(), b.id, x -> ab[0] = x);
                h.m_246336_(ab[0].ok() && !ab[0].bounty().hasHunter(hunter.m_20148_()),
                        "a hunter can drop a bounty");
                h.m_246336_(accept(server, hunter, extra.id).ok(), "which frees a place");
                Bounties.abandon(server, hunter.m_20148_(), b.id, x -> ab[0] = x);
                h.m_246336_(ab[0].key().equals("not_hunter"), "dropping one not held is refused");
            });
        } finally {
            // Leave nothing on the shared server — teams and alliances both.
            if (Alliances.allianceOf(h.m_177100_().m_7654_(), target.m_20148_()) != null) {
                Alliances.leave(target);
            }
            for (ServerPlayer p : List.of(target, allyLead)) {
                if (Teams.teamOf(p.f_8924_, p.m_20148_()) != null) {
                    Teams.disband(p);
                }
            }
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_placer_cancels_only_before_anyone_accepts_and_gets_reward_and_bonus_back_without_the_fee(
            GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, ledger) -> {
            ServerPlayer placer = player(h, 100_000L);
            ServerPlayer stranger = player(h, 0L);
            ServerPlayer hunter = player(h, 0L);
            UUID target = account(server, "Cancelled", 0L);

            Bounty b = place(server, placer, pieces(target, 20_000L, 5_000L, H, D)).bounty();
            long after = Bank.pieces(server, placer.m_20148_());

            Bounties.Result[] r = new Bounties.Result[1];
            Bounties.cancel(server, stranger.m_20148_(), b.id, x -> r[0] = x);
            h.m_246336_(r[0].key().equals("not_yours"), "only the placer cancels");

            Bounties.cancel(server, placer.m_20148_(), b.id, x -> r[0] = x);
            h.m_246336_(r[0].ok(), "the placer cancels: " + r[0].key());
            h.m_246336_(Bank.pieces(server, placer.m_20148_()) == after + 25_000L,
                    "reward and bonus come back, the fee does not");
            h.m_246336_(ledger.closed().get(0).ending() == BountyStore.Ending.CANCELLED,
                    "the history says cancelled");

            // Once someone has accepted, it stays.
            Bounty taken = place(server, placer, pieces(target, 2_000L, 0L, 0L, D)).bounty();
            h.m_246336_(accept(server, hunter, taken.id).ok(), "a hunter accepts the next one");
            Bounties.cancel(server, placer.m_20148_(), taken.id, x -> r[0] = x);
            h.m_246336_(r[0].key().equals("accepted"), "once accepted it cannot be cancelled");

            // A coin bounty cancels back to coins.
            placer.m_150109_().m_36054_(new ItemStack(CoinTier.GOLD.coin(), 10));
            Bounty c = place(server, placer, new Bounties.Ask(target, "C", CoinTier.GOLD.ordinal(), 4, 0, 0L, D, "")).bounty();
            Bounties.cancel(server, placer.m_20148_(), c.id, x -> r[0] = x);
            h.m_246336_(r[0].ok() && collected(server, placer.m_20148_(), CoinTier.GOLD) == 4,
                    "the coins wait in the Collect box: "
                            + Market.store(server).peekCollect(server, placer.m_20148_()));
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_bounty_nobody_claims_gives_reward_and_bonus_back_when_it_runs_out(GameTestHelper h) {
        long start = 1_800_000_000_000L;
        long[] now = {start};
        run(h, start, (server, ledger) -> {
            Bounties.useClock(() -> now[0]);
            ServerPlayer placer = player(h, 100_000L);
            placer.m_150109_().m_36054_(new ItemStack(CoinTier.COPPER.coin(), 20));
            UUID target = account(server, "Expiring", 0L);

            Bounty p = place(server, placer, pieces(target, 10_000L, 2_000L, H, 3 * H)).bounty();
            Bounty c = place(server, placer, new Bounties.Ask(target, "E", CoinTier.COPPER.ordinal(), 6, 2, H, 5 * H, "")).bounty();
            long bank = Bank.pieces(server, placer.m_20148_());

            now[0] = start + 3 * H - 1L;
            h.m_246336_(Bounties.expireDue(server) == 0, "nothing ends before its time");

            // The pieces one ends first.
            now[0] = start + 3 * H;
            h.m_246336_(Bounties.expireDue(server) == 1
                            && Bank.pieces(server, placer.m_20148_()) == bank + 12_000L,
                    "the pieces bounty ends and gives 12,000 back");
            now[0] = start + 6 * H;
            h.m_246336_(Bounties.expireDue(server) == 1
                            && collected(server, placer.m_20148_(), CoinTier.COPPER) == 8,
                    "the coin bounty ends and its 8 coins wait in the Collect box");
            h.m_246336_(Bounties.open(server).isEmpty() && ledger.closed().size() == 2
                            && ledger.closed().stream().allMatch(x -> x.ending() == BountyStore.Ending.EXPIRED),
                    "both are in the history as run out");
            h.m_246336_(p.id != null && c.id != null, "ids");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_claim_pays_the_hunter_and_the_bonus_only_in_time(GameTestHelper h) {
        long start = 1_800_000_000_000L;
        run(h, start, (server, ledger) -> {
            BountyStore store = Bounties.store(server);
            ServerPlayer placer = player(h, 1_000_000L);
            ServerPlayer hunter = player(h, 0L);
            ServerPlayer other = player(h, 0L);
            UUID target = account(server, "Hunted", 0L);

            Bounty early = place(server, placer, pieces(target, 30_000L, 10_000L, D, 3 * D)).bounty();
            Bounty late = place(server, placer, pieces(target, 20_000L, 5_000L, H, 3 * D)).bounty();
            accept(server, hunter, early.id);
            accept(server, hunter, late.id);

            BountyStore.Answer[] a = new BountyStore.Answer[1];

            // Someone who never accepted gets nothing.
            store.claim(server, early.id, other.m_20148_(), "Other", start + H, x -> a[0] = x);
            h.m_246336_(a[0].key().equals("not_hunter"), "only a hunter who accepted is paid");

            // Past the end is too late for anyone.
            store.claim(server, late.id, hunter.m_20148_(), "Hunter", start + 3 * D, x -> a[0] = x);
            h.m_246336_(a[0].key().equals("ended"), "a kill at or after the end is not paid");

            // Inside the bonus window: reward and bonus to the hunter.
            long placerBank = Bank.pieces(server, placer.m_20148_());
            store.claim(server, early.id, hunter.m_20148_(), "Hunter", start + D - 1L, x -> a[0] = x);
            h.m_246336_(a[0].ok() && a[0].bonusPaid()
                            && Bank.pieces(server, hunter.m_20148_()) == 40_000L,
                    "inside the bonus window: reward and bonus to the hunter");

            // After the bonus window: the reward to the hunter, the bonus back to the placer.
            store.claim(server, late.id, hunter.m_20148_(), "Hunter", start + 2 * H, x -> a[0] = x);
            h.m_246336_(a[0].ok() && !a[0].bonusPaid()
                            && Bank.pieces(server, hunter.m_20148_()) == 60_000L,
                    "after the bonus window: the reward only");
            h.m_246336_(Bank.pieces(server, placer.m_20148_()) == placerBank + 5_000L,
                    "the missed bonus goes back to the placer");

            // One claim each.
            store.claim(server, early.id, hunter.m_20148_(), "Hunter", start + 2 * H, x -> a[0] = x);
            h.m_246336_(a[0].key().equals("gone"), "a bounty is claimed once");
            h.m_246336_(ledger.closed().get(0).ending() == BountyStore.Ending.CLAIMED
                            && hunter.m_20148_().equals(ledger.closed().get(0).hunter()),
                    "the history names the hunter");

            // A coin bounty pays its reward AND its bonus as coins.
            placer.m_150109_().m_36054_(new ItemStack(CoinTier.GOLD.coin(), 20));
            Bounty coins = place(server, placer,
                    new Bounties.Ask(target, "H", CoinTier.GOLD.ordinal(), 5, 2, H, D, "")).bounty();
            accept(server, hunter, coins.id);
            store.claim(server, coins.id, hunter.m_20148_(), "Hunter", start + H / 2, x -> a[0] = x);
            h.m_246336_(a[0].ok() && collected(server, hunter.m_20148_(), CoinTier.GOLD) == 7,
                    "7 Gold coins wait in the hunter's Collect box");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void staff_endings_give_back_what_each_one_says(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, ledger) -> {
            BountyStore store = Bounties.store(server);
            ServerPlayer placer = player(h, 1_000_000L);
            UUID target = account(server, "Ended", 0L);
            Set<String> seen = new HashSet<>();
            long bank = Bank.pieces(server, placer.m_20148_());

            Bounty a = place(server, placer, pieces(target, 10_000L, 0L, 0L, D)).bounty();
            Bounty b = place(server, placer, pieces(target, 10_000L, 0L, 0L, D)).bounty();
            Bounty c = place(server, placer, pieces(target, 10_000L, 0L, 0L, D)).bounty();
            long fee = a.fee;

            // Removed with no refund: nothing back at all.
            h.m_246336_(Bank.pieces(server, placer.m_20148_()) == bank - 3L * (10_000L + fee),
                    "three bounties held");
            store.end(server, a.id, BountyStore.Ending.REMOVED_NO_REFUND, "Mod", x -> seen.add(x.key()));
            h.m_246336_(Bank.pieces(server, placer.m_20148_()) == bank - 3L * (10_000L + fee),
                    "removed with no refund: nothing back");

            // Removed with a refund returns the reward, not the fee.
            store.end(server, b.id, BountyStore.Ending.REMOVED, "Mod", x -> seen.add(x.key()));
            h.m_246336_(Bank.pieces(server, placer.m_20148_()) == bank - 2L * (10_000L + fee) - fee,
                    "removed: the reward back, not the fee");

            // The target turned out to be staff: reward and fee back.
            store.end(server, c.id, BountyStore.Ending.TARGET_STAFF, "", x -> seen.add(x.key()));
            h.m_246336_(Bank.pieces(server, placer.m_20148_()) == bank - 10_000L - 2L * fee,
                    "the target is staff: the reward and the fee back");
            h.m_246336_(seen.equals(Set.of("ok")) && Bounties.open(server).isEmpty(),
                    "every ending answered ok and the board is empty");

            // Gone means gone — a second end finds nothing.
            BountyStore.Answer[] g = new BountyStore.Answer[1];
            store.end(server, a.id, BountyStore.Ending.REMOVED, "Mod", x -> g[0] = x);
            h.m_246336_(g[0].key().equals("gone"), "a closed bounty cannot close again");

            // A bounty placed by the server has no bank to refund into.
            Bounty s = new Bounty("bstaff1", target, "Ended", Bounties.SERVER, "Server",
                    -1, 5_000L, 0L, 0L, 0L, Bounties.now(), Bounties.now() + D, "", Bank.serverId(), List.of());
            String[] k = new String[1];
            store.place(server, s, x -> k[0] = x);
            store.end(server, s.id, BountyStore.Ending.REMOVED, "Mod", x -> {});
            h.m_246336_("ok".equals(k[0]) && Bank.pieces(server, Bounties.SERVER) == 0L,
                    "the server holds no bank and gets nothing back");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void notes_lose_codes_and_control_characters_and_are_cut_to_the_limit(GameTestHelper h) {
        String clean = Bounties.cleanNotes("  §lBold§r and\u0007 bell\nnext line  ");
        h.m_246336_(clean.equals("Bold and bell\nnext line"),
                "codes and the bell go, the line break stays: [" + clean + "]");
        String longOne = Bounties.cleanNotes("x".repeat(Bounties.notesMax() + 50));
        h.m_246336_(longOne.length() == Bounties.notesMax(),
                "cut to bounty.notesMax: " + longOne.length());
        h.m_246336_(Bounties.cleanNotes(null).isEmpty(), "no notes is empty notes");
        h.m_177412_();
    }

    // ------------------------------------------------------------ the kill hook

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void only_a_players_own_blow_or_a_fall_lava_fire_or_void_death_soon_after_it_counts_as_their_kill(
            GameTestHelper h) {
        ServerPlayer victim = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer hunter = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        DamageSources ds = h.m_177100_().m_269111_();

        Zombie zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
        Wolf wolf = EntityType.f_20499_.m_20615_(h.m_177100_());
        wolf.m_21828_(hunter);
        Arrow arrow = new Arrow(h.m_177100_(), hunter);
        PrimedTnt tnt = new PrimedTnt(h.m_177100_(), 0, 0, 0, hunter);
        FakePlayer fake = FakePlayerFactory.getMinecraft(h.m_177100_());
        long t = 1_000L;

        BountyKills.Hit hunterHit = new BountyKills.Hit(hunter.m_20148_(), "Hunter", t);

        // Directly killing, by the hunter's own hand or arrow.
        BiFunction<DamageSource, BountyKills.Hit, UUID> who = (src, lastHit) -> {
            BountyKills.Hit k = BountyKills.killer(victim, src, lastHit, t + 10L);
            return k == null ? null : k.attacker();
        };
        h.m_246336_(hunter.m_20148_().equals(who.apply(ds.m_269075_(hunter), null)),
                "the hunter's own hit counts");
        h.m_246336_(hunter.m_20148_().equals(who.apply(ds.m_269418_(arrow, hunter), null)),
                "the hunter's arrow counts");

        // A mob's blow is the mob's, even right after the hunter's hit.
        h.m_246336_(who.apply(ds.m_269333_(zombie), hunterHit) == null,
                "a mob's blow never counts, even right after the hunter's hit");

        // The hunter's tamed wolf.
        h.m_246336_(who.apply(ds.m_269333_(wolf), hunterHit) == null,
                "the hunter's tamed wolf does not count");
        // TNT the hunter lit.
        h.m_246336_(who.apply(ds.m_269036_(tnt, hunter), hunterHit) == null,
                "the hunter's TNT does not count");
        // A machine's fake player.
        h.m_246336_(who.apply(ds.m_269075_(fake), null) == null,
                "a machine's fake player does not count");
        // Killing themselves.
        h.m_246336_(who.apply(ds.m_269075_(victim), null) == null,
                "a player is not their own killer");
        // Any other kind of death.
        h.m_246336_(who.apply(ds.m_269264_(), hunterHit) == null,
                "a death of any other kind does not count");

        // Environmental — nobody's hit with nothing on record — is nobody's kill.
        h.m_246336_(who.apply(ds.m_269233_(), null) == null,
                "lava with nobody's hit before it is nobody's kill");
        // ...but right after the hunter hit them, it is.
        for (DamageSource env : List.of(ds.m_268989_(), ds.m_269233_(), ds.m_269387_(), ds.m_269549_(), ds.m_269341_())) {
            h.m_246336_(hunter.m_20148_().equals(who.apply(env, hunterHit)),
                    "a death by " + env.m_19385_() + " right after the hunter's hit counts for them");
        }

        // The window is 5 seconds (100 ticks), exactly.
        h.m_246336_(BountyKills.killer(victim, ds.m_268989_(), hunterHit, t + 100L) != null,
                "5 seconds after the hit still counts");
        h.m_246336_(BountyKills.killer(victim, ds.m_268989_(), hunterHit, t + 100L + 1L) == null,
                "later does not");

        // A fall keeps the hunter's hit, but a mob's hit after it replaces it.
        BountyKills.Hit last = BountyKills.afterDamage(victim, ds.m_269075_(hunter), null, t);
        last = BountyKills.afterDamage(victim, ds.m_268989_(), last, t + 5L);
        h.m_246336_(last != null && hunter.m_20148_().equals(last.attacker()) && last.tick() == t,
                "a fall keeps the hunter's hit: " + last);
        last = BountyKills.afterDamage(victim, ds.m_269333_(zombie), last, t + 6L);
        h.m_246336_(last != null && last.attacker() == null, "a mob's hit after it is remembered instead");
        h.m_246336_(BountyKills.killer(victim, ds.m_269233_(), last, t + 8L) == null,
                "so lava after the mob's hit is nobody's kill");

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_kill_pays_every_bounty_that_hunter_accepted_on_the_target_and_leaves_the_rest_open(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, ledger) -> {
            ServerPlayer target = player(h, 0L);
            ServerPlayer hunter = player(h, 0L);
            ServerPlayer rival = player(h, 0L);

            ServerPlayer p1 = player(h, 100_000L);
            ServerPlayer p2 = player(h, 100_000L);
            ServerPlayer p3 = player(h, 100_000L);
            Bounty a = place(server, p1, new Bounties.Ask(target.m_20148_(), "T", -1, 10_000L, 0L, 0L, D, "")).bounty();
            Bounty b = place(server, p2, new Bounties.Ask(target.m_20148_(), "T", -1, 7_000L, 0L, 0L, D, "")).bounty();
            Bounty c = place(server, p3, new Bounties.Ask(target.m_20148_(), "T", -1, 3_000L, 0L, 0L, D, "")).bounty();

            accept(server, hunter, a.id);    // two of them hunt the same target
            accept(server, rival, b.id);
            accept(server, hunter, c.id);

            // The kill itself, the way the game delivers it.
            DamageSource blow = h.m_177100_().m_269111_().m_269075_(hunter);
            BountyKills.onDamage(new LivingDamageEvent(target, blow, 4.0F));
            BountyKills.onDeath(new LivingDeathEvent(target, blow));

            // The hunter is paid both bounties they accepted on them.
            h.m_246336_(Bank.pieces(server, hunter.m_20148_()) == 13_000L,
                    "the hunter is paid both bounties they accepted: "
                            + Bank.pieces(server, hunter.m_20148_()));
            // The rival's is untouched and still open — one kill is not a claim on everything.
            h.m_246336_(Bounties.open(server).size() == 1 && Bounties.open(server).get(0).id.equals(b.id),
                    "the rival's bounty stays open");
            h.m_246336_(Bank.pieces(server, rival.m_20148_()) == 0L,
                    "the rival gets nothing for a kill they did not make");

            // A mob's kill right after the rival's hit claims nothing.
            BountyKills.onDamage(new LivingDamageEvent(target,
                    h.m_177100_().m_269111_().m_269075_(rival), 4.0F));
            Zombie zombie = EntityType.f_20501_.m_20615_(h.m_177100_());
            BountyKills.onDeath(new LivingDeathEvent(target, h.m_177100_().m_269111_().m_269333_(zombie)));
            h.m_246336_(Bounties.open(server).size() == 1 && Bank.pieces(server, rival.m_20148_()) == 0L,
                    "a mob's kill claims nothing");

            // But an environmental death right after the rival's hit pays the rival.
            BountyKills.onDamage(new LivingDamageEvent(target,
                    h.m_177100_().m_269111_().m_269075_(rival), 4.0F));
            BountyKills.onDeath(new LivingDeathEvent(target, h.m_177100_().m_269111_().m_268989_()));
            h.m_246336_(Bounties.open(server).isEmpty()
                            && Bank.pieces(server, rival.m_20148_()) == 7_000L,
                    "the fall right after the rival's hit pays the rival");
            h.m_246336_(ledger.closed().stream().filter(x -> x.ending() == BountyStore.Ending.CLAIMED).count() == 3,
                    "three claims in the history");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_kill_after_the_end_claims_nothing(GameTestHelper h) {
        long start = 1_800_000_000_000L;
        long[] now = {start};
        run(h, start, (server, ledger) -> {
            Bounties.useClock(() -> now[0]);
            ServerPlayer target = player(h, 0L);
            ServerPlayer hunter = player(h, 0L);
            ServerPlayer placer = player(h, 100_000L);
            Bounty a = place(server, placer, new Bounties.Ask(target.m_20148_(), "T", -1, 5_000L, 0L, 0L, 2 * H, "")).bounty();
            accept(server, hunter, a.id);

            now[0] = start + 2 * H;            // the kill is announced after the end, even before the sweep
            int[] n = {-1};
            Bounties.claimKill(server, target.m_20148_(), "T", hunter.m_20148_(), "H", Bounties.now(), x -> n[0] = x);
            h.m_246336_(n[0] == 0 && Bank.pieces(server, hunter.m_20148_()) == 0L,
                    "a bounty past its end pays nothing, even before the sweep closes it");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void a_target_who_is_staff_at_login_has_their_bounties_ended_with_everything_back(GameTestHelper h) {
        run(h, 1_800_000_000_000L, (server, ledger) -> {
            ServerPlayer placer = player(h, 100_000L);
            UUID target = account(server, "Promoted", 0L);
            long bank = Bank.pieces(server, placer.m_20148_());
            Bounty a = place(server, placer, pieces(target, 10_000L, 2_000L, H, D)).bounty();

            // Not staff yet: nothing to do.
            h.m_246336_(Bounties.endIfStaff(server, target, "Promoted") == 0 && Bounties.open(server).size() == 1,
                    "not staff: the bounty stays");

            Bounties.staffCheck = (id, name) -> id.equals(target);
            h.m_246336_(Bounties.endIfStaff(server, target, "Promoted") == 1 && Bounties.open(server).isEmpty(),
                    "staff now: the bounty ends");
            h.m_246336_(Bank.pieces(server, placer.m_20148_()) == bank,
                    "reward, bonus and fee all came back: "
                            + Bank.pieces(server, placer.m_20148_()) + " of " + bank);
            h.m_246336_(ledger.closed().get(0).ending() == BountyStore.Ending.TARGET_STAFF
                            && a.fee > 0,
                    "the history says why");
        });
    }

    private interface Body {
        void run(MinecraftServer server, BountyLedger ledger);
    }
}
