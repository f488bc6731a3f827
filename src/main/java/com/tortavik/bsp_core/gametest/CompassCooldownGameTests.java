package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.compass.CompassCooldowns;
import com.tortavik.bsp_core.compass.TotemCompassItem;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.storage.NetworkStorage;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The compass cooldown follows the player and runs on the real clock. A
 * compass holds no more than what was put on it - grabbing a new one does
 * not get around the wait.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class CompassCooldownGameTests {
    private static final String EMPTY = "empty";
    private static final String BATCH = "compass_cooldown";

    /** A compass loaded with `seconds`. */
    private static ItemStack loaded(int seconds) {
        ItemStack stack = new ItemStack((ItemLike) ModItems.TOTEM_COMPASS.get());
        stack.m_41784_().m_128405_("Stored", seconds);
        return stack;
    }

    /** Whole seconds, within a second of rounding. */
    private static boolean near(int got, int want) {
        // All the times below are read against one `now` taken before the calls, so the clock
        // moves on and rounding can shift the count by one.
        return Math.abs(got - want) <= 1;
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void compass_cooldown_follows_the_player_to_a_new_compass(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        // Skipped when network storage counts are wanted.
        if (NetworkStorage.countsWanted()) {
            helper.m_177412_();
            return;
        }
        ServerPlayer player = MockPlayers.serverPlayer(helper, GameType.SURVIVAL);
        ServerPlayer otherPlayer = MockPlayers.serverPlayer(helper, GameType.SURVIVAL);
        CompassCooldowns waits = CompassCooldowns.get(server);
        try {
            long now = System.currentTimeMillis();
            // The first compass starts tracking and takes the wait with it.
            ItemStack first = loaded(30);
            TotemCompassItem.startTracking(player, first);
            helper.m_246336_(near(TotemCompassItem.trackingLeft(first, now), 30),
                    "the first compass tracks for its 30 seconds: " + TotemCompassItem.trackingLeft(first, now));
            // The player's wait covers the tracking time plus the cooldown, for example 30 + 600 =
            // 630 s when the cooldown is 600.
            int wait = 30 + TotemCompassItem.cooldownSeconds(first);
            helper.m_246336_(near(TotemCompassItem.playerWaitLeft(player), wait),
                    "the player waits the tracking and the cooldown, " + wait + " s: "
                    + TotemCompassItem.playerWaitLeft(player));
            helper.m_246336_(first.m_41783_().m_128454_("CooldownUntilMs") == waits.until(player.m_20148_()),
                    "the compass and the player hold the same real-clock end");
            // A new compass with its own seconds cannot start tracking.
            ItemStack second = loaded(30);
            TotemCompassItem.startTracking(player, second);
            helper.m_246336_(TotemCompassItem.trackingLeft(second, now) == 0
                    && TotemCompassItem.stored(second) == 30,
                    "a new compass cannot start while the player waits, and keeps its loaded seconds");
            helper.m_246336_(near(TotemCompassItem.cooldownLeft(player, second), wait),
                    "its screen shows the player's wait: " + TotemCompassItem.cooldownLeft(player, second));
            // Another player takes their own compass.
            ItemStack other = loaded(30);
            TotemCompassItem.startTracking(otherPlayer, other);
            helper.m_246336_(near(TotemCompassItem.trackingLeft(other, now), 30),
                    "another player is not held by it");
            // Real-clock times survive a save.
            CompassCooldowns copy = CompassCooldowns.load(waits.m_7176_(new CompoundTag()));
            helper.m_246336_(copy.until(player.m_20148_()) == waits.until(player.m_20148_())
                    && copy.until(player.m_20148_()) > now,
                    "the world keeps the wait through a save");
            // The cutoff is exactly the stored end, so an end equal to the cutoff already counts
            // as ended.
            copy.prune(copy.until(player.m_20148_()));
            // A player with no stored wait reads as 0.
            helper.m_246336_(copy.until(player.m_20148_()) == 0,
                    "an ended wait is forgotten");
            // Once the wait is over, a new compass can track.
            waits.clear(player.m_20148_());
            TotemCompassItem.startTracking(player, second);
            helper.m_246336_(near(TotemCompassItem.trackingLeft(second, now), 30),
                    "once the wait is over a new compass tracks");
        } finally {
            // The cooldowns come from the server and are shared by the whole batch, so both
            // players' waits are cleared even when a check fails.
            waits.clear(player.m_20148_());
            waits.clear(otherPlayer.m_20148_());
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void compass_old_game_time_becomes_real_clock(GameTestHelper helper) {
        long game = 1_000_000L;
        long now = System.currentTimeMillis();
        // Times from before the change, in game ticks, move onto the clock
        // with their meaning intact.
        ItemStack stack = new ItemStack((ItemLike) ModItems.TOTEM_COMPASS.get());
        stack.m_41784_().m_128356_("TrackUntil", game + 400L);     // 20 s of tracking left
        stack.m_41783_().m_128356_("CooldownUntil", game + 400L + 12000L); // 600 s of wait after it
        TotemCompassItem.upgradeTimes(stack, game, now);
        helper.m_246336_(!stack.m_41783_().m_128441_("TrackUntil") && !stack.m_41783_().m_128441_("CooldownUntil"),
                "the old keys are gone");
        // The cooldown runs on after tracking ends, so its end sits 20 + 600 = 620 s from now.
        helper.m_246336_(TotemCompassItem.trackingLeft(stack, now) == 20
                && TotemCompassItem.cooldownLeft(stack, now) == 620,
                "20 s of tracking and the 600 s cooldown after it carry over: "
                + TotemCompassItem.trackingLeft(stack, now) + ", "
                + TotemCompassItem.cooldownLeft(stack, now));
        // A time written by another server's clock maps nowhere - it is
        // dropped, not read as a wait of decades.
        ItemStack far = new ItemStack((ItemLike) ModItems.TOTEM_COMPASS.get());
        // 51,840,000 ticks at 20 per second is 2,592,000 s, or 30 days, and it is expected to come
        // out as no wait at all.
        far.m_41784_().m_128356_("CooldownUntil", game + 51_840_000L);
        // 100 ticks is 5 s in the past, so no tracking carries over.
        far.m_41783_().m_128356_("TrackUntil", game - 100L);
        TotemCompassItem.upgradeTimes(far, game, now);
        helper.m_246336_(TotemCompassItem.cooldownLeft(far, now) == 0
                && TotemCompassItem.trackingLeft(far, now) == 0
                && !far.m_41783_().m_128441_("CooldownUntil"),
                "a time from another server's clock, or one already past, is dropped");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void compass_old_wait_becomes_the_players(GameTestHelper helper) {
        if (NetworkStorage.countsWanted()) {
            helper.m_177412_();
            return;
        }
        ServerPlayer player = MockPlayers.serverPlayer(helper, GameType.SURVIVAL);
        CompassCooldowns waits = CompassCooldowns.get(helper.m_177100_().m_7654_());
        try {
            // The old end is built from this level's game time, so it lies 6000 ticks ahead of the
            // clock the upgrade is given.
            long game = helper.m_177100_().m_46467_();
            // A compass from before the change moves its wait to the player.
            ItemStack old = new ItemStack((ItemLike) ModItems.TOTEM_COMPASS.get());
            old.m_41784_().m_128356_("CooldownUntil", game + 6000L); // a wait of 300 s
            // Unlike the stack-only upgrade, this one moves the old wait onto the player.
            TotemCompassItem.upgradeTimes(player, old);
            helper.m_246336_(near(TotemCompassItem.playerWaitLeft(player), 300),
                    "the player waits the old compass's 300 s: " + TotemCompassItem.playerWaitLeft(player));
            // A compass cannot start tracking ahead of the player.
            ItemStack fresh = loaded(30);
            TotemCompassItem.startTracking(player, fresh);
            helper.m_246336_(TotemCompassItem.trackingLeft(fresh, System.currentTimeMillis()) == 0
                    && TotemCompassItem.stored(fresh) == 30,
                    "a new compass cannot start before it ends");
        } finally {
            // This clears the shared wait so the next test in the batch starts without it.
            waits.clear(player.m_20148_());
        }
        helper.m_177412_();
    }
}
