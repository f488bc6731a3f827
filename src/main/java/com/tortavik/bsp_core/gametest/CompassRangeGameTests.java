/*
 * Game tests that check how far the totem compass reaches, how it senses a rival totem's
 * radiation, and which levels it reads once tuned. Each test takes the server-wide TotemLedger,
 * writes totems into it at far-off spots chosen from the mock player's UUID, asks
 * TotemCompassItem, TotemRadiation or TotemCompassMenu for a result, and removes the ledger
 * entries in a finally block so later tests do not see them. The compass keeps its state in the
 * item's tag: RangeAcross, RangeDepth, TrackUntilMs and Radiation are written directly to set up
 * cases.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.compass.TotemCompassItem;
import com.tortavik.bsp_core.compass.TotemCompassMenu;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.TotemRadiation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests of the totem compass: its reach, its radiation detection and
 * the levels tuned into it.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class CompassRangeGameTests {

    /**
     * Template name shared by every test; with the prefix turned off above, it is used as given
     * rather than prefixed with the class name.
     */
    private static final String EMPTY = "empty";
    /**
     * Batch shared by all tests except the one that switches radiation off in the config, which
     * runs in a batch of its own.
     */
    private static final String BATCH = "compass_range";

    /** A distant spot, picked per player. */
    private static BlockPos farAway(ServerPlayer p) {
        // floorMod keeps k in 0..999 even when hashCode is negative; for example, a hash of -7
        // gives 993.
        int k = Math.floorMod(p.m_20148_().hashCode(), 1000);
        // Spots are 6,000 blocks apart on x, from 2,000,000 to 7,994,000. That gap is wider than
        // the 2,500 top reach and the 3,000 offsets used below, so two seekers' setups cannot see
        // each other's totems.
        return new BlockPos(2_000_000 + k * 6_000, 64, -2_000_000);
    }

    /**
     * Binds a position to the test's own dimension, which is the key form the ledger uses.
     */
    private static GlobalPos at(GameTestHelper h, BlockPos pos) {
        return GlobalPos.m_122643_(h.m_177100_().m_46472_(), pos);
    }

    /** Records a level-4 totem with an output of 116. */
    private static void bright(TotemLedger ledger, UUID owner, GlobalPos p) {
        // The ledger gets the owner and level first, then the levels map holding the output.
        ledger.recordPlaced(owner, p, 4);
        ledger.recordLevels(p, Map.of("output", 116));
    }

    /**
     * Shared ledger entries mean each test must clean up after itself in finally.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void compass_finds_rival_totems_only_within_its_reach(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TotemLedger ledger = TotemLedger.get(server);
        ServerPlayer seeker = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID rival = UUID.randomUUID();
        BlockPos here = farAway(seeker);
        // Adding 0.5 centres the seeker on the block, so distances are measured from the block's
        // middle.
        seeker.m_6034_(here.m_123341_() + 0.5, here.m_123342_(), here.m_123343_() + 0.5);

        List<GlobalPos> placed = new ArrayList<>();
        try {
            ItemStack compass = new ItemStack(ModItems.TOTEM_COMPASS.get());
            // A freshly made compass, with no tag values, is expected at the base reach.
            h.m_246336_(TotemCompassItem.rangeBlocks(compass, TotemCompassItem.Range.ACROSS) == 100
                    && TotemCompassItem.rangeBlocks(compass, TotemCompassItem.Range.DEPTH) == 10,
                    "a new compass reaches 100 across and 10 up or down");

            // The reach is a circle on the ground plus a separate limit up
            // or down.
            GlobalPos far = at(h, here.m_7918_(150, 0, 0));
            // On the ground this is sqrt(80² + 80²) ≈ 113.1 blocks away: beyond 100 as a circle,
            // though each axis alone is within it.
            GlobalPos diagonal = at(h, here.m_7918_(80, 0, 80));
            // Only 20 blocks away on the ground, but 30 down, which is beyond the 10-block depth
            // limit.
            GlobalPos deep = at(h, here.m_7918_(20, -30, 0));
            for (GlobalPos p : List.of(far, diagonal, deep)) {
                bright(ledger, rival, p);
                placed.add(p);
            }
            // All three were placed by a rival, so the true argument is the form expected to find
            // rival totems here.
            h.m_246336_(TotemCompassItem.nearest(seeker, true, compass) == null,
                    "nothing within 100 across and 10 up or down: 150 east is too far, "
                            + "80/80 is 113 away on the ground (a circle), 30 down is too deep");

            // At 250 across the diagonal one is found; the deep one is
            // still too deep.
            compass.m_41784_().m_128405_("RangeAcross", 1);
            // RangeAcross 1 means 250 across: 113 on the ground now fits and 150 east is nearer
            // the edge, but the diagonal is the nearest that passes the depth check, since the
            // deep one is still 30 down against 10.
            h.m_246336_(diagonal.m_122646_().equals(TotemCompassItem.nearest(seeker, true, compass)),
                    "at 250 across the nearest one on the same level is found "
                            + "(the deep one stays out of reach): "
                            + TotemCompassItem.nearest(seeker, true, compass));

            // At 35 up or down the deep one, nearest of all, is found.
            compass.m_41784_().m_128405_("RangeDepth", 2);
            // RangeDepth 2 means 35 up or down, so the deep one at 20 on the ground beats the
            // diagonal at 113.
            h.m_246336_(deep.m_122646_().equals(TotemCompassItem.nearest(seeker, true, compass)),
                    "at 35 up or down the deep one, nearest of all, is found");

            // Placed straight above the seeker, at ground distance 0, so the depth limit alone
            // decides. At 36 it is out by one block, and the deep one must stay the answer.
            BlockPos above = here.m_7918_(0, 36, 0);
            bright(ledger, rival, at(h, above));
            placed.add(at(h, above));
            h.m_246336_(deep.m_122646_().equals(TotemCompassItem.nearest(seeker, true, compass)),
                    "36 up is beyond 35 up or down");

            // Own totems are found beyond the reach: 3,000 away and 120 up.
            UUID mine = seeker.m_20148_();
            GlobalPos home = at(h, here.m_7918_(3000, 120, 0));
            // The two-argument recordPlaced form with no level is enough for an own totem.
            ledger.recordPlaced(mine, home);
            placed.add(home);
            ItemStack fresh = new ItemStack(ModItems.TOTEM_COMPASS.get());
            // A new compass at base reach, called with false, is expected to return the owner's
            // totem well beyond 100 across and 10 up.
            h.m_246336_(home.m_122646_().equals(TotemCompassItem.nearest(seeker, false, fresh)),
                    "a new compass finds its owner's own totem 3,000 away and 120 up");
        } finally {
            // Runs even when a check throws, so the shared ledger is left without these test
            // totems.
            placed.forEach(ledger::recordRemoved);
        }
        h.m_177412_();
    }

    private static BlockPos radiationSpot(ServerPlayer p) {
        // Same x spread as farAway but at positive z, so these spots never overlap the reach
        // test's spots.
        int k = Math.floorMod(p.m_20148_().hashCode(), 1000);
        return new BlockPos(2_000_000 + k * 6_000, 64, 2_000_000);
    }

    /** Records a level-3 rival totem with an output of 60. */
    private static GlobalPos midTotem(GameTestHelper h, TotemLedger ledger,
                                      UUID rival, BlockPos at) {
        GlobalPos totem = at(h, at);
        // The level-3 recording with output 60 is the case whose sight distance the next test pins
        // at 689.
        ledger.recordPlaced(rival, totem, 3);
        ledger.recordLevels(totem, Map.of("output", 60));
        return totem;
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void compass_feels_radiation_from_a_rival_totem_outside_its_reach(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TotemLedger ledger = TotemLedger.get(server);
        ServerPlayer seeker = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID rival = UUID.randomUUID();

        BlockPos here = radiationSpot(seeker);
        GlobalPos totem = midTotem(h, ledger, rival, here);
        ItemStack compass = new ItemStack(ModItems.TOTEM_COMPASS.get());
        // The compass goes in the main hand because the menus built below are given that hand to
        // read the stack from.
        seeker.m_21008_(InteractionHand.MAIN_HAND, compass);
        // One timestamp is used for every call, so the day's point from feltFrom stays the same
        // throughout the test.
        long now = System.currentTimeMillis();
        try {
            // The level-3 totem is seen from 689 blocks.
            int seen = TotemRadiation.seenAt(server, ledger, rival, totem);
            // This 689 is the radius used for all detection distances below.
            h.m_246336_(seen == 689, "radiation 63 is seen from 689 blocks: " + seen);

            // The day's point lies a fifth of the range from the totem.
            BlockPos spot = TotemRadiation.feltFrom(totem, seen, now);
            // Offset from the totem to the day's point; it is turned into a unit vector so the
            // seeker can be walked along that line.
            double dx = spot.m_123341_() - here.m_123341_(), dy = spot.m_123342_() - here.m_123342_(),
                    dz = spot.m_123343_() - here.m_123343_();
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double ux = dx / len, uy = dy / len, uz = dz / len;
            // A fifth of 689 is 137.8. The 2-block tolerance absorbs the point being rounded to a
            // block. The height check allows at most 137.8 × sin 60° ≈ 119.3 plus 1.
            h.m_246336_(Math.abs(len - 0.2 * seen) <= 2.0,
                    "the day's point is a fifth of 689 from the totem: " + len);
            // At most 60 degrees up or down.
            h.m_246336_(Math.abs(dy) <= 0.2 * seen * Math.sin(Math.PI / 3) + 1.0,
                    "and at most 60 degrees up or down: " + dy);

            // Moves the seeker d blocks from the totem along the line through the point.
            Consumer<Integer> standAt = d ->
                    seeker.m_6034_(here.m_123341_() + ux * d + 0.5, here.m_123342_() + uy * d,
                            here.m_123343_() + uz * d + 0.5);

            // 400 out the needle has nothing to point at, but the radiation
            // is detected.
            standAt.accept(400);
            // At 400 out the seeker is 262.2 from the point, well inside 689, but far beyond the
            // 100-block base reach.
            h.m_246336_(TotemCompassItem.nearest(seeker, true, compass) == null,
                    "400 out is far beyond a new compass's 100 across");
            h.m_246336_(TotemCompassItem.radiationNearby(seeker, compass, now),
                    "but the totem's radiation is detected 400 out");

            // The other side as well.
            standAt.accept(-400);
            // On the far side the seeker is 400 + 137.8 ≈ 538 from the point, still under 689.
            h.m_246336_(TotemCompassItem.radiationNearby(seeker, compass, now),
                    "and 400 out on the other side (538 from the point)");

            // While tracking, aiming sets the radiation-detected state
            // instead of a needle target.
            compass.m_41784_().m_128356_("TrackUntilMs", now + 60_000L);
            // A TrackUntilMs a minute ahead makes this aim call a tracking update.
            TotemCompassItem.aim(seeker, compass, now);
            h.m_246336_(TotemCompassItem.target(compass) == null
                            && TotemCompassItem.radiationDetected(compass),
                    "tracking: no needle target, the radiation-detected state is set");
            // The menu is built after aim, so it sees the stored state: detected, and not "none in
            // reach".
            TotemCompassMenu menu = new TotemCompassMenu(
                    1, seeker.m_150109_(), InteractionHand.MAIN_HAND);
            h.m_246336_(menu.radiationDetected() && !menu.noneInReach(),
                    "the screen reads the radiation-detected state");

            // 780 out on the point's side is 642 from the point.
            standAt.accept(780);
            // 780 − 137.8 ≈ 642 from the point, inside 689.
            h.m_246336_(TotemCompassItem.radiationNearby(seeker, compass, now),
                    "780 out on the point's side is detected (642 from the point)");
            // 600 out on the other side is 738 from the point.
            standAt.accept(-600);
            // 600 + 137.8 ≈ 738 from the point, just past 689, so detection fails on this side.
            h.m_246336_(!TotemCompassItem.radiationNearby(seeker, compass, now),
                    "600 out on the other side is not (738 from the point)");
            // While still tracking, an update that finds nothing clears the detected state, and a
            // new menu reports none in range.
            TotemCompassItem.aim(seeker, compass, now);
            h.m_246336_(!TotemCompassItem.radiationDetected(compass)
                            && new TotemCompassMenu(
                                    2, seeker.m_150109_(), InteractionHand.MAIN_HAND)
                                    .noneInReach(),
                    "nothing detected: the state clears and the screen says none in range");

            // With the totem in reach and seen the needle points again -
            // and the state is gone.
            seeker.m_6034_(here.m_123341_() + 300.5, here.m_123342_(), here.m_123343_() + 0.5);
            // 300 east is within the 689 sight distance, and RangeAcross 3 puts the totem in
            // reach, so aim picks a needle target instead of the radiation state.
            compass.m_41784_().m_128405_("RangeAcross", 3);
            TotemCompassItem.aim(seeker, compass, now);
            h.m_246336_(TotemCompassItem.target(compass) != null
                            && !TotemCompassItem.radiationDetected(compass),
                    "with the totem in reach and seen the needle points again, and the state is gone");

            // Back out of reach it is detected again; once the tracking time
            // runs out the state ends before the next update.
            compass.m_41784_().m_128405_("RangeAcross", 0);
            // RangeAcross 0 returns to the base 100, so 400 out is out of reach again but still
            // inside the radiation radius.
            standAt.accept(400);
            TotemCompassItem.aim(seeker, compass, now);
            h.m_246336_(TotemCompassItem.radiationDetected(compass),
                    "back out of reach: detected again");
            // Setting the tracking end one second in the past is enough for radiationDetected to
            // report false at once, before any aim call.
            compass.m_41784_().m_128356_("TrackUntilMs", now - 1000L);
            h.m_246336_(!TotemCompassItem.radiationDetected(compass),
                    "the state ends with the tracking time, before the next update");
            // Not tracking: the update removes the stored reading itself.
            TotemCompassItem.aim(seeker, compass, now);
            // An update that is not tracking removes the Radiation tag itself, rather than just
            // ignoring it.
            h.m_246336_(!compass.m_41784_().m_128441_("Radiation"),
                    "not tracking: the update clears it");
        } finally {
            ledger.recordRemoved(totem);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void compass_detects_radiation_with_the_totem_in_reach_but_unseen(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TotemLedger ledger = TotemLedger.get(server);
        ServerPlayer seeker = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID rival = UUID.randomUUID();

        // Shifted 3,000 on z from the previous test's totem, so the two never fall inside each
        // other's 689 radius.
        BlockPos here = radiationSpot(seeker).m_7918_(0, 0, 3000);
        GlobalPos totem = midTotem(h, ledger, rival, here);
        ItemStack compass = new ItemStack(ModItems.TOTEM_COMPASS.get());
        // RangeAcross 3 and RangeDepth 6 give the compass the reach the in-reach check below is
        // run with.
        compass.m_41784_().m_128405_("RangeAcross", 3);
        compass.m_41784_().m_128405_("RangeDepth", 6);

        long now = System.currentTimeMillis();
        try {
            // Stand 669 blocks beyond the point on the ground, at the
            // point's height.
            BlockPos spot = TotemRadiation.feltFrom(totem, 689, now);
            // Only the ground direction is used; the seeker stands at the point's own height, so
            // the distance to the point is purely horizontal.
            double dx = spot.m_123341_() - here.m_123341_(), dz = spot.m_123343_() - here.m_123343_();
            double flat = Math.hypot(dx, dz);
            // The seeker is 669 from the point, under 689, but at least flat + 669 from the totem.
            // Since flat is at least 137.8 × cos 60° ≈ 68.9, that is at least ≈ 738, more than
            // 689.
            double d = flat + 669.0;
            seeker.m_6034_(here.m_123341_() + dx / flat * d + 0.5, spot.m_123342_(),
                    here.m_123343_() + dz / flat * d + 0.5);

            // The totem is in reach, but further than the 689 blocks it is
            // seen from.
            BlockPos at = seeker.m_20183_();
            // Squared distance is compared with 689², so no square root is needed. The ground
            // distance is at most 137.8 + 669 ≈ 807 and the height at most about 119, within the
            // 900 and 150 passed to inReach.
            h.m_246336_(at.m_123331_(here) > 689.0 * 689.0
                            && TotemCompassItem.inReach(at, here, 900, 150),
                    "the totem is in reach but too far to be seen");
            // In reach but beyond the sight distance, so there is no needle target.
            h.m_246336_(TotemCompassItem.nearest(seeker, true, compass) == null,
                    "so the needle has nothing to point at");
            h.m_246336_(TotemCompassItem.radiationNearby(seeker, compass, now),
                    "and its radiation is still detected, in reach or not");
        } finally {
            ledger.recordRemoved(totem);
        }
        h.m_177412_();
    }

    /**
     * Its own batch, so switching the global config flag does not overlap the radiation tests
     * running in compass_range.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "compass_radiation_off")
    public void compass_detects_no_radiation_with_radiation_turned_off(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TotemLedger ledger = TotemLedger.get(server);
        ServerPlayer seeker = MockPlayers.serverPlayer(h, GameType.SURVIVAL);

        BlockPos here = radiationSpot(seeker).m_7918_(0, 0, -3000);
        GlobalPos totem = midTotem(h, ledger, UUID.randomUUID(), here);
        ItemStack compass = new ItemStack(ModItems.TOTEM_COMPASS.get());
        // The current value is saved so finally can restore it whatever the checks do.
        boolean on = BSPConfig.RADIATION_ENABLED.get();
        try {
            seeker.m_6034_(here.m_123341_() + 300.5, here.m_123342_(), here.m_123343_() + 0.5);
            h.m_246336_(TotemCompassItem.radiationNearby(seeker, compass),
                    "radiation on: detected 300 out");
            // The totem and the seeker stay where they are; only the flag changes, so the off
            // result comes from the config alone.
            BSPConfig.RADIATION_ENABLED.set(false);
            h.m_246336_(!TotemCompassItem.radiationNearby(seeker, compass),
                    "radiation off: never detected");
        } finally {
            // Restores the flag before removing the totem, leaving the config as other batches
            // expect it.
            BSPConfig.RADIATION_ENABLED.set(on);
            ledger.recordRemoved(totem);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_compass_sells_no_upgrades_and_reads_the_levels_tuned_into_it(GameTestHelper h) {
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ItemStack compass = new ItemStack(ModItems.TOTEM_COMPASS.get());
        // The compass is in the main hand because the menu below is opened on that hand.
        player.m_21008_(InteractionHand.MAIN_HAND, compass);

        // Six levels on each ladder, 2,500 at the top.
        h.m_246336_(TotemCompassItem.maxRangeLevel() == 6,
                "six levels on each ladder: " + TotemCompassItem.maxRangeLevel());
        h.m_246336_(TotemCompassItem.rangeBlocks(TotemCompassItem.Range.ACROSS, 6) == 2_500
                        && TotemCompassItem.rangeBlocks(TotemCompassItem.Range.DEPTH, 6) == 150,
                "the top levels reach 2,500 and 150");
        // Level index 5 is the step up to the sixth and top level.
        h.m_246336_(TotemCompassItem.rangeCost(5) == 40
                        && TotemCompassItem.rangeCoin(5) == CoinTier.ILLYRIUM,
                "the last level costs 40 Illyrium");
        // Untuned base values: 100 across, 10 up or down, and a 600-second (10-minute) cooldown.
        h.m_246336_(TotemCompassItem.rangeBlocks(compass, TotemCompassItem.Range.ACROSS) == 100
                        && TotemCompassItem.rangeBlocks(compass, TotemCompassItem.Range.DEPTH) == 10
                        && TotemCompassItem.cooldownSeconds(compass) == 600
                        && !TotemCompassItem.isTuned(compass),
                "untuned: 100 across, 10 up or down, 10 minutes");
        // tuneState reads 0 for untuned, 1 for tuned, and 2 for a compass with older upgrade
        // levels, as this test shows.
        h.m_246336_(TotemCompassMenu.tuneState(compass) == 0, "the screen says untuned");

        // The menu's buttons buy no levels: no key, no coins taken.
        player.m_150109_().m_36054_(new ItemStack(CoinTier.COPPER.coin(), 20));
        // 20 copper coins are given first, so any coins taken by a button would show up in the
        // count below.
        TotemCompassMenu menu = new TotemCompassMenu(
                1, player.m_150109_(), InteractionHand.MAIN_HAND);
        for (int id : new int[] {6, 7, 8}) {
            h.m_246336_(!menu.m_6366_(player, id),
                    "button " + id + " is not a key of the compass any more");
        }
        // Each of buttons 6, 7 and 8 must return false, and neither the coins nor the ACROSS level
        // may change.
        h.m_246336_(player.m_150109_().m_18947_(CoinTier.COPPER.coin()) == 20
                && TotemCompassItem.rangeLevel(compass, TotemCompassItem.Range.ACROSS) == 0,
                "no coins taken, no level bought");

        // Tuning sets the levels.
        TotemCompassItem.applyTune(compass, 2, 1, 3);
        // applyTune sets across, depth, then the third level: 2 gives 500, 1 gives 20, and 3 gives
        // a 420-second (7-minute) cooldown.
        h.m_246336_(TotemCompassItem.rangeBlocks(compass, TotemCompassItem.Range.ACROSS) == 500
                        && TotemCompassItem.rangeBlocks(compass, TotemCompassItem.Range.DEPTH) == 20
                        && TotemCompassItem.cooldownSeconds(compass) == 420
                        && TotemCompassItem.isTuned(compass),
                "tuned 2, 1, 3: 500 across, 20 up or down, 7 minutes");

        // The screen reads the levels tuned into the compass.
        h.m_246336_(menu.rangeLevel(TotemCompassItem.Range.ACROSS) == 2
                        && menu.rangeLevel(TotemCompassItem.Range.DEPTH) == 1
                        && menu.tuneState() == 1,
                "the screen reads the tuned levels");

        // A tune at lower levels than the current ones leaves them standing.
        TotemCompassItem.applyTune(compass, 1, 0, 0);
        // Each value is kept at the higher of old and new: across stays 2 and the third level
        // stays 3, though 1, 0, 0 were passed.
        h.m_246336_(TotemCompassItem.rangeLevel(compass, TotemCompassItem.Range.ACROSS) == 2
                        && TotemCompassItem.level(compass) == 3,
                "a tune never lowers a level");

        // Old compasses keep their levels.
        ItemStack old = new ItemStack(ModItems.TOTEM_COMPASS.get());
        // An old compass has only the RangeAcross tag set, with no tune written.
        old.m_41784_().m_128405_("RangeAcross", 4);
        // Level 4 across is 1,400 blocks, and tuneState is 2, marking such a compass apart from a
        // tuned one.
        h.m_246336_(TotemCompassMenu.tuneState(old) == 2
                        && TotemCompassItem.rangeBlocks(old, TotemCompassItem.Range.ACROSS) == 1400,
                "an old upgraded compass keeps working at its levels");
        h.m_177412_();
    }
}
