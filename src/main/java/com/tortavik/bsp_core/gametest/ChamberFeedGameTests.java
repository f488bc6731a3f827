/*
 * Checks the chamber feeder against a real tank. Each test builds a 4x4x4 shell, waits for it to
 * form, and gets the master block entity. It then clears the master's pools, loot and mobs with
 * reset, stocks loot and plain plasma, and calls ChamberFeeder.feed to check how many items go in
 * and how many mB each one adds to a buff pool at a given level. One test drives the chamber tab's
 * ChamberActionPacket.apply, and the last one lets the chamber feed on its own tick.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.chamber.ChamberFeeder;
import com.tortavik.bsp_core.chamber.ChamberSpawner;
import com.tortavik.bsp_core.network.ChamberActionPacket;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.tank.TankBlock;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// The chamber feeder, in a built tank: stored loot is fed into the tank's buff pools, paid for
// from its plain plasma only.
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class ChamberFeedGameTests {

	private static final String EMPTY = "empty";
	private static final String BATCH = "chamber_feed";
	/**
	 * Lowest corner of the shell, relative to the test structure; master() turns it into an
	 * absolute position before reading its block state.
	 */
	private static final BlockPos TANK = new BlockPos(4, 1, 4);
	// The shell's side: its interior is 2x2x2.
	private static final int SIDE = 4;

	// A shell with casing on the edges, glass on the faces, and a spawn grate in the z = 0 face.
	private static void build(GameTestHelper h) {
		// The grate sits at x=1, y=2 on the z = 0 face, away from its edges, so it takes the place
		// of one glass block.
		BlockPos g = TANK.m_7918_(1, 2, 0);
		for (int x = 0; x < SIDE; x++) {
			for (int y = 0; y < SIDE; y++) {
				for (int z = 0; z < SIDE; z++) {
					// Counts how many coordinates lie on the shell's boundary: 0 is the interior,
					// 1 a face, 2 an edge, 3 a corner; (0,0,1) gives 2 and becomes casing, while
					// (1,2,0) gives 1.
					int edges = (x == 0 || x == SIDE - 1 ? 1 : 0) + (y == 0 || y == SIDE - 1 ? 1 : 0)
							+ (z == 0 || z == SIDE - 1 ? 1 : 0);
					BlockPos p = TANK.m_7918_(x, y, z);
					// The 2x2x2 interior stays empty.
					if (edges <= 0) continue;
					Block b = p.equals(g) ? ModBlocks.SPAWN_GRATE.get()
							: edges >= 2 ? ModBlocks.TANK_CASING.get() : ModBlocks.TANK_GLASS.get();
					h.m_177245_(p, b);
				}
			}
		}
	}

	private static TankPartBlockEntity master(GameTestHelper h) {
		h.m_246336_(h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED), "the tank formed");
		// Any part of a formed tank leads to its master, which holds the pools, the loot and the
		// feed setting.
		TankPartBlockEntity m = h.m_177347_(TANK) instanceof TankPartBlockEntity t ? t.masterEntity() : null;
		h.m_246336_(m != null && m.isMaster() && m.chamber(), "the chamber has a master");
		return m;
	}

	// Empty the pools, the loot and the mobs, so a test reads exactly what its own feed passed.
	private static void reset(GameTestHelper h, TankPartBlockEntity m) {
		// Drains all the plain plasma; Long.MAX_VALUE then empties every buff pool whatever it
		// holds.
		m.drain(m.stored());
		for (TotemUpgrades.Buff b : TotemUpgrades.Buff.values()) m.drainMob(b, Long.MAX_VALUE);
		for (int i = 0; i < m.loot().getSlots(); i++) m.loot().setStackInSlot(i, ItemStack.f_41583_);
		// A null feed item turns feeding off.
		m.setFeed(null, 1);
		// Hold off the next spawn for the rest of the test.
		m.setNextSpawnAt(Long.MAX_VALUE);
		// Clears mobs only inside the chamber's bounds, so none from an earlier spawn are left.
		h.m_177100_().m_45976_(Mob.class, ChamberSpawner.inside(m))
				.forEach(Entity::m_146870_);
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void an_item_tags_a_projector_minute_at_level_one_less_at_two_and_three(GameTestHelper h) {
		build(h);
		h.m_177361_(() -> {
			TankPartBlockEntity m = master(h);
			reset(h, m);

			// Level I: a bone is one projector-minute.
			m.add(80_000L);
			m.storeLoot(new ItemStack(Items.f_42500_, 3));
			m.setFeed(Items.f_42500_, 1);
			// The 64 caps how many items one call may feed, as the last test checks with 16.
			h.m_246336_(ChamberFeeder.feed(m, 64) == 3, "three bones fed");
			// 80,000 mB pays for three bones at 24,000 each, leaving 8,000 plain.
			h.m_246336_(m.pools().mbAt(TotemUpgrades.Buff.GROWTH, 1) == 72_000L && m.pools().plain() == 8_000L
					&& ChamberFeeder.stocked(m, Items.f_42500_) == 0,
					"24,000 mB of Growth I a bone, from the plain plasma");

			// Level II: half a minute a bone.
			m.add(24_000L);
			m.storeLoot(new ItemStack(Items.f_42500_, 4));
			m.setFeed(Items.f_42500_, 2);
			// With 8,000 + 24,000 = 32,000 plain and 12,000 a bone, only 2 whole bones fit,
			// leaving 8,000 plain and 2 bones stocked.
			h.m_246336_(ChamberFeeder.feed(m, 64) == 2 && m.pools().mbAt(TotemUpgrades.Buff.GROWTH, 2) == 24_000L,
					"level II: 12,000 mB a bone, two bones for 24,000");

			// Level III: a quarter of the minute.
			m.setFeed(Items.f_42500_, 3);
			m.add(12_000L);
			// The 8,000 left plus 12,000 makes 20,000, which covers both remaining bones at 6,000
			// each.
			h.m_246336_(ChamberFeeder.feed(m, 64) == 2 && m.pools().mbAt(TotemUpgrades.Buff.GROWTH, 3) == 12_000L,
					"level III: 6,000 mB a bone");

			// Mixed levels read back as the highest level and their sum.
			h.m_246336_(m.buffedLevel(TotemUpgrades.Buff.GROWTH.ordinal()) == 3
					&& m.buffedMb(TotemUpgrades.Buff.GROWTH.ordinal()) == 108_000L,
					"the pool reads Growth III, all levels together");
			reset(h, m);
		});
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void rare_drops_tag_more_and_spider_eyes_far_less(GameTestHelper h) {
		build(h);
		h.m_177361_(() -> {
			TankPartBlockEntity m = master(h);
			reset(h, m);

			// An ender pearl is five projector-minutes.
			m.add(140_000L);
			m.storeLoot(new ItemStack(Items.f_42584_));
			m.setFeed(Items.f_42584_, 1);
			// 140,000 less 120,000 for the pearl leaves 20,000 plain.
			h.m_246336_(ChamberFeeder.feed(m, 64) == 1
					&& m.pools().mbAt(TotemUpgrades.Buff.WARP_WARD, 1) == 120_000L,
					"a pearl: five projector-minutes of Warp Ward");

			// A spider eye is far less: 1,200 mB.
			m.storeLoot(new ItemStack(Items.f_42591_, 20));
			m.setFeed(Items.f_42591_, 1);
			// 20,000 / 1,200 = 16 whole eyes (19,200 mB), leaving 800 plain and 4 eyes stocked.
			h.m_246336_(ChamberFeeder.feed(m, 64) == 16
					&& m.pools().mbAt(TotemUpgrades.Buff.WIREFRAME, 1) == 19_200L,
					"a spider eye: 1,200 mB; the last 20,000 mB plain covers 16");
			reset(h, m);
		});
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void feeding_waits_for_plasma_and_stops_when_the_items_run_out(GameTestHelper h) {
		build(h);
		h.m_177361_(() -> {
			TankPartBlockEntity m = master(h);
			reset(h, m);

			// Plasma for two of the five: the rest wait.
			m.add(50_000L);
			m.storeLoot(new ItemStack(Items.f_42583_, 5));
			m.setFeed(Items.f_42583_, 1);
			// Each item here costs 24,000, so 50,000 covers two and leaves 2,000.
			h.m_246336_(ChamberFeeder.feed(m, 64) == 2 && ChamberFeeder.stocked(m, Items.f_42583_) == 3
					&& m.pools().plain() == 2_000L, "plasma for two");
			h.m_246336_(ChamberFeeder.feed(m, 64) == 0,
					"then it waits: 2,000 mB will not cover a whole item");
			// A million mB in a buff pool does not count as plain plasma.
			m.addMob(TotemUpgrades.Buff.KEEP, 1, 1_000_000L);
			h.m_246336_(ChamberFeeder.feed(m, 64) == 0,
					"another pool is not plain plasma");
			m.add(1_000_000L);
			h.m_246336_(ChamberFeeder.feed(m, 64) == 3 && ChamberFeeder.feed(m, 64) == 0,
					"with plasma it feeds the last three, then has none to feed");

			// A feed takes no more items than its cap.
			m.storeLoot(new ItemStack(Items.f_42583_, 40));
			m.add(10_000_000L);
			h.m_246336_(ChamberFeeder.feed(m, 16) == 16, "no more than the cap a second");
			reset(h, m);
		});
	}

	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
	public void the_tab_picks_only_drops_with_a_power(GameTestHelper h) {
		build(h);
		h.m_177361_(() -> {
			TankPartBlockEntity m = master(h);
			reset(h, m);

			// The first argument picks the action (0 sets the spawn switch, 1 picks a feed item
			// and level, 2 turns feeding off), and the boolean says whether it was accepted.
			h.m_277053_(ChamberActionPacket.apply(m, 1, 1, "minecraft:feather"),
					"a feather has no power");
			h.m_277053_(ChamberActionPacket.apply(m, 1, 4, "minecraft:bone"), "there is no level IV");
			h.m_277053_(ChamberActionPacket.apply(m, 1, 1, "nomod:thing"), "an item that does not exist");
			h.m_246336_(m.feedItem() == null, "nothing picked");

			h.m_246336_(ChamberActionPacket.apply(m, 1, 2, "minecraft:gunpowder")
					&& m.feedItem() == Items.f_42403_ && m.feedLevel() == 2, "gunpowder at II");
			// The picked item and level are written to the saved tag under FeedItem and FeedLevel.
			CompoundTag tag = m.m_187482_();
			h.m_246336_(tag.m_128461_("FeedItem").equals("minecraft:gunpowder")
					&& tag.m_128445_("FeedLevel") == 2, "saved with the tank");

			h.m_246336_(ChamberActionPacket.apply(m, 0, 1, "") && m.chamberMode() == ChamberSpawner.Mode.HOSTILE,
					"the switch: HOSTILE");
			h.m_277053_(ChamberActionPacket.apply(m, 0, 9, ""), "no fourth setting");

			h.m_246336_(ChamberActionPacket.apply(m, 2, 0, "") && m.feedItem() == null,
					"feeding off");
			// Sets the spawn switch to ALL before the test ends, so it does not stay on HOSTILE.
			m.setChamberMode(ChamberSpawner.Mode.ALL);
		});
	}

	/**
	 * The 100-tick limit gives the tank time to form and the chamber time to feed on its own.
	 */
	@GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 100)
	public void a_chamber_feeds_on_its_own_each_second(GameTestHelper h) {
		build(h);
		// Setup must happen only once, on the first tick that finds the tank formed; later ticks
		// only watch for the result.
		boolean[] set = {false};
		h.m_177423_(() -> {
			if (!set[0]) {
				if (!h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED)) return;
				TankPartBlockEntity m = master(h);
				reset(h, m);
				m.add(26_000L);
				m.storeLoot(new ItemStack(Items.f_42401_, 2));
				m.setFeed(Items.f_42401_, 1);
				set[0] = true;
				return;
			}
			// A string takes 24,000 mB of the 26,000 banked; the other waits for more plasma.
			TankPartBlockEntity m = master(h);
			// Until the chamber's own feed has run, the pool is still empty and the tick just
			// returns.
			if (m.pools().mbAt(TotemUpgrades.Buff.SNARE, 1) == 24_000L) {
				h.m_246336_(ChamberFeeder.stocked(m, Items.f_42401_) == 1 && m.pools().plain() == 2_000L,
						"one string fed; the other waits for plasma");
				reset(h, m);
				h.m_177412_();
			}
		});
	}

}
