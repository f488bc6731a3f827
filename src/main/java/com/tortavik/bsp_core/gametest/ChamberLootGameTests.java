/*
 * Builds a small tank multiblock in an empty template and checks the tank's loot store. Each test
 * calls build, then resolves the master block entity and empties it with reset before driving it.
 * Kills are simulated by posting a LivingDropsEvent for a mob carrying the chamber tag. Assertions
 * then read the master's plasma pools and loot slots. The hopper and chicken tests run across
 * ticks, using a one-element array as the flag that moves them from setup to polling.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.chamber.ChamberSpawner;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.tank.TankBlock;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.tank.TankPortBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;

/**
 * The chamber keeps its loot: a chamber mob's drops go into the tank's store
 * and tag plain plasma with a buff, the store feeds a hopper through a Tank
 * Port and spills whatever remains if the tank breaks.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class ChamberLootGameTests {
    /**
     * Structure template name and batch shared by every test in this class.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "chamber_loot";
    private static final BlockPos TANK = new BlockPos(4, 2, 4);
    /**
     * The tank is a hollow W by H by W box whose minimum corner is TANK, so its interior is 2 by 3
     * by 2.
     */
    private static final int W = 4, H = 5;
    /**
     * One block in on x and z at the bottom layer, so the port sits in the floor face rather than
     * on an edge.
     */
    private static final BlockPos PORT = TANK.m_7918_(1, 0, 1);
    /**
     * The hopper goes directly under the port, outside the tank, where it can pull from the port's
     * downward-facing handler.
     */
    private static final BlockPos HOPPER = PORT.m_7495_();

    private static void build(GameTestHelper h, boolean grate) {
        // Grate position: x=1, y=2 on the z=0 wall, a face block at mid height.
        BlockPos g = TANK.m_7918_(1, 2, 0);
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++)
                for (int z = 0; z < W; z++) {
                    // Counts how many axes sit on a boundary: 0 means interior, 1 a face, 2 an
                    // edge, 3 a corner. For example (0,0,0) gives 3 and becomes casing, while
                    // (1,2,0) gives 1 and becomes glass or the grate.
                    int edges = (x == 0 || x == W - 1 ? 1 : 0) + (y == 0 || y == H - 1 ? 1 : 0)
                        + (z == 0 || z == W - 1 ? 1 : 0);
                    BlockPos p = TANK.m_7918_(x, y, z);
                    // Interior cells are left as they are, so the chamber stays open for spawns.
                    if (edges <= 0) continue;
                    // Precedence matters: the port and the grate are both face blocks and would
                    // otherwise become glass.
                    Block b = p.equals(PORT) ? ModBlocks.TANK_PORT.get()
                        : grate && p.equals(g) ? ModBlocks.SPAWN_GRATE.get()
                            : edges >= 2 ? ModBlocks.TANK_CASING.get() : ModBlocks.TANK_GLASS.get();
                    h.m_177245_(p, b);
                }
    }

    private static TankPartBlockEntity master(GameTestHelper h) {
        // FORMED is read on the corner block at TANK, which is casing, before anything asks for a
        // master.
        h.m_246336_(h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED), "the tank formed");
        // Any part's block entity can resolve the master, so the corner part is used. A failed
        // check stops the attempt before a null master is returned.
        TankPartBlockEntity m = h.m_177347_(TANK) instanceof TankPartBlockEntity t ? t.masterEntity() : null;
        h.m_246336_(m != null && m.isMaster(), "the tank has a master");
        return m;
    }

    /** A mob that counts as the chamber's: tagged like one of its spawns. */
    private static LivingEntity chamberMob(GameTestHelper h, TankPartBlockEntity m, EntityType<? extends Mob> type) {
        Mob mob = type.m_20615_(h.m_177100_());
        // Places the mob at the centre of the chamber's inside box.
        mob.m_20219_(ChamberSpawner.inside(m).m_82399_());
        // Stores the master's position packed into a long under this key. A mob without it is
        // treated as a stranger, as the others_drops test checks.
        mob.getPersistentData().m_128356_("bsp_core:chamber", m.master().m_121878_());
        return mob;
    }

    /** Kills a mob with the given drops by posting the drops event; returns what is left on the floor. */
    @SuppressWarnings("removal")
    private static List<ItemEntity> die(GameTestHelper h, LivingEntity mob, ItemStack... stacks) {
        // The item entities are only built here; none is added to the level.
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack s : stacks)
            drops.add(new ItemEntity(h.m_177100_(), mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), s));
        // Posts with looting 0 and recentlyHit false. Listeners edit the drops list in place, so
        // the returned list holds only what they left.
        MinecraftForge.EVENT_BUS.post(
            new LivingDropsEvent(mob, h.m_177100_().m_269111_().m_269264_(), drops, 0, false));
        return drops;
    }

    /**
     * Sums the item's count over every slot of the master's loot handler, wherever it was stacked.
     */
    private static int count(TankPartBlockEntity m, Item item) {
        int n = 0;
        for (int i = 0; i < m.loot().getSlots(); i++) {
            ItemStack s = m.loot().getStackInSlot(i);
            n += s.m_150930_(item) ? s.m_41613_() : 0;
        }
        return n;
    }

    /**
     * Empties plain plasma, every buff pool and every loot slot. Draining Long.MAX_VALUE per buff
     * clears a pool whatever its size.
     */
    private static void reset(TankPartBlockEntity m) {
        m.drain(m.stored());
        for (TotemUpgrades.Buff b : TotemUpgrades.Buff.values()) m.drainMob(b, Long.MAX_VALUE);
        for (int i = 0; i < m.loot().getSlots(); i++) m.loot().setStackInSlot(i, ItemStack.f_41583_);
    }

    /** A chamber kill's drops go into the store, and the kill tags 10 mB. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_kills_drops_go_into_the_store_and_tag_ten_mb(GameTestHelper h) {
        build(h, true);
        // The check block may be retried until its checks pass, so each run starts with reset and
        // rebuilds its own state.
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            reset(m);
            // Worked numbers: with 1000 mB plain, one tagging kill moves 10 mB into Undead Ward I,
            // leaving plain at 990 while the total stays 1000.
            m.add(1000L);
            List<ItemEntity> left = die(h, chamberMob(h, m, EntityType.f_20501_),
                new ItemStack(Items.f_42583_, 2), new ItemStack(Items.f_42416_));
            h.m_246336_(left.isEmpty(), "nothing falls on the floor");
            h.m_246336_(count(m, Items.f_42583_) == 2 && count(m, Items.f_42416_) == 1,
                "both drops are in the store");
            h.m_246336_(m.buffedMb(TotemUpgrades.Buff.UNDEAD_WARD.ordinal()) == 10L
                    && m.buffedLevel(TotemUpgrades.Buff.UNDEAD_WARD.ordinal()) == 1,
                "rotten flesh tags 10 mB with Undead Ward I");
            h.m_246336_(m.pools().plain() == 990 && m.stored() == 1000, "taken from the plain plasma, none made");
            reset(m);
        });
    }

    /** A wither skeleton's bones are empowered: Wither + Scorch, not Growth. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_wither_skeletons_bones_are_wither_bones(GameTestHelper h) {
        build(h, true);
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            reset(m);
            m.add(1000L);
            // Two bones and one coal go in. The bones come out as two Wither Bones and tag both
            // Wither and Scorch, while the coal stays as it is.
            die(h, chamberMob(h, m, EntityType.f_20497_),
                new ItemStack(Items.f_42500_, 2), new ItemStack(Items.f_42413_));
            h.m_246336_(count(m, ModItems.WITHER_BONE.get()) == 2
                    && count(m, Items.f_42500_) == 0 && count(m, Items.f_42413_) == 1,
                "two Wither Bones and a coal");
            h.m_246336_(m.buffedMb(TotemUpgrades.Buff.WITHER.ordinal()) == 10L
                    && m.buffedMb(TotemUpgrades.Buff.SCORCH.ordinal()) == 10L
                    && m.buffedMb(TotemUpgrades.Buff.GROWTH.ordinal()) == 0,
                "Wither and Scorch tagged, not Growth");
            // and a plain skeleton's bones stay bones
            die(h, chamberMob(h, m, EntityType.f_20524_), new ItemStack(Items.f_42500_, 2));
            // The earlier bones became Wither Bones, so the count of 2 here is only this
            // skeleton's drop.
            h.m_246336_(count(m, Items.f_42500_) == 2
                    && m.buffedMb(TotemUpgrades.Buff.GROWTH.ordinal()) == 10L,
                "a skeleton's bones stay bones: Growth");
            reset(m);
        });
    }

    /** The tag takes from the plain pool and keeps the pool's level. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_kill_tag_keeps_a_pools_level_and_needs_plain_plasma(GameTestHelper h) {
        build(h, true);
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            reset(m);
            // no plain plasma: nothing to tag
            die(h, chamberMob(h, m, EntityType.f_20524_), new ItemStack(Items.f_42500_));
            h.m_246336_(m.buffedMb(TotemUpgrades.Buff.GROWTH.ordinal()) == 0, "no plain plasma: nothing tagged");
            // with stores: amplification III stays III
            m.addMob(TotemUpgrades.Buff.GROWTH, 3, 1000);
            m.add(100);
            die(h, chamberMob(h, m, EntityType.f_20524_), new ItemStack(Items.f_42500_));
            h.m_246336_(m.buffedMb(TotemUpgrades.Buff.GROWTH.ordinal())
                        == 1000 + 10L
                    && m.buffedLevel(TotemUpgrades.Buff.GROWTH.ordinal()) == 3,
                "Growth III stays III with a kill's 10 mB");
            h.m_246336_(m.pools().mbAt(TotemUpgrades.Buff.GROWTH, 3) == 1000
                    && m.pools().mbAt(TotemUpgrades.Buff.GROWTH, 1) == 10L,
                "the kill's 10 mB sit at level I, apart");
            reset(m);
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void others_drops_and_a_full_store(GameTestHelper h) {
        build(h, true);
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            reset(m);
            // a mob the chamber did not spawn: its drops are untouched
            LivingEntity stranger = EntityType.f_20501_.m_20615_(h.m_177100_());
            // The list still holds one entity afterwards, so the listener left the stranger's drop
            // alone.
            h.m_246336_(die(h, stranger, new ItemStack(Items.f_42583_)).size() == 1
                    && count(m, Items.f_42583_) == 0, "a mob that is not the chamber's drops as usual");
            // a full store: the drop is lost, nothing piles up inside
            for (int i = 0; i < m.loot().getSlots(); i++)
                m.loot().setStackInSlot(i, new ItemStack(Items.f_41905_, 64));
            // The drop is removed from the list yet not stored, so it ends up neither on the floor
            // nor in the store.
            List<ItemEntity> left = die(h, chamberMob(h, m, EntityType.f_20501_), new ItemStack(Items.f_42583_));
            h.m_246336_(left.isEmpty() && count(m, Items.f_42583_) == 0,
                "a full store: the rest is lost, nothing piles up inside");
            reset(m);
        });
    }

    /** The hopper under the port is fed from the store. */
    @SuppressWarnings("removal")
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 300)
    public void a_hopper_under_a_port_empties_the_store(GameTestHelper h) {
        build(h, true);
        h.m_177245_(HOPPER, Blocks.f_50332_);
        // Setup runs on the first tick the tank is formed. Later ticks only poll the hopper until
        // it holds all three items or the 300-tick timeout ends the test.
        boolean[] started = {false};
        h.m_177423_(() -> {
            if (!started[0]) {
                // Returns quietly while the tank is still forming instead of failing through
                // master's checks.
                if (!h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED)) return;
                TankPartBlockEntity m = master(h);
                reset(m);
                h.m_246336_(m.storeLoot(new ItemStack(Items.f_42583_, 3)).m_41619_(), "three rotten flesh in the store");
                // the port exposes the store, readable, insert nowhere
                TankPortBlockEntity port = (TankPortBlockEntity) h.m_177347_(PORT);
                // The handler is asked for on the DOWN side, the face the hopper below pulls from.
                IItemHandler items = port
                    .getCapability(ForgeCapabilities.ITEM_HANDLER,
                        Direction.DOWN).orElse(null);
                h.m_246336_(items != null && items.getSlots() == 27,
                    "the port shows the 27-slot store");
                // Inserting one item returns a remainder of 1, meaning the port accepted nothing.
                h.m_246336_(items.insertItem(0, new ItemStack(Items.f_42329_), false).m_41613_() == 1,
                    "nothing goes in through a port");
                started[0] = true;
                return;
            }
            // the hopper, fed through the port, holds the three flesh
            BlockEntity hopper = h.m_177347_(HOPPER);
            if (hopper instanceof HopperBlockEntity hp) {
                int n = 0;
                for (int i = 0; i < hp.m_6643_(); i++)
                    n += hp.m_8020_(i).m_150930_(Items.f_42583_) ? hp.m_8020_(i).m_41613_() : 0;
                // Once all three have moved, the store must be empty. The hopper is cleared before
                // the test passes.
                if (n == 3) {
                    h.m_246336_(count(master(h), Items.f_42583_) == 0, "the store is empty");
                    hp.m_6211_();
                    h.m_177412_();
                }
            }
        });
    }

    /** The tank breaks: the loot falls out where the block broke. */
    @SuppressWarnings("removal")
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_broken_tank_spills_its_loot(GameTestHelper h) {
        build(h, true);
        // A glass block on the far z wall at mid height: x=1, y=2, z=3.
        BlockPos glass = TANK.m_7918_(1, 2, W - 1);
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            reset(m);
            m.storeLoot(new ItemStack(Items.f_42403_, 5));
            // Replacing that glass breaks the tank, which should release the store at that spot.
            h.m_177245_(glass, Blocks.f_50016_);
            // Searches a box grown by one block around the broken position and sums the stack
            // sizes, so the five items count however they were split.
            List<ItemEntity> spilled = h.m_177100_().m_6443_(ItemEntity.class,
                new AABB(h.m_177449_(glass)).m_82400_(1), e -> e.m_32055_().m_150930_(Items.f_42403_));
            h.m_246336_(spilled.stream().mapToInt(e -> e.m_32055_().m_41613_()).sum() == 5,
                "the five gunpowder fall out where the block broke");
            h.m_246336_(count(m, Items.f_42403_) == 0, "none left in the store");
            // Removes the spilled entities so none are left lying in the test area.
            spilled.forEach(Entity::m_146870_);
        });
    }

    /**
     * A chamber chicken killed by plasma: its meat ends up in the store and
     * nothing lies on the floor.
     */
    @SuppressWarnings("removal")
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void a_chicken_burned_in_a_chamber_leaves_its_meat_in_the_store(GameTestHelper h) {
        build(h, true);
        // The chicken slot doubles as the phase flag: null means setup has not yet run.
        Mob[] chicken = {null};
        h.m_177423_(() -> {
            ServerLevel sl = h.m_177100_();
            if (chicken[0] == null) {
                if (!sl.m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED)) return;
                TankPartBlockEntity m = master(h);
                reset(m);
                // Fills the tank to half capacity with plain plasma before the spawn.
                m.add(m.capacity() / 2);
                chicken[0] = ChamberSpawner.spawn(sl, m, EntityType.f_20555_, sl.m_213780_());
                h.m_246336_(chicken[0] != null, "a chicken spawned");
                // Plasma damage of 100 is dealt right after spawning. The kill's drops then go
                // through the same drops event that die simulates.
                chicken[0].m_6469_(ChamberSpawner.plasma(sl), 100);
                return;
            }
            TankPartBlockEntity m = master(h);
            // the meat is in the store: nothing may lie on the floor
            if (count(m, Items.f_42581_) + count(m, Items.f_42582_) >= 1) {
                h.m_246336_(sl.m_45976_(ItemEntity.class, ChamberSpawner.inside(m).m_82400_(1)).isEmpty(),
                    "no items on the floor");
                reset(m);
                h.m_177412_();
            }
        });
    }

}
