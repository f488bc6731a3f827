/*
 * Game tests that build a hollow tank shell at a fixed offset, wait for it to report FORMED, then
 * drive the chamber logic through the tank's master block entity. Small helpers build the shell,
 * fetch the master, set the fill level to a fraction of capacity, and list or remove mobs inside
 * the chamber's box. The first tests check the spawn timer, mob cap, mode filters and size checks.
 * The middle tests spawn real mobs and follow them across ticks. The last checks the chamber tab's
 * view record and its round trip through the packet codec. Most tests drain the tank and remove
 * mobs at the end.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.chamber.ChamberSpawner;
import com.tortavik.bsp_core.chamber.ChamberView;
import com.tortavik.bsp_core.network.TankViewPacket;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.tank.TankBlock;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.tank.TankStructure;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The chamber's moving parts: how long it waits, what it picks, what fits,
 *  that a chamber mob burns and is claimed, and what the chamber tab shows. */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class ChamberSpawnGameTests {

    /**
     * Shared annotation values used by every test in the class.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "chamber_spawn";

    /**
     * Corner of every test tank, relative to the test origin; a shell of size w × ht × d spans
     * TANK to TANK + (w-1, ht-1, d-1).
     */
    private static final BlockPos TANK = new BlockPos(4, 1, 4);

    /**
     * Places only the shell of the box. A cell on two or three boundary planes (an edge or corner)
     * becomes casing, a cell on exactly one becomes glass, and interior cells are skipped. For a
     * 4-wide cube, (0,1,1) lies on one plane and is glass, (0,0,1) lies on two and is casing, and
     * x, y, z in {1,2} stay hollow, giving a 2 × 2 × 2 inside.
     */
    private static void build(GameTestHelper h, int w, int ht, int d, boolean grate) {
        // Integer halves put the grate on the z = 0 face. For w = ht = 4 that is (2,2,0), which
        // lies on one plane only, so the grate takes the place of a glass pane.
        BlockPos gratePos = TANK.m_7918_(w / 2, ht / 2, 0);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < ht; y++) {
                for (int z = 0; z < d; z++) {
                    // Counts how many of the three axes sit on a boundary, from 0 to 3.
                    int edges = (x == 0 || x == w - 1 ? 1 : 0)
                            + (y == 0 || y == ht - 1 ? 1 : 0)
                            + (z == 0 || z == d - 1 ? 1 : 0);
                    // Cells with no boundary axis are never set, which is what leaves the chamber
                    // hollow.
                    if (edges == 0) continue;
                    BlockPos pos = TANK.m_7918_(x, y, z);
                    Block block = grate && pos.equals(gratePos)
                            ? ModBlocks.SPAWN_GRATE.get()
                            : edges >= 2
                                    ? ModBlocks.TANK_CASING.get()
                                    : ModBlocks.TANK_GLASS.get();
                    h.m_177245_(pos, block);
                }
            }
        }
    }

    /**
     * Returns the master only after two checks: the corner block's FORMED property is true, and
     * its block entity resolves to an entity whose isMaster() is true.
     */
    private static TankPartBlockEntity master(GameTestHelper h) {
        h.m_246336_(h.m_177100_().m_8055_(h.m_177449_(TANK))
                .m_61143_(TankBlock.FORMED), "the tank formed");
        BlockEntity be = h.m_177347_(TANK);
        // Any block entity that is not a tank part yields null, so the following check reports it
        // rather than a later call failing.
        var master = be instanceof TankPartBlockEntity t ? t.masterEntity() : null;
        h.m_246336_(master != null && master.isMaster(), "the tank has a master");
        return master;
    }

    /** The plains biome, looked up from the registry, wherever the test sits in the world. */
    private static Holder<Biome> plains(GameTestHelper h) {
        return h.m_177100_().m_9598_()
                .m_175515_(Registries.f_256952_)
                .m_246971_(Biomes.f_48202_);
    }

    /**
     * Formats each spawn entry as its entity key, a slash and a flag of its mob category, for use
     * in failure messages.
     */
    private static String names(java.util.List<MobSpawnSettings.SpawnerData> list) {
        return list.stream().map(d -> EntityType.m_20613_(d.f_48404_)
                + "/" + d.f_48404_.m_20674_().m_21607_()).toList().toString();
    }

    /**
     * Drains whatever is stored, then adds ceil(capacity × fraction), so the level is exact
     * whatever earlier tests left behind. With a capacity of 10,000, a fraction of 0.16 gives
     * 1,600, which is above a 15% mark of 1,500.
     */
    private static void fillTo(TankPartBlockEntity m, double fraction) {
        m.drain(m.stored());
        m.add((long) Math.ceil(m.capacity() * fraction));
    }

    /**
     * Keeps only mobs inside ChamberSpawner.inside(m) that pass isChamberMob, so strays that
     * happen to be in the box are not counted.
     */
    private static java.util.List<net.minecraft.world.entity.Mob> chamberMobs(
            GameTestHelper h, TankPartBlockEntity m) {
        return h.m_177100_().m_6443_(net.minecraft.world.entity.Mob.class,
                ChamberSpawner.inside(m), ChamberSpawner::isChamberMob);
    }

    /**
     * Removes every Mob in the inside box grown by 1.0, chamber-owned or not, so that mobs
     * standing against the shell are cleared as well.
     */
    private static void clearMobs(GameTestHelper h, TankPartBlockEntity m) {
        h.m_177100_().m_45976_(net.minecraft.world.entity.Mob.class,
                ChamberSpawner.inside(m).m_82400_(1.0)).forEach(net.minecraft.world.entity.Entity::m_146870_);
    }

    // ------------------------------------------------------------------- pure

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_timer_shrinks_and_the_cap_grows_with_size(GameTestHelper h) {
        // The timer is 30 s at 4 wide and drops 2 s per extra block, so 12 wide gives 30 − 2 × 8 =
        // 14. Widths under 4 stay at 30.
        h.m_246336_(ChamberSpawner.timerSeconds(4, 4) == 30
                        && ChamberSpawner.timerSeconds(5, 4) == 28
                        && ChamberSpawner.timerSeconds(12, 12) == 14
                        && ChamberSpawner.timerSeconds(3, 3) == 30,
                "30 s at 4 wide, 2 s less per block, 14 s at 12 wide; a 3-wide tank waits 30 s");
        // The cap divides the inside floor (shell size minus 2 on each axis) by 4. A 6 × 6 shell
        // has 4 × 4 = 16 floor blocks, so the cap is 4. An 8 × 6 shell has 6 × 4 = 24, so the cap
        // is 6. A 3 × 3 shell has 1 block, which would round to 0, and is raised to 1.
        h.m_246336_(ChamberSpawner.maxAtOnce(3, 3) == 1
                        && ChamberSpawner.maxAtOnce(4, 4) == 1
                        && ChamberSpawner.maxAtOnce(6, 6) == 4
                        && ChamberSpawner.maxAtOnce(8, 6) == 6,
                "one mob per 2x2 of inside floor, at least one");
        // A 12 × 12 shell has a 10 × 10 floor, which would allow 25 mobs, but the cap is limited
        // to 16.
        h.m_246336_(ChamberSpawner.maxAtOnce(12, 12) == 16,
                "at most 16 in one chamber (100 floor blocks would be 25)");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void a_chamber_spawns_from_the_start_mark_with_no_ai(GameTestHelper h) {
        // A 6-wide cube leaves a 4 × 4 × 4 chamber, so four mobs fit at once.
        build(h, 6, 6, 6, true);
        h.m_177361_(() -> {
            ServerLevel level = h.m_177100_();
            TankPartBlockEntity m = master(h);
            h.m_246336_(m.chamber(), "a chamber");
            m.setChamberMode(ChamberSpawner.Mode.ALL);
            clearMobs(h, m); // clear out stray mobs, so the only mobs counted are the ones spawned here

            // Below the start mark: nothing spawns.
            fillTo(m, 0.10);
            // The overload without a biome still checks the start mark first and returns a reason
            // string rather than spawning.
            h.m_246336_(ChamberSpawner.spawnOnce(level, m, level.m_213780_())
                    .equals("below the start mark"), "10% full: nothing spawns");

            fillTo(m, 0.16); // just above 15%
            // The pool must be non-empty before the loop, or a run with no spawns would fail for
            // the wrong reason.
            h.m_246336_(!ChamberSpawner.pool(level, m, plains(h)).isEmpty(),
                    "plains has mobs to spawn (" + level.m_46791_() + ")");
            int spawned = 0;
            String last = "";
            // At most 24 attempts, stopping at "full". Results other than "spawned" just lead to
            // another try, and exactly four spawns are expected, matching the cap for a 6-wide
            // chamber.
            for (int i = 0; i < 24 && !last.equals("full"); i++) {
                // Plains is passed explicitly so the outcome does not depend on the biome where
                // the test structure is placed.
                last = ChamberSpawner.spawnOnce(level, m, level.m_213780_(), plains(h));
                if (last.equals("spawned")) spawned++;
            }
            h.m_246336_(last.equals("full") && spawned == 4,
                    "16% full, 6 wide: four mobs, then full (" + spawned + ", " + last + ")");

            java.util.List<net.minecraft.world.entity.Mob> mobs = chamberMobs(h, m);
            h.m_246336_(mobs.size() >= 4, "they are the chamber's: " + mobs.size());
            for (var mob : mobs) {
                // Each chamber mob must pass both flags named in the message and stand within the
                // inside box.
                h.m_246336_(mob.m_21525_() && mob.m_21532_(),
                        mob.m_6095_() + " has no AI and stays loaded");
                h.m_246336_(ChamberSpawner.inside(m).m_82390_(mob.m_20182_()),
                        mob.m_6095_() + " stands inside");
            }
            // Cleanup leaves no chamber mobs or stored fluid for the next test in the batch.
            clearMobs(h, m);
            m.drain(m.stored());
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_switch_picks_monsters_or_the_rest(GameTestHelper h) {
        build(h, 6, 6, 6, true);
        h.m_177361_(() -> {
            ServerLevel level = h.m_177100_();
            TankPartBlockEntity m = master(h);
            // HOSTILE must yield only MONSTER-category entries, and PASSIVE only entries whose
            // category flag is set. ALL must hold exactly as many entries as the two together, so
            // the two modes together cover the ALL pool and no entry is counted in both.
            m.setChamberMode(ChamberSpawner.Mode.HOSTILE);
            var hostile = ChamberSpawner.pool(level, m, plains(h));
            h.m_246336_(!hostile.isEmpty(), "plains has monsters ("
                    + level.m_46791_() + ", here " + level.m_204166_(h.m_177449_(TANK))
                    .m_203543_() + ")");
            h.m_246336_(hostile.stream().allMatch(
                            d -> d.f_48404_.m_20674_() == MobCategory.MONSTER),
                    "HOSTILE: monsters only: " + names(hostile));
            m.setChamberMode(ChamberSpawner.Mode.PASSIVE);
            var passive = ChamberSpawner.pool(level, m, plains(h));
            h.m_246336_(!passive.isEmpty() && passive.stream().allMatch(
                            d -> d.f_48404_.m_20674_().m_21609_()),
                    "PASSIVE: animals, no monsters: " + names(passive));
            m.setChamberMode(ChamberSpawner.Mode.ALL);
            h.m_246336_(ChamberSpawner.pool(level, m, plains(h)).size()
                            == hostile.size() + passive.size(),
                    "ALL: both");
            // ...and the setting is saved.
            h.m_246336_(m.m_187482_().m_128445_("ChamberMode")
                            == ChamberSpawner.Mode.ALL.ordinal(), "the setting is saved");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void only_mobs_that_fit_spawn(GameTestHelper h) {
        // With a 2-block-tall inside, size alone decides here: a zombie and a spider pass, while
        // an enderman and a ghast do not.
        build(h, 4, 4, 4, true); // 2 x 2 x 2 inside
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            h.m_246336_(ChamberSpawner.fits(EntityType.f_20501_, m)
                            && ChamberSpawner.fits(EntityType.f_20479_, m),
                    "a zombie and a spider fit inside 2 x 2 x 2");
            h.m_277053_(ChamberSpawner.fits(EntityType.f_20566_, m),
                    "an enderman is too tall");
            h.m_277053_(ChamberSpawner.fits(EntityType.f_20453_, m),
                    "a ghast is too big");
            // Whatever the biome lists, the list holds only what fits.
            var pool = ChamberSpawner.pool(h.m_177100_(), m, plains(h));
            // The pool is filtered by fits, so a biome entry that is too big never reaches the
            // list.
            h.m_246336_(!pool.isEmpty() && pool.stream()
                    .allMatch(d -> ChamberSpawner.fits(d.f_48404_, m)),
                    "the list holds only mobs that fit: " + names(pool));
            // A 4-wide chamber is too short for an enderman, so it must be missing from the list
            // even though plains can spawn one.
            h.m_246336_(pool.stream().noneMatch(d -> d.f_48404_ == EntityType.f_20566_),
                    "no enderman in a 4-wide chamber's list");
        });
    }

    // ---------------------------------------------------------------- living

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 400)
    public void the_plasma_burns_a_mob_in_about_five_seconds(GameTestHelper h) {
        build(h, 4, 4, 4, true); // 2 x 2 x 2 inside
        // One-element arrays let the per-tick lambda update state, since captured locals must be
        // effectively final. A value of −1 means the creeper has not been spawned yet.
        long[] since = {-1L};
        Mob[] mob = {null};
        // The callback runs on repeated ticks. The first phase waits for the tank to form, fills
        // it and spawns a creeper; later calls watch that creeper until it dies.
        h.m_177423_(() -> {
            ServerLevel level = h.m_177100_();
            if (since[0] < 0) {
                // Until the shell reports FORMED, the callback returns and tries again on a later
                // tick.
                if (!h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED)) return;
                TankPartBlockEntity m = master(h);
                fillTo(m, 0.5);
                mob[0] = ChamberSpawner.spawn(level, m, EntityType.f_20558_, level.m_213780_());
                h.m_246336_(mob[0] instanceof net.minecraft.world.entity.monster.Creeper,
                        "a creeper spawned in the chamber");
                // The game time at the spawn is recorded as the start of the timing window.
                since[0] = level.m_46467_();
                return;
            }
            var z = mob[0];
            // Elapsed ticks since the spawn. 160 ticks is 8 s and 70 ticks is 3.5 s at 20 ticks
            // per second, which brackets the roughly five seconds (100 ticks) the test expects.
            long t = level.m_46467_() - since[0];
            if (z.m_6084_()) {
                h.m_246336_(t < 160L,
                        "still alive after " + t + " ticks (health " + z.m_21223_() + ")");
                return;
            }
            h.m_246336_(t >= 70, "it took about five seconds, not " + t + " ticks");
            var last = z.m_21225_();
            // The death must come from the chamber's PLASMA damage type, not from some other
            // source.
            h.m_246336_(last != null && last.m_276093_(ChamberSpawner.PLASMA),
                    "the plasma killed it: " + last);
            // There must be no killer. Any player credited with the kill must be a FakePlayer,
            // never a real one.
            h.m_246336_(z.m_21188_() == null
                            && (z.m_21232_() == null
                            || z.m_21232_() instanceof net.minecraftforge.common.util.FakePlayer),
                    "no real player gets the kill, only the chamber's stand-in for drops: "
                            + z.m_21232_());
            // Empty the tank again.
            master(h).drain(Long.MAX_VALUE);
            // The test succeeds only once the creeper's death has been seen.
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void a_mob_put_inside_is_claimed_and_a_broken_tank_wakes_it(GameTestHelper h) {
        build(h, 4, 4, 4, true);
        // (1,1,1) is the first interior cell of a 4-wide shell. (1,1,3) lies on the z = d−1 face
        // only, so it is a glass cell.
        BlockPos niche = TANK.m_7918_(1, 1, 1);
        BlockPos glass = TANK.m_7918_(1, 1, 3); // a pane of the shell
        net.minecraft.world.entity.monster.Creeper[] z = {null};
        boolean[] keptBefore = {false};
        h.m_177423_(() -> {
            // Wait for formation only before the creeper exists. Afterwards the check is skipped,
            // so a later change to the tank's state does not stall the test.
            if (!h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED)
                    && z[0] == null) {
                return;
            }
            if (z[0] == null) {
                // Empty the tank before the creeper is put in.
                master(h).drain(Long.MAX_VALUE);
                z[0] = h.m_177176_(EntityType.f_20558_, niche);
                // Records the creeper's flag before the chamber claims it, so the state after
                // release can be compared with it.
                keptBefore[0] = z[0].m_21532_();
                return;
            }
            var creeper = z[0];
            if (!creeper.m_21525_()) return; // not claimed yet
            // A claimed creeper must be losing health even though the tank was drained, so the
            // burn does not depend on stored fluid.
            h.m_246336_(ChamberSpawner.isChamberMob(creeper) && creeper.m_21532_()
                            && creeper.m_21223_() < creeper.m_21233_(),
                    "claimed: no AI, kept, and burning even in an empty tank");

            // Removing one glass pane breaks the shell.
            h.m_177245_(glass, Blocks.f_50016_);
            // These checks run in the same tick as the block change, so the creeper must already
            // be released by the time the block is set.
            h.m_277053_(creeper.m_21525_() || ChamberSpawner.isChamberMob(creeper),
                    "the tank broke: it wakes as an ordinary creeper");
            h.m_246336_(creeper.m_21532_() == keptBefore[0],
                    "as it was before the chamber took it");
            creeper.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_chamber_enderman_does_not_teleport_out(GameTestHelper h) {
        build(h, 6, 6, 6, true);
        h.m_177361_(() -> {
            ServerLevel level = h.m_177100_();
            TankPartBlockEntity m = master(h);
            // A 6-wide chamber is 4 blocks tall inside, enough for an enderman, unlike the 4-wide
            // one.
            var ender = ChamberSpawner.spawn(level, m, EntityType.f_20566_, level.m_213780_());
            h.m_246336_(ender != null, "an enderman fits a 6-wide chamber");
            // Fires Forge's ender-teleport event directly, aiming 20 blocks along x. The chamber's
            // handler is expected to cancel it for a chamber enderman.
            var cancel = ForgeEventFactory.onEnderTeleport(ender,
                    ender.m_20185_() + 20, ender.m_20186_(), ender.m_20189_());
            h.m_246336_(cancel.isCanceled(), "its teleport is cancelled");

            // An enderman outside the chamber is not the chamber's to hold.
            var free = h.m_177176_(EntityType.f_20566_, new BlockPos(16, 1, 16));
            // (16,1,16) is outside the shell, which spans 4 to 9 on each axis, so this enderman's
            // teleport must not be cancelled.
            h.m_277053_(ForgeEventFactory.onEnderTeleport(free,
                            free.m_20185_() + 20, free.m_20186_(), free.m_20189_()).isCanceled(),
                    "one outside still teleports");
            ender.m_146870_();
            free.m_146870_();
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_plain_tank_does_not_spawn(GameTestHelper h) {
        build(h, 4, 4, 4, false); // no grate
        h.m_177361_(() -> {
            var m = master(h);
            fillTo(m, 0.5);
            // Even at 50% full, a shell without a grate returns "not a chamber" before any other
            // check.
            h.m_246336_(ChamberSpawner.spawnOnce(h.m_177100_(), m, h.m_177100_().m_213780_())
                    .equals("not a chamber"),
                    "no grate, no spawning");
            m.drain(m.stored());
        });
    }

    // ----------------------------------------------- the chamber's front end

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_chamber_tab_gets_what_it_shows(GameTestHelper h) {
        // A 6 × 5 × 6 shell leaves a 4 × 3 × 4 inside, which gives a maximum height of 3 and a cap
        // of 4.
        build(h, 6, 5, 6, true);
        h.m_177361_(() -> {
            ServerLevel level = h.m_177100_();
            TankPartBlockEntity m = master(h);
            clearMobs(h, m);
            m.setChamberMode(ChamberSpawner.Mode.HOSTILE);
            m.drain(m.stored());
            m.add(1000);
            // Slot 0 is cleared first so the five stored items land there, where the check below
            // looks.
            m.loot().setStackInSlot(0, ItemStack.f_41583_);
            m.storeLoot(new ItemStack(Items.f_42500_, 5));
            m.setFeed(Items.f_42500_, 2);

            var c = ChamberView.build(level, m);
            // markPermille is in thousandths, so 150 is the 15% start mark.
            h.m_246336_(c.mode() == ChamberSpawner.Mode.HOSTILE.ordinal()
                            && c.markPermille() == 150
                            && c.maxHeight() == 3
                            && c.maxAlive() == 4,
                    "the switch, the 15% mark, 3 blocks tall, four at once");
            h.m_246336_(c.loot().size() == 27
                            && c.loot().get(0).m_150930_(Items.f_42500_)
                            && c.loot().get(0).m_41613_() == 5,
                    "the 27 loot slots");
            // One fed item at levels 1, 2 and 3 gives 24,000, 12,000 and 6,000 mB, halving each
            // level. minuteMb is 20 mB per tick × 1,200 ticks = 24,000, so one level-1 item
            // matches one minute of a projector's use.
            h.m_246336_(c.feedItem().equals("minecraft:bone")
                            && c.feedLevel() == 2
                            && c.feedMb()[0] == 400 * 60
                            && c.feedMb()[1] == 200 * 60
                            && c.feedMb()[2] == 100 * 60
                            && c.minuteMb() == 20 * 1200L,
                    "the drop being fed and what one item tags at each level, "
                            + "against what a projector burns in a minute (20 mB/t)");
            h.m_246336_(c.spawns().stream().allMatch(s ->
                            net.minecraft.world.entity.EntityType.m_20632_(s.entity())
                                    .map(t -> t.m_20674_() == MobCategory.MONSTER)
                                    .orElse(false)),
                    "HOSTILE lists monsters only: " + c.spawns());
            // Per-mob chances are in thousandths and each may be rounded, so a total of 1,001 is
            // still accepted.
            h.m_246336_(c.spawns().stream().mapToInt(TankViewPacket.Spawn::permille).sum()
                            <= 1000 + 1, "chances add up to at most 100%");

            // Each mob's drop and the totem power it gives.
            var zombie = ChamberView.drop(level, EntityType.f_20501_).orElse(null);
            h.m_246336_(zombie != null && zombie.item() == Items.f_42583_
                            && zombie.power() == TotemUpgrades.Buff.UNDEAD_WARD,
                    "a zombie: rotten flesh, Undead Ward");
            var wither = ChamberView.drop(level,
                    net.minecraft.world.entity.EntityType.f_20497_).orElse(null);
            // A wither skeleton reads as its bone or its coal, never as plain bone.
            h.m_246336_(wither != null && wither.power() == TotemUpgrades.Buff.WITHER
                            || wither != null && wither.power() == TotemUpgrades.Buff.SCORCH,
                    "a wither skeleton: a Wither Bone (or coal), never plain bone: "
                            + wither);
            var cow = ChamberView.drop(level,
                    net.minecraft.world.entity.EntityType.f_20557_).orElse(null);
            // A cow's drop maps to no totem power, only to loot.
            h.m_246336_(cow != null && cow.power() == null, "a cow: loot only");

            // Changes only go through for a player who opened this tank and stays near it.
            var player = MockPlayers.serverPlayer(h, net.minecraft.world.level.GameType.SURVIVAL);
            // A spot three blocks out along x and two back along z from the tank corner, outside
            // the shell but near it.
            var near = h.m_177449_(TANK).m_7918_(3, 1, -2);
            player.m_6027_(near.m_123341_() + 0.5, near.m_123342_(), near.m_123343_() + 0.5);
            h.m_277053_(TankStructure.mayUse(player, m),
                    "no screen opened: no changes");
            // (5,2,2) is on the x = w−1 face, showing that opening works from any shell block, not
            // just the corner.
            TankStructure.open(player, h.m_177449_(TANK.m_7918_(5, 2, 2)));
            h.m_246336_(TankStructure.mayUse(player, m),
                    "opened by right-clicking any block of it: changes go through");
            // Moving 30 blocks further along x must end the player's permission.
            player.m_6027_(near.m_123341_() + 30.5, near.m_123342_(), near.m_123343_() + 0.5);
            h.m_277053_(TankStructure.mayUse(player, m),
                    "walked away: no more");

            // And it survives the wire.
            var packet = new TankViewPacket(m.master(), m.w(), m.h(), m.d(), m.stored(),
                    m.capacity(), m.pools().plain(), m.pools().totem(), java.util.List.of(),
                    java.util.List.of(), java.util.List.of(), c);
            // Decoding reads the same buffer that was just written, so any field the codec writes
            // or reads out of order breaks the equality checks below.
            var buf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            TankViewPacket.encode(packet, buf);
            var back = TankViewPacket.decode(buf).chamber();
            h.m_246336_(back != null && back.loot().size() == 27
                            && back.loot().get(0).m_41613_() == 5
                            && back.feedItem().equals("minecraft:bone")
                            && back.feedMb()[1] == 200 * 60
                            && back.spawns().equals(c.spawns())
                            && back.biome().equals(c.biome()),
                    "encoded and read back the same");

            // The last spawn's time is stored and reaches the screen.
            m.setChamberMode(ChamberSpawner.Mode.ALL);
            m.add(m.capacity() / 2); // past the start mark, so the attempt is real
            String r = ChamberSpawner.spawnOnce(level, m, level.m_213780_(), plains(h));
            // The spawn time must equal the current game time, both on the entity and in its saved
            // LastSpawn tag.
            h.m_246336_(r.equals("spawned") && m.lastSpawnAt() == level.m_46467_()
                            && m.m_187482_().m_128454_("LastSpawn") == level.m_46467_(),
                    "the spawn time is kept and sent: " + r);
            clearMobs(h, m);
            m.drain(m.stored());
            // Resets the feed to none at level 1 and empties slot 0, undoing the setup above for
            // later tests.
            m.setFeed(null, 1);
            m.loot().setStackInSlot(0, ItemStack.f_41583_);
        });
    }
}
