package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.coin.CoinFactoryBlock;
import com.tortavik.bsp_core.coin.CoinFactoryBlockEntity;
import com.tortavik.bsp_core.coin.CoinFactoryMenu;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.FactoryCap;
import com.tortavik.bsp_core.data.FactoryLedger;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.Teams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The per-team production-slice cap, end to end: the limit follows the team size, a
 * seventh slice cannot be placed by a team of four, the newest slice of an over-limit
 * team pauses its presses until the team shrinks, slices on other servers count toward
 * the limit, and a slice goes over at the join that crossed the limit.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class FactoryCapGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "factory_cap";

    private static MinecraftServer server(GameTestHelper h) {
        return h.m_177100_().m_7654_();
    }

    private static ServerPlayer survivor(GameTestHelper h) {
        return MockPlayers.serverPlayer(h, GameType.SURVIVAL);
    }

    private static String name(String prefix) {
        // The suffix is nanoTime modulo 1 000 000 000 in base 36, at most six digits since 36^6 is
        // about 2.18 billion. "Cap " plus six digits is 10 characters, under the 16-character cut,
        // and the suffix keeps names apart between tests.
        String n = prefix + " " + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
        return n.substring(0, Math.min(16, n.length()));
    }

    /** A team of {@code leader} plus the given mates, returned as the live team. */
    private static Team team(GameTestHelper h, ServerPlayer leader, ServerPlayer... mates) {
        // Each step is asserted, so a failed create or join stops the test here rather than
        // showing up later as a wrong cap.
        h.m_246336_(Teams.create(leader, name("Cap"), ChatFormatting.GOLD).ok(), "a team is made");
        for (ServerPlayer m : mates) {
            h.m_246336_(Teams.invite(leader, m).ok() && Teams.accept(m).ok(), "a mate joins");
        }
        return Teams.teamOf(server(h), leader.m_20148_());
    }

    private static void disband(ServerPlayer leader) {
        // This is guarded because cleanup also runs when the team was never made or is already
        // gone.
        if (Teams.teamOf(leader.f_8924_, leader.m_20148_()) != null) Teams.disband(leader);
    }

    /** A place in the ledger for a machine that will never be built. */
    private static GlobalPos fake(GameTestHelper h, int i) {
        // The position is taken from this test's origin, so tests in one batch get different rows.
        // The x offset of 200 + i keeps the rows apart from each other and from the slices built
        // in the structure.
        return GlobalPos.m_122643_(h.m_177100_().m_46472_(),
                h.m_177449_(new BlockPos(200 + i, 1, 200)));
    }

    /** A real slice's address in the ledger. */
    private static GlobalPos at(GameTestHelper h, BlockPos rel) {
        return GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(rel));
    }

    /**
     * A formed controller for {@code owner} at {@code c}, built from the real parts.
     */
    private static CoinFactoryBlockEntity slice(GameTestHelper h, BlockPos c, ServerPlayer owner) {
        h.m_177252_(c, ModBlocks.COIN_FACTORY.get().m_49966_()
                .m_61124_(CoinFactoryBlock.FACING, Direction.NORTH));
        h.m_177245_(c.m_122019_(), ModBlocks.FACTORY_FRAME.get());
        h.m_177245_(c.m_122020_(2), ModBlocks.FACTORY_BLANK_HATCH.get());
        h.m_177245_(c.m_7494_(), ModBlocks.FACTORY_FRAME.get());
        h.m_177245_(c.m_7494_().m_122019_(), ModBlocks.FACTORY_PRESS.get());
        h.m_177245_(c.m_7494_().m_122020_(2), ModBlocks.FACTORY_POWER_PORT.get());
        BlockEntity be = h.m_177347_(c);
        // The type is checked before the cast, so a layout that yields no controller fails with a
        // message.
        h.m_246336_(be instanceof CoinFactoryBlockEntity, "a factory controller at " + c);
        CoinFactoryBlockEntity f = (CoinFactoryBlockEntity) be;
        f.setOwner(owner);
        return f;
    }

    /** Tops the slice's energy up for one coin of the first tier and puts a blank in. */
    private static void feed(CoinFactoryBlockEntity f) {
        CoinTier tier = CoinTier.values()[0];
        // The 1000-round bound ends the loop even if the pool stops filling. The test then fails
        // on its later checks instead of hanging.
        for (int i = 0; i < 1000 && f.poolStored() < tier.energyPerCoin(); i++)
            f.poolReceive(Integer.MAX_VALUE, false);
        // Slot 0 gets one blank of the same tier the energy was filled for.
        f.getItems().setStackInSlot(0,
                new ItemStack(ModItems.BLANKS.get(tier).get()));
    }

    /** Runs {@code then} once {@code ok} holds, or fails after a bounded number of ticks. */
    private static void pollThen(GameTestHelper h, int ticks, BooleanSupplier ok,
                                 Runnable then, Runnable fail) {
        // The condition is checked before any wait. ticks = 0 still checks once, and ticks = n
        // means up to n + 1 checks.
        if (ok.getAsBoolean()) {
            then.run();
        } else if (ticks <= 0) {
            fail.run();
        } else {
            // This checks again one tick later, with one tick fewer left.
            h.m_177306_(1L, () -> pollThen(h, ticks - 1, ok, then, fail));
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void team_factory_limit_follows_the_team_size(GameTestHelper h) {
        // The cap steps down from ten for a lone builder to five for a big team.
        int[] want = {10, 8, 7, 6, 5, 5};
        for (int size = 1; size <= want.length; size++) {
            h.m_246336_(FactoryCap.capFor(size) == want[size - 1],
                    "a team of " + size + " may own " + want[size - 1] + " each, got "
                            + FactoryCap.capFor(size));
        }

        // Read from the live server's team: alone the owner reads 10, and four in a
        // team read 6 each.
        MinecraftServer server = server(h);
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        ServerPlayer c = survivor(h);
        ServerPlayer d = survivor(h);
        try {
            h.m_246336_(FactoryCap.teamSize(server, a.m_20148_()) == 1
                            && FactoryCap.cap(server, a.m_20148_()) == 10,
                    "alone: 10");
            team(h, a, b, c, d);
            h.m_246336_(FactoryCap.teamSize(server, b.m_20148_()) == 4
                            && FactoryCap.cap(server, b.m_20148_()) == 6,
                    "a member of a team of 4: 6, got " + FactoryCap.cap(server, b.m_20148_())
                            + " at size " + FactoryCap.teamSize(server, b.m_20148_()));
            // After d leaves, a, b and c are a team of 3 with a cap of 7, and d is alone with a
            // cap of 10.
            h.m_246336_(Teams.leave(d).ok(), "d leaves");
            h.m_246336_(FactoryCap.cap(server, a.m_20148_()) == 7
                            && FactoryCap.cap(server, d.m_20148_()) == 10,
                    "the team of 3 takes 7 and d alone takes 10 again");
        } finally {
            disband(a);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void placing_a_factory_is_refused_at_the_team_limit(GameTestHelper h) {
        MinecraftServer server = server(h);
        FactoryLedger ledger = FactoryLedger.get(server);
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        ServerPlayer c = survivor(h);
        ServerPlayer d = survivor(h);
        List<GlobalPos> fakes = new ArrayList<>();
        BlockPos spot = new BlockPos(2, 1, 2);
        try {
            team(h, a, b, c, d);
            // A team of 4 owns at most 6 each; put a at the limit through the real ledger.
            for (int i = 0; i < 6; i++) {
                GlobalPos p = fake(h, i);
                fakes.add(p);
                ledger.add(a.m_20148_(), p, 1_000 + i);
            }

            // The block under the spot gives the item a top face to be used against.
            h.m_177245_(spot.m_7495_(), Blocks.f_50069_);
            // The stack holds two, so a refusal leaves 2 and a placement leaves 1. The count alone
            // tells the outcomes apart.
            ItemStack stack = new ItemStack(ModItems.COIN_FACTORY.get(), 2);
            a.m_21008_(InteractionHand.MAIN_HAND, stack);
            // The hit is at the centre of the block below, raised half a block to its top face.
            UseOnContext use = new UseOnContext(a, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(h.m_177449_(spot.m_7495_())).m_82520_(0, 0.5, 0),
                            Direction.UP, h.m_177449_(spot.m_7495_()), false));
            stack.m_41661_(use);
            h.m_246336_(h.m_177100_().m_8055_(h.m_177449_(spot)).m_60795_()
                            && stack.m_41613_() == 2,
                    "the seventh slice in a team of 4 is refused");

            // Removing one ledger row leaves room for one more.
            ledger.remove(fakes.remove(fakes.size() - 1));
            stack.m_41661_(new UseOnContext(a, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(h.m_177449_(spot.m_7495_())).m_82520_(0, 0.5, 0),
                            Direction.UP, h.m_177449_(spot.m_7495_()), false)));
            h.m_246336_(h.m_177347_(spot) instanceof CoinFactoryBlockEntity f
                            && a.m_20148_().equals(f.getOwner())
                            && stack.m_41613_() == 1,
                    "the sixth is placed once one is removed");
            // Five fake rows remain plus the placed slice, so placing adds the slice's own row.
            h.m_246336_(ledger.count(a.m_20148_()) == 6,
                    "a owns 6, got " + ledger.count(a.m_20148_()));

            // The menu reads the owner's team, also for a teammate looking.
            CoinFactoryBlockEntity f1 = (CoinFactoryBlockEntity) h.m_177347_(spot);
            // The menu is opened with b's inventory, not a's, so the figures must come from the
            // owner's team rather than the viewer's.
            CoinFactoryMenu menu = new CoinFactoryMenu(0, b.m_150109_(), f1, List.of(f1));
            h.m_246336_(menu.ownedCount() == 6 && menu.ownerCap() == 6
                            && menu.ownerTeamSize() == 4,
                    "the screen reads 6 of 6, team of 4 (for a teammate looking too), got "
                            + menu.ownedCount() + " of " + menu.ownerCap()
                            + ", team of " + menu.ownerTeamSize());
        } finally {
            // The ledger is shared by the whole server, so both blocks and every fake row go
            // before the next test.
            h.m_177245_(spot, Blocks.f_50016_);
            h.m_177245_(spot.m_7495_(), Blocks.f_50016_);
            fakes.forEach(ledger::remove);
            disband(a);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 400)
    public void newest_slice_over_the_team_limit_pauses_and_presses_again_when_the_team_shrinks(
            GameTestHelper h) {
        MinecraftServer server = server(h);
        FactoryLedger ledger = FactoryLedger.get(server);
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        ServerPlayer c = survivor(h);
        ServerPlayer d = survivor(h);
        ServerPlayer e = survivor(h);
        List<GlobalPos> fakes = new ArrayList<>();
        BlockPos cx = new BlockPos(3, 1, 3);
        BlockPos cy = new BlockPos(8, 1, 3);
        // This test ends inside scheduled callbacks, so it cannot use a finally block. Every exit
        // runs this cleanup itself: both failure callbacks, the success callback and the catch
        // below. Otherwise the team and the ledger rows would stay behind for later tests in the
        // batch.
        Runnable cleanup = () -> {
            h.m_177245_(cx, Blocks.f_50016_);
            h.m_177245_(cy, Blocks.f_50016_);
            fakes.forEach(ledger::remove);
            disband(a);
        };
        try {
            team(h, a, b, c, d, e);
            // Four ledger rows, so the two real slices make six against a limit of 5.
            for (int i = 0; i < 4; i++) {
                GlobalPos p = fake(h, i);
                fakes.add(p);
                ledger.add(a.m_20148_(), p, 1_000 + i);
            }

            CoinFactoryBlockEntity x = slice(h, cx, a);
            CoinFactoryBlockEntity y = slice(h, cy, a);
            // The two real slices take the next two rows of the ledger, youngest last.
            ledger.add(a.m_20148_(), at(h, cx), 5_000L);
            ledger.add(a.m_20148_(), at(h, cy), 6_000L);
            feed(x);
            feed(y);

            // Wait for the older slice to start a press and the newest to go over the limit.
            pollThen(h, 100, () -> y.isOverCap() && x.isFormed() && x.getJobTier() != null, () -> {
                try {
                h.m_277053_(x.isOverCap(), "the older slice keeps pressing");
                h.m_246336_(y.stateCode() == 5 && !y.isWorking(),
                        "the newest shows it is over the team limit");

                // Time passing while paused must start no press.
                y.advance(System.currentTimeMillis() + 600_000L);
                h.m_246336_(y.getJobTier() == null && y.progressFraction() == 0f,
                        "a paused slice starts no press, however long it waits");

                // Once the team shrinks, the slice is under the limit and presses again.
                h.m_246336_(Teams.leave(e).ok(), "e leaves: a team of 4 owns 6 each");
                pollThen(h, 100, () -> !y.isOverCap() && y.getJobTier() != null, () -> {
                    cleanup.run();
                    h.m_177412_();
                }, () -> {
                    cleanup.run();
                    h.m_177284_("under the limit again the slice presses: over " + y.isOverCap()
                            + ", job " + y.getJobTier());
                });
                } catch (RuntimeException ex) {
                    cleanup.run();
                    throw ex;
                }
            }, () -> {
                cleanup.run();
                h.m_177284_("the sixth slice in a team of 5 pauses: over " + y.isOverCap()
                        + ", x over " + x.isOverCap() + ", x job " + x.getJobTier());
            });
        } catch (RuntimeException ex) {
            // This only catches exceptions thrown before the first poll is scheduled. Anything
            // after that ends through the poll's success or failure callback.
            cleanup.run();
            throw ex;
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 400)
    public void a_slice_unloaded_when_the_team_grew_counts_its_press_only_until_then(
            GameTestHelper h) {
        MinecraftServer server = server(h);
        FactoryLedger ledger = FactoryLedger.get(server);
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        ServerPlayer c = survivor(h);
        List<GlobalPos> fakes = new ArrayList<>();
        BlockPos cy = new BlockPos(5, 1, 3);
        // As in the test above, every exit path runs this cleanup, because the test finishes
        // inside callbacks.
        Runnable cleanup = () -> {
            h.m_177245_(cy, Blocks.f_50016_);
            fakes.forEach(ledger::remove);
            disband(a);
        };
        try {
            Team team = team(h, a, b);
            // Seven rows plus the slice: eight, within the limit of 8 for a team of two.
            for (int i = 0; i < 7; i++) {
                GlobalPos p = fake(h, i);
                fakes.add(p);
                ledger.add(a.m_20148_(), p, 1_000 + i);
            }
            CoinFactoryBlockEntity y = slice(h, cy, a);
            feed(y);
            pollThen(h, 100, () -> y.isFormed() && y.getJobTier() != null, () -> {
                try {
                h.m_277053_(y.isOverCap(), "eight in a team of 2 is within the limit");
                long now = System.currentTimeMillis();
                long away = 600_000L;
                long grewAgo = 300_000L;
                // Saved as if last updated ten minutes ago, then reloaded once c has been
                // in the team for five minutes.
                CompoundTag tag = y.m_187480_();
                tag.m_128356_("LastUpdateMs", now - away);
                // Progress is zeroed so that all progress read after the reload comes from the
                // replayed ten minutes.
                tag.m_128347_("ProgressMs", 0.0);
                // c has to be a member before the join times are rewritten, or the loop below
                // would find no entry for c to back-date.
                h.m_246336_(Teams.invite(a, c).ok() && Teams.accept(c).ok(), "c joins");
                // This walks a copy of the entries so the puts below cannot disturb the iteration.
                // c is back-dated five minutes and everyone else an hour, so the team was size 2
                // for the first half of the ten minutes away.
                for (Map.Entry<UUID, Team.Member> entry : List.copyOf(team.members().entrySet())) {
                    Team.Member m = entry.getValue();
                    long joined = entry.getKey().equals(c.m_20148_()) ? now - grewAgo : now - 3_600_000L;
                    team.members().put(entry.getKey(), new Team.Member(m.name, joined, m.readSeq));
                }
                BlockPos abs = h.m_177449_(cy);
                // This builds a new block entity from the edited tag at the same place, as a
                // reload would, and then sets it into the level in place of y.
                CoinFactoryBlockEntity fresh = (CoinFactoryBlockEntity) BlockEntity.m_155241_(
                        abs, h.m_177100_().m_8055_(abs), tag);
                h.m_246336_(fresh != null, "the slice loads from its saved data");
                h.m_177100_().m_151523_(fresh);
                double press = CoinTier.values()[0].pressMillis();
                // Only the five minutes spent at a team size of 2 count toward the press.
                pollThen(h, 60, fresh::isOverCap, () -> {
                    try {
                    // Multiplying the fraction by the press length turns it back into
                    // milliseconds.
                    double counted = fresh.progressFraction() * press;
                    // Ten minutes away minus five since c joined leaves 600 000 - 300 000 = 300
                    // 000 ms to count. The check allows 15 000 ms of slack either way.
                    h.m_246336_(Math.abs(counted - (away - grewAgo)) < 15_000,
                            "the five minutes before the team grew are counted and not the five"
                                    + " after, got " + Math.round(counted / 1000.0) + " s");
                    } finally {
                        cleanup.run();
                    }
                    h.m_177412_();
                }, () -> {
                    cleanup.run();
                    h.m_177284_("the reloaded slice pauses in a team of 3");
                });
                } catch (RuntimeException ex) {
                    cleanup.run();
                    throw ex;
                }
            }, () -> {
                cleanup.run();
                h.m_177284_("the slice starts a press: job " + y.getJobTier());
            });
        } catch (RuntimeException ex) {
            cleanup.run();
            throw ex;
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void slices_on_other_servers_count_and_rank_by_placing_time(GameTestHelper h) {
        // Slices on other servers are stubbed into the network storage.
        MinecraftServer server = server(h);
        FactoryLedger ledger = FactoryLedger.get(server);
        UUID owner = UUID.randomUUID();
        GlobalPos older = fake(h, 20);
        GlobalPos newer = fake(h, 21);
        try {
            List<FactoryLedger.Slice> elsewhere = new ArrayList<>();
            // Sorted together with 500 and 9 000 from here, the eleven times run 50 … 900, 9 000,
            // 10 000. With a cap of 10 for an owner in no team, only the 10 000 slice elsewhere is
            // over.
            long[] times = {50L, 100L, 200L, 300L, 600L, 700L, 800L, 900L, 10_000L};
            for (int i = 0; i < times.length; i++) {
                elsewhere.add(new FactoryLedger.Slice(times[i], "other", "minecraft:overworld",
                        BlockPos.m_121882_(i, 64, 0)));
            }
            NetworkStorage.slicesElsewhereForTest(owner, elsewhere);
            ledger.add(owner, older, 500L);
            ledger.add(owner, newer, 9_000L);
            h.m_246336_(ledger.count(owner) == 11, "nine elsewhere and two here, got "
                    + ledger.count(owner));
            // Both here are within the ten oldest, so neither is over.
            h.m_277053_(FactoryCap.overCap(server, owner, older)
                            || FactoryCap.overCap(server, owner, newer),
                    "both here are within the ten oldest: the other server's newest is the one over");
            // Placed after the other server's newest, this one is the one that is over.
            ledger.add(owner, newer, 20_000L);
            h.m_246336_(FactoryCap.overCap(server, owner, newer)
                            && !FactoryCap.overCap(server, owner, older),
                    "placed after the other server's newest, it is the one over");
            // With one slice gone elsewhere, it is back under.
            NetworkStorage.slicesElsewhereForTest(owner, elsewhere.subList(0, 8));
            h.m_277053_(FactoryCap.overCap(server, owner, newer),
                    "a slice removed elsewhere brings it back under");
        } finally {
            // Passing null clears this owner's stub so it does not reach other tests.
            NetworkStorage.slicesElsewhereForTest(owner, null);
            ledger.remove(older);
            ledger.remove(newer);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_slice_goes_over_at_the_join_that_crossed_the_limit(GameTestHelper h) {
        MinecraftServer server = server(h);
        FactoryLedger ledger = FactoryLedger.get(server);
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        ServerPlayer c = survivor(h);
        ServerPlayer d = survivor(h);
        List<GlobalPos> fakes = new ArrayList<>();
        try {
            Team team = team(h, a, b, c, d);
            // Eight rows: over the limit of 6 for a team of 4.
            for (int i = 0; i < 8; i++) {
                GlobalPos p = fake(h, 30 + i);
                fakes.add(p);
                ledger.add(a.m_20148_(), p, 1_000 + i);
            }
            long now = System.currentTimeMillis();
            // b joins one millisecond after a, so every join has its own instant. The team size
            // steps 1, 2, 3, 4 at these times. With eight rows, the cap of 8 at size 2 is still
            // met, so nothing goes over before the third join.
            long[] joins = {now - 10_800_000L, now - 10_800_000L + 1L,
                    now - 7_200_000L, now - 3_600_000L};
            ServerPlayer[] who = {a, b, c, d};
            for (int i = 0; i < who.length; i++) {
                Team.Member m = team.members().get(who[i].m_20148_());
                team.members().put(who[i].m_20148_(),
                        new Team.Member(m.name, joins[i], m.readSeq));
            }
            // At the third join the limit drops to 7 and the eighth slice goes over; at the
            // fourth it drops to 6 and the seventh follows.
            h.m_246336_(FactoryCap.overSince(server, a.m_20148_(), fakes.get(7)) == joins[2],
                    "the eighth slice went over when the third member joined");
            h.m_246336_(FactoryCap.overSince(server, a.m_20148_(), fakes.get(6)) == joins[3],
                    "the seventh went over when the fourth joined");
        } finally {
            fakes.forEach(ledger::remove);
            disband(a);
        }
        h.m_177412_();
    }
}
