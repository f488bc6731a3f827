package com.tortavik.bsp_core.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.TripwireRangePacket;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Teams;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemOwner;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the totem's Tripwire upgrade: its prices, who trips it, the
 * redstone signal it gives, the range setting and the lamp studs in the models.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class TripwireGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "tripwire";

    private static ServerPlayer player(GameTestHelper helper, GameType mode) {
        return MockPlayers.serverPlayer(helper, mode);
    }

    private static ShatterTotemBlockEntity totem(GameTestHelper helper, BlockPos pos,
                                                 ServerPlayer owner, int level) {
        helper.m_177245_(pos, ModBlocks.SHATTER_TOTEM.get());
        ShatterTotemBlockEntity be = (ShatterTotemBlockEntity) helper.m_177347_(pos);
        // Tier 4 lets any range level up to 4 fit under the cap. Alarm at 2 meets the Tripwire's
        // prerequisite, so tests can set any level directly.
        be.setOwner(new TotemOwner(owner.m_20148_(), owner.m_36316_().getName()));
        be.setTier(4);
        be.setUpgradeLevel(TotemUpgrades.Buff.ALARM, 2);
        be.setUpgradeLevel(TotemUpgrades.Buff.TRIPWIRE, level);
        return be;
    }

    /** Stand a mock player a given distance east of the totem. */
    private static ServerPlayer standEast(GameTestHelper helper, ServerPlayer p, BlockPos pos, double dx) {
        // The position is relative to the test structure; the player needs world coordinates.
        BlockPos at = helper.m_177449_(pos);
        // The 0.5 offsets centre the player on the block in x and z. dx is added along x, so reach
        // is measured along one axis only.
        p.m_6034_(at.m_123341_() + 0.5 + dx, at.m_123342_(), at.m_123343_() + 0.5);
        return p;
    }

    /** A unique team or alliance name, at most 16 characters long. */
    private static String name(String prefix) {
        // The nanoTime remainder in base 36 has at most six digits, since 36^6 is over 10^9. So
        // "Wire" and a space give 11 characters at most, and the cut to 16 only matters for longer
        // prefixes.
        String n = prefix + " " + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
        return n.substring(0, Math.min(16, n.length()));
    }

    /**
     * The owner is cleared before the block is replaced, while the block entity still exists.
     */
    private static void clear(GameTestHelper helper, ShatterTotemBlockEntity be, BlockPos pos) {
        be.setOwner(null);
        helper.m_177245_(pos, Blocks.f_50016_);
    }

    /** The strongest signal the block at `rel` receives from its neighbours. */
    private static int signalAt(GameTestHelper helper, BlockPos rel) {
        return helper.m_177100_().m_277086_(helper.m_177449_(rel));
    }

    // ---- Economy ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void tripwire_has_four_ranges_one_per_tier_at_raid_prices(GameTestHelper helper) {
        var tw = TotemUpgrades.Buff.TRIPWIRE;
        helper.m_246336_(tw.parent() == TotemUpgrades.Buff.ALARM
                && tw.branch() == TotemUpgrades.Branch.BASE
                && tw.placedOnly && !tw.single && tw.tier == 1 && tw.maxLevel() == 4,
                "a four-level Base power after Alarm, from Tier II");
        helper.m_246336_(tw.ordinal() > TotemUpgrades.Buff.HERALD.ordinal(),
                "appended after Herald, so the ordinals already saved and sent keep their meaning");

        int[] caps = {0, 1, 2, 3, 4};
        for (int t = 0; t <= 4; t++) {
            helper.m_246336_(tw.cap(t) == caps[t], "a Tier " + TotemUpgrades.roman(t)
                    + " totem holds " + caps[t] + " ranges, not " + tw.cap(t));
        }

        List<? extends Integer> ranges = BSPConfig.TRIPWIRE_RANGES.get();
        for (int l = 1; l <= 4; l++) {
            helper.m_246336_(tw.reach(l) == ranges.get(l - 1),
                    "level " + l + " reaches " + ranges.get(l - 1));
        }
        helper.m_246336_(tw.reach(0) == 0, "nothing at level 0");

        // Each range costs the same number of coins as the first raid level,
        // one coin tier higher at each tier, and XP that grows with the tier.
        int coins = ((List<? extends Integer>) BSPConfig.RAID_LEVEL_COINS.get()).get(0);
        int xp = ((List<? extends Integer>) BSPConfig.RAID_LEVEL_XP.get()).get(0);
        int lastXp = 0;
        for (int l = 0; l < 4; l++) {
            var price = TotemUpgrades.price(tw, l);
            int tier = tw.tier + l;
            helper.m_246336_(price != null && price.tier() == tier
                            && price.coin() == CoinTier.values()[tier]
                            && price.coins() == coins
                            && price.xp() == xp * (tier + 1),
                    "level " + (l + 1) + " costs " + coins + " " + CoinTier.values()[tier]
                            + " and " + (xp * (tier + 1)) + " XP: "
                            + (price == null ? null : price.coins() + " " + price.coin()
                            + ", " + price.xp() + " XP"));
            helper.m_246336_(price.xp() > lastXp, "each range costs more than the last");
            lastXp = price.xp();
        }
        helper.m_246336_(TotemUpgrades.price(tw, 4) == null, "nothing after 128 blocks");

        // Alarm must come first. On a Tier II totem, a bought range goes into
        // use at once.
        BlockPos pos = new BlockPos(2, 1, 2);
        ServerPlayer owner = player(helper, GameType.CREATIVE);
        ShatterTotemBlockEntity be = totem(helper, pos, owner, 0);
        // The tier is lowered after totem() has set it to 4, so the cap is now two ranges.
        be.setTier(2);

        // Alarm at only 1 on a Tier II totem must be refused. A non-null reason means refused.
        helper.m_246336_(TotemUpgrades.whyNot(tw, b -> b == TotemUpgrades.Buff.ALARM ? 1 : 0, 2, owner) != null,
                "Alarm must reach level 2 first");

        be.tryBuy(owner, tw.ordinal());
        helper.m_246336_(be.getUpgradeLevel(tw) == 1 && be.tripwireLevel() == 1,
                "16 blocks bought and in use");
        // 0 is Off and -1 follows the top range. A purchase resets the setting to -1, as the next
        // check shows.
        be.setTripwireRange(0);
        helper.m_246336_(be.tripwireLevel() == 0, "switched off");

        be.tryBuy(owner, tw.ordinal());
        helper.m_246336_(be.getUpgradeLevel(tw) == 2 && be.tripwireSetting() == -1
                        && be.tripwireLevel() == 2,
                "a new range goes into use at once, even from off");
        // A Tier II totem caps at two: a third buy must fail, not climb.
        be.tryBuy(owner, tw.ordinal());
        helper.m_246336_(be.getUpgradeLevel(tw) == 2, "the third range needs Tier IV");

        clear(helper, be, pos);
        helper.m_177412_();
    }

    // ---- The signal, and who trips it ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void an_outsider_powers_every_side_and_friends_never_do(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos pos = new BlockPos(4, 2, 4);

        ServerPlayer owner = player(helper, GameType.SURVIVAL);
        ServerPlayer mate = player(helper, GameType.SURVIVAL);
        ServerPlayer ally = player(helper, GameType.SURVIVAL);
        ServerPlayer friend = player(helper, GameType.SURVIVAL);
        ServerPlayer creative = player(helper, GameType.CREATIVE);
        ServerPlayer spectator = player(helper, GameType.SPECTATOR);
        ServerPlayer stranger = player(helper, GameType.SURVIVAL);

        // Build a party from whichever of teams and alliances are enabled, so
        // the test runs either way.
        boolean teams = Teams.enabled();
        boolean alliances = Alliances.enabled();
        try {
            // Every setup step is checked, so a refused one fails the test
            // rather than letting it pass for the wrong reason.
            if (teams) {
                helper.m_246336_(Teams.create(owner, name("Wire"), ChatFormatting.RED).ok(), "the owner's team");
                helper.m_246336_(Teams.invite(owner, mate).ok() && Teams.accept(mate).ok(), "a teammate joins");
            }
            if (alliances) {
                helper.m_246336_(Teams.create(ally, name("Pal"), ChatFormatting.BLUE).ok(), "the ally's team");
                helper.m_246336_(Alliances.create(owner, name("Pact")).ok(), "the alliance");
                // The invite names the ally's team by its id, so the ally's team must already
                // exist from the line above.
                helper.m_246336_(Alliances.invite(owner, Teams.teamOf(level.m_7654_(), ally.m_20148_()).id, ally).ok()
                        && Alliances.accept(ally).ok(), "the ally's team joins it");
            }

            // Range 1: 16 blocks.
            ShatterTotemBlockEntity be = totem(helper, pos, owner, 1);
            helper.m_246336_(be.addAccess(friend.m_20148_(), friend.m_36316_().getName()),
                    "a friend on the access list");

            int r = TotemUpgrades.Buff.TRIPWIRE.reach(1);
            // Creative and spectator players are not on the team or access list, so it is their
            // game mode that must keep them from tripping it.
            List<ServerPlayer> friends = new ArrayList<>(List.of(owner, friend, creative, spectator));
            if (teams) friends.add(mate);
            if (alliances) friends.add(ally);
            for (ServerPlayer p : friends) {
                // Three blocks is well inside the 16-block first range, so a miss here comes from
                // who they are, not where they stand.
                standEast(helper, p, pos, 3);
                helper.m_277053_(be.tripsTripwire(p, 1), p.m_36316_().getName() + " is not an outsider");
            }
            // The check is given only friends, so any signal would come from one of them.
            be.tripwireCheck(level, friends);
            helper.m_277053_(be.tripwireSignal(), "friends never set it off");
            for (Direction d : Direction.values()) {
                helper.m_246336_(signalAt(helper, pos.m_121945_(d)) == 0, "no signal yet " + d);
            }

            // The edge of the range: r blocks away is inside, one more is not.
            standEast(helper, stranger, pos, r);
            helper.m_246336_(be.tripsTripwire(stranger, 1), "an outsider " + r + " blocks away is inside the cube");
            standEast(helper, stranger, pos, r + 1);
            helper.m_277053_(be.tripsTripwire(stranger, 1), "one block past the edge is outside");
            // The next range does reach that far.
            helper.m_246336_(be.tripsTripwire(stranger, 2), "the next range reaches further");

            // Outside the range in use, no signal.
            be.tripwireCheck(level, List.of(stranger));
            helper.m_277053_(be.tripwireSignal(), "outside the range in use, no signal");

            // An outsider in range powers all six sides at once.
            standEast(helper, stranger, pos, 3);
            be.tripwireCheck(level, List.of(stranger));
            helper.m_246336_(be.tripwireSignal(), "an outsider in range sets it off");
            for (Direction d : Direction.values()) {
                helper.m_246336_(signalAt(helper, pos.m_121945_(d)) == 15,
                        "full signal on the " + d + " side, not " + signalAt(helper, pos.m_121945_(d)));
            }

            // The power is weak: it does not pass through a solid block beside
            // the totem.
            helper.m_177245_(pos.m_122029_(), Blocks.f_50069_);   // stone
            // The check reads the block beyond the stone. Weak power reaches the stone but not
            // past it, so that block must see 0.
            helper.m_246336_(signalAt(helper, pos.m_122030_(2)) == 0,
                    "weak power does not pass through the stone beside it");

            // The signal is saved; a range that follows the top is not.
            CompoundTag saved = be.m_187482_();
            helper.m_246336_(saved.m_128471_("TripSignal") && !saved.m_128441_("TripRange"),
                    "the signal is saved; the range follows the top");

            // A totem nobody owns gives no signal.
            be.setOwner(null);
            be.tripwireCheck(level, List.of(stranger));
            helper.m_277053_(be.tripwireSignal(), "an unclaimed totem gives no signal");
            // The stone is removed before clear(), so the totem's neighbour is restored first.
            helper.m_177245_(pos.m_122029_(), Blocks.f_50016_);

            clear(helper, be, pos);
            helper.m_177412_();
        } finally {
            // Disband any team the test made, however it ended.
            for (ServerPlayer p : List.of(owner, ally)) {
                // Only the owner and the ally create teams. teamOf is null when teams are off or
                // creation never happened, and then nothing is disbanded.
                if (Teams.teamOf(p.f_8924_, p.m_20148_()) != null) Teams.disband(p);
            }
        }
    }

    // ---- The neighbour update ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 400)
    public void the_signal_holds_after_the_last_outsider_goes(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos pos = new BlockPos(2, 1, 2);

        ServerPlayer owner = player(helper, GameType.SURVIVAL);
        // Two blocks east, inside the first range.
        ServerPlayer stranger = standEast(helper, player(helper, GameType.SURVIVAL), pos, 2);

        ShatterTotemBlockEntity be = totem(helper, pos, owner, 1);

        // A lamp beside the totem lights and goes dark only if the totem
        // updates its neighbours.
        BlockPos lamp = pos.m_122024_();
        helper.m_177245_(lamp, Blocks.f_50261_);   // redstone lamp

        be.tripwireCheck(level, List.of(stranger));
        helper.m_246336_(be.tripwireSignal(), "on while the outsider is near");
        helper.m_246336_(helper.m_177232_(lamp).m_61143_(RedstoneLampBlock.f_55654_),
                "the lamp beside it is told at once and lights");
        helper.m_246336_(be.m_5995_().m_128471_("TripSignal"),
                "watching clients are told, so the studs light");

        // No further check runs: the signal must drop by itself once the hold
        // runs out.
        long seen = level.m_46467_();
        // Config seconds become ticks at 20 per second, so 5 seconds gives 100. The poll allows
        // 200 ticks more than the hold.
        int hold = BSPConfig.TRIPWIRE_HOLD_SECONDS.get() * 20;
        pollOff(helper, be, hold + 200, () -> {
            long held = level.m_46467_() - seen;
            // The hold is at least 20 ticks even if the config asks for 0, so a one-second floor
            // is part of what is tested. With a 5-second config the bound is 100 ticks.
            helper.m_246336_(held >= Math.max(20, hold),
                    "held " + held + " ticks, at least the " + hold + " the config asks");
            helper.m_246336_(signalAt(helper, pos.m_122029_()) == 0, "and the neighbours see it go");
            helper.m_277053_(be.m_5995_().m_128471_("TripSignal"), "and the clients see the studs go dark");
            // A redstone lamp goes dark a few ticks after losing power, so the lamp is polled for
            // up to 40 more ticks rather than checked once. The clean-up inside runs only on
            // success; a failed poll ends the test with its message.
            poll(helper, 40, () -> !helper.m_177232_(lamp).m_61143_(RedstoneLampBlock.f_55654_), () -> {
                helper.m_177245_(lamp, Blocks.f_50016_);
                clear(helper, be, pos);
                helper.m_177412_();
            }, "the lamp never went dark: the totem did not tell its neighbours");
        });
    }

    /** Wait up to ticks more for ok to hold, then run then; fail with why if it never does. */
    private static void poll(GameTestHelper helper, int ticks, BooleanSupplier ok, Runnable then, String why) {
        // ok is tested before the tick budget, so it gets ticks + 1 chances in all.
        if (ok.getAsBoolean()) {
            then.run();
        } else if (ticks <= 0) {
            helper.m_177284_(why);
        } else {
            // This reschedules itself one tick later with one tick fewer, so it never blocks the
            // server thread.
            helper.m_177306_(1, () -> poll(helper, ticks - 1, ok, then, why));
        }
    }

    /** Wait until the signal is off, for up to ticks more, then run then. */
    private static void pollOff(GameTestHelper helper, ShatterTotemBlockEntity be, int ticks, Runnable then) {
        if (!be.tripwireSignal()) {
            then.run();
        } else if (ticks <= 0) {
            helper.m_177284_("the signal never went off");
        } else {
            helper.m_177306_(1, () -> pollOff(helper, be, ticks - 1, then));
        }
    }

    // ---- The range the owner pins, and who gets to move it ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_range_setting_and_thief_step(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos pos = new BlockPos(2, 1, 2);

        ServerPlayer owner = player(helper, GameType.SURVIVAL);
        // Ten blocks east: inside even the 16-block range, so only Thief's Step or the setting can
        // hide him.
        ServerPlayer thief = standEast(helper, player(helper, GameType.SURVIVAL), pos, 10);

        ShatterTotemBlockEntity be = totem(helper, pos, owner, 4);

        // Follows the top by default; a pinned smaller range is used and saved.
        helper.m_246336_(be.tripwireLevel() == 4, "follows the top range by default");
        be.setTripwireRange(2);
        helper.m_246336_(be.tripwireLevel() == 2
                && be.m_187482_().m_128451_("TripRange") == 2, "a chosen range is used and saved");
        be.setTripwireRange(0);
        be.tripwireCheck(level, List.of(thief));
        helper.m_277053_(be.tripwireSignal(), "off gives nothing");

        // Thief's Step, carried in the off hand, hides from ranges up to the
        // level its config gives.
        ItemStack carried = new ItemStack(ModItems.SHATTER_TOTEM.get());
        TotemUpgrades.setLevel(carried, TotemUpgrades.Buff.THIEF_STEP, 2);
        thief.m_21008_(InteractionHand.OFF_HAND, carried);
        // Ranges at or below `hides` miss the thief. With hides = 2, only levels 3 and 4 trip.
        int hides = BSPConfig.levelValue(BSPConfig.THIEF_STEP_TRIPWIRE.get(), 2, 0);

        // Against each range level, not only the top one.
        for (int l = 1; l <= 4; l++) {
            // Every level is checked, not only the top one, so an off-by-one in the comparison
            // shows up.
            helper.m_246336_(be.tripsTripwire(thief, l) == (l > hides),
                    "Thief's Step 2 against range level " + l);
        }
        be.setTripwireRange(2);              // pinned to 32 blocks
        be.tripwireCheck(level, List.of(thief));
        helper.m_246336_(be.tripwireSignal() == (2 > hides),
                "a Tripwire set to 32 against Thief's Step 2 (hides up to " + hides + ")");

        be.setTripwireRange(-1);             // follow the top again
        be.tripwireCheck(level, List.of(thief));
        helper.m_246336_(be.tripwireSignal() == (4 > hides),
                "at 128 against Thief's Step 2 (hides up to " + hides + ")");

        // Off is off outright, and switching off goes out at once.
        be.setTripwireRange(0);
        // Switching off must clear the signal without waiting for a check.
        helper.m_277053_(be.tripwireSignal(), "switching it off drops the signal at once");
        thief.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);

        // Without Thief's Step, the top range sees him 100 blocks out.
        standEast(helper, thief, pos, 100);
        be.setTripwireRange(-1);
        be.tripwireCheck(level, List.of(thief));
        helper.m_246336_(be.tripwireSignal(), "128 blocks sees the outsider 100 blocks out");

        // A smaller range lets that same outsider go again: the signal drops
        // at once rather than holding.
        be.setTripwireRange(1);
        helper.m_277053_(be.tripwireSignal(), "set to 16, the signal goes at once instead of holding");
        // Pinned to 2, so the stack tag written next must carry exactly 2.
        be.setTripwireRange(2);

        // The setting rides the item and comes back when the totem is placed
        // again.
        CompoundTag blank = new CompoundTag();
        be.writeToStackTag(blank);
        helper.m_246336_(blank.m_128451_("TripRange") == 2, "the item keeps the setting");

        // The setting is reset first, so the load below must restore the 2 from the tag, not
        // merely keep it.
        be.setTripwireRange(-1);
        ItemStack stack = new ItemStack(ModItems.SHATTER_TOTEM.get());
        stack.m_41751_(blank);
        be.loadFromStack(stack);
        helper.m_246336_(be.tripwireSetting() == 2, "placing it again restores the setting");

        // Changing hands stops the signal given for the old owner at once.
        be.setTripwireRange(-1);
        be.tripwireCheck(level, List.of(thief));
        helper.m_246336_(be.tripwireSignal(), "on for the outsider");
        be.setOwner(new TotemOwner(thief.m_20148_(), thief.m_36316_().getName()));
        // Changing the owner must end the signal at once, with no check in between.
        helper.m_277053_(be.tripwireSignal(),
                "the totem changed hands: the signal for the old owner stops at once");

        // And, as ever, nothing without paying for it.
        be.setOwner(new TotemOwner(owner.m_20148_(), owner.m_36316_().getName()));
        be.setTripwireRange(-1);
        // The owner is restored so the only thing missing is the purchase. With 0 bought, a
        // setting of -1 must give level 0.
        be.setUpgradeLevel(TotemUpgrades.Buff.TRIPWIRE, 0);
        be.tripwireCheck(level, List.of(thief));
        helper.m_277053_(be.tripwireSignal() || be.tripwireLevel() != 0, "not bought: nothing");

        clear(helper, be, pos);
        helper.m_177412_();
    }

    // ---- The NEXT key, and who may turn the range ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_next_key_steps_through_the_ranges_bought_for_those_who_may_upgrade(GameTestHelper helper) {
        // The key walks from following the top to Off, through the ranges
        // bought, and back to following the top.
        int[][] steps = {
                {4, -1, 0}, {4, 0, 1}, {4, 1, 2}, {4, 2, 3}, {4, 3, -1},
                {2, -1, 0}, {2, 0, 1}, {2, 1, -1},
                {1, -1, 0}, {1, 0, -1},
                // A setting past what is bought steps to Off.
                {2, 3, 0},
        };
        for (int[] st : steps) {
            // The arguments are (current setting, ranges bought), the reverse of the row order
            // {bought, setting, expected}.
            int got = ShatterTotemBlockEntity.nextTripwireRange(st[1], st[0]);
            helper.m_246336_(got == st[2], "with " + st[0] + " bought, NEXT after " + st[1]
                    + " is " + st[2] + ", not " + got);
        }

        BlockPos pos = new BlockPos(2, 1, 2);
        ServerPlayer owner = player(helper, GameType.SURVIVAL);
        ServerPlayer stranger = player(helper, GameType.SURVIVAL);
        ServerPlayer friend = player(helper, GameType.SURVIVAL);
        ServerPlayer mate = player(helper, GameType.SURVIVAL);
        // The finally block disbands the team however the test ends.
        try {
            ShatterTotemBlockEntity be = totem(helper, pos, owner, 2);

            // The owner may step it: from following the top to Off, then 16 blocks.
            helper.m_246336_(be.stepTripwireRange(owner)
                            && be.tripwireSetting() == 0 && be.tripwireLevel() == 0,
                    "the owner switches it off");
            helper.m_246336_(be.stepTripwireRange(owner) && be.tripwireLevel() == 1,
                    "then 16 blocks");

            helper.m_277053_(be.stepTripwireRange(stranger), "an outsider is refused");
            helper.m_246336_(be.tripwireLevel() == 1, "and nothing changed");

            // A friend with the Upgrades switch may step it; without it, not.
            helper.m_246336_(be.addAccess(friend.m_20148_(), friend.m_36316_().getName()),
                    "a friend with every switch");
            // With 2 bought, NEXT after 1 wraps to -1, which uses level 2.
            helper.m_246336_(be.stepTripwireRange(friend)
                            && be.tripwireSetting() == -1 && be.tripwireLevel() == 2,
                    "a friend with Upgrades steps it to the top");
            be.toggleAccess(0, 1);
            helper.m_277053_(be.stepTripwireRange(friend), "without the Upgrades switch the friend is refused");

            if (Teams.enabled()) {
                helper.m_246336_(Teams.create(owner, name("Next"), ChatFormatting.GOLD).ok()
                        && Teams.invite(owner, mate).ok() && Teams.accept(mate).ok(), "a teammate");
                // The setting was -1, so one step gives Off.
                helper.m_246336_(be.stepTripwireRange(mate) && be.tripwireSetting() == 0,
                        "a teammate may change it");
            }

            // Nothing to step before a range is bought, and the packet that
            // carries the key round-trips its position.
            be.setUpgradeLevel(TotemUpgrades.Buff.TRIPWIRE, 0);
            // With nothing bought, even the owner's step must be refused.
            helper.m_277053_(be.stepTripwireRange(owner), "nothing to step before a range is bought");
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            TripwireRangePacket.encode(new TripwireRangePacket(helper.m_177449_(pos)), buf);
            // Decode reads from the same buffer encode wrote, so the position must survive one
            // round trip.
            helper.m_246336_(TripwireRangePacket.decode(buf).pos().equals(helper.m_177449_(pos)),
                    "encode and decode agree");

            clear(helper, be, pos);
            helper.m_177412_();
        } finally {
            // Leave no team behind.
            if (Teams.teamOf(owner.f_8924_, owner.m_20148_()) != null) Teams.disband(owner);
        }
    }

    // ---- The artwork ----

    /** Reads a JSON model from the mod's assets, failing the test if it is missing. */
    private static JsonObject asset(GameTestHelper helper, String path) {
        // The leading slash makes the path absolute on the classpath, under the mod's assets.
        try (InputStream in = TripwireGameTests.class.getResourceAsStream("/assets/bsp_core/" + path)) {
            helper.m_246336_(in != null, path + " is in the mod");
            // Model JSON is read as UTF-8 regardless of the platform default.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void every_totem_has_eight_lamp_studs_in_its_base(GameTestHelper helper) {
        JsonArray cube = asset(helper, "models/block/shatter_totem_geometry.json")
                .getAsJsonArray("elements");
        int lenses = 0;
        int bars = 0;
        Set<String> sides = new HashSet<>();
        for (JsonElement raw : cube) {
            JsonObject e = raw.getAsJsonObject();
            String name = e.get("name").getAsString();
            if (!name.startsWith("stud_")) continue;

            // Studs sit within the base's height.
            float y0 = e.getAsJsonArray("from").get(1).getAsFloat();
            float y1 = e.getAsJsonArray("to").get(1).getAsFloat();
            // Heights are model pixels, so the base is taken to span 0 to 2.
            helper.m_246336_(y0 >= 0 && y1 <= 2, name + " sits within the base's height");

            // No more than a quarter pixel outside the base's footprint.
            for (int k : new int[] {0, 2}) {
                // Indices 0 and 2 are x and z. The base spans 2 to 14, and the quarter-pixel
                // allowance gives 1.75 to 14.25.
                helper.m_246336_(e.getAsJsonArray("from").get(k).getAsFloat() >= 1.75f
                                && e.getAsJsonArray("to").get(k).getAsFloat() <= 14.25f,
                        name + " stands no more than a quarter pixel off the base");
            }

            if (name.endsWith("_lens")) {
                lenses++;
                // The side name, between "stud_" and the last six characters.
                sides.add(name.substring("stud_".length(), name.length() - 6));
            } else {
                bars++;
            }
        }
        // Every "stud_" element not ending in "_lens" counts as a bar, so eight studs of four bars
        // each make 32.
        helper.m_246336_(lenses == 8 && bars == 32, "eight studs of a lens and four bars: "
                + lenses + " lenses, " + bars + " bars");
        helper.m_246336_(sides.containsAll(List.of("north", "south", "east", "west")), "two on every side: " + sides);

        // In the mould items, the base mould draws its studs with the piece
        // texture and the other moulds with the ghost texture.
        for (String mould : List.of("base_mould", "torso_mould", "head_mould")) {
            boolean base = mould.equals("base_mould");
            for (JsonElement raw : asset(helper, "models/item/" + mould + ".json").getAsJsonArray("elements")) {
                JsonObject e = raw.getAsJsonObject();
                if (!e.get("name").getAsString().startsWith("stud_")) continue;
                // Only the first face's texture is checked. The test assumes every face of a stud
                // shares one texture.
                String tex = e.getAsJsonObject("faces").entrySet().iterator().next()
                        .getValue().getAsJsonObject().get("texture").getAsString();
                helper.m_246336_(tex.equals(base ? "#piece" : "#ghost"),
                        mould + " draws " + e.get("name").getAsString() + " as " + tex);
            }
        }
        helper.m_177412_();
    }
}
