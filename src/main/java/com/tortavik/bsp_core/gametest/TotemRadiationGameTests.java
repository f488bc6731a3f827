/*
 * Tests the totem radiation rules in three stages: the pure arithmetic of TotemRadiation.level and
 * seenAt, then TotemCompassItem.nearest against totems recorded in the server-wide TotemLedger,
 * then the day-seeded blur of TotemRadiation.pointAt. The compass test creates its totems through
 * the totem helper, which adds each one to a shared list so a finally block can remove them from
 * the ledger afterwards. Its positions start from farAway, which shifts the test area by a hash of
 * the seeker. Each test calls m_177412_ once all of its checks have run.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.compass.TotemCompassItem;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.TotemRadiation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class TotemRadiationGameTests {

    /**
     * Template name used by every test annotation in this class.
     */
    private static final String EMPTY = "empty";
    /**
     * Batch name shared by all three tests.
     */
    private static final String BATCH = "totem_radiation";

    private static BlockPos farAway(ServerPlayer player) {
        // The offset is the floored remainder of the hash, so it lies in 0 to 999 even for a
        // negative hash. The x coordinate then runs from -2,000,000 (offset 0) down to -7,994,000
        // (offset 999). Neighbouring offsets sit 6,000 blocks apart, more than twice the 2,500 cap
        // checked below.
        int offset = Math.floorMod(player.m_20148_().hashCode(), 1000);
        return new BlockPos(-2_000_000 - offset * 6_000, 64, 2_000_000);
    }

    private static GlobalPos totem(GameTestHelper helper, TotemLedger ledger, UUID owner,
            BlockPos pos, int tier, int levels, List<GlobalPos> made) {
        // The dimension comes from the helper's level, so a ledger entry matches the level the
        // seeker stands in.
        GlobalPos at = GlobalPos.m_122643_(helper.m_177100_().m_46472_(), pos);
        ledger.recordPlaced(owner, at, tier);
        // Levels are stored only when positive, so a zero-level totem gets only its placement
        // record.
        if (levels > 0) {
            ledger.recordLevels(at, Map.of("output", levels));
        }
        // Every created totem is listed here so the caller's finally block can remove it from the
        // ledger.
        made.add(at);
        return at;
    }

    private static ItemStack topCompass() {
        ItemStack compass = new ItemStack((ItemLike) ModItems.TOTEM_COMPASS.get());
        // The compass test says this compass reaches 2,500, so a miss there comes from the totem's
        // own seen-at distance and not from the compass.
        compass.m_41784_().m_128405_("RangeAcross", 6);
        compass.m_41784_().m_128405_("RangeDepth", 6);
        return compass;
    }

    // ---- how far a totem's presence reaches -------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void radiation_seen_at_distance_follows_the_level_squared_and_the_coating(GameTestHelper helper) {
        helper.m_246336_(TotemRadiation.level(0, 0) == 0 && TotemRadiation.seenAt(0, 0) == 0,
                "a Tier I totem with nothing bought gives off nothing");
        // Tier index 1 with 6 levels must give level 7, which is seen from 9 blocks.
        helper.m_246336_(TotemRadiation.level(1, 6) == 7 && TotemRadiation.seenAt(7, 0) == 9,
                "Tier II with 6 levels: level 7, seen from 9: " + TotemRadiation.seenAt(7, 0));
        helper.m_246336_(TotemRadiation.seenAt(27, 0) == 127,
                "level 27 is seen from 127: " + TotemRadiation.seenAt(27, 0));
        helper.m_246336_(TotemRadiation.seenAt(63, 0) == 689,
                "level 63 is seen from 689: " + TotemRadiation.seenAt(63, 0));
        // Both 120 and 183 give 2,500, so the seen-at distance is capped there.
        helper.m_246336_(TotemRadiation.seenAt(120, 0) == 2500
                        && TotemRadiation.seenAt(183, 0) == 2500,
                "level 120 and above are seen from 2,500");
        // Each layer keeps four fifths: 689 × 0.8 × 0.8 = 440.96, expected as 441.
        helper.m_246336_(TotemRadiation.seenAt(63, 2) == 441,
                "two coated layers take a fifth twice: 689 to 441: " + TotemRadiation.seenAt(63, 2));
        // 2,500 × 0.8 = 2,000, so the cap applies before the coating.
        helper.m_246336_(TotemRadiation.seenAt(183, 1) == 2000,
                "coating helps a totem above level 120 too: " + TotemRadiation.seenAt(183, 1));
        // Level 124 caps to 2,500, and 2,500 × 0.8⁴ = 1,024; nine layers give the same result, so
        // layers beyond four add nothing.
        helper.m_246336_(TotemRadiation.seenAt(124, 4) == 1024
                        && TotemRadiation.seenAt(124, 9) == 1024,
                "at most 4 layers count: "
                        + TotemRadiation.seenAt(124, 9));
        helper.m_177412_();
    }

    // ---- a compass only sees what is radiating where it stands ------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_tracking_compass_sees_a_rival_totem_only_within_its_radiation(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        TotemLedger ledger = TotemLedger.get(server);
        ServerPlayer seeker = MockPlayers.serverPlayer(helper, GameType.SURVIVAL);
        UUID rival = UUID.randomUUID();
        BlockPos here = farAway(seeker);
        List<GlobalPos> made = new ArrayList<>();
        ItemStack compass = topCompass();

        try {
            // A Tier III totem with 25 buys: level 27, seen from 127.
            GlobalPos settled = totem(helper, ledger, rival, here.m_7918_(200, 0, 0), 2, 25, made);
            // Standing at the block centre, the seeker is 199.5 blocks from the totem, beyond its
            // 127.
            seeker.m_6034_(here.m_123341_() + 0.5, here.m_123342_(), here.m_123343_() + 0.5);
            helper.m_246336_(TotemCompassItem.nearest(seeker, true, compass) == null,
                    "200 blocks off, a level-27 totem is not seen, though the compass reaches 2,500");

            // The seeker is now 59.5 blocks off, under half of 127 (63.5), so the needle must be
            // exact.
            seeker.m_6034_(here.m_123341_() + 140.5, here.m_123342_(), here.m_123343_() + 0.5);
            helper.m_246336_(settled.m_122646_().equals(TotemCompassItem.nearest(seeker, true, compass)),
                    "60 blocks off it is seen, and the needle points at it exactly");

            // 100 blocks off it is still seen, but the needle points somewhere near it, not at it.
            seeker.m_6034_(here.m_123341_() + 100.5, here.m_123342_(), here.m_123343_() + 0.5);
            // At 99.5 blocks the seeker is between 63.5 and 127, which is the blurred band.
            BlockPos spot = TotemCompassItem.nearest(seeker, true, compass);
            helper.m_246336_(spot != null, "100 blocks off it is still seen");
            double off = Math.sqrt(spot.m_123331_(settled.m_122646_()));
            // A fifth of 99.5 is about 19.9, so at most 21 allows for rounding, and at least 1
            // proves the spot is not the totem itself.
            helper.m_246336_(off >= 1.0 && off <= 21.0,
                    "but the needle points beside it, at most a fifth of the distance off: " + off);

            // A totem that gives off nothing is never seen from anywhere near.
            GlobalPos fresh = totem(helper, ledger, rival, here.m_7918_(103, 0, 0), 0, 0, made);
            // The fresh totem is only 2.5 blocks from the seeker, but a non-null result that is
            // not its position shows that the settled totem is still found instead.
            helper.m_246336_(TotemCompassItem.nearest(seeker, true, compass) != null
                            && !fresh.m_122646_().equals(TotemCompassItem.nearest(seeker, true, compass)),
                    "a Tier I totem with nothing bought, 3 blocks away, is never seen");

            // Depth reaches its own level: 100 blocks below a Tier III totem, still seen.
            GlobalPos deep = totem(helper, ledger, rival, here.m_7918_(100, -100, 1000), 2, 25, made);
            // The seeker stands straight above the deep totem, 100 blocks up. The settled totem is
            // about 1,000 blocks off in z, far past its 127, so any hit here is the deep one.
            seeker.m_6034_(here.m_123341_() + 100.5, here.m_123342_(), here.m_123343_() + 1000.5);
            BlockPos below = TotemCompassItem.nearest(seeker, true, compass);
            helper.m_246336_(below != null
                            && Math.sqrt(below.m_123331_(deep.m_122646_())) <= 21.0,
                    "100 blocks straight down, inside its 127, it is seen (the needle near it): " + below);

            // Two coated layers bring a Tier III totem's seen-at range down to 81.
            ledger.recordCoatedLayers(deep, 2);
            // 127 × 0.64 = 81.28, which is below the 100-block depth.
            helper.m_246336_(TotemCompassItem.nearest(seeker, true, compass) == null,
                    "two coated layers bring it to 81, so 100 down it is hidden");

            // A Tier IV totem at level 63 is seen from 500 away; coating still hides it.
            GlobalPos strong = totem(helper, ledger, rival, here.m_7918_(600, 0, 3000), 3, 60, made);
            // The strong totem is 499.5 blocks off in x, inside 689, while the deep one is 2,000
            // away in z.
            seeker.m_6034_(here.m_123341_() + 100.5, here.m_123342_(), here.m_123343_() + 3000.5);
            helper.m_246336_(TotemCompassItem.nearest(seeker, true, compass) != null,
                    "a level-63 totem 500 away is seen");
            ledger.recordCoatedLayers(strong, 2);
            helper.m_246336_(TotemCompassItem.nearest(seeker, true, compass) == null,
                    "coated twice it is seen from 441 only, so 500 away it is hidden");
        } finally {
            // This runs even when the try block is left by an exception, so no test totem stays in
            // the server-wide ledger.
            made.forEach(ledger::recordRemoved);
        }
        helper.m_177412_();
    }

    // ---- the spot is one, stays where it is, and drifts day by day --------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_blur_spot_is_the_same_for_everyone_all_day_and_moves_the_next(GameTestHelper helper) {
        GlobalPos totem = GlobalPos.m_122643_(helper.m_177100_().m_46472_(), new BlockPos(1234, 40, -5678));
        // 1,728,000,000,000 is 20,000 × 86,400,000, so adding 1,000 and adding 80,000,000 both
        // stay inside one 86,400,000 span.
        long day = 1728000000000L;
        // Two observers the same distance off in different directions, at different times of
        // the same day: the needles agree.
        BlockPos east = new BlockPos(3034, 40, -5678);
        BlockPos north = new BlockPos(1234, 40, -7478);
        // The east observer is 1,800 off in x and the north one 1,800 off in z, both past half of
        // 2,000, so both fall in the blurred band.
        BlockPos eastPoint = TotemRadiation.pointAt(totem, east, 2000, day + 1000L);
        BlockPos northPoint = TotemRadiation.pointAt(totem, north, 2000, day + 80_000_000L);
        helper.m_246336_(!eastPoint.equals(totem.m_122646_()),
                "near the edge the needle points beside the totem");
        helper.m_246336_(eastPoint.equals(northPoint),
                "two people the same distance off, in different directions and at different hours "
                        + "of one day, are pointed at the same spot: " + eastPoint + " and " + northPoint);
        // The next day the spot is somewhere else.
        BlockPos tomorrow = TotemRadiation.pointAt(totem, east, 2000, day + 86400000L + 1000L);
        // Adding 86,400,000 moves the time into the next span. The check after this one uses an
        // observer only 900 off, under the 1,000 half-distance.
        helper.m_246336_(!tomorrow.equals(eastPoint),
                "the next day the spot is elsewhere");
        // Within half the seen-at distance the needle is exact.
        helper.m_246336_(TotemRadiation.pointAt(totem, new BlockPos(2134, 40, -5678), 2000, day)
                        .equals(totem.m_122646_()),
                "within half the seen-at distance the needle is exact");
        helper.m_177412_();
    }
}
