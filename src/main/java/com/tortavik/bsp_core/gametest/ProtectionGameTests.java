package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.compass.TotemCompassItem;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.NewPlayerProtection;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemMint;
import com.tortavik.bsp_core.totem.TotemRadiation;
import com.tortavik.bsp_core.totem.TotemUpgrades;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests of the new-player protection: playtime and rank modes, the per-season
 * record, the Radiation admin tab and the protection fields a totem's screen gets.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class ProtectionGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "protection";

    // Playtime mode at 24 hours: a player with no playtime seen is protected, so
    // their Tier II totem radiates nothing until the hours are played, while a
    // Tier III one radiates as usual.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void playtime_protects_a_new_players_low_tier_totems_until_the_hours_are_played(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        NewPlayerProtection p = NewPlayerProtection.get(server);
        // NewPlayerProtection is per-server state shared by every test, so the settings are saved
        // here and put back in the finally block.
        var mode = p.mode;
        var rank = p.rank;
        var hours = p.hours;
        TotemLedger ledger = TotemLedger.get(server);
        UUID player = UUID.randomUUID();
        // Two ledger entries of theirs: a Tier II and, 100 blocks further west, a Tier III.
        BlockPos lowAt = new BlockPos(-3_000_000, 64, 3_000_000);
        BlockPos highAt = new BlockPos(-3_000_100, 64, 3_000_000);
        GlobalPos lowPos = GlobalPos.m_122643_(h.m_177100_().m_46472_(), lowAt);
        GlobalPos highPos = GlobalPos.m_122643_(h.m_177100_().m_46472_(), highAt);
        try {
            p.applySettings(NewPlayerProtection.Mode.PLAYTIME, "", 24);
            ledger.recordPlaced(player, lowPos, 1);
            ledger.recordLevels(lowPos, Map.of("output", 116));
            ledger.recordPlaced(player, highPos, 2);
            ledger.recordLevels(highPos, Map.of("output", 115));

            h.m_246336_(p.protects(server, player), "a player with no playtime seen is protected");
            h.m_246336_(TotemRadiation.seenAt(server, ledger, player, lowPos) == 0,
                    "their Tier II totem gives off nothing, whatever its level");
            h.m_246336_(TotemRadiation.seenAt(server, ledger, player, highPos)
                            == TotemRadiation.seenAt(ledger, highPos)
                            && TotemRadiation.seenAt(ledger, highPos) > 0,
                    "a Tier III totem of theirs radiates as usual");

            // A tracking compass 50 blocks from the protected Tier II totem has to
            // pass it by and find the Tier III one.
            ServerPlayer seeker = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // The +0.5 centres the seeker on the block. This puts it 50.5 blocks east of the Tier
            // II entry and 150.5 from the Tier III one, so finding the Tier III one means the
            // nearer one was skipped.
            seeker.m_6034_(lowPos.m_122646_().m_123341_() + 50.5,
                    64, lowPos.m_122646_().m_123343_() + 0.5);
            ItemStack compass = new ItemStack(ModItems.TOTEM_COMPASS.get());
            compass.m_41784_().m_128405_("RangeAcross", 6);
            compass.m_41784_().m_128405_("RangeDepth", 6);
            BlockPos nearest = TotemCompassItem.nearest(seeker, true, compass);
            // m_123331_ is a squared distance. Comparing the two distances accepts whichever block
            // lies closer to the Tier III position.
            h.m_246336_(nearest != null
                            && nearest.m_123331_(highPos.m_122646_()) < nearest.m_123331_(lowPos.m_122646_()),
                    "a tracking compass 50 blocks from the protected Tier II totem passes it by and finds the Tier III one: " + nearest);

            // 23 h 59 m of playtime: still protected.
            p.raise(player, -1, 24 * 60 - 1);
            h.m_246336_(TotemRadiation.seenAt(server, ledger, player, lowPos) == 0,
                    "at 23 h 59 m still protected");
            // Exactly 1440 minutes ends the protection, so the hour limit itself no longer counts
            // as protected.
            p.raise(player, -1, 24 * 60);
            h.m_246336_(!p.protects(server, player)
                            && TotemRadiation.seenAt(server, ledger, player, lowPos)
                            == TotemRadiation.seenAt(ledger, lowPos),
                    "at 24 h of playtime the protection ends: "
                            + TotemRadiation.seenAt(server, ledger, player, lowPos));
            h.m_246336_(lowPos.m_122646_().equals(TotemCompassItem.nearest(seeker, true, compass)),
                    "and the compass finds the nearer Tier II totem");

            // Under a 48 hour setting the same playtime protects them again.
            p.applySettings(NewPlayerProtection.Mode.PLAYTIME, "", 48);
            // The 1440 minutes played are below 48 * 60 = 2880. protects() checks against the
            // current setting, not one fixed when the minutes were recorded.
            h.m_246336_(p.protects(server, player),
                    "raising the hours to 48 protects them again (what counts is the setting now)");
            p.applySettings(NewPlayerProtection.Mode.OFF, "", 48);
            h.m_246336_(!p.protects(server, player), "with protection off nobody is protected");
        } finally {
            // Both entries are removed and the settings restored even when an assertion fails.
            ledger.recordRemoved(lowPos);
            ledger.recordRemoved(highPos);
            p.applySettings(mode, rank, hours);
        }
        h.m_177412_();
    }

    // The record only goes up and belongs to one season: a new season starts an
    // empty one, and within a season what is recorded is kept.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void what_was_seen_only_goes_up_and_belongs_to_one_season(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        NewPlayerProtection p = NewPlayerProtection.get(server);
        var mode = p.mode;
        var rank = p.rank;
        var hours = p.hours;
        UUID player = UUID.randomUUID();
        int real = NewPlayerProtection.currentSeason(server);
        // The test starts from the real season, and the finally block returns to it so other tests
        // see that season.
        p.ensureSeason(real);
        try {
            p.applySettings(NewPlayerProtection.Mode.PLAYTIME, "", 1);

            h.m_246336_(p.raise(player, 3, 120), "a first sighting is recorded");
            // raise returns false when neither the rung nor the minutes go up. Here 1 < 3 and 30 <
            // 120, so both stay as they were.
            h.m_246336_(!p.raise(player, 1, 30) && p.rung(player) == 3 && p.minutes(player) == 120,
                    "lower values never lower it");
            // The rung is equal but the minutes go up, and that alone counts as a raise.
            h.m_246336_(p.raise(player, 3, 150) && p.minutes(player) == 150,
                    "more playtime raises it");
            // 2 h 30 m played is past the 1-hour setting.
            h.m_246336_(!p.protects(server, player),
                    "2 h 30 m played: past the 1-hour setting");

            // A new season starts with an empty record.
            p.ensureSeason(real + 1);
            // An empty record reads as rung -1 and 0 minutes.
            h.m_246336_(p.minutes(player) == 0 && p.rung(player) == -1
                            && p.protects(server, player),
                    "a new season starts an empty record: protected again until seen");

            // The record keeps across calls within the season.
            p.ensureSeason(real + 1);
            p.raise(player, -1, 10);
            h.m_246336_(p.minutes(player) == 10, "the same season again keeps what is recorded");
        } finally {
            p.ensureSeason(real);
            p.applySettings(mode, rank, hours);
        }
        h.m_177412_();
    }

    // The Radiation tab: a moderator gets its data but cannot save; an admin saves
    // the protection and this server's radiation numbers.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "protection_admin")
    public void the_radiation_tab_shows_moderators_and_saves_only_for_admins(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        NewPlayerProtection p = NewPlayerProtection.get(server);
        var mode = p.mode;
        var rank = p.rank;
        var hours = p.hours;
        // The admin save writes the shared BSPConfig values, so each one is saved here and
        // restored in the finally block.
        int fullLevel = BSPConfig.RADIATION_FULL_LEVEL.get();
        int maxSeen = BSPConfig.RADIATION_MAX_SEEN.get();
        double blur = BSPConfig.RADIATION_BLUR.get();
        double layerCut = BSPConfig.RADIATION_LAYER_CUT.get();
        int maxLayers = BSPConfig.RADIATION_MAX_LAYERS.get();
        int checkRadius = BSPConfig.RADIATION_CHECK_RADIUS.get();
        int checkSeconds = BSPConfig.RADIATION_CHECK_SECONDS.get();
        boolean enabled = BSPConfig.RADIATION_ENABLED.get();

        ServerPlayer moderator = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        try {
            var open = com.tortavik.bsp_core.network.RadiationEditPacket.request();
            // opening the tab: a moderator gets an empty reply, anyone else none
            h.m_246336_("".equals(com.tortavik.bsp_core.totem.RadiationAdmin.act(moderator, open, true, false)),
                    "a moderator gets the tab's data");
            h.m_246336_(com.tortavik.bsp_core.totem.RadiationAdmin.act(moderator, open, false, false) == null,
                    "anyone else gets nothing");

            // a moderator's save is refused, and nothing is set
            var save = new com.tortavik.bsp_core.network.RadiationEditPacket(
                    true, true, NewPlayerProtection.Mode.PLAYTIME.ordinal(), "", 36,
                    true, 100, 3000, 25, 15, 5, 24, 20);
            String refused = com.tortavik.bsp_core.totem.RadiationAdmin.act(moderator, save, true, false);
            // p.hours still equal to the saved value shows that the refused save changed nothing.
            h.m_246336_(refused.startsWith("Only admins") && p.hours == hours,
                    "a moderator cannot save: " + refused);

            // an admin saves: the protection and the numbers as this server's config
            String saved = com.tortavik.bsp_core.totem.RadiationAdmin.act(moderator, save, true, true);
            h.m_246336_(saved.startsWith("Saved"), "an admin saves: " + saved);
            h.m_246336_(p.mode == NewPlayerProtection.Mode.PLAYTIME && p.hours == 36,
                    "the protection is set: " + p.mode + " " + p.hours);
            // The packet carries blur and layer cut as whole percents, so the 25 and 15 sent
            // become 0.25 and 0.15 in the config.
            h.m_246336_(BSPConfig.RADIATION_FULL_LEVEL.get() == 100
                            && BSPConfig.RADIATION_MAX_SEEN.get() == 3000
                            && Math.abs(BSPConfig.RADIATION_BLUR.get() - 0.25) < 1e-9
                            && Math.abs(BSPConfig.RADIATION_LAYER_CUT.get() - 0.15) < 1e-9
                            && BSPConfig.RADIATION_MAX_LAYERS.get() == 5
                            && BSPConfig.RADIATION_CHECK_RADIUS.get() == 24
                            && BSPConfig.RADIATION_CHECK_SECONDS.get() == 20,
                    "and the numbers are this server's config");

            // out-of-range numbers are refused
            var bad = new com.tortavik.bsp_core.network.RadiationEditPacket(
                    true, true, NewPlayerProtection.Mode.PLAYTIME.ordinal(), "", 36,
                    true, 100, 3000, 25, 95, 5, 24, 20);
            // The 95 takes the place of the 15 that the saved packet gives as the coating cut; as
            // a percent that is 0.95, which has to be refused.
            h.m_246336_(com.tortavik.bsp_core.totem.RadiationAdmin.act(moderator, bad, true, true)
                            .contains("out of range"),
                    "a 95% coating cut is refused");

            // a rank RankUp's ladder does not have is refused, and the protection
            // is not changed either
            var noLadder = new com.tortavik.bsp_core.network.RadiationEditPacket(
                    true, true, NewPlayerProtection.Mode.RANK.ordinal(), "sentinel", 36,
                    true, 100, 3000, 25, 15, 5, 24, 20);
            // The earlier admin save left the mode at PLAYTIME. Since it stays PLAYTIME, the
            // refusal did not apply the RANK mode either.
            h.m_246336_(com.tortavik.bsp_core.totem.RadiationAdmin.act(moderator, noLadder, true, true)
                            .contains("ladder") && p.mode == NewPlayerProtection.Mode.PLAYTIME,
                    "setting a rank RankUp's ladder does not have is refused (no RankUp here)");

            // saving the numbers alone does not touch the protection at all, whatever
            // it has been set to
            var numbersOnly = new com.tortavik.bsp_core.network.RadiationEditPacket(
                    true, false, NewPlayerProtection.Mode.RANK.ordinal(), "nowhere", 1,
                    true, 90, 2000, 25, 15, 5, 24, 20);
            // The second flag is false here, so the RANK mode, the rank "nowhere" and the 1 hour
            // are ignored, while the full level of 90 shows that the numbers still apply.
            String numbers = com.tortavik.bsp_core.totem.RadiationAdmin.act(moderator, numbersOnly, true, true);
            h.m_246336_(numbers.startsWith("Saved this server's numbers")
                            && BSPConfig.RADIATION_FULL_LEVEL.get() == 90,
                    "a save of only the numbers goes through whatever the rank: " + numbers);
            h.m_246336_(p.mode == NewPlayerProtection.Mode.PLAYTIME && p.hours == 36,
                    "and leaves the protection as it was (another admin's choice stands)");
        } finally {
            p.applySettings(mode, rank, hours);
            BSPConfig.RADIATION_ENABLED.set(enabled);
            BSPConfig.RADIATION_FULL_LEVEL.set(fullLevel);
            BSPConfig.RADIATION_MAX_SEEN.set(maxSeen);
            BSPConfig.RADIATION_BLUR.set(blur);
            BSPConfig.RADIATION_LAYER_CUT.set(layerCut);
            BSPConfig.RADIATION_MAX_LAYERS.set(maxLayers);
            BSPConfig.RADIATION_CHECK_RADIUS.set(checkRadius);
            BSPConfig.RADIATION_CHECK_SECONDS.set(checkSeconds);
            // save() runs once, after every value has been set back.
            BSPConfig.RADIATION_ENABLED.save();
        }
        h.m_177412_();
    }

    // A protected totem's block entity carries the protection mode, hours and
    // played minutes for its screen, and its radiation with and without the
    // protection; once the hours are played the protection ends there too.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "protection_screen", m_177042_ = 200)
    public void a_protected_totem_tells_its_screen_what_ends_the_protection(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        NewPlayerProtection p = NewPlayerProtection.get(server);
        var mode = p.mode;
        var rank = p.rank;
        var hours = p.hours;
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        p.applySettings(NewPlayerProtection.Mode.PLAYTIME, "", 24);
        BlockPos protectedLow = new BlockPos(2, 1, 2);
        BlockPos protectedHigh = new BlockPos(6, 1, 2);
        List<ShatterTotemBlockEntity> placed = new ArrayList<>();
        // Shared cleanup for a failed setup and for the delayed checks: restores the
        // settings and removes the placed totems from the world and the ledger.
        Runnable cleanUp = () -> {
            p.applySettings(mode, rank, hours);
            TotemLedger l = TotemLedger.get(server);
            for (ShatterTotemBlockEntity te : placed) {
                UUID id = te.totemId();
                te.setOwner(null);
                h.m_177100_().m_7731_(te.m_58899_(), Blocks.f_50016_.m_49966_(), 3);
                // A totem with no id has nothing in the ledger to forget.
                if (id != null) l.forget(id);
            }
        };
        try {
            for (BlockPos at : List.of(protectedLow, protectedHigh)) {
                h.m_177245_(at, ModBlocks.SHATTER_TOTEM.get());
                ShatterTotemBlockEntity te = (ShatterTotemBlockEntity) h.m_177347_(at);
                te.loadFromStack(TotemMint.fresh(player));
                placed.add(te);
            }
            placed.get(0).setTier(1);
            placed.get(0).setUpgradeLevel(TotemUpgrades.Buff.OUTPUT, 10);
            placed.get(1).setTier(2);
            // 800 minutes is 13 h 20 m, below the 24 h (1440 minute) setting.
            p.raise(player.m_20148_(), -1, 800);
        } catch (RuntimeException e) {
            // A failed assertion is also a RuntimeException, so setup failures clean up before
            // they are rethrown.
            cleanUp.run();
            throw e;
        }
        // A 25 tick wait lets the block entities pick up the protection state. Two such waits fit
        // within the 200 tick timeout.
        h.m_177306_(25L, () -> {
            try {
                ShatterTotemBlockEntity low = placed.get(0);
                h.m_246336_(low.protectionMode() == NewPlayerProtection.Mode.PLAYTIME.ordinal()
                                && low.protectionHours() == 24 && low.protectionPlayedMinutes() == 800,
                        "the Tier I totem's screen shows it protected until 24 h, 13 h 20 m played: "
                                + low.protectionMode() + " " + low.protectionHours()
                                + " " + low.protectionPlayedMinutes());
                // While protected the totem radiates nothing; the server also sends
                // what it would radiate without the protection.
                h.m_246336_(low.radiationSeen() == 0 && low.radiationBare() == 21,
                        "the screen gets 0 blocks seen now and 21 without the protection, from the server: "
                                + low.radiationSeen() + " / " + low.radiationBare());
                // A protection mode of -1 means the totem is not protected.
                h.m_246336_(placed.get(1).protectionMode() == -1,
                        "a Tier III totem radiates, so its screen shows the bar");

                // 24 h of playtime ends the protection.
                p.raise(player.m_20148_(), -1, 1440);
            } catch (RuntimeException e) {
                cleanUp.run();
                throw e;
            }
            h.m_177306_(25L, () -> {
                try {
                    h.m_246336_(placed.get(0).protectionMode() == -1 && placed.get(0).radiationSeen() == 21,
                            "with 24 h played the protection ends and the screen shows 21 blocks: "
                                    + placed.get(0).radiationSeen());
                } finally {
                    // Cleanup runs whether or not the assertion passes. succeed is reached only
                    // when it passed.
                    cleanUp.run();
                }
                h.m_177412_();
            });
        });
    }

    // In RANK mode the rank has to be on a RankUp ladder; the settings round-trip
    // through SNBT as one record.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void rank_mode_needs_a_rankup_ladder_and_the_settings_travel_as_one_record(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        NewPlayerProtection p = NewPlayerProtection.get(server);
        var mode = p.mode;
        var rank = p.rank;
        var hours = p.hours;
        try {
            p.applySettings(NewPlayerProtection.Mode.RANK, "Sentinel", 24);
            // The rank given as "Sentinel" is stored lower-cased.
            h.m_246336_(p.rank.equals("sentinel"), "the rank is kept lower-cased, as RankUp's ladder has it");
            h.m_246336_(!p.protects(server, UUID.randomUUID()),
                    "without a RankUp ladder that has the rank, nobody is protected");

            String snbt = p.settingsTag().toString();
            // Switching to OFF, "" and 0 first makes sure the check below can only pass if
            // applySnbt restored the settings.
            p.applySettings(NewPlayerProtection.Mode.OFF, "", 0);
            p.applySnbt(snbt);
            h.m_246336_(p.mode == NewPlayerProtection.Mode.RANK && p.rank.equals("sentinel")
                            && p.hours == 24,
                    "the network's record puts the settings back: " + snbt);
        } finally {
            p.applySettings(mode, rank, hours);
        }
        h.m_177412_();
    }
}
