/*
 * GameTests that drive the compass tuner block entity directly on a live test level. They cover
 * coin prices and who may buy, mining and drop rules, the one-tuner-per-player ledger, config-read
 * materials, the tune clock and its FE draw, interrupted and stalled tunes, pipe and energy
 * access, the one-time handover from older compasses, the menu buttons, and saving and loading.
 * Most tests place a tuner with the shared helper, set its levels, fill its slots, then pass
 * explicit millisecond timestamps to startTune and advance, so no real time has to pass. Tests
 * that build a team disband it in a finally block.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.compass.CompassTunerBlockEntity;
import com.tortavik.bsp_core.compass.CompassTunerMenu;
import com.tortavik.bsp_core.compass.TotemCompassItem;
import com.tortavik.bsp_core.compass.TunerLedger;
import com.tortavik.bsp_core.compass.TunerMaterials;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.team.Teams;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The compass tuner, proven end to end on the GameTest server.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class CompassTunerGameTests {

    /**
     * Every test runs in this template and is grouped under one batch name. With the class set not
     * to prefix template names, the name is used as written.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "compass_range";

    /**
     * One minute in milliseconds, the unit of tuneMs and of the timestamps passed to startTune and
     * advance. For example, 120 * MIN is 7,200,000 ms, the two-hour tune at Tune speed 0.
     */
    private static final long MIN = 60_000L;

    /**
     * Places a tuner at a position relative to the test origin, fetches its block entity and sets
     * the owner. The cast assumes the block placed there creates a CompassTunerBlockEntity.
     * Owner-only checks in every test rest on the owner set here.
     */
    private static CompassTunerBlockEntity tuner(GameTestHelper h, BlockPos rel, ServerPlayer owner) {
        h.m_177252_(rel, ModBlocks.COMPASS_TUNER.get().m_49966_());
        CompassTunerBlockEntity t = (CompassTunerBlockEntity) h.m_177347_(rel);
        t.setOwner(owner);
        return t;
    }

    /**
     * Builds a fresh compass with no tag data, so it is neither tuned nor upgraded before the
     * tuner.
     */
    private static ItemStack compass() {
        return new ItemStack(ModItems.TOTEM_COMPASS.get());
    }

    /**
     * Puts n of each of three items into slots 1, 2 and 3. These are the same three items, in the
     * same order, that the config test expects as the default materials, so each lands in the slot
     * that accepts it.
     */
    private static void materials(CompassTunerBlockEntity t, int n) {
        t.getItems().setStackInSlot(1, new ItemStack(Items.f_42534_, n));
        t.getItems().setStackInSlot(2, new ItemStack(Items.f_42692_, n));
        t.getItems().setStackInSlot(3, new ItemStack(Items.f_42451_, n));
    }

    /**
     * Builds a team name from the clock in base 36. The value changes from call to call, so the
     * several tests that create a team are unlikely to reuse a name.
     */
    private static String teamName() {
        return "Tn " + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void tuner_ladders_cost_the_compass_prices_and_only_the_team_may_buy(GameTestHelper h) {
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer stranger = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer mate = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompassTunerBlockEntity t = tuner(h, new BlockPos(1, 1, 1), owner);

        // The top levels checked here, 6, 6, 7 and 4, are the same numbers used by setLevels
        // further down to reach the top of every ladder. They are also the caps on tune targets in
        // a later test.
        h.m_246336_(CompassTunerBlockEntity.Ladder.ACROSS.max() == 6
                && CompassTunerBlockEntity.Ladder.DEPTH.max() == 6
                && CompassTunerBlockEntity.Ladder.COOLDOWN.max() == 7
                && CompassTunerBlockEntity.Ladder.SPEED.max() == 4,
                "6, 6, 7 and 4 levels");
        // cost and coin take a zero-based level index. DEPTH.cost(5) is the price of the sixth and
        // last Depth level, since the Depth ladder has 6 levels.
        h.m_246336_(CompassTunerBlockEntity.Ladder.ACROSS.cost(0) == 10
                        && CompassTunerBlockEntity.Ladder.ACROSS.coin(0) == CoinTier.COPPER
                        && CompassTunerBlockEntity.Ladder.DEPTH.cost(5) == 40
                        && CompassTunerBlockEntity.Ladder.DEPTH.coin(5) == CoinTier.ILLYRIUM,
                "range levels at the compass prices: 10 Copper first, 40 Illyrium last");
        // On the Cooldown ladder the count falls as the coin tier rises: 4 Copper for the first
        // level, 2 Illyrium for the fifth.
        h.m_246336_(CompassTunerBlockEntity.Ladder.COOLDOWN.cost(0) == 4
                        && CompassTunerBlockEntity.Ladder.COOLDOWN.coin(0) == CoinTier.COPPER
                        && CompassTunerBlockEntity.Ladder.COOLDOWN.cost(4) == 2
                        && CompassTunerBlockEntity.Ladder.COOLDOWN.coin(4) == CoinTier.ILLYRIUM,
                "cooldown levels at the compass prices");
        // Speed has four levels, so cost(4) asks for a fifth. It returns -1, which marks the top
        // rather than a price.
        h.m_246336_(CompassTunerBlockEntity.Ladder.SPEED.cost(0) == 10
                        && CompassTunerBlockEntity.Ladder.SPEED.coin(0) == CoinTier.GOLD
                        && CompassTunerBlockEntity.Ladder.SPEED.cost(1) == 10
                        && CompassTunerBlockEntity.Ladder.SPEED.coin(1) == CoinTier.DIAMOND
                        && CompassTunerBlockEntity.Ladder.SPEED.cost(2) == 10
                        && CompassTunerBlockEntity.Ladder.SPEED.coin(2) == CoinTier.NETHERITE
                        && CompassTunerBlockEntity.Ladder.SPEED.cost(3) == 20
                        && CompassTunerBlockEntity.Ladder.SPEED.coin(3) == CoinTier.ILLYRIUM
                        && CompassTunerBlockEntity.Ladder.SPEED.cost(4) == -1,
                "Tune speed: 10 Gold, 10 Diamond, 10 Netherite, 20 Illyrium, then the top");
        // tuneMinutes takes the Tune speed level. Each step shortens the tune: 120, 90, 60, 45,
        // then 30 minutes at level 4.
        h.m_246336_(CompassTunerBlockEntity.tuneMinutes(0) == 120
                        && CompassTunerBlockEntity.tuneMinutes(1) == 90
                        && CompassTunerBlockEntity.tuneMinutes(2) == 60
                        && CompassTunerBlockEntity.tuneMinutes(3) == 45
                        && CompassTunerBlockEntity.tuneMinutes(4) == 30,
                "2 h, 1 h 30, 1 h, 45 min, 30 min");

        // Nothing without the coin, and nothing changes
        h.m_277053_(t.buy(owner, CompassTunerBlockEntity.Ladder.ACROSS),
                "no coins, no level");

        // Pay, and the level is there, in exactly the cost
        owner.m_150109_().m_36054_(new ItemStack(CoinTier.COPPER.coin(), 12));
        // The owner holds 12 Copper and Across level 1 costs 10. After the buy exactly 2 must
        // remain, which shows the price is taken once and in full.
        h.m_246336_(t.buy(owner, CompassTunerBlockEntity.Ladder.ACROSS) && t.across() == 1
                        && owner.m_150109_().m_18947_(CoinTier.COPPER.coin()) == 2,
                "10 Copper buys Across 1 and takes exactly 10");

        // Anyone without the team buys nothing, and keeps their coins
        stranger.m_150109_().m_36054_(new ItemStack(CoinTier.COPPER.coin(), 10));
        // The stranger holds exactly the 10 Copper a first Depth level would cost. A refusal here
        // therefore comes from not being on the team, not from a lack of coin.
        h.m_277053_(t.buy(stranger, CompassTunerBlockEntity.Ladder.DEPTH),
                "a stranger cannot buy on someone's tuner");
        h.m_246336_(stranger.m_150109_().m_18947_(CoinTier.COPPER.coin()) == 10 && t.depth() == 0,
                "and nothing was taken");

        // A team
        h.m_246336_(Teams.create(owner, teamName(), ChatFormatting.AQUA).ok(), "a team");
        // The mate must both be invited and accept before counting as a teammate. Both calls have
        // to succeed.
        h.m_246336_(Teams.invite(owner, mate).ok() && Teams.accept(mate).ok(),
                "with a mate");
        // The buys run inside try/finally so the team is disbanded even when a check fails.
        // Otherwise the team would outlive this test.
        try {
            // The mate pays with their own coins. Depth moving from 0 to 1 shows the buy went
            // through on a tuner the mate does not own.
            mate.m_150109_().m_36054_(new ItemStack(CoinTier.COPPER.coin(), 10));
            h.m_246336_(t.buy(mate, CompassTunerBlockEntity.Ladder.DEPTH) && t.depth() == 1,
                    "a teammate may buy");
        } finally {
            Teams.disband(owner);
        }

        // Creative buys for nothing
        owner.m_143403_(GameType.CREATIVE);
        // The owner holds no Gold at this point, since Speed level 1 costs 10 Gold. Success can
        // only come from creative mode, which skips payment.
        h.m_246336_(t.buy(owner, CompassTunerBlockEntity.Ladder.SPEED) && t.speed() == 1,
                "free in creative");

        // Nothing can be bought past the top of any ladder
        t.setLevels(6, 6, 7, 4);
        // After setLevels puts every ladder at its top, each ladder is tried in turn. Any buy that
        // succeeds fails the test, and the ladder's name appears in the message.
        for (CompassTunerBlockEntity.Ladder l : CompassTunerBlockEntity.Ladder.values()) {
            h.m_277053_(t.buy(owner, l), "nothing past the top of " + l);
        }

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void only_the_team_mines_a_tuner_and_its_drop_keeps_the_upgrades(GameTestHelper h) {
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer stranger = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos rel = new BlockPos(1, 1, 1);
        BlockPos abs = h.m_177449_(rel);
        CompassTunerBlockEntity t = tuner(h, rel, owner);
        // These four levels, 3, 2, 4 and 1, are what the dropped item must later carry under
        // Across, Depth, Cooldown and Speed.
        t.setLevels(3, 2, 4, 1);
        // The state is read once and reused for every check below. None of them should change the
        // block.
        BlockState state = h.m_177232_(rel);

        // A stranger cannot mine it at all
        h.m_246336_(state.m_60625_(stranger, h.m_177100_(), abs) == 0.0F,
                "a stranger cannot mine it at all");
        // The owner can, and it drops whatever they mine it with, a
        // bare hand too
        h.m_246336_(state.m_60625_(owner, h.m_177100_(), abs) > 0.0F, "the owner can");
        // canHarvestBlock is asked with the owner's empty hand, so the drop cannot depend on which
        // tool is held.
        h.m_246336_(state.canHarvestBlock(h.m_177100_(), abs, owner),
                "and it drops whatever they mine it with, a bare hand too");

        // The server itself refuses a stranger's break
        h.m_277053_(state.m_60734_().onDestroyedByPlayer(state, h.m_177100_(), abs, stranger,
                true, h.m_177100_().m_6425_(abs)), "the server refuses a stranger's break");
        // The block is read again from the level, not from the saved state. This proves the
        // stranger's break left the tuner in place.
        h.m_246336_(h.m_177232_(rel).m_60713_(ModBlocks.COMPASS_TUNER.get()), "and it stays");

        // Explosions, block breaking machines and the Wither cannot break it
        h.m_246336_(state.m_60734_().m_7325_() > 1_000_000.0F, "explosions do not break it");
        // A negative value from this state query is what bedrock gives, and block-breaking
        // machines pass such blocks by.
        h.m_246336_(state.m_60800_(h.m_177100_(), abs) < 0.0F,
                "machines that break blocks pass it by, as bedrock");
        // A Wither is created on the test level only so it can be passed to canEntityDestroy. It
        // is never added to the world.
        WitherBoss wither = EntityType.f_20496_.m_20615_(h.m_177100_());
        h.m_277053_(state.canEntityDestroy(h.m_177100_(), abs, wither), "a Wither cannot break it");

        // The team may take it, and its drop is itself, its four
        // levels kept in it
        ServerPlayer mate = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // A mate is added so mining rights can be checked for a teammate as well as for the owner.
        h.m_246336_(Teams.create(owner, teamName(), ChatFormatting.GOLD).ok()
                        && Teams.invite(owner, mate).ok() && Teams.accept(mate).ok(),
                "a team");
        // The team checks sit in try/finally so the team is disbanded whether they pass or fail.
        try {
            // The mate is checked against the same state as the stranger. Only team membership
            // separates the two results.
            h.m_246336_(state.m_60625_(mate, h.m_177100_(), abs) > 0.0F, "a teammate can mine it");

            // The client knows the owner and the team, so a stranger
            // never gets a crack overlay for it.
            CompoundTag sync = t.m_5995_();
            // The update tag sent to clients must hold an Owner entry and a Team list with exactly
            // one entry. The list is read with NBT tag type 11, an int array. Without this data a
            // client could not know who may mine the block.
            h.m_246336_(sync.m_128403_("Owner")
                            && sync.m_128437_("Team", 11).size() == 1,
                    "clients are told the owner and the team, so a stranger's client shows no cracks");
        } finally {
            Teams.disband(owner);
        }

        // Drops are worked out for the owner holding a tool, on the block state and block entity
        // as they stand. Exactly one stack is expected.
        List<ItemStack> drops = Block.m_49874_(state, h.m_177100_(), abs, t,
                owner, new ItemStack(Items.f_42385_));
        h.m_246336_(drops.size() == 1 && drops.get(0).m_150930_(ModItems.COMPASS_TUNER.get()),
                "it drops itself: " + drops);
        // The levels travel in the item's BlockEntityTag. Each level is read back by name and
        // checked against the 3, 2, 4, 1 set earlier.
        CompoundTag kept = drops.get(0).m_41737_("BlockEntityTag");
        h.m_246336_(kept != null
                        && kept.m_128451_("Across") == 3
                        && kept.m_128451_("Depth") == 2
                        && kept.m_128451_("Cooldown") == 4
                        && kept.m_128451_("Speed") == 1,
                "the drop keeps the four levels: " + kept);

        // Placed again, the drop brings them back
        BlockPos rel2 = new BlockPos(3, 1, 1);
        // The block is placed first at the second spot. The dropped stack is then handed to the
        // item's placement step, so the new entity takes the kept levels from the stack.
        h.m_177252_(rel2, ModBlocks.COMPASS_TUNER.get().m_49966_());
        BlockItem.m_40582_(h.m_177100_(), owner, h.m_177449_(rel2), drops.get(0));
        CompassTunerBlockEntity again = (CompassTunerBlockEntity) h.m_177347_(rel2);
        // Reading all four levels back from the new entity proves the round trip from block to
        // item to block lost nothing.
        h.m_246336_(again.across() == 3 && again.depth() == 2
                        && again.cooldown() == 4 && again.speed() == 1,
                "placed again, the levels come back");

        // Removed with a compass and materials inside, it spills them
        t.getItems().setStackInSlot(0, compass());
        materials(t, 5);
        h.m_177252_(rel, Blocks.f_50016_.m_49966_());
        h.m_177194_(ModItems.TOTEM_COMPASS.get(), rel, 2.0D);
        h.m_177194_(Items.f_42534_, rel, 2.0D);

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_player_may_have_one_tuner_placed(GameTestHelper h) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // The ledger comes from the server, not from the tuner, so placements are counted per
        // player across the whole server.
        TunerLedger ledger = TunerLedger.get(h.m_177100_().m_7654_());
        BlockItem item = (BlockItem) ModItems.COMPASS_TUNER.get();

        BlockPos floorA = h.m_177449_(new BlockPos(1, 0, 1));
        BlockPos floorB = h.m_177449_(new BlockPos(3, 0, 1));
        // Solid blocks at y=0 give each placement something to click on. Clicking the top face of
        // a floor block puts the tuner at y=1 above it.
        h.m_177252_(new BlockPos(1, 0, 1), Blocks.f_50069_.m_49966_());
        h.m_177252_(new BlockPos(3, 0, 1), Blocks.f_50069_.m_49966_());

        // The stack holds two items so the second placement has an item to place. A refusal then
        // comes from the one-tuner rule, not from an empty hand.
        ItemStack stack = new ItemStack(item, 2);
        p.m_21008_(InteractionHand.MAIN_HAND, stack);

        // The first goes down and is counted, the second is refused
        InteractionResult first = item.m_40576_(new BlockPlaceContext(h.m_177100_(), p,
                InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(floorA), Direction.UP, floorA, false)));
        // A successful placement must also add an entry to the ledger under the player's UUID,
        // raising the count from 0 to 1.
        h.m_246336_(first.m_19077_() && ledger.count(p.m_20148_()) == 1,
                "the first goes down and counts");
        // The tuner at (1,1,1) sits above floor A. Placement must make the placing player its
        // owner.
        h.m_246336_(((CompassTunerBlockEntity) h.m_177347_(new BlockPos(1, 1, 1)))
                .isOwner(p), "and is theirs");

        InteractionResult second = item.m_40576_(new BlockPlaceContext(h.m_177100_(), p,
                InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(floorB), Direction.UP, floorB, false)));
        // The second placement aims at floor B while the first tuner still stands, so the ledger
        // count of 1 blocks it.
        h.m_277053_(second.m_19077_(), "a second is refused");
        // The spot above floor B must still be empty after the refused placement.
        h.m_246336_(h.m_177232_(new BlockPos(3, 1, 1)).m_60795_(), "nothing was placed");

        // A mined tuner stops counting
        h.m_177252_(new BlockPos(1, 1, 1), Blocks.f_50016_.m_49966_());
        h.m_246336_(ledger.count(p.m_20148_()) == 0, "mined, it no longer counts");

        // The third placement aims at the same floor B as the refused one. It succeeds only
        // because removing the first tuner brought the count back to 0.
        InteractionResult third = item.m_40576_(new BlockPlaceContext(h.m_177100_(), p,
                InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(floorB), Direction.UP, floorB, false)));
        h.m_246336_(third.m_19077_(), "then another may go down");
        // The third tuner is removed straight away, so the ledger is back to 0 before the
        // stale-entry check below.
        h.m_177252_(new BlockPos(3, 1, 1), Blocks.f_50016_.m_49966_());

        // An entry with no tuner behind it does not count against the
        // player when the level is checked.
        ledger.put(GlobalPos.m_122643_(h.m_177100_().m_46472_(),
                h.m_177449_(new BlockPos(5, 1, 1))), p.m_20148_());
        // count with only the UUID counts raw ledger entries, so the entry added at (5,1,1) gives
        // 1. count with the server also checks the level, finds no tuner at (5,1,1), and gives 0.
        h.m_246336_(ledger.count(p.m_20148_()) == 1
                        && ledger.count(h.m_177100_().m_7654_(), p.m_20148_()) == 0,
                "a lost entry does not block the player");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void tuner_materials_come_from_the_config(GameTestHelper h) {
        // The defaults: lapis and quartz and redstone, 16 apiece.
        List<TunerMaterials.Entry> d = TunerMaterials.entries();
        // Three default entries are expected, each matching one item in order and each asking for
        // 16.
        h.m_246336_(d.size() == 3
                        && d.get(0).matches(new ItemStack(Items.f_42534_))
                        && d.get(1).matches(new ItemStack(Items.f_42692_))
                        && d.get(2).matches(new ItemStack(Items.f_42451_))
                        && d.stream().allMatch(e -> e.count() == 16),
                "16 lapis, 16 quartz, 16 redstone by default");

        // Items and tags are read with their counts, an unknown item
        // leaves an empty place, counts are capped, and only four lines
        // are read.
        List<TunerMaterials.Entry> p = TunerMaterials.parse(List.of(
                "minecraft:diamond 2",
                "#forge:dusts/redstone 8",
                "minecraft:no_such_item 3",
                "minecraft:quartz 99",
                "minecraft:iron_ingot",
                "minecraft:gold_ingot 2"));
        // Six lines are parsed but only the first four become entries. The iron line and the gold
        // line after it are never read here.
        h.m_246336_(p.size() == 4, "only four lines are read: " + p.size());
        // "minecraft:diamond 2" gives an item entry with count 2.
        h.m_246336_(p.get(0).matches(new ItemStack(Items.f_42415_)) && p.get(0).count() == 2,
                "an item and its count");
        // A line starting with # is read as a tag. Its entry has a non-null tag and matches an
        // item in that tag.
        h.m_246336_(p.get(1).tag() != null
                        && p.get(1).matches(new ItemStack(Items.f_42451_)) && p.get(1).count() == 8,
                "a tag");
        // The unknown item leaves a null at index 2 instead of being dropped. Were it removed, the
        // quartz line would move up a slot and every later slot would take the wrong material.
        h.m_246336_(p.get(2) == null,
                "an unknown item keeps its place as an empty slot, so the others keep theirs");
        // The count 99 is cut to 64, the largest count an entry keeps.
        h.m_246336_(p.get(3).matches(new ItemStack(Items.f_42692_)) && p.get(3).count() == 64,
                "counts are kept to 64 at most");
        // A line with only an item id gives a count of 1.
        h.m_246336_(TunerMaterials.parse(List.of("minecraft:iron_ingot"))
                        .get(0).count() == 1,
                "no count means one");

        // One slot per line, in line order, and the unused fourth
        // slot takes nothing.
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // A tuner is placed only here, so its slots can be checked against the default entries.
        CompassTunerBlockEntity t = tuner(h, new BlockPos(1, 1, 1), owner);
        ItemStackHandler items = t.getItems();
        // Slot 0 is the compass slot and refuses a material item.
        h.m_246336_(items.isItemValid(0, compass())
                        && !items.isItemValid(0,
                                new ItemStack(Items.f_42534_)),
                "slot 0 takes a compass only");
        // Slot 1 takes the first material and refuses the second, so a material goes only to its
        // own slot.
        h.m_246336_(items.isItemValid(1,
                        new ItemStack(Items.f_42534_))
                        && !items.isItemValid(1,
                                new ItemStack(Items.f_42692_)),
                "each slot its own material");
        // Slot 3 takes the third material. Slot 4 belongs to the fourth config line, which the
        // defaults leave empty, so it takes nothing.
        h.m_246336_(items.isItemValid(3,
                        new ItemStack(Items.f_42451_))
                        && !items.isItemValid(4,
                                new ItemStack(Items.f_42451_)),
                "the unused fourth slot takes nothing");

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_tune_runs_on_the_clock_and_finishes_with_its_materials(GameTestHelper h) {
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer stranger = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompassTunerBlockEntity t = tuner(h, new BlockPos(1, 1, 1), owner);
        // The levels 2, 1, 3 become the tune's target. Speed 0 sets the two-hour length.
        t.setLevels(2, 1, 3, 0);

        // checkTune reports the first missing need: no compass, then no materials, then no FE.
        // Each is fixed in turn to reach the next.
        h.m_246336_(t.checkTune(owner) == CompassTunerBlockEntity.TuneCheck.NO_COMPASS,
                "no compass yet");
        ItemStack c = compass();
        t.getItems().setStackInSlot(0, c);
        // c is read back from the slot so later checks on the tuned mark look at the stack the
        // tuner holds.
        c = t.getItems().getStackInSlot(0);
        h.m_246336_(t.checkTune(owner) == CompassTunerBlockEntity.TuneCheck.NO_MATERIALS,
                "no materials yet");
        materials(t, 16);
        // Slot 1 is raised to 20 so that 4 should remain once the tune takes its 16.
        t.getItems().setStackInSlot(1, new ItemStack(Items.f_42534_, 20));
        h.m_246336_(t.checkTune(owner) == CompassTunerBlockEntity.TuneCheck.NO_FE, "no FE yet");
        t.putEnergy(100_000);

        // checkTune and startTune both refuse a stranger, so no stranger can start a tune.
        h.m_246336_(t.checkTune(stranger) == CompassTunerBlockEntity.TuneCheck.NOT_ALLOWED
                        && t.startTune(stranger) == CompassTunerBlockEntity.TuneCheck.NOT_ALLOWED,
                "a stranger cannot tune");

        // The start time is a plain number of milliseconds. All later advance calls are offsets
        // from it.
        long t0 = 1_000_000L;
        h.m_246336_(t.startTune(owner, t0) == CompassTunerBlockEntity.TuneCheck.OK && t.isTuning(),
                "TUNE starts it");
        h.m_246336_(t.checkTune(owner) == CompassTunerBlockEntity.TuneCheck.TUNING,
                "and it cannot start twice");
        // With Speed 0 the tune lasts 120 minutes, 7,200,000 ms.
        h.m_246336_(t.tuneMs() == 120 * MIN, "two hours at Tune speed 0");
        // The target is taken from the levels at the moment of TUNE: 2, 1 and 3.
        int[] target = t.target();
        h.m_246336_(target[0] == 2 && target[1] == 1 && target[2] == 3, "it will give 2, 1, 3");

        // FE goes with the clock, not with the ticks. One tick is 50 ms
        // and is paid 100 FE; of a long gap only the first second is
        // paid for.
        int fe = t.energyStored();
        // Advancing 50 ms is one tick and costs 100 FE. Progress must move above zero.
        t.advance(t0 + 50L);
        h.m_246336_(fe - t.energyStored() == 100 && t.progress() > 0.0,
                "one tick takes 100 FE and moves it on");
        fe = t.energyStored();
        // A gap of an hour
        t.advance(t0 + 50L + 60 * MIN);
        h.m_246336_(fe - t.energyStored() == 100 * 20,
                "only the first second of the gap takes FE: "
                        + (fe - t.energyStored()));
        // Progress is 3,600,050 ms of 7,200,000, about 0.500007, inside the 1e-3 allowance around
        // one half.
        h.m_246336_(Math.abs(t.progress() - 60.0 / 120.0) < 1e-3,
                "an hour of two is half: " + t.progress());

        // The targets were decided at the start: moving the levels now
        // does not move this tune
        t.setLevels(5, 5, 5, 0);
        h.m_246336_(t.target()[0] == 2, "the target was fixed at TUNE");

        // With no FE the clock stops
        t.takeEnergy(t.energyStored());
        double before = t.progress();
        t.advance(t0 + 50L + 60 * MIN + 50L);
        h.m_246336_(t.stall() == CompassTunerBlockEntity.Stall.NO_FE && t.progress() == before,
                "no FE, no progress");

        // Finished, and it took 16 each of lapis, quartz and redstone
        t.advance(t0 + 50L + 121 * MIN);
        h.m_277053_(t.isTuning(), "finished");
        // The compass must carry Across 2, Depth 1 and level 3, the fixed target, not the 5, 5, 5
        // set mid-tune, and it must carry the tuned mark.
        h.m_246336_(TotemCompassItem.isTuned(c)
                        && TotemCompassItem.rangeLevel(c, TotemCompassItem.Range.ACROSS) == 2
                        && TotemCompassItem.rangeLevel(c, TotemCompassItem.Range.DEPTH) == 1
                        && TotemCompassItem.level(c) == 3,
                "the compass has 2, 1, 3 and the tuned mark");
        // 16 of each was taken: slot 1 drops from 20 to 4, and slots 2 and 3 drop from 16 to
        // empty.
        h.m_246336_(t.getItems().getStackInSlot(1).m_41613_() == 4
                        && t.getItems().getStackInSlot(2).m_41619_()
                        && t.getItems().getStackInSlot(3).m_41619_(),
                "16 of each taken");

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void tune_speed_and_plasma_shorten_a_tune(GameTestHelper h) {
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompassTunerBlockEntity t = tuner(h, new BlockPos(1, 1, 1), owner);
        // Speed 4 gives a 30-minute tune. Across 1 gives a target above the fresh compass.
        t.setLevels(1, 0, 0, 4);
        t.getItems().setStackInSlot(0, compass());
        materials(t, 16);
        t.putEnergy(100_000);

        // Level 4 is 30 minutes, and plasma raises the FE draw
        h.m_246336_(t.tuneMs() == 30 * MIN, "Tune speed 4: 30 minutes");
        // With plasma at a factor of 3, fePerTick becomes 300, three times the 100 FE a tick drawn
        // without it.
        t.plasmaForTest(500, 3.0);
        h.m_246336_(t.fePerTick() == 300,
                "plasma raises the FE draw with the speed: " + t.fePerTick());

        // At x3, a second of the clock is three seconds of the tune
        long t0 = 5_000_000L;
        t.startTune(owner, t0);
        int fe = t.energyStored();
        // One second at x3 is 20 ticks of 300 FE, 6,000 FE in total. It moves the tune 3 seconds
        // of its 1,800, so progress is 1/600.
        t.advance(t0 + 1_000L);
        h.m_246336_(fe - t.energyStored() == 300 * 20,
                "a second at x3: 20 ticks of 300 FE");
        h.m_246336_(Math.abs(t.progress() - 3.0 / (30 * 60)) < 1e-9,
                "a second counts three times over");

        // At Tune speed 0 the same tune is two hours long
        t.setLevels(1, 0, 0, 0);
        h.m_246336_(t.tuneMs() == 120 * MIN, "at level 0 the same tune is two hours long");
        // Plasma is set again so the FE rate is known to be 300 a tick for the next step.
        t.plasmaForTest(500, 3.0);
        fe = t.energyStored();
        // Only 10 ms pass, a fifth of a 50 ms tick. The charge is prorated: 300 / 5 = 60 FE.
        t.advance(t0 + 1_010L);
        // 10 ms at 300 FE a tick costs 60 FE
        h.m_246336_(fe - t.energyStored() == 60,
                "10 ms takes 60 FE: " + (fe - t.energyStored()));

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void taking_the_compass_out_stops_a_tune_and_a_finished_tune_waits_for_its_materials(GameTestHelper h) {
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompassTunerBlockEntity t = tuner(h, new BlockPos(1, 1, 1), owner);
        t.setLevels(2, 2, 2, 0);
        t.getItems().setStackInSlot(0, compass());
        materials(t, 16);
        t.putEnergy(100_000);
        // Levels 2, 2, 2 at Speed 0 give a 120-minute tune. Advancing to 3,000,000 ms puts it 50
        // minutes in.
        t.startTune(owner, 0L);
        t.advance(3_000_000L);

        // Part way through, the compass comes out: the tune is gone,
        // nothing is spent and nothing is written onto the compass.
        ItemStack out = t.getItems().extractItem(0, 1, false);
        h.m_246336_(!out.m_41619_() && !t.isTuning() && t.progress() == 0.0,
                "taken out: the tune is gone");
        // The 16 in slot 1 are untouched and the compass has no tuned mark. Nothing is charged or
        // written for an unfinished tune.
        h.m_246336_(t.getItems().getStackInSlot(1).m_41613_() == 16
                        && !TotemCompassItem.isTuned(out),
                "and nothing was spent or given");

        // Put back, it starts again from zero
        t.getItems().setStackInSlot(0, out);
        // Started again at 0 ms, the tune runs from the beginning, not from the 50 minutes it had
        // before.
        h.m_246336_(t.startTune(owner, 0L) == CompassTunerBlockEntity.TuneCheck.OK, "started again");

        // The clock runs out with the lapis gone: the tune waits, and
        // finishes once the lapis is back.
        ItemStack lapis = t.getItems().getStackInSlot(1).m_41777_();
        t.getItems().setStackInSlot(1, ItemStack.f_41583_);
        // At 12,000,000 ms, 200 minutes, the 120-minute clock has run out. With slot 1 empty the
        // tune stays open and stalls on NO_MATERIALS.
        t.advance(12_000_000L);
        h.m_246336_(t.isTuning() && t.stall() == CompassTunerBlockEntity.Stall.NO_MATERIALS
                        && !TotemCompassItem.isTuned(
                                t.getItems().getStackInSlot(0)),
                "done but waiting for the lapis");
        t.getItems().setStackInSlot(1, lapis);
        // With the material back, 50 ms more lets the tune finish and write the tuned mark onto
        // the compass.
        t.advance(12_000_050L);
        h.m_246336_(!t.isTuning()
                        && TotemCompassItem.isTuned(
                                t.getItems().getStackInSlot(0)),
                "with it back, it finishes");

        // A compass already at the targets has nothing to tune, and the
        // targets are held to the top levels.
        h.m_246336_(t.checkTune(owner) == CompassTunerBlockEntity.TuneCheck.NOTHING_TO_TUNE,
                "a compass at the tuner's levels has nothing to tune");
        // Levels of 9 are beyond every ladder. targetFor must still cap them at 6, 6 and 7.
        t.setLevels(9, 9, 9, 0);
        int[] capped = t.targetFor(t.getItems().getStackInSlot(0));
        h.m_246336_(capped[0] == 6 && capped[1] == 6 && capped[2] == 7,
                "targets held to 6, 6, 7: " + Arrays.toString(capped));
        // Setting the compass to the capped top, 6, 6, 7, leaves nothing to tune even against
        // tuner levels of 9.
        TotemCompassItem.applyTune(
                t.getItems().getStackInSlot(0), 6, 6, 7);
        h.m_246336_(t.checkTune(owner) == CompassTunerBlockEntity.TuneCheck.NOTHING_TO_TUNE,
                "a compass at the top has nothing to tune");

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void pipes_only_bring_materials_and_take_nothing_out(GameTestHelper h) {
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompassTunerBlockEntity t = tuner(h, new BlockPos(1, 1, 1), owner);

        // From the top
        IItemHandler pipe = t.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).resolve().orElseThrow();
        h.m_246336_(pipe.getSlots() == 4, "the four material slots only");
        // All 10 go in and the returned leftover is empty. Slot 1 inside then holds 10.
        h.m_246336_(pipe.insertItem(0,
                        new ItemStack(Items.f_42534_, 10), false).m_41619_()
                        && t.getItems().getStackInSlot(1).m_41613_() == 10,
                "lapis goes in");
        ItemStack c = compass();
        // The whole compass comes back as leftover, count 1, and inner slot 0 stays empty.
        h.m_246336_(pipe.insertItem(1, c, false).m_41613_() == 1
                        && t.getItems().getStackInSlot(0).m_41619_(),
                "a compass does not");
        // Extracting returns nothing and slot 1 still holds 10, so pipes cannot pull materials
        // out.
        h.m_246336_(pipe.extractItem(0, 5, false).m_41619_()
                        && t.getItems().getStackInSlot(1).m_41613_() == 10,
                "nothing comes out");

        // FE from any side
        IEnergyStorage energy = t.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).resolve().orElseThrow();
        h.m_246336_(energy.receiveEnergy(5000, false) == 5000 && t.energyStored() == 5000,
                "FE goes in from any side");
        // extractEnergy gives 0, so stored FE can only be spent by the tuner itself.
        h.m_246336_(energy.extractEnergy(1000, false) == 0, "and does not come out");

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void an_old_upgraded_compass_hands_its_upgrades_to_a_tuner_once(GameTestHelper h) {
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompassTunerBlockEntity t = tuner(h, new BlockPos(1, 1, 1), owner);
        // The tuner's levels, 2, 4, 1, are set so the compass is higher on Across and Cooldown and
        // lower on Depth.
        t.setLevels(2, 4, 1, 0);

        // An old compass: upgraded, no tuned mark
        ItemStack old = compass();
        // The three tag keys are written straight onto the stack. A compass upgraded this way,
        // without the tuned mark, counts as upgraded before the tuner.
        old.m_41784_().m_128405_("RangeAcross", 4);
        old.m_41784_().m_128405_("RangeDepth", 2);
        old.m_41784_().m_128405_("CooldownLevel", 3);
        h.m_246336_(TotemCompassItem.upgradedBeforeTuner(old), "an old upgraded compass");
        h.m_277053_(TotemCompassItem.upgradedBeforeTuner(compass()), "a new compass is not");

        // The tuner keeps the highest of each, and the compass keeps
        // its own too.
        t.getItems().setStackInSlot(0, old);
        ItemStack in = t.getItems().getStackInSlot(0);
        // Each ladder takes the higher value: Across max(2, 4) = 4, Depth max(4, 2) = 4, Cooldown
        // max(1, 3) = 3. Speed stays 0 because the compass has no speed.
        h.m_246336_(t.across() == 4 && t.depth() == 4 && t.cooldown() == 3 && t.speed() == 0,
                "the tuner keeps the higher of each: 4, 4, 3");
        // handover reports the compass's own values, 4, 2, 3, not the merged tuner levels.
        int[] hand = t.handover();
        h.m_246336_(hand != null && hand[0] == 4 && hand[1] == 2 && hand[2] == 3,
                "and says what came over");
        // The stack read back from the slot keeps Across 4 and level 3 and now has the tuned mark.
        h.m_246336_(TotemCompassItem.isTuned(in)
                        && TotemCompassItem.rangeLevel(in, TotemCompassItem.Range.ACROSS) == 4
                        && TotemCompassItem.level(in) == 3,
                "the compass keeps its levels and counts as tuned");

        // And it never hands over twice
        h.m_277053_(TotemCompassItem.upgradedBeforeTuner(in), "so it never hands over again");

        // A second tuner gets nothing from it
        ItemStack again = t.getItems().extractItem(0, 1, false);
        // The second tuner starts at level 0. Its Across staying 0 and a null handover prove the
        // compass gave nothing again.
        CompassTunerBlockEntity other = tuner(h, new BlockPos(3, 1, 1), owner);
        other.getItems().setStackInSlot(0, again);
        h.m_246336_(other.across() == 0 && other.handover() == null,
                "a second tuner gets nothing from it");

        // A lower one changes nothing, and has used its one handover
        ItemStack small = compass();
        // Only RangeAcross is set, at 1, which is lower than any of the big tuner's levels.
        small.m_41784_().m_128405_("RangeAcross", 1);
        CompassTunerBlockEntity big = tuner(h, new BlockPos(5, 1, 1), owner);
        big.setLevels(5, 5, 5, 0);
        // The big tuner keeps Across 5. The small compass still loses its upgraded-before-tuner
        // status, so its single handover is used up.
        big.getItems().setStackInSlot(0, small);
        h.m_246336_(big.across() == 5
                        && !TotemCompassItem.upgradedBeforeTuner(
                                big.getItems().getStackInSlot(0)),
                "a lower old compass changes nothing, and has used its one handover");

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_tuner_screen_buys_and_tunes_for_the_team_only(GameTestHelper h) {
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer stranger = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos rel = new BlockPos(1, 1, 1);
        CompassTunerBlockEntity t = tuner(h, rel, owner);
        // Both players stand one block above the tuner's centre. Only ownership separates the two
        // menus' results, not distance.
        Vec3 at = Vec3.m_82512_(h.m_177449_(rel));
        owner.m_6034_(at.f_82479_, at.f_82480_ + 1.0D, at.f_82481_);
        stranger.m_6034_(at.f_82479_, at.f_82480_ + 1.0D, at.f_82481_);

        // Two menus on the same tuner, one per player, each opened with the player's own
        // inventory.
        CompassTunerMenu menu = new CompassTunerMenu(1, owner.m_150109_(), t);
        CompassTunerMenu theirs = new CompassTunerMenu(2, stranger.m_150109_(), t);
        h.m_246336_(menu.m_6875_(owner) && !theirs.m_6875_(stranger),
                "the owner may keep it open, a stranger may not");

        // The + key buys a level
        owner.m_150109_().m_36054_(new ItemStack(CoinTier.GOLD.coin(), 10));
        // The button id is the ladder's ordinal. Pressing Speed with 10 Gold buys level 1, at 10
        // Gold, and the menu reports the new level.
        h.m_246336_(menu.m_6366_(owner, CompassTunerBlockEntity.Ladder.SPEED.ordinal()) && t.speed() == 1
                        && menu.level(CompassTunerBlockEntity.Ladder.SPEED) == 1,
                "+ on Tune speed buys it");
        // With no compass in slot 0 the menu reports NO_COMPASS, the same answer checkTune gives.
        h.m_246336_(menu.check() == CompassTunerBlockEntity.TuneCheck.NO_COMPASS,
                "the screen knows why TUNE cannot start");

        // Everything a tune needs
        t.getItems().setStackInSlot(0, compass());
        // setLevels sets Speed to 1, the value just bought, and Across to 1 so the fresh compass
        // has something to be tuned to.
        t.setLevels(1, 0, 0, 1);
        materials(t, 16);
        t.putEnergy(100_000);

        // The stranger is given coins so that refused presses come from ownership, not from
        // payment.
        stranger.m_150109_().m_36054_(new ItemStack(CoinTier.COPPER.coin(), 10));
        // Both presses must fail. The || would turn the check false if either the TUNE press or
        // the press with id 0 went through.
        h.m_277053_(theirs.m_6366_(stranger, CompassTunerMenu.BTN_TUNE) || theirs.m_6366_(stranger, 0),
                "a stranger's keys do nothing");

        // The owner's TUNE press must start the tune, and the menu's tuning flag must agree with
        // the tuner.
        h.m_246336_(menu.m_6366_(owner, CompassTunerMenu.BTN_TUNE) && t.isTuning() && menu.tuning(),
                "TUNE starts a tune");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_tuner_saves_its_owner_levels_and_tune(GameTestHelper h) {
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        CompassTunerBlockEntity t = tuner(h, new BlockPos(1, 1, 1), owner);
        // Speed 2 makes a 60-minute tune. Advancing 20 minutes leaves it about a third done when
        // saved.
        t.setLevels(3, 2, 1, 2);
        t.getItems().setStackInSlot(0, compass());
        materials(t, 16);
        t.putEnergy(50_000);
        t.startTune(owner, 0L);
        t.advance(20 * MIN);

        // The full save tag is loaded into a fresh entity at the same position and state, so only
        // what the tag holds can come back.
        CompoundTag tag = t.m_187482_();
        CompassTunerBlockEntity copy = new CompassTunerBlockEntity(t.m_58899_(), t.m_58900_());
        copy.m_142466_(tag);
        // The owner is compared by UUID, with the four levels 3, 2, 1, 2.
        h.m_246336_(copy.getOwner().equals(owner.m_20148_()) && copy.across() == 3
                        && copy.depth() == 2 && copy.cooldown() == 1 && copy.speed() == 2,
                "owner and levels");
        // Progress must match within 1e-12 and the target must come back, so the running tune
        // resumes where it stopped.
        h.m_246336_(copy.isTuning() && Math.abs(copy.progress() - t.progress()) < 1e-12
                        && copy.target()[0] == 3,
                "and the running tune");
        // Stored FE and the slot contents must survive too. Slot 2 still holds the 16 put in
        // before the tune.
        h.m_246336_(copy.energyStored() == t.energyStored()
                        && copy.getItems().getStackInSlot(2).m_41613_() == 16,
                "FE and slots");
        h.m_177412_();
    }
}
