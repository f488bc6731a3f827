/*
 * Exercises the tank's plasma pools in game tests, both on bare TankPools objects and on a real
 * 3×3×3 tank built by buildTank. World tests build the shell, fetch the master part through master
 * inside a callback, reset or fill its pools, and then check what stored, ports, projector bases,
 * projectors and saved tags report. TankPools tests need no world and succeed at once. The
 * multi-step tests keep their progress in one-element arrays that their lambda reads and advances.
 * Most world tests end by draining the tank, and the last test checks a battery item with no tank
 * involved.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.chunk.ChunkLedger;
import com.tortavik.bsp_core.chunk.ChunkLoading;
import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.PlasmaItems;
import com.tortavik.bsp_core.plasma.ProjectorBaseBlockEntity;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.tank.TankBlock;
import com.tortavik.bsp_core.tank.TankLedger;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.tank.TankPools;
import com.tortavik.bsp_core.tank.TankPortBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A tank's plasma lives in pools: plain, totem (plasma that carried totem powers),
 * and one per mob buff at each level. Ports draw only plain and totem plasma,
 * and a power leaves with its plasma.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class TankPoolGameTests {

    /**
     * Both strings are passed unchanged as annotation values to every test in the class.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "chamber";
    /**
     * Reference position: buildTank derives its 27 loop positions from it, and master and the feed
     * calls reach the tank through it.
     */
    private static final BlockPos TANK = new BlockPos(4, 1, 4);
    /**
     * Edge length of the cube; with 3 there are 27 loop positions, and only (1,1,1) has no
     * coordinate on a boundary.
     */
    private static final int SIDE = 3;
    /**
     * Equal to the loop position for x=1, y=2, z=1, which has one boundary coordinate, so
     * buildTank places the port there instead of glass.
     */
    private static final BlockPos PORT = TANK.m_7918_(1, 2, 1);
    /**
     * Equal to the loop position for x=1, y=1, z=0, a one-boundary position that buildTank fills
     * with glass; tests swap this block out and back to break and rebuild the shell.
     */
    private static final BlockPos GLASS = TANK.m_7918_(1, 1, 0);

    /**
     * Places a hollow shell: 8 corners and 12 edge middles as casing, 5 face centres as glass and
     * the sixth face centre as the port.
     */
    private static void buildTank(GameTestHelper h) {
        for (int x = 0; x < SIDE; x++) {
            for (int y = 0; y < SIDE; y++) {
                for (int z = 0; z < SIDE; z++) {
                    BlockPos p = TANK.m_7918_(x, y, z);
                    // Counts how many of x, y, z sit on 0 or SIDE-1: (0,0,0) gives 3 and casing,
                    // (1,0,0) gives 2 and casing, (1,1,0) gives 1 and glass, (1,1,1) gives 0.
                    int edges = (x == 0 || x == SIDE - 1 ? 1 : 0)
                            + (y == 0 || y == SIDE - 1 ? 1 : 0)
                            + (z == 0 || z == SIDE - 1 ? 1 : 0);
                    // The single interior position is left untouched, so the shell stays hollow.
                    if (edges == 0) continue;
                    // PORT is compared first, so the port takes the place of the glass its
                    // position would otherwise get.
                    Block b = p.equals(PORT) ? ModBlocks.TANK_PORT.get()
                            : edges >= 2 ? ModBlocks.TANK_CASING.get() : ModBlocks.TANK_GLASS.get();
                    h.m_177245_(p, b);
                }
            }
        }
    }

    /**
     * Checks that the block at TANK reports FORMED and that its part resolves to a master, then
     * returns that master; if the block entity is not a tank part the result is null, so callers
     * that use it directly rely on both checks having passed.
     */
    private static TankPartBlockEntity master(GameTestHelper h) {
        h.m_246336_(h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED),
                "the tank formed");
        TankPartBlockEntity m = h.m_177347_(TANK) instanceof TankPartBlockEntity t
                ? t.masterEntity() : null;
        h.m_246336_(m != null && m.isMaster(), "the tank has a master");
        return m;
    }

    /** {Buff, level, Buff, level, ...} as an offer. */
    private static int[] offered(Object... buffLevel) {
        // One slot per Buff, indexed by ordinal; a zero slot means that power is not offered.
        int[] o = new int[TotemUpgrades.Buff.values().length];
        // Reads the arguments in pairs; an odd count fails on buffLevel[i + 1], a value that is
        // not a Buff or an Integer fails its cast, and a Buff given twice keeps its last level.
        for (int i = 0; i < buffLevel.length; i += 2) {
            o[((TotemUpgrades.Buff) buffLevel[i]).ordinal()] = (int) buffLevel[i + 1];
        }
        return o;
    }

    /** Plain, Ward II totem plasma, and Growth II and Keep I mob plasma. */
    private static void fill(TankPartBlockEntity m) {
        // Empties plain and totem plasma first, so the fill starts from zero whatever an earlier
        // step left in the tank.
        m.drain(m.stored());
        // drainMob covers one buff per call, so each Buff is drained separately, asking for
        // Long.MAX_VALUE so no amount is left behind.
        for (TotemUpgrades.Buff b : TotemUpgrades.Buff.values()) m.drainMob(b, Long.MAX_VALUE);
        // After these four adds the tank holds 1000 + 2000 + 3000 + 500 = 6500 mB, of which 3000
        // is plain or totem, as the draining test checks.
        m.add(1000);
        m.add(2000, offered(TotemUpgrades.Buff.WARD, 2));
        m.addMob(TotemUpgrades.Buff.GROWTH, 2, 3000);
        m.addMob(TotemUpgrades.Buff.KEEP, 1, 500);
    }

    /** Plasma is sorted into its pools as it arrives, whatever else is in it. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void plasma_sorts_into_pools_as_it_arrives(GameTestHelper h) {
        // A bare TankPools with no tank around it, so no world or formed shell is involved.
        TankPools p = new TankPools();
        // A null offer means no powers at all, so the whole 1000 mB is expected in the plain pool.
        p.add(1000, null, 0);
        // 900 mB carrying one totem power (Ward) and two mob buffs (Growth, Keep): the checks
        // expect three equal 300 mB shares, one for the totem pool and one for each mob pool.
        p.add(900, offered(TotemUpgrades.Buff.WARD, 2, TotemUpgrades.Buff.GROWTH, 1,
                TotemUpgrades.Buff.KEEP, 3), 0);

        h.m_246336_(p.plain() == 1000, "plasma with no power is plain");
        h.m_246336_(p.totem() == 300 && p.mb(TotemUpgrades.Buff.WARD) == 300
                && p.level(TotemUpgrades.Buff.WARD) == 2,
                "a mixed stream is shared: a third to the totem pool");
        h.m_246336_(p.mb(TotemUpgrades.Buff.GROWTH) == 300
                && p.level(TotemUpgrades.Buff.GROWTH) == 1
                && p.mb(TotemUpgrades.Buff.KEEP) == 300
                && p.level(TotemUpgrades.Buff.KEEP) == 3,
                "and a third to each mob pool");
        // 1000 plain + 300 totem + 300 Growth + 300 Keep = 1900, exactly the 1900 mB added.
        h.m_246336_(p.total() == 1900, "nothing counted twice");

        // A higher level apart from a lower one: two pools, not one.
        p.addMob(TotemUpgrades.Buff.GROWTH, 3, 100, 0);
        // Growth now holds 300 at level 1 and 100 at level 3: mb sums both levels, mbAt reads a
        // single one.
        h.m_246336_(p.mb(TotemUpgrades.Buff.GROWTH) == 400
                && p.mbAt(TotemUpgrades.Buff.GROWTH, 1) == 300
                && p.mbAt(TotemUpgrades.Buff.GROWTH, 3) == 100,
                "Growth III beside Growth I: the levels stay apart");
        h.m_246336_(p.level(TotemUpgrades.Buff.GROWTH) == 3,
                "the pool reads as its highest level");
        // Draining 150 takes all 100 from level 3 first and the remaining 50 from level 1, leaving
        // 250 there, so the reported level falls back to 1.
        h.m_246336_(p.drainMob(TotemUpgrades.Buff.GROWTH, 150) == 150
                && p.mbAt(TotemUpgrades.Buff.GROWTH, 3) == 0
                && p.mbAt(TotemUpgrades.Buff.GROWTH, 1) == 250
                && p.level(TotemUpgrades.Buff.GROWTH) == 1,
                "it gives out its highest level first");

        // A totem Ward and a mob Ward are different pools.
        p.addMob(TotemUpgrades.Buff.WARD, 2, 100, 0);
        // The 100 mB of mob Ward just added does not show in mb(WARD), which still reads the 300
        // mB totem-pool Ward share, and the totem pool is unchanged.
        h.m_246336_(p.mb(TotemUpgrades.Buff.WARD) == 300 && p.totem() == 300,
                "a totem power is not a mob pool");

        h.m_177412_();
    }

    /** Draining Growth leaves the Ward and the Keep that were in the same tank. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void draining_one_pool_leaves_the_others(GameTestHelper h) {
        // All checks run inside the callback, where master first requires the shell to report
        // FORMED.
        buildTank(h);
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            fill(m);
            // open counts plain and totem only: 1000 + 2000, leaving out the 3500 in the mob
            // pools.
            h.m_246336_(m.stored() == 6500 && m.open() == 3000,
                    "6,500 mB in all; 3,000 plain and totem");

            // Growth II drops from 3000 to 2000; buffedMb takes an ordinal rather than a Buff.
            h.m_246336_(m.drainMob(TotemUpgrades.Buff.GROWTH, 1000) == 1000
                    && m.buffedMb(TotemUpgrades.Buff.GROWTH.ordinal()) == 2000,
                    "a thousand out of Growth");
            h.m_246336_(m.pools().plain() == 1000 && m.pools().totem() == 2000
                    && m.buffedMb(TotemUpgrades.Buff.KEEP.ordinal()) == 500,
                    "the other pools are untouched");

            // Null when the block at PORT is not a port, a case the next check reports through its
            // message.
            TankPortBlockEntity port = h.m_177347_(PORT) instanceof TankPortBlockEntity tp ? tp : null;
            h.m_246336_(port != null && port.tank() == 3000,
                    "a port sees only plain and totem plasma: "
                            + (port == null ? "no port" : port.tank()));
            // The port's offer keeps Ward's level 2 from the totem pool and shows 0 for Growth,
            // since mob buffs stay out of what a port sees.
            h.m_246336_(port.offered()[TotemUpgrades.Buff.WARD.ordinal()] == 2
                    && port.offered()[TotemUpgrades.Buff.GROWTH.ordinal()] == 0,
                    "a port passes on Ward, not Growth");
            // The second drain of 1 returns 0 because only 3000 mB was ever visible to the port.
            h.m_246336_(port.drain(3000) == 3000 && port.drain(1) == 0,
                    "a port gives out the plain and totem plasma, no more");

            // Draining the open pools to zero also clears the Ward share that rode on the totem
            // pool.
            h.m_246336_(m.pools().plain() == 0 && m.pools().totem() == 0
                    && m.buffedMb(TotemUpgrades.Buff.WARD.ordinal()) == 0,
                    "plain and totem gone, Ward with it");
            h.m_246336_(m.buffedMb(TotemUpgrades.Buff.GROWTH.ordinal()) == 2000
                    && m.buffedLevel(TotemUpgrades.Buff.GROWTH.ordinal()) == 2
                    && m.buffedMb(TotemUpgrades.Buff.KEEP.ordinal()) == 500,
                    "the mob pools stay in");
            // The 2,500 mB left in the mob pools take room like any plasma.
            h.m_246336_(m.add(m.capacity()) == m.capacity() - 2500,
                    "mob pools take room like any plasma");

            // Empties the plain plasma added by the capacity check and then both mob pools, so the
            // tank ends empty.
            m.drain(m.stored());
            m.drainMob(TotemUpgrades.Buff.GROWTH, Long.MAX_VALUE);
            m.drainMob(TotemUpgrades.Buff.KEEP, Long.MAX_VALUE);
        });
    }

    /** A port draws plain and totem down together, so a power leaves with its plasma. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_port_drains_plain_and_totem_in_proportion(GameTestHelper h) {
        // No tank here: the pools are driven directly through addPlain, add and drainOpen.
        TankPools p = new TankPools();
        p.addPlain(1000);
        // Ward and Output are both totem powers, so all 3000 mB lands in the totem pool, beside
        // the 1000 plain.
        p.add(3000, offered(TotemUpgrades.Buff.WARD, 2, TotemUpgrades.Buff.OUTPUT, 1), 0);

        // 2000 out of 4000 open is half, taken in proportion: plain goes from 1000 to 500 and
        // totem from 3000 to 1500.
        h.m_246336_(p.drainOpen(2000) == 2000 && p.plain() == 500 && p.totem() == 1500,
                "half of each");
        // Each power's share follows the totem pool down from 3000 to 1500, while Ward keeps level
        // 2.
        h.m_246336_(p.mb(TotemUpgrades.Buff.WARD) == 1500
                && p.mb(TotemUpgrades.Buff.OUTPUT) == 1500
                && p.level(TotemUpgrades.Buff.WARD) == 2,
                "each power's share goes down with the totem pool");

        // Only 2000 mB is left open, so a request for 5000 returns 2000, and the emptied totem
        // pool drops Ward to level 0.
        h.m_246336_(p.drainOpen(5000) == 2000 && p.open() == 0
                && p.level(TotemUpgrades.Buff.WARD) == 0,
                "all of it, and the powers with it");
        h.m_177412_();
    }

    /** A tank saved before power pools kept its powers in the totem pool. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void an_old_tank_loads_with_its_powers_in_the_totem_pool(GameTestHelper h) {
        buildTank(h);
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);

            // Write a tank as the mod saved them before power pools.
            CompoundTag tag = m.m_187482_();
            // Without the Plain and Totem keys, loading has to rebuild the pools from Stored and
            // the per-buff arrays alone.
            tag.m_128473_("Plain");
            tag.m_128473_("Totem");
            // Both arrays have a fixed length of 32, unlike the resaved BuffMb, whose length the
            // last check compares with the Buff count.
            long[] mb = new long[32];
            int[] lv = new int[32];
            mb[TotemUpgrades.Buff.WARD.ordinal()] = 6000;
            lv[TotemUpgrades.Buff.WARD.ordinal()] = 3;
            mb[TotemUpgrades.Buff.OUTPUT.ordinal()] = 4000;
            lv[TotemUpgrades.Buff.OUTPUT.ordinal()] = 2;
            // 10,000 mB stored, of which 6000 carried Ward III and 4000 Output II.
            tag.m_128356_("Stored", 10_000);
            tag.m_128388_("BuffMb", mb);
            tag.m_128385_("BuffLevel", lv);
            // Loads the altered tag back into the same master it was saved from.
            m.m_142466_(tag);

            h.m_246336_(m.stored() == 10_000, "the plasma is all there");
            // The check expects the totem pool to equal Ward's 6000, the larger share, and plain
            // to hold the remaining 10,000 - 6000 = 4000.
            h.m_246336_(m.pools().totem() == 6000 && m.pools().plain() == 4000,
                    "what carried a power is the totem pool, the rest plain: "
                            + m.pools().totem() + " / " + m.pools().plain());
            h.m_246336_(m.buffedLevel(TotemUpgrades.Buff.WARD.ordinal()) == 3
                            && m.buffedMb(TotemUpgrades.Buff.OUTPUT.ordinal()) == 4000
                            && m.offered()[TotemUpgrades.Buff.OUTPUT.ordinal()] == 2,
                    "Ward III and Output II kept");

            // And the next save writes the new form.
            CompoundTag again = m.m_187482_();
            // A fresh TankPools loading the resaved tag must find the same 4000 plain and 6000
            // totem split.
            TankPools back = new TankPools();
            back.load(again);
            h.m_246336_(back.plain() == 4000 && back.totem() == 6000
                            && again.m_128467_("BuffMb").length == TotemUpgrades.Buff.values().length,
                    "saved again in the new form");
            // Only plain and totem plasma were loaded, so drain alone empties the tank.
            m.drain(m.stored());
        });
    }

    /** A broken shell returns the mob pools as well as the plain and totem plasma. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_broken_tank_remembers_every_pool(GameTestHelper h) {
        buildTank(h);
        h.m_177361_(() -> {
            // Fills the formed tank with the same 6500 mB mix that the draining test starts from.
            fill(master(h));
            // Swapping out the GLASS block breaks the shell; the next check expects FORMED to be
            // off at TANK.
            h.m_177245_(GLASS, Blocks.f_50016_);
            h.m_277053_(h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED),
                    "one block out: the tank comes apart");
            // Putting the glass back lets the tank form again, and master then requires FORMED and
            // a master part before the pools are read.
            h.m_177245_(GLASS, ModBlocks.TANK_GLASS.get());
            TankPartBlockEntity m = master(h);
            h.m_246336_(m.pools().plain() == 1000 && m.pools().totem() == 2000
                            && m.buffedLevel(TotemUpgrades.Buff.WARD.ordinal()) == 2,
                    "plain and totem plasma back, Ward II with it");
            h.m_246336_(m.buffedMb(TotemUpgrades.Buff.GROWTH.ordinal()) == 3000
                            && m.buffedLevel(TotemUpgrades.Buff.GROWTH.ordinal()) == 2
                            && m.buffedMb(TotemUpgrades.Buff.KEEP.ordinal()) == 500,
                    "the mob pools back");
            m.drain(m.stored());
            m.drainMob(TotemUpgrades.Buff.GROWTH, Long.MAX_VALUE);
            m.drainMob(TotemUpgrades.Buff.KEEP, Long.MAX_VALUE);
        });
    }

    /** Levels are saved apart and merge level against level. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void mob_levels_are_saved_and_merged_apart(GameTestHelper h) {
        TankPools p = new TankPools();
        // Keep at two levels in one pool: 40 mB at level 1 and 600 mB at level 3.
        p.addMob(TotemUpgrades.Buff.KEEP, 1, 40, 0);
        p.addMob(TotemUpgrades.Buff.KEEP, 3, 600, 0);

        CompoundTag tag = new CompoundTag();
        // Round-trips the pools through a fresh tag and a fresh TankPools.
        p.save(tag);
        TankPools back = new TankPools();
        back.load(tag);
        h.m_246336_(back.mbAt(TotemUpgrades.Buff.KEEP, 1) == 40
                && back.mbAt(TotemUpgrades.Buff.KEEP, 3) == 600
                && back.level(TotemUpgrades.Buff.KEEP) == 3,
                "both levels saved");

        // Merging the original into the loaded copy adds level to level: 40 + 40 = 80 and 600 +
        // 600 = 1200.
        back.merge(p);
        h.m_246336_(back.mbAt(TotemUpgrades.Buff.KEEP, 1) == 80
                && back.mbAt(TotemUpgrades.Buff.KEEP, 3) == 1200,
                "merged level by level");

        // Cutting 1280 down to 1000 removes 280: all 80 at level 1 first, then 200 from level 3,
        // leaving 1000 there.
        back.trimTo(1000);
        h.m_246336_(back.mbAt(TotemUpgrades.Buff.KEEP, 1) == 0
                        && back.mbAt(TotemUpgrades.Buff.KEEP, 3) == 1000,
                "a smaller tank loses the lowest level first");
        h.m_177412_();
    }

    /** A smaller tank loses plain plasma first, then the totem pool, then the mob pools. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_smaller_tank_loses_plain_plasma_first(GameTestHelper h) {
        TankPools p = new TankPools();
        p.addPlain(1000);
        p.add(2000, offered(TotemUpgrades.Buff.WARD, 2), 0);
        // 6000 mB in all: 1000 plain, 2000 totem with Ward II, 3000 Growth II.
        p.addMob(TotemUpgrades.Buff.GROWTH, 2, 3000, 0);

        // Cutting to 4000 removes 2000: the 1000 plain, then 1000 from the totem pool.
        p.trimTo(4000);
        h.m_246336_(p.plain() == 0 && p.totem() == 1000
                        && p.mb(TotemUpgrades.Buff.GROWTH) == 3000,
                "plain goes first, then the totem pool");
        // Cutting to 1000 removes 3000 more: the last 1000 of totem, then 2000 of Growth.
        p.trimTo(1000);
        h.m_246336_(p.totem() == 0
                        && p.mb(TotemUpgrades.Buff.GROWTH) == 1000
                        && p.total() == 1000,
                "then the mob pools");
        h.m_177412_();
    }

    /** A dormant ledger entry from before pools is preserved as plain plasma. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void an_old_dormant_tank_comes_back_as_plain_plasma(GameTestHelper h) {
        // Builds a ledger tag by hand whose single entry carries its plasma only as Stored, with
        // no pool keys.
        CompoundTag entry = new CompoundTag();
        // Min holds the same position that take is given below, and W, H and D match its 3, 3, 3
        // size.
        entry.m_128356_("Min", BlockPos.f_121853_.m_121878_());
        entry.m_128405_("W", 3);
        entry.m_128405_("H", 3);
        entry.m_128405_("D", 3);
        entry.m_128356_("Stored", 7000L);
        entry.m_128405_("Remaining", 25);
        ListTag list = new ListTag();
        list.add(entry);
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Tanks", list);

        // take finds the entry by position and size and returns its pools; the whole 7000 mB is
        // expected as plain.
        TankPools back = TankLedger.load(tag).take(BlockPos.f_121853_, 3, 3, 3);
        h.m_246336_(back.plain() == 7000 && back.total() == 7000,
                "a ledger entry from before the pools is plain plasma");
        h.m_177412_();
    }

    /** A tank remembers who fed the plasma in it, while that plasma is in it. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_tank_remembers_who_fed_it_while_that_plasma_lasts(GameTestHelper h) {
        buildTank(h);
        UUID owner = UUID.randomUUID();
        UUID ally = UUID.randomUUID();
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            // Empties the tank so the feed below is the only plasma in it.
            m.drain(m.stored());

            // owner may edit; owner and ally are both ward-safe.
            PlasmaAccess access = new PlasmaAccess();
            access.editors.add(owner);
            access.wardSafe.add(owner);
            access.wardSafe.add(ally);
            TankPortBlockEntity port = (TankPortBlockEntity) h.m_177347_(PORT);
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.WARD, 1), 0, 50, 1000, access,
                    null, null);

            h.m_246336_(m.fedBy().editors.contains(owner) && m.fedBy().wardSafe.contains(ally),
                    "the tank knows who fed it");
            h.m_246336_(port.access().wardSafe.contains(owner)
                            && port.access().wardSafe.contains(ally),
                    "its ports pass it on");

            // It survives a save and a break and rebuild, with the plasma.
            CompoundTag tag = m.m_187482_();
            // Saving and loading the master in place must keep the feeder record.
            m.m_142466_(tag);
            h.m_246336_(m.fedBy().wardSafe.contains(ally), "saved with the tank");

            h.m_177245_(GLASS, Blocks.f_50016_);
            // Restoring the glass after removing it breaks and reforms the shell, and master
            // fetches the new master.
            h.m_177245_(GLASS, ModBlocks.TANK_GLASS.get());
            TankPartBlockEntity again = master(h);
            // stored() of 1000 shows the same plasma came back with the record.
            h.m_246336_(again.fedBy().editors.contains(owner) && again.stored() == 1000,
                    "kept through a break and rebuild, with the plasma");

            // Draining all stored plasma is expected to empty fedBy as well.
            again.drain(again.stored());
            h.m_246336_(again.fedBy().isEmpty(), "the plasma they fed is gone: so is the record");
        });
    }

    /** A tank takes its team from its first feeder and those they trust. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_tank_takes_its_team_from_its_first_feeder_and_those_they_trust(GameTestHelper h) {
        buildTank(h);
        UUID owner = UUID.randomUUID();
        UUID friend = UUID.randomUUID();
        UUID raider = UUID.randomUUID();
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            // Empties the tank so the first feed below decides the team.
            m.drain(m.stored());
            TankPortBlockEntity port = (TankPortBlockEntity) h.m_177347_(PORT);

            // mine makes owner and friend editors and lists raider only as ward-safe; theirs makes
            // raider an editor of its own.
            PlasmaAccess mine = new PlasmaAccess();
            mine.editors.add(owner);
            mine.editors.add(friend);
            mine.wardSafe.add(owner);
            mine.wardSafe.add(friend);
            mine.wardSafe.add(raider);
            PlasmaAccess theirs = new PlasmaAccess();
            theirs.editors.add(raider);
            theirs.wardSafe.add(raider);

            // The first feed, 1000 mB from mine, sets the tank's team.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.WARD, 1), 0, 50, 1000,
                    mine, null, null);
            // 1 mB with no powers from raider goes in, but raider is expected to stay out of the
            // editors, since mine lists raider only as ward-safe.
            port.feed(h.m_177449_(TANK), new int[TotemUpgrades.Buff.values().length], 0, 50, 1,
                    theirs, null, null);
            h.m_246336_(m.fedBy().editors.contains(owner)
                            && !m.fedBy().editors.contains(raider),
                    "a Ward-only friend's plasma goes in without making them the team: "
                            + m.fedBy().editors);

            // An Upgrades friend who feeds it is known beside the owner.
            PlasmaAccess friends = new PlasmaAccess();
            // friend is an editor in mine, so feeding 10 mB is expected to add friend beside
            // owner.
            friends.editors.add(friend);
            friends.wardSafe.add(friend);
            port.feed(h.m_177449_(TANK), new int[TotemUpgrades.Buff.values().length], 0, 50, 10,
                    friends, null, null);
            h.m_246336_(m.fedBy().editors.contains(friend)
                            && m.fedBy().editors.contains(owner),
                    "an Upgrades friend may feed it and be known, beside the owner: "
                            + m.fedBy().editors);

            // Any path out of the pools counts; the record clears when it goes.
            m.pools().drainOpen(Long.MAX_VALUE);
            // The pools were emptied directly, bypassing the master's drain, so the record is
            // expected to clear through serverTick.
            m.serverTick(h.m_177100_());
            // Ticks up to 20 more times, stopping as soon as fedBy is empty, before the final
            // check.
            for (int i = 0; i < 20 && !m.fedBy().isEmpty(); i++) m.serverTick(h.m_177100_());
            h.m_246336_(m.fedBy().isEmpty(), "the plasma is gone however it left: so is the record");
        });
    }

    /** A base drawing from a tank carries who fed the tank, not an empty team. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 300)
    public void a_projector_base_fed_from_a_tank_knows_the_team(GameTestHelper h) {
        buildTank(h);
        BlockPos base = PORT.m_7494_();
        h.m_177245_(base, ModBlocks.PROJECTOR_BASE.get());
        UUID owner = UUID.randomUUID();

        // A one-element array lets the lambda record that the feed happened, since captured locals
        // cannot be reassigned.
        boolean[] fed = {false};
        h.m_177423_(() -> {
            if (!fed[0]) {
                // Until the shell reports FORMED, this run does nothing.
                if (!h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED)) return;
                TankPartBlockEntity m = master(h);
                m.drain(m.stored());
                PlasmaAccess access = new PlasmaAccess();
                access.editors.add(owner);
                access.wardSafe.add(owner);
                ((TankPortBlockEntity) h.m_177347_(PORT)).feed(h.m_177449_(TANK),
                        offered(TotemUpgrades.Buff.WARD, 2), 0, 50, 50_000, access, null, null);
                // After the feed of 50,000 mB of Ward II plasma, later runs only check the base.
                fed[0] = true;
                return;
            }
            ProjectorBaseBlockEntity pb = (ProjectorBaseBlockEntity) h.m_177347_(base);
            // Waits until the base has drawn plasma and its access lists owner as ward-safe before
            // checking the rest.
            if (pb.tank() > 0 && pb.access().wardSafe.contains(owner)) {
                h.m_246336_(pb.offered()[TotemUpgrades.Buff.WARD.ordinal()] == 2
                                && pb.access().editors.contains(owner),
                        "Ward II from the tank, with the owner as its team");
                // Empties the tank before succeeding.
                master(h).drain(Long.MAX_VALUE);
                h.m_177412_();
            }
        });
    }

    /** A tank names its Anchor totem while its plasma carries Anchor. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_tank_keeps_the_anchor_totem_while_its_plasma_carries_anchor(GameTestHelper h) {
        buildTank(h);
        UUID owner = UUID.randomUUID();
        UUID raider = UUID.randomUUID();
        // Two distinct totem positions in the test level, one for each party.
        GlobalPos totem = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(0, 1, 0)));
        GlobalPos theirTotem = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(1, 1, 0)));
        // Each Anchor names its totem, its owner and a set holding only that owner.
        Anchor mineA = new Anchor(totem, owner, Set.of(owner));
        Anchor theirA = new Anchor(theirTotem, raider, Set.of(raider));

        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            m.drain(m.stored());
            TankPortBlockEntity port = (TankPortBlockEntity) h.m_177347_(PORT);
            PlasmaAccess mine = new PlasmaAccess();
            mine.editors.add(owner);
            PlasmaAccess theirs = new PlasmaAccess();
            theirs.editors.add(raider);

            // Plasma fed without Anchor names no totem.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.WARD, 1), 0, 50, 1000, mine, mineA, null);
            h.m_246336_(port.anchor() == null, "plasma without Anchor names no Anchor totem");

            // Plasma fed by the owner with Anchor names his totem; the port passes it on.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.ANCHOR, 2), 0, 50, 1000, mine, mineA, null);
            // The Anchor II feed makes the port report mineA and the master report its totem.
            h.m_246336_(mineA.equals(port.anchor()) && totem.equals(m.anchorTotem()),
                    "plasma carrying Anchor brings its totem, and the port passes it on: " + port.anchor());

            // Another party's Anchor plasma flows in but does not replace the tank's own Anchor.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.ANCHOR, 3), 0, 50, 10, theirs, theirA, null);
            // The raider's 10 mB of Anchor III leaves the port's anchor as mineA.
            h.m_246336_(mineA.equals(port.anchor()), "a stranger's Anchor does not take the tank over");

            // Only the first feeder names it: a later feeder's Anchor plasma does not
            // name its totem in a tank someone else already fed.
            m.drain(m.stored());
            // The owner feeds first without Anchor, so the raider's Anchor III that follows raises
            // the offer to level 3 but names no totem.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.WARD, 1), 0, 50, 1000, mine, null, null);
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.ANCHOR, 3), 0, 50, 1000, theirs, theirA, null);
            h.m_246336_(m.offered()[TotemUpgrades.Buff.ANCHOR.ordinal()] == 3 && port.anchor() == null,
                    "nor names its totem in a tank someone else fed, even one with no Anchor yet");

            // The owner can still name his own totem while it is his...
            m.drain(m.stored());
            // Registers the totem in the ChunkLedger as owned by owner before feeding the owner's
            // Anchor plasma.
            ChunkLedger ledger = ChunkLedger.get(h.m_177100_().m_7654_());
            ChunkLedger.Totem known = new ChunkLedger.Totem();
            known.owner = owner;
            ledger.totems.put(totem, known);
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.ANCHOR, 2), 0, 50, 1000, mine, mineA, null);
            h.m_246336_(mineA.equals(port.anchor()), "the owner's own Anchor names its totem");

            // ...but once someone else owns the totem its plasma no longer names it.
            known.owner = raider;
            // port.anchor() is read while the ledger lists raider as owner; null is expected at
            // that moment.
            boolean stolenDrops = port.anchor() == null;
            // Restores the owner and removes the ledger entry before the check, so the entry does
            // not outlive this step.
            known.owner = owner;
            ledger.totems.remove(totem);
            h.m_246336_(stolenDrops, "the totem changes hands: its old plasma no longer names it");

            // It survives a save, and is not sent to clients.
            m.drain(m.stored());
            // Refills with the owner's Anchor II so the save check below has a totem to keep.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.ANCHOR, 2), 0, 50, 1000, mine, mineA, null);
            CompoundTag tag = m.m_187482_();
            m.m_142466_(tag);
            h.m_246336_(totem.equals(m.anchorTotem()), "saved with the tank");
            // The tag from m_5995_ is expected to lack AnchorDim, although the save round trip
            // above keeps the totem.
            h.m_246336_(!m.m_5995_().m_128441_("AnchorDim"), "and kept on the server");

            // It survives a break and rebuild while the plasma that names it is still there.
            h.m_177245_(GLASS, Blocks.f_50016_);
            // Putting the glass back reforms the shell, and master fetches the new master as
            // again.
            h.m_177245_(GLASS, ModBlocks.TANK_GLASS.get());
            TankPartBlockEntity again = master(h);
            h.m_246336_(totem.equals(again.anchorTotem()), "kept through a break and rebuild, with the plasma: "
                    + again.anchorTotem());

            // Once the plasma that carried Anchor is gone, so is the totem.
            again.drain(again.stored());
            // Draining is expected to clear the master's totem and the port's anchor together.
            h.m_246336_(again.anchorTotem() == null && port.anchor() == null,
                    "the plasma that carried Anchor is gone: so is its totem");
        });
    }

    /** A Ward-only friend's feed leaves the tank's feeders and Anchor alone. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_ward_only_friends_feed_leaves_the_tanks_feeders_and_anchor_alone(GameTestHelper h) {
        buildTank(h);
        UUID owner = UUID.randomUUID();
        UUID wardFriend = UUID.randomUUID();
        GlobalPos totem = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(0, 1, 0)));
        GlobalPos theirTotem = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(1, 1, 0)));
        Anchor anchor = new Anchor(totem, owner, Set.of(owner));
        Anchor theirAnchor = new Anchor(theirTotem, wardFriend, Set.of(wardFriend));

        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            m.drain(m.stored());
            TankPortBlockEntity port = (TankPortBlockEntity) h.m_177347_(PORT);

            PlasmaAccess mine = new PlasmaAccess();
            mine.editors.add(owner);
            mine.wardSafe.add(owner);
            // wardFriend is only ward-safe in the owner's access, while friends makes wardFriend
            // an editor of their own.
            mine.wardSafe.add(wardFriend);
            PlasmaAccess friends = new PlasmaAccess();
            friends.editors.add(wardFriend);
            friends.wardSafe.add(wardFriend);

            // The owner fills the tank; its team is the owner, its Anchor totem is named.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.ANCHOR, 2), 0, 50, 1000, mine, anchor, null);
            // holdsFor takes the server and the port's editors; after the owner's feed it is
            // expected to hold.
            h.m_246336_(anchor.equals(port.anchor())
                            && anchor.holdsFor(h.m_177100_().m_7654_(), port.access().editors),
                    "the owner's feed: its projectors may hold chunks");

            // The Ward friend feeding the same tank does not make them its team,
            // and an Anchor totem of their own does not take the tank over either.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.ANCHOR, 3), 0, 50, 1000, friends, theirAnchor, null);
            // The editors must stay exactly the owner, so wardFriend's feed neither adds nor
            // replaces anyone.
            h.m_246336_(port.access().editors.equals(Set.of(owner)),
                    "the Ward friend's feed does not change who fed the tank: " + port.access().editors);
            h.m_246336_(anchor.equals(port.anchor()), "nor its Anchor");

            // So the owner's Anchor totem still holds chunks for the projectors on the tank.
            h.m_246336_(anchor.holdsFor(h.m_177100_().m_7654_(), port.access().editors),
                    "so the owner's projectors on it keep holding chunks");
            // Empties the tank before the callback ends.
            m.drain(m.stored());
        });
    }

    /** A totem does not become trusted to name the tank's Anchor just for naming the owner, too. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_totem_naming_the_owner_as_its_friend_does_not_take_over_the_tank(GameTestHelper h) {
        buildTank(h);
        UUID owner = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        GlobalPos totem = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(0, 1, 0)));
        GlobalPos otherTotem = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(1, 1, 0)));
        Anchor anchor = new Anchor(totem, owner, Set.of(owner));
        // otherAnchor lists owner among its friends, and theirs also lists owner as an editor;
        // neither is expected to admit other.
        Anchor otherAnchor = new Anchor(otherTotem, other, Set.of(other, owner));

        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            m.drain(m.stored());
            TankPortBlockEntity port = (TankPortBlockEntity) h.m_177347_(PORT);

            PlasmaAccess mine = new PlasmaAccess();
            mine.owners.add(owner);
            mine.editors.add(owner);
            PlasmaAccess theirs = new PlasmaAccess();
            theirs.owners.add(other);
            theirs.editors.add(other);
            theirs.editors.add(owner);

            // The owner's Anchor II feed comes first and names anchor.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.ANCHOR, 2), 0, 50, 1000, mine, anchor, null);
            // The other party's totem names the owner as its friend, which must not be enough.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.ANCHOR, 3), 0, 50, 1000, theirs, otherAnchor, null);
            h.m_246336_(port.access().editors.equals(Set.of(owner)),
                    "their feed does not join the tank's team: " + port.access().editors);
            h.m_246336_(anchor.equals(port.anchor()), "nor replace its Anchor: " + port.anchor());

            // But the owner's own friends sitting in its own Upgrades totem still count.
            PlasmaAccess friend = new PlasmaAccess();
            UUID upgrades = UUID.randomUUID();
            // upgrades is added to mine's editors before the owner feeds again, so the owner's
            // record vouches for it.
            mine.editors.add(upgrades);
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.WARD, 1), 0, 50, 1000, mine, anchor, null);
            friend.owners.add(upgrades);
            friend.editors.add(upgrades);
            // upgrades then feeds as its own owner and editor and is expected to join the tank's
            // editors beside owner.
            port.feed(h.m_177449_(TANK), offered(TotemUpgrades.Buff.WARD, 1), 0, 50, 1000, friend, null, null);
            h.m_246336_(port.access().editors.contains(upgrades) && port.access().editors.contains(owner),
                    "an Upgrades friend's own totem is trusted: " + port.access().editors);
            // Empties the tank before the callback ends.
            m.drain(m.stored());
        });
    }

    /** A projector fed from a tank holds chunks under the tank's Anchor totem. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 900)
    public void a_projector_fed_from_a_tank_holds_chunks_under_the_anchor_totem(GameTestHelper h) {
        buildTank(h);
        BlockPos base = PORT.m_7494_();
        // The projector sits on the block above the base, which itself sits on the block above
        // PORT.
        BlockPos proj = base.m_7494_();
        h.m_177245_(base, ModBlocks.PROJECTOR_BASE.get());
        h.m_177245_(proj, ModBlocks.TOTEM_PROJECTOR.get());
        UUID owner = UUID.randomUUID();
        PlasmaAccess access = new PlasmaAccess();
        access.editors.add(owner);
        access.wardSafe.add(owner);
        GlobalPos totem = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(0, 1, 0)));
        GlobalPos projAt = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(proj));
        // Position of ANCHOR in SENDABLE, used as the projector's index for offered and toggle;
        // indexOf would give -1 if ANCHOR were not there.
        int anchorIndex = Arrays.asList(TotemProjectorBlockEntity.SENDABLE).indexOf(TotemUpgrades.Buff.ANCHOR);

        // Current step of the state machine below, kept in an array so the lambda can advance it
        // between runs.
        int[] step = {0};
        h.m_177423_(() -> {
            ServerLevel level = h.m_177100_();
            TotemProjectorBlockEntity projector = (TotemProjectorBlockEntity) h.m_177347_(proj);
            // Looked up again on each run; null while the ledger has no entry for the projector.
            ChunkLedger.Projector entry = ChunkLedger.get(level.m_7654_()).projectors.get(projAt);
            switch (step[0]) {
                // Step 0: once formed, empty the tank and feed 50,000 mB of Anchor II with no
                // Anchor record.
                case 0 -> {
                    if (!level.m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED)) return;
                    TankPartBlockEntity m = master(h);
                    m.drain(m.stored());
                    ((TankPortBlockEntity) h.m_177347_(PORT)).feed(h.m_177449_(TANK),
                            offered(TotemUpgrades.Buff.ANCHOR, 2), 0, 50, 50_000, access, null, null);
                    step[0] = 1;
                }
                // Step 1 waits until the Anchor offer reaches the projector before toggling it.
                case 1 -> {
                    // Once Anchor reaches the projector, switch it on.
                    if (projector.offered(anchorIndex) > 0) {
                        projector.toggle(anchorIndex);
                        step[0] = 2;
                    }
                }
                // Step 2: once the projector is active and flagged as lacking a totem, no ledger
                // entry may be on; then Anchor plasma naming the totem is fed.
                case 2 -> {
                    if (projector.isActive() && projector.anchorWithoutTotem()) {
                        h.m_246336_(entry == null || !entry.on, "Anchor without its totem holds no chunks");
                        // Now feed Anchor plasma that names the totem.
                        ((TankPortBlockEntity) h.m_177347_(PORT)).feed(h.m_177449_(TANK),
                                offered(TotemUpgrades.Buff.ANCHOR, 2), 0, 50, 1000, access,
                                new Anchor(totem, owner, Set.of(owner)), null);
                        step[0] = 3;
                    }
                }
                // Step 3 waits for the ledger entry to turn on, checks that it points at the
                // tank's totem, then removes the projector from chunk loading and drains the tank
                // before succeeding.
                case 3 -> {
                    if (entry != null && entry.on) {
                        h.m_246336_(totem.equals(entry.totem),
                                "the ledger lists the projector under the tank's Anchor totem: " + entry.totem);
                        h.m_246336_(!projector.anchorWithoutTotem(),
                                "and the screen no longer says the totem is missing");
                        ChunkLoading.projectorRemoved(level, h.m_177449_(proj));
                        master(h).drain(Long.MAX_VALUE);
                        h.m_177412_();
                    }
                }
                // Steps past 3 do nothing.
                default -> {
                }
            }
        });
    }

    /** A battery never carries Anchor, even when stamped with it. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_battery_never_carries_anchor(GameTestHelper h) {
        // Looks up the tier-four battery item by its registry name.
        ItemStack battery = new ItemStack(ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("bsp_core", "plasma_battery_4")));
        h.m_246336_(PlasmaItems.isBattery(battery), "a tier IV Plasma Battery");
        // allowed lists the powers this battery may carry.
        List<TotemUpgrades.Buff> allowed = Arrays.asList(PlasmaItems.allowed(battery));
        h.m_246336_(!allowed.contains(TotemUpgrades.Buff.ANCHOR)
                        && allowed.contains(TotemUpgrades.Buff.WARD),
                "a battery may hold Ward but not Anchor: " + allowed);

        // An old save stamped it anyway; the powers read back without it.
        PlasmaItems.setPower(battery, TotemUpgrades.Buff.ANCHOR, 3);
        PlasmaItems.setPower(battery, TotemUpgrades.Buff.WARD, 2);
        // powers reads back the stamped levels; Anchor is expected to read 0 despite its stamp of
        // 3.
        int[] p = PlasmaItems.powers(battery);
        h.m_246336_(p[TotemUpgrades.Buff.ANCHOR.ordinal()] == 0
                        && p[TotemUpgrades.Buff.WARD.ordinal()] == 2,
                "an old Anchor stamp is ignored; Ward stays");
        // Only Ward counts, giving a power count of 1.
        h.m_246336_(PlasmaItems.powerCount(battery) == 1, "and takes no power slot");
        h.m_177412_();
    }
}
