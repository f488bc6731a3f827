package com.tortavik.bsp_core.compass;

import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.CoinWallet;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.totem.TotemRadiation;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * The totem compass. Coins loaded into it buy seconds of tracking; while it tracks, its needle points at the
 * nearest rival totem within its reach (across, on the ground, and up or down) that radiates far enough to be
 * seen, or, with none, tells whether a rival totem's radiation is felt. Once tracking starts the player waits
 * out the tracking time and the compass's cooldown before any compass of theirs tracks again. A Compass
 * Tuner raises its reach and shortens its cooldown.
 */
public class TotemCompassItem extends Item {

    /** The two reaches of the compass. */
    public enum Range { ACROSS, DEPTH }

    /** Blocks of reach at each level, from 0 to {@link #maxRangeLevel()}. */
    private static final int[] ACROSS_BLOCKS = {100, 250, 500, 900, 1400, 2000, 2500};
    private static final int[] DEPTH_BLOCKS = {10, 20, 35, 55, 80, 110, 150};
    /** The price of the next range level, by the level reached, and the coin it is paid in. */
    private static final int[] RANGE_COSTS = {10, 10, 10, 10, 20, 40};
    private static final CoinTier[] RANGE_COINS =
            {CoinTier.COPPER, CoinTier.GOLD, CoinTier.DIAMOND, CoinTier.NETHERITE, CoinTier.ILLYRIUM, CoinTier.ILLYRIUM};
    /** The price of the next cooldown level, by the level reached, and the coin it is paid in. */
    private static final int[] COOLDOWN_COSTS = {4, 4, 4, 4, 2, 4, 6};
    private static final CoinTier[] COOLDOWN_COINS = {CoinTier.COPPER, CoinTier.GOLD, CoinTier.DIAMOND,
            CoinTier.NETHERITE, CoinTier.ILLYRIUM, CoinTier.ILLYRIUM, CoinTier.ILLYRIUM};
    /** The cooldown of an untuned compass, and what each cooldown level takes off it. */
    public static final int BASE_COOLDOWN_SECONDS = 600, SECONDS_PER_LEVEL = 60;
    /** Seconds of tracking one copper's worth of coin buys. */
    public static final int SECONDS_PER_COPPER = 30;
    /** A time from before the real clock further ahead than this came from another server's clock. */
    private static final long MAX_OLD_TICKS_AHEAD = 24L * 60 * 60 * 20;

    private static final String STORED = "Stored", TRACK_UNTIL = "TrackUntilMs", COOLDOWN_UNTIL = "CooldownUntilMs",
            ACROSS = "RangeAcross", DEPTH = "RangeDepth", LEVEL = "CooldownLevel", TUNED = "Tuned",
            HANDED_OVER = "HandedOver", TARGET = "Target", RADIATION = "Radiation",
            OLD_TRACK = "TrackUntil", OLD_COOLDOWN = "CooldownUntil";

    public TotemCompassItem(Properties properties) {
        super(properties);
    }

    // ---- levels

    public static int maxRangeLevel() { return ACROSS_BLOCKS.length - 1; }

    public static int maxLevel() { return COOLDOWN_COSTS.length; }

    /** The highest range level a compass can be tuned to. */
    public static int rangeTop(Range range) { return maxRangeLevel(); }

    /** The highest cooldown level a compass can be tuned to. */
    public static int cooldownTop() { return maxLevel(); }

    public static int rangeCost(int level) { return RANGE_COSTS[clamp(level, RANGE_COSTS.length - 1)]; }

    public static CoinTier rangeCoin(int level) { return RANGE_COINS[clamp(level, RANGE_COINS.length - 1)]; }

    public static int cooldownCost(int level) { return COOLDOWN_COSTS[clamp(level, COOLDOWN_COSTS.length - 1)]; }

    public static CoinTier upgradeCoin(int level) { return COOLDOWN_COINS[clamp(level, COOLDOWN_COINS.length - 1)]; }

    private static int clamp(int v, int max) { return Math.max(0, Math.min(max, v)); }

    private static int read(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(key);
    }

    public static int rangeLevel(ItemStack stack, Range range) {
        return clamp(read(stack, range == Range.ACROSS ? ACROSS : DEPTH), maxRangeLevel());
    }

    /** The cooldown level. */
    public static int level(ItemStack stack) { return clamp(read(stack, LEVEL), maxLevel()); }

    public static int rangeBlocks(Range range, int level) {
        return (range == Range.ACROSS ? ACROSS_BLOCKS : DEPTH_BLOCKS)[clamp(level, maxRangeLevel())];
    }

    public static int rangeBlocks(ItemStack stack, Range range) { return rangeBlocks(range, rangeLevel(stack, range)); }

    public static int cooldownSeconds(int level) { return BASE_COOLDOWN_SECONDS - SECONDS_PER_LEVEL * clamp(level, maxLevel()); }

    public static int cooldownSeconds(ItemStack stack) { return cooldownSeconds(level(stack)); }

    public static boolean isTuned(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(TUNED);
    }

    /** A compass that bought levels before there were tuners, and has not handed them to one yet. */
    public static boolean upgradedBeforeTuner(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && !tag.m_128471_(TUNED) && !tag.m_128471_(HANDED_OVER)
                && (read(stack, ACROSS) > 0 || read(stack, DEPTH) > 0 || read(stack, LEVEL) > 0);
    }

    /** The old compass gave its levels to a tuner: it keeps them, counts as tuned, and never hands over again. */
    public static void markHandedOver(ItemStack stack) {
        stack.m_41784_().m_128379_(HANDED_OVER, true);
        stack.m_41784_().m_128379_(TUNED, true);
    }

    /** A tune done: each level rises to the one given (a tune never lowers one). */
    public static void applyTune(ItemStack stack, int across, int depth, int cooldown) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(ACROSS, Math.max(rangeLevel(stack, Range.ACROSS), clamp(across, maxRangeLevel())));
        tag.m_128405_(DEPTH, Math.max(rangeLevel(stack, Range.DEPTH), clamp(depth, maxRangeLevel())));
        tag.m_128405_(LEVEL, Math.max(level(stack), clamp(cooldown, maxLevel())));
        tag.m_128379_(TUNED, true);
    }

    // ---- tracking and waiting

    /** Seconds of tracking loaded and not started. */
    public static int stored(ItemStack stack) { return read(stack, STORED); }

    private static int secondsUntil(long endMs, long now) {
        return endMs <= now ? 0 : (int) Math.min(Integer.MAX_VALUE, (endMs - now + 999) / 1000);
    }

    public static int trackingLeft(ItemStack stack, long now) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : secondsUntil(tag.m_128454_(TRACK_UNTIL), now);
    }

    /** Seconds until this compass's own cooldown ends. */
    public static int cooldownLeft(ItemStack stack, long now) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : secondsUntil(tag.m_128454_(COOLDOWN_UNTIL), now);
    }

    /** Seconds until the player may track again, whichever compass they hold. */
    public static int playerWaitLeft(ServerPlayer player) {
        return secondsUntil(CompassCooldowns.get(player.f_8924_).until(player.m_20148_()), System.currentTimeMillis());
    }

    /** The wait the screen shows: the compass's own or the player's, the longer. */
    public static int cooldownLeft(ServerPlayer player, ItemStack stack) {
        return Math.max(cooldownLeft(stack, System.currentTimeMillis()), playerWaitLeft(player));
    }

    /** Takes one coin of the tier from the player and loads its seconds. */
    public static boolean loadCoin(ServerPlayer player, ItemStack stack, CoinTier tier) {
        if (!CoinWallet.take(player, tier, 1)) {
            player.m_5661_(Component.m_237110_("message.bsp_core.compass.no_coin", new ItemStack(tier.coin()).m_41786_())
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        stack.m_41784_().m_128405_(STORED, stored(stack) + tier.value() * SECONDS_PER_COPPER);
        return true;
    }

    /**
     * Starts tracking for the loaded seconds, unless the player still waits; the player then waits the
     * tracking time and the cooldown.
     */
    public static boolean startTracking(ServerPlayer player, ItemStack stack) {
        long now = System.currentTimeMillis();
        int seconds = stored(stack);
        if (seconds <= 0 || trackingLeft(stack, now) > 0) return false;
        if (playerWaitLeft(player) > 0) {
            player.m_5661_(Component.m_237110_("message.bsp_core.compass.cooldown", playerWaitLeft(player))
                    .m_130940_(ChatFormatting.YELLOW), true);
            return false;
        }
        long trackEnd = now + seconds * 1000L;
        long cooldownEnd = trackEnd + cooldownSeconds(stack) * 1000L;
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(STORED, 0);
        tag.m_128356_(TRACK_UNTIL, trackEnd);
        tag.m_128356_(COOLDOWN_UNTIL, cooldownEnd);
        CompassCooldowns.get(player.f_8924_).start(player.m_20148_(), cooldownEnd);
        aim(player, stack, now);
        return true;
    }

    /**
     * Moves the game-time ends of a compass from before the real clock onto the clock; an end already past,
     * or too far ahead to come from this server's clock, is dropped.
     */
    public static void upgradeTimes(ItemStack stack, long gameTime, long now) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;
        for (String[] keys : new String[][] {{OLD_TRACK, TRACK_UNTIL}, {OLD_COOLDOWN, COOLDOWN_UNTIL}}) {
            if (!tag.m_128441_(keys[0])) continue;
            long ahead = tag.m_128454_(keys[0]) - gameTime;
            tag.m_128473_(keys[0]);
            if (ahead > 0 && ahead <= MAX_OLD_TICKS_AHEAD) tag.m_128356_(keys[1], now + ahead * 50L);
        }
    }

    /** As {@link #upgradeTimes(ItemStack, long, long)}, and the player takes on the compass's wait. */
    public static void upgradeTimes(ServerPlayer player, ItemStack stack) {
        long now = System.currentTimeMillis();
        upgradeTimes(stack, player.f_8924_.m_129783_().m_46467_(), now);
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128454_(COOLDOWN_UNTIL) > now)
            CompassCooldowns.get(player.f_8924_).start(player.m_20148_(), tag.m_128454_(COOLDOWN_UNTIL));
    }

    // ---- the needle

    /** Whether a totem at {@code totem} lies within the reach from {@code at}: a circle across, a band up and down. */
    public static boolean inReach(BlockPos at, BlockPos totem, int across, int depth) {
        double dx = totem.m_123341_() - at.m_123341_(), dz = totem.m_123343_() - at.m_123343_();
        return dx * dx + dz * dz <= (double) across * across && Math.abs(totem.m_123342_() - at.m_123342_()) <= depth;
    }

    private static boolean rivalOf(MinecraftServer server, UUID seeker, UUID owner) {
        return !owner.equals(seeker) && !BspTeams.sameTeam(server, seeker, owner);
    }

    /**
     * The nearest totem for the needle in the seeker's dimension: with {@code rival}, the nearest rival totem
     * in the compass's reach that radiates far enough to be seen from here; without, the seeker's own nearest.
     */
    @Nullable
    public static BlockPos nearest(ServerPlayer seeker, boolean rival, ItemStack compass) {
        MinecraftServer server = seeker.f_8924_;
        TotemLedger ledger = TotemLedger.get(server);
        BlockPos at = seeker.m_20183_();
        int across = rangeBlocks(compass, Range.ACROSS), depth = rangeBlocks(compass, Range.DEPTH);
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<UUID, Set<GlobalPos>> e : ledger.allPlaced().entrySet()) {
            if (rival != rivalOf(server, seeker.m_20148_(), e.getKey())) continue;
            for (GlobalPos totem : e.getValue()) {
                if (totem.m_122640_() != seeker.m_9236_().m_46472_()) continue;
                BlockPos pos = totem.m_122646_();
                if (rival && (!inReach(at, pos, across, depth)
                        || !TotemRadiation.sees(at, pos, TotemRadiation.seenAt(server, ledger, e.getKey(), totem)))) continue;
                double d = at.m_123331_(pos);
                if (d < bestDist) {
                    bestDist = d;
                    best = pos;
                }
            }
        }
        return best;
    }

    /** Whether a rival totem's radiation is felt where the seeker stands, in reach or not. */
    public static boolean radiationNearby(ServerPlayer seeker, ItemStack compass, long now) {
        MinecraftServer server = seeker.f_8924_;
        TotemLedger ledger = TotemLedger.get(server);
        BlockPos at = seeker.m_20183_();
        for (Map.Entry<UUID, Set<GlobalPos>> e : ledger.allPlaced().entrySet()) {
            if (!rivalOf(server, seeker.m_20148_(), e.getKey())) continue;
            for (GlobalPos totem : e.getValue()) {
                if (totem.m_122640_() != seeker.m_9236_().m_46472_()) continue;
                if (TotemRadiation.felt(totem, at, TotemRadiation.seenAt(server, ledger, e.getKey(), totem), now)) return true;
            }
        }
        return false;
    }

    public static boolean radiationNearby(ServerPlayer seeker, ItemStack compass) {
        return radiationNearby(seeker, compass, System.currentTimeMillis());
    }

    /** Points the needle while the compass tracks: at the nearest rival totem, or notes the radiation felt. */
    public static void aim(ServerPlayer seeker, ItemStack compass, long now) {
        CompoundTag tag = compass.m_41784_();
        if (trackingLeft(compass, now) <= 0) {
            tag.m_128473_(TARGET);
            tag.m_128473_(RADIATION);
            return;
        }
        BlockPos target = nearest(seeker, true, compass);
        if (target != null) {
            tag.m_128356_(TARGET, target.m_121878_());
            tag.m_128473_(RADIATION);
        } else {
            tag.m_128473_(TARGET);
            tag.m_128379_(RADIATION, radiationNearby(seeker, compass, now));
        }
    }

    /** Where the needle points, or null. */
    @Nullable
    public static BlockPos target(ItemStack compass) {
        CompoundTag tag = compass.m_41783_();
        return tag != null && tag.m_128441_(TARGET) ? BlockPos.m_122022_(tag.m_128454_(TARGET)) : null;
    }

    /** Rival radiation was felt at the last aim, and the compass still tracks. */
    public static boolean radiationDetected(ItemStack compass) {
        CompoundTag tag = compass.m_41783_();
        return tag != null && tag.m_128471_(RADIATION) && trackingLeft(compass, System.currentTimeMillis()) > 0;
    }

    // ---- the item

    /** Opens the compass's screen over the hand that holds it. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer sp) {
            upgradeTimes(sp, stack);
            NetworkHooks.openScreen(sp, new SimpleMenuProvider((id, inv, p) -> new TotemCompassMenu(id, inv, hand),
                    Component.m_237115_("item.bsp_core.totem_compass")), buf -> buf.m_130068_(hand));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** Once a second, a tracking compass in a player's inventory re-aims. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (entity instanceof ServerPlayer sp && level.m_46467_() % 20 == 0 && stack.m_41783_() != null
                && (stack.m_41783_().m_128441_(TRACK_UNTIL) || stack.m_41783_().m_128441_(RADIATION)))
            aim(sp, stack, System.currentTimeMillis());
    }
}
