/*
 * Game tests that build a 3x3x3 tank with a port and a tank extractor in an empty structure, load
 * the tank's pools, and check what the extractor offers and sends. build lays the blocks, master
 * checks the FORMED block state and resolves the tank's master entity, and fill empties the master
 * and reloads known amounts so asserts can compare exact millibuckets. Each test picks a pool with
 * setPool, where 0 is the plain pool, 1 the totem pool and 2 onward the mob pools. It then follows
 * the plasma to a drain call, a projector base, a Nether decelerator core or an Anchor check.
 * Positions are relative to the structure and are mapped to absolute ones before block states are
 * read from the level.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.link.AcceleratorBlockEntity;
import com.tortavik.bsp_core.link.AcceleratorIntakeBlock;
import com.tortavik.bsp_core.link.DeceleratorBlockEntity;
import com.tortavik.bsp_core.link.DeceleratorCoreBlock;
import com.tortavik.bsp_core.link.LinkCardItem;
import com.tortavik.bsp_core.link.LinkEnergy;
import com.tortavik.bsp_core.link.Links;
import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.ProjectorBaseBlockEntity;
import com.tortavik.bsp_core.projector.TotemCableBlock;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.tank.TankBlock;
import com.tortavik.bsp_core.tank.TankExtractorBlock;
import com.tortavik.bsp_core.tank.TankExtractorBlockEntity;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.tank.TankPortBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The tank extractor end to end: a real tank, a real extractor on its port.
 *
 * <p>Proved here: which pool leaves, how much, and to whom.</p>
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class TankExtractorGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "tank_extractor";

    /**
     * TANK is the low corner of the shell, since build offsets it by 0 to 2 on each axis.
     */
    private static final BlockPos TANK = new BlockPos(10, 1, 10);
    /**
     * The offset (0, 1, 1) puts the port at the middle of the x = 0 face, a spot with one boundary
     * coordinate that build would otherwise fill with glass.
     */
    private static final BlockPos PORT = TANK.m_7918_(0, 1, 1);
    /**
     * The extractor sits beside the port, and attachedTank() must reach the master through that
     * port.
     */
    private static final BlockPos EXTRACTOR = PORT.m_122024_();

    /**
     * Pools 0 and 1 are the plain and totem pools, so the mob pools start at 2, and Growth's pool
     * is 2 plus its place in MOB_POOLS.
     */
    private static final int GROWTH_POOL = 2 + TankExtractorBlockEntity.MOB_POOLS.indexOf(TotemUpgrades.Buff.GROWTH);

    /**
     * Only places blocks; the tank forms on its own, so callers check FORMED before using it.
     */
    private static void build(GameTestHelper h) {
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                for (int z = 0; z < 3; z++) {
                    // Counts how many of x, y, z lie on the shell's boundary: 3 at a corner like
                    // (0,0,0), 2 along an edge like (1,0,0), 1 at a face centre like (1,1,0), and
                    // 0 only at (1,1,1), which stays empty as the inside.
                    int edges = (x == 0 || x == 2 ? 1 : 0) + (y == 0 || y == 2 ? 1 : 0) + (z == 0 || z == 2 ? 1 : 0);
                    BlockPos p = TANK.m_7918_(x, y, z);
                    if (edges == 0) {
                        continue;
                    }
                    // Corners and edges are casing and face centres glass, except the port's face
                    // centre: 26 blocks in all, 20 casing, 5 glass and 1 port.
                    Block b = p.equals(PORT) ? ModBlocks.TANK_PORT.get()
                            : edges >= 2 ? ModBlocks.TANK_CASING.get() : ModBlocks.TANK_GLASS.get();
                    h.m_177245_(p, b);
                }
            }
        }
        // The extractor faces west, the same direction the button test passes to step.
        h.m_177252_(EXTRACTOR, ModBlocks.TANK_EXTRACTOR.get().m_49966_()
                .m_61124_(TankExtractorBlock.FACING, Direction.WEST));
    }

    private static TankPartBlockEntity master(GameTestHelper h) {
        // Fails with a message unless the tank has formed, then reads the master from the part
        // entity at TANK.
        h.m_246336_(h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED), "the tank formed");
        // A block entity that is not a tank part gives null, which the next check reports as a
        // missing master.
        TankPartBlockEntity m = h.m_177347_(TANK) instanceof TankPartBlockEntity t ? t.masterEntity() : null;
        h.m_246336_(m != null && m.isMaster(), "the tank has a master");
        return m;
    }

    /**
     * Casts without a check, so EXTRACTOR must still hold the extractor that build placed.
     */
    private static TankExtractorBlockEntity extractor(GameTestHelper h) {
        return (TankExtractorBlockEntity) h.m_177347_(EXTRACTOR);
    }

    /** Three pools, each with something: plain, Ward II, and Growth at two levels. Growth III
     *  comes to 200,000 mB. */
    private static void fill(TankPartBlockEntity m) {
        // Empties the plain and totem plasma and then each mob power in turn, so every call starts
        // from the same amounts whatever the tank held.
        m.drain(m.stored());
        for (TotemUpgrades.Buff b : TotemUpgrades.Buff.values()) {
            m.drainMob(b, Long.MAX_VALUE);
        }
        // Afterwards the tank holds plain 100,000, totem 100,000 with Ward at level 2 and every
        // other power 0, and Growth 250,000 split between level III and level I.
        m.add(100_000L);
        // A power-level array indexed by Buff ordinal, the same layout offered() returns.
        int[] ward = new int[TotemUpgrades.Buff.values().length];
        ward[TotemUpgrades.Buff.WARD.ordinal()] = 2;
        m.add(100_000L, ward);
        m.addMob(TotemUpgrades.Buff.GROWTH, 3, 200_000L);
        m.addMob(TotemUpgrades.Buff.GROWTH, 1, 50_000L);
    }

    /** Polls once a tick until {@code ok} holds, then {@code then}, failing with {@code why} when
     *  the ticks run out. */
    private static void pollThen(GameTestHelper h, int ticks, BooleanSupplier ok, Runnable then, Supplier<String> why) {
        // The condition is checked before the tick count, so it is still tried on the last tick:
        // ticks = 0 gives one check, ticks = 1700 up to 1701.
        if (ok.getAsBoolean()) {
            then.run();
        } else if (ticks <= 0) {
            h.m_177284_(why.get());
        } else {
            // Schedules the next check one tick later instead of looping, so the server ticks
            // between checks and the stack does not grow.
            h.m_177306_(1L, () -> pollThen(h, ticks - 1, ok, then, why));
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void each_pool_leaves_with_its_own_power(GameTestHelper h) {
        build(h);
        // Everything below needs the formed tank; fill drains first, so the amounts asserted are
        // exact however the tank stood before.
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            fill(m);
            TankExtractorBlockEntity ex = extractor(h);
            h.m_246336_(ex.attachedTank() == m, "the extractor finds the tank through its port");

            // Pool 0 must show the plain 100,000 mB with every offered level zero.
            ex.setPool(0);
            h.m_246336_(ex.tank() == 100_000
                    && Arrays.stream(ex.offered()).allMatch(v -> v == 0),
                    "plain: 100,000 mB, no power");

            // Pool 1 is the totem pool: its 100,000 mB carry Ward II, and Growth stays 0 because
            // mob plasma lives in its own pools.
            ex.setPool(1);
            h.m_246336_(ex.tank() == 100_000
                    && ex.offered()[TotemUpgrades.Buff.WARD.ordinal()] == 2
                    && ex.offered()[TotemUpgrades.Buff.GROWTH.ordinal()] == 0,
                    "totem: Ward II");

            ex.setPool(GROWTH_POOL);
            // A mob pool offers one level at a time, the highest first.
            ex.nameLevel();
            // Growth holds 250,000 mB over two levels, but tank() reports only the named level
            // III's 200,000.
            h.m_246336_(ex.tank() == 200_000, "Growth: its highest level only, 200,000 mB at III");
            int[] o = ex.offered();
            h.m_246336_(o[TotemUpgrades.Buff.GROWTH.ordinal()] == 3
                    && o[TotemUpgrades.Buff.WARD.ordinal()] == 0,
                    "Growth III, nothing else");

            // Asking for more than the level holds takes only that level.
            h.m_246336_(ex.drain(250_000) == 200_000
                    && m.pools().mbAt(TotemUpgrades.Buff.GROWTH, 1) == 50_000L,
                    "it drains level III only");

            // Asking again before the next level is named gets nothing, so level I plasma
            // cannot leave as level III.
            h.m_246336_(ex.drain(10) == 0
                    && ex.offered()[TotemUpgrades.Buff.GROWTH.ordinal()] == 3,
                    "for the rest of the second it names III, so level I plasma does not leave as III");
            ex.nameLevel();
            h.m_246336_(ex.offered()[TotemUpgrades.Buff.GROWTH.ordinal()] == 1
                    && ex.tank() == 50_000,
                    "the next second level I is next");

            // Owned by whoever placed it: that is the team of what it sends.
            UUID placer = UUID.randomUUID();
            // setOwner reaches access(): the placer must appear in both wardSafe and editors.
            ex.setOwner(placer);
            h.m_246336_(ex.access().wardSafe.contains(placer) && ex.access().editors.contains(placer),
                    "the player who placed it is the team of what it sends");

            // An Input port gives nothing out; a Both port does.
            TankPortBlockEntity port = (TankPortBlockEntity) h.m_177347_(PORT);
            // With the port on INPUT the extractor finds no tank, so no pool can be read or
            // drained through it.
            port.setMode(TankPortBlockEntity.Mode.INPUT);
            h.m_246336_(ex.attachedTank() == null,
                    "a port set to Input gives nothing out, to an extractor either");
            // Back to BOTH so the checks after this see the tank again.
            port.setMode(TankPortBlockEntity.Mode.BOTH);

            // Nothing else left the tank.
            h.m_246336_(m.pools().plain() == 100_000L && m.pools().totem() == 100_000L,
                    "the other pools untouched");
            // Refills and then drains the stored plasma and the Growth pool, leaving the tank
            // empty of what fill put in.
            fill(m);
            m.drain(m.stored());
            m.drainMob(TotemUpgrades.Buff.GROWTH, Long.MAX_VALUE);
        });
    }

    /**
     * The buttons step through the pools one at a time, backwards and forwards, wrapping round at
     * the ends. The block faces west, so the left button sits at -0.3 along its Z and the right
     * at +0.3.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_buttons_step_through_the_pools(GameTestHelper h) {
        build(h);
        h.m_177361_(() -> {
            ServerLevel sl = h.m_177100_();
            BlockPos at = h.m_177449_(EXTRACTOR);
            BlockState state = sl.m_8055_(at);
            // Both hit points are half a block toward negative x from the block centre, on its
            // west face; only the Z offset of -0.3 or +0.3 tells left from right.
            Vec3 left = Vec3.m_82512_(at).m_82520_(-0.5, 0, -0.3);
            Vec3 right = Vec3.m_82512_(at).m_82520_(-0.5, 0, 0.3);

            h.m_246336_(TankExtractorBlock.step(state, at, left, Direction.WEST) == -1,
                    "the left button steps back");
            h.m_246336_(TankExtractorBlock.step(state, at, right, Direction.WEST) == 1,
                    "the right button steps on");
            // The right-hand point with a face of UP still gives +1, so a click off the front face
            // steps forward.
            h.m_246336_(TankExtractorBlock.step(state, at, right, Direction.UP) == 1,
                    "anywhere else steps on");

            TankExtractorBlockEntity ex = extractor(h);
            ex.setPool(0);
            // From pool 0 one step back asks for -1, which setPool wraps to POOLS - 1 = 14.
            ex.setPool(ex.pool() - 1);
            h.m_246336_(ex.pool() == TankExtractorBlockEntity.POOLS - 1
                    && TankExtractorBlockEntity.POOLS == 15,
                    "back from plain goes round to the last mob power: 15 pools");
            // setPool must also write the pool into the block's POOL state property.
            h.m_246336_(sl.m_8055_(at).m_61143_(TankExtractorBlock.POOL) == ex.pool(),
                    "the sight glass shows it (block state)");
            // 14 + 1 = 15 wraps to 0, and the saved tag's "Pool" entry must follow.
            ex.setPool(ex.pool() + 1);
            h.m_246336_(ex.pool() == 0 && ex.m_187482_().m_128445_("Pool") == 0,
                    "and on to plain again, saved");
        });
    }

    /**
     * A projector base built beside the extractor drinks from the pool it is set to: Growth
     * only, by amount, and nothing else leaves the tank.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 300)
    public void a_projector_base_by_the_extractor_gets_growth_and_nothing_else(GameTestHelper h) {
        build(h);
        // The projector base goes beside the extractor, not beside the tank.
        BlockPos base = EXTRACTOR.m_122012_();
        h.m_177245_(base, ModBlocks.PROJECTOR_BASE.get());

        // A one-element array lets the tick callback change the flag: early ticks only wait for
        // FORMED, then fill and Growth are set once, and later ticks wait for delivery.
        final boolean[] set = {false};
        h.m_177423_(() -> {
            if (!set[0]) {
                if (!h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED)) {
                    return;
                }
                fill(master(h));
                extractor(h).setPool(GROWTH_POOL);
                set[0] = true;
                return;
            }
            ProjectorBaseBlockEntity pb = (ProjectorBaseBlockEntity) h.m_177347_(base);
            // Until the base holds some Growth III each tick returns without a verdict, and the
            // 300 in the annotation bounds the wait.
            if (pb.mob(TotemUpgrades.Buff.GROWTH, 3) > 0) {
                TankPartBlockEntity m = master(h);
                // Mob plasma arrives as an amount, not as an offered level, so the base offers
                // neither Ward nor Growth.
                h.m_246336_(pb.offered()[TotemUpgrades.Buff.WARD.ordinal()] == 0
                        && pb.offered()[TotemUpgrades.Buff.GROWTH.ordinal()] == 0,
                        "no Ward with it, and Growth only by amount");
                // Less than the 200,000 that fill put in means some Growth III was taken.
                h.m_246336_(m.pools().mbAt(TotemUpgrades.Buff.GROWTH, 3) < 200_000L,
                        "Growth III left the tank");
                h.m_246336_(m.pools().plain() == 100_000L && m.pools().totem() == 100_000L
                        && m.pools().mbAt(TotemUpgrades.Buff.GROWTH, 1) == 50_000L,
                        "nothing else did");
                // Empties the tank's stored plasma and its Growth before succeeding.
                m.drain(m.stored());
                m.drainMob(TotemUpgrades.Buff.GROWTH, Long.MAX_VALUE);
                h.m_177412_();
            }
        });
    }

    /**
     * A mob power out the back of the extractor reaches a decelerator core built in the real
     * Nether, and arrives in its store.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 1800)
    public void a_mob_power_crosses_to_the_nether_through_an_accelerator(GameTestHelper h) {
        build(h);
        // The chain runs out from the extractor: an ILLYRIUM totem cable beside it, then the
        // accelerator intake beyond the cable, facing west.
        BlockPos cable = EXTRACTOR.m_122024_();
        BlockPos intake = cable.m_122024_();
        h.m_177245_(cable, ModBlocks.TOTEM_CABLES.get(TotemCableBlock.Kind.ILLYRIUM).get());
        h.m_177252_(intake, ModBlocks.ACCELERATOR_INTAKE.get().m_49966_()
                .m_61124_(AcceleratorIntakeBlock.FACING, Direction.WEST));
        // In each pair the first number is the offset along SOUTH and the second the height; with
        // the intake the seven frames fill an upright 3 by 3 square, leaving open only the centre,
        // one above the intake.
        for (int[] c : new int[][]{{-1, 0}, {1, 0}, {-1, 1}, {1, 1}, {-1, 2}, {0, 2}, {1, 2}}) {
            h.m_177245_(intake.m_5484_(Direction.SOUTH, c[0]).m_6630_(c[1]), ModBlocks.ACCELERATOR_FRAME.get());
        }
        AcceleratorBlockEntity a = (AcceleratorBlockEntity) h.m_177347_(intake);
        // Full energy at both ends, here and on the core, so the link is not held back by an empty
        // store.
        a.energy().fill(LinkEnergy.capacity());

        // The real Nether level from the server; the test fails if the server has none.
        ServerLevel nether = h.m_177100_().m_7654_().m_129880_(Level.f_46429_);
        h.m_246336_(nether != null, "the server has a Nether");
        BlockPos far = new BlockPos(1200, 100, 1200);
        // Chunk coordinates are the block's x and z shifted right by 4, so 1200 >> 4 = 75; true
        // keeps that chunk loaded, and each exit path calls it again with false.
        nether.m_8602_(far.m_123341_() >> 4, far.m_123343_() >> 4, true);
        // Clears both spots before placing the core facing north and its port beside it.
        nether.m_7731_(far, Blocks.f_50016_.m_49966_(), 3);
        nether.m_7731_(far.m_122019_(), Blocks.f_50016_.m_49966_(), 3);
        nether.m_7731_(far, ModBlocks.DECELERATOR_CORE.get().m_49966_()
                .m_61124_(DeceleratorCoreBlock.FACING, Direction.NORTH), 3);
        nether.m_7731_(far.m_122019_(), ModBlocks.DECELERATOR_PORT.get().m_49966_(), 3);
        DeceleratorBlockEntity core = (DeceleratorBlockEntity) nether.m_7702_(far);
        core.energy().fill(LinkEnergy.capacity());

        ItemStack card = new ItemStack(ModItems.LINK_CARD.get());
        // The card carries the accelerator's position, and plugging it into the core asks for a
        // link to it.
        LinkCardItem.write(card, a.here());
        Links.Plug plugged = core.plug(card);
        // On a failed link the Nether blocks and the forced chunk are undone before the assertion
        // below fails the test.
        if (plugged != Links.Plug.LINKED) {
            nether.m_7731_(far, Blocks.f_50016_.m_49966_(), 3);
            nether.m_7731_(far.m_122019_(), Blocks.f_50016_.m_49966_(), 3);
            nether.m_8602_(far.m_123341_() >> 4, far.m_123343_() >> 4, false);
        }
        h.m_246336_(plugged == Links.Plug.LINKED, "the Nether core is linked");

        final boolean[] filled = {false};
        // 1700 ticks of polling end inside the 1800-tick limit, so pollThen's own failure message,
        // with its figures, is the one reported.
        pollThen(h, 1700, () -> {
            // The fill happens once, on the first poll that finds the tank formed, with 2,000,000
            // mB of Growth II only.
            if (!filled[0] && h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED)) {
                TankPartBlockEntity m = master(h);
                m.drain(m.stored());
                m.addMob(TotemUpgrades.Buff.GROWTH, 2, 2_000_000L);
                extractor(h).setPool(GROWTH_POOL);
                filled[0] = true;
            }
            // Poll for the plasma itself arriving at the core.
            return core.store().mob(TotemUpgrades.Buff.GROWTH, 2) > 0;
        }, () -> {
            // The finally block removes the Nether blocks and releases the chunk even when an
            // assertion throws.
            try {
                // The Growth II that arrived must be positive and no more than the store's total.
                h.m_246336_(core.store().mob(TotemUpgrades.Buff.GROWTH, 2) > 0
                        && core.store().mob(TotemUpgrades.Buff.GROWTH, 2) <= core.store().stored(),
                        "Growth II arrived in the Nether, by amount: "
                        + core.store().mob(TotemUpgrades.Buff.GROWTH, 2));
                h.m_246336_(core.store().offered()[TotemUpgrades.Buff.WARD.ordinal()] == 0, "and nothing else");
            } finally {
                nether.m_7731_(far, Blocks.f_50016_.m_49966_(), 3);
                nether.m_7731_(far.m_122019_(), Blocks.f_50016_.m_49966_(), 3);
                nether.m_8602_(far.m_123341_() >> 4, far.m_123343_() >> 4, false);
            }
            // Removes the Growth still in the tank before succeeding.
            master(h).drainMob(TotemUpgrades.Buff.GROWTH, Long.MAX_VALUE);
            h.m_177412_();
        }, () -> {
            // On timeout the same cleanup runs before the message reports ring formation, intake
            // rate, extractor output, core formation and the amount stored.
            nether.m_7731_(far, Blocks.f_50016_.m_49966_(), 3);
            nether.m_7731_(far.m_122019_(), Blocks.f_50016_.m_49966_(), 3);
            nether.m_8602_(far.m_123341_() >> 4, far.m_123343_() >> 4, false);
            return "no Growth reached the Nether: ring " + a.isFormed() + ", intake " + a.inRate()
                    + ", extractor out " + extractor(h).out() + ", core " + core.isFormed() + " "
                    + core.store().stored();
        });
    }

    /**
     * The extractor passes the Anchor's totem only when its owner is on the feeding's team;
     * otherwise the Anchor goes on without its totem.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_tank_extractor_passes_the_anchor_totem_only_for_a_feeder(GameTestHelper h) {
        build(h);
        // owner is the feeder, named in the Anchor and in the access editors; stranger is anyone
        // else.
        UUID owner = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        // The totem position is the structure-relative (0,1,0) mapped into this level.
        GlobalPos totem = GlobalPos.m_122643_(
                h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(0, 1, 0)));
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            m.drain(m.stored());

            // Only owner is an editor of the feeding, and the Anchor names owner as its team; the
            // feed puts Anchor II plasma through the port into the tank.
            PlasmaAccess access = new PlasmaAccess();
            access.editors.add(owner);
            int[] anchor = new int[TotemUpgrades.Buff.values().length];
            anchor[TotemUpgrades.Buff.ANCHOR.ordinal()] = 2;
            ((TankPortBlockEntity) h.m_177347_(PORT)).feed(h.m_177449_(TANK), anchor, 0, 50, 1000, access,
                    new Anchor(totem, owner, Set.of(owner)), null);

            TankExtractorBlockEntity ex = extractor(h);
            // Pool 1 is the totem pool, which holds the Anchor plasma.
            ex.setPool(1);

            // A stranger's extractor: the Anchor goes on, without the totem.
            ex.setOwner(stranger);
            // Anchor II is still offered, yet anchor() is null because stranger is not on the
            // Anchor's team.
            h.m_246336_(ex.offered()[TotemUpgrades.Buff.ANCHOR.ordinal()] == 2
                    && ex.anchor() == null,
                    "placed by someone who did not feed the tank: Anchor goes on without its totem");

            // The feeder's extractor: the totem goes with it.
            ex.setOwner(owner);
            // The returned Anchor must carry the same totem position the feed gave.
            h.m_246336_(ex.anchor() != null && totem.equals(ex.anchor().totem()),
                    "placed by the feeder: the totem goes with it");
            // Plain plasma carries no Anchor; the pool goes back to 1 for the drain below.
            ex.setPool(0);
            h.m_246336_(ex.anchor() == null, "the plain pool carries no Anchor");
            ex.setPool(1);

            // And the tank forgets it as soon as it goes dry.
            ex.drain(1000);
            // Draining 1000 leaves the pool dry, and both the tank's anchorTotem and the
            // extractor's anchor read null straight after, with no tick in between.
            h.m_246336_(m.anchorTotem() == null && ex.anchor() == null,
                    "drained dry: the totem is forgotten at once");
            // Clears the owner once the checks are done.
            ex.setOwner(null);
        });
    }
}
