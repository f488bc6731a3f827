package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.api.BspPlayers;
import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.event.TotemRestrictionHandler;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.ShatterTotemItemEntity;
import com.tortavik.bsp_core.totem.TotemDimensions;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemOwner;
import com.tortavik.bsp_core.totem.TotemPlacer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The one world a Shatter Totem can never stand in: a Compact Machines room.
 * These tests stand a fake world in for it (see {@link TotemDimensions}), except
 * the one that loads the real dimension when the mod is present.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class CompactRoomGameTests {

    /**
     * Shared by all four annotations, so the tests run together in one batch and rely on each
     * other's finally blocks to start from a clean world.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "compact_rooms";

    /** What Compact Machines itself calls the rooms. */
    private static final ResourceLocation ROOMS =
            ResourceLocation.m_135820_("compactmachines:compact_world");

    /** A totem without a block, with an owner and an id. */
    private static ItemStack totem(UUID owner, String ownerName) {
        // Owner first, then an id; every count and ledger lookup below is keyed by
        // TotemIdentity.id of the result, so a stack without an id could never be tracked.
        ItemStack stack = new ItemStack(ModItems.SHATTER_TOTEM.get());
        new TotemOwner(owner, ownerName).applyTo(stack);
        TotemIdentity.ensure(stack);
        return stack;
    }

    /** Stand a fake room in for the real dimension for the duration of the body. */
    private static void asRoom(GameTestHelper h, Runnable body) {
        // The finally runs even when a check inside the body throws, so a failed test cannot leave
        // the test level marked as a room for the rest of the batch.
        try {
            TotemDimensions.standInForTests(h.m_177100_().m_46472_().m_135782_());
            body.run();
        } finally {
            TotemDimensions.clearStandIns();
        }
    }

    /** Empty the world again: totem blocks lose their owner and are removed, lying totems are destroyed. */
    private static void clearWorld(ServerLevel level, List<BlockPos> blocks,
            List<ShatterTotemItemEntity> ground) {
        for (BlockPos pos : blocks) {
            // The owner is cleared before the block goes, and only a position still holding the
            // totem block is replaced, so positions a test already emptied are left untouched.
            if (level.m_7702_(pos) instanceof ShatterTotemBlockEntity be) be.setOwner(null);
            if (level.m_8055_(pos).m_60713_(ModBlocks.SHATTER_TOTEM.get())) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // Entities already removed by a tick or a sweep are skipped; an empty list, as the sweep
        // test passes, makes this loop do nothing.
        for (ShatterTotemItemEntity e : ground) if (!e.m_213877_()) e.destroy();
    }

    /** How many unspent copies of the totem are waiting for this player. */
    private static int waiting(SeasonData season, UUID player, UUID id) {
        // A player with no queue counts as zero through the empty default. Spent copies and other
        // ids are skipped, so a queue holding one spent and one unspent copy of the id gives 1.
        int found = 0;
        for (ItemStack s : season.pendingItems.getOrDefault(player, List.of())) {
            if (id.equals(TotemIdentity.id(s)) && !TotemIdentity.isSpent(s)) found++;
        }
        return found;
    }

    /** How many unspent copies of the totem this player holds. */
    private static int held(ServerPlayer player, UUID id) {
        // Counts matching slots, not item counts: one slot holding several matching items still
        // adds only 1, so a result of 1 means one slot carries the live copy.
        int found = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_150930_(ModItems.SHATTER_TOTEM.get()) && !TotemIdentity.isSpent(s)
                    && id.equals(TotemIdentity.id(s))) found++;
        }
        return found;
    }

    // ---- The rooms are never allowed, whatever the config says ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_compact_machines_room_is_never_allowed_whatever_the_config_says(GameTestHelper h) {
        // The rooms are listed and still refused; the overworld entry keeps working.
        List<String> before = new ArrayList<>(BSPConfig.ALLOWED_DIMENSIONS.get());
        // The original list was copied beforehand and is written back in finally, so other tests
        // see the config unchanged even when a check here fails.
        try {
            List<String> listed = new ArrayList<>(before);
            // Two spellings of the same id, one padded with spaces; the ignored() check below
            // expects both back as the same trimmed string, which shows entries are trimmed before
            // matching.
            listed.add(" compactmachines:compact_world ");
            listed.add(ROOMS.toString());
            BSPConfig.ALLOWED_DIMENSIONS.set(listed);

            // Refused through both BSPConfig and BspPlayers, while the overworld check beside them
            // shows the edited list still works for ordinary entries.
            h.m_277053_(BSPConfig.isDimensionAllowed(ROOMS),
                    "rooms are refused although the config lists them");
            h.m_277053_(BspPlayers.isDimensionAllowed(ROOMS),
                    "and through the api");
            h.m_246336_(BSPConfig.isDimensionAllowed(Level.f_46428_.m_135782_()),
                    "the Overworld is still allowed");

            // Both spellings are found to warn about.
            h.m_246336_(TotemDimensions.ignored(listed).equals(
                            List.of("compactmachines:compact_world", "compactmachines:compact_world")),
                    "both spellings are found to warn about: " + TotemDimensions.ignored(listed));
            // The three vanilla dimensions produce an empty list, so a default config triggers no
            // warning.
            h.m_246336_(TotemDimensions.ignored(List.of(
                                    "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"))
                            .isEmpty(),
                    "the default list has nothing to warn about");
            h.m_246336_(TotemDimensions.ignoredWarning("compactmachines:compact_world")
                            .contains("cannot be switched off"),
                    "the warning says why");

            // A room gets its own refusal message.
            h.m_246336_(TotemDimensions.refusalKey(ROOMS)
                            .equals("message.bsp_core.shatter_totem.room_blocked"),
                    "a room has its own line");
            // Only a room id gets room_blocked; any other unlisted world, here a twilight forest
            // id, falls back to dimension_blocked.
            h.m_246336_(TotemDimensions.refusalKey(
                                    ResourceLocation.m_135820_("twilightforest:twilight_forest"))
                            .equals("message.bsp_core.shatter_totem.dimension_blocked"),
                    "another unlisted world keeps the plain line");
            // A different path under the same namespace must not be treated as a room, so the
            // match is on the whole id rather than its namespace.
            h.m_277053_(TotemDimensions.never(
                            ResourceLocation.m_135820_("compactmachines:other")),
                    "matched by the exact id");

            // From the first second after a start, and on a network at the latest 2 minutes later.
            h.m_246336_(TotemDimensions.readyToSweep(false, 20)
                            && !TotemDimensions.readyToSweep(false, 19),
                    "a second after the start");
            // Counts are ticks at 20 per second: without a network, 20 ticks is ready and 19 is
            // not. With a network, 20 * 60 = 1200 ticks (one minute) is not yet ready, while 20 *
            // 120 = 2400 ticks (two minutes) is, capping the wait.
            h.m_277053_(TotemDimensions.readyToSweep(true, 20 * 60),
                    "a network server waits for its database");
            h.m_246336_(TotemDimensions.readyToSweep(true, 20 * 120),
                    "two minutes at most");
        } finally {
            // Restored after every check, before the helper call that ends the test.
            BSPConfig.ALLOWED_DIMENSIONS.set(before);
        }
        h.m_177412_();
    }

    // ---- In a room a totem is never placed, dropped or left lying ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void in_a_room_a_totem_is_never_placed_dropped_or_left_lying(GameTestHelper h) {
        // The ledger and season data are fetched from the server, so they are the same objects
        // that TotemDimensions and AdminService write to.
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        TotemLedger ledger = TotemLedger.get(server);
        SeasonData season = SeasonData.get(server);

        // Relative to the test structure; stand below is the absolute position of the block above
        // this floor.
        BlockPos floor = new BlockPos(2, 1, 2);
        h.m_177245_(floor, Blocks.f_50069_);

        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID who = player.m_20148_();
        BlockPos stand = h.m_177449_(floor.m_7494_());
        player.m_6034_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5);

        ItemStack totem = totem(who, "Rowan");
        UUID id = TotemIdentity.id(totem);
        // Holds every ground entity this test spawns, so clearWorld can destroy any that are still
        // there if a check fails partway.
        List<ShatterTotemItemEntity> left = new ArrayList<>();

        try {
            asRoom(h, () -> {
                h.m_277053_(BSPConfig.isDimensionAllowed(level.m_46472_().m_135782_()),
                        "the room is not allowed");
                // Only a copy is passed, so the original stack and its id stay available for the
                // later checks.
                h.m_277053_(TotemPlacer.place(level, stand, totem.m_41777_()),
                        "nothing places a totem in a room");
                h.m_177341_(ModBlocks.SHATTER_TOTEM.get(), floor.m_7494_());

                // Dropping does not work.
                player.m_150109_().m_6836_(0, totem.m_41777_());
                // The event is handed straight to TotemRestrictionHandler.onToss, without going
                // through an event bus. The check needs both a cancelled event and one held copy
                // afterwards.
                ItemEntity tossed = new ItemEntity(level,
                        stand.m_123341_(), stand.m_123342_(), stand.m_123343_(),
                        player.m_150109_().m_7407_(0, 1));
                ItemTossEvent toss = new ItemTossEvent(tossed, player);
                TotemRestrictionHandler.onToss(toss);
                h.m_246336_(toss.isCanceled() && held(player, id) == 1,
                        "a totem cannot be dropped in a room, and holding it is fine");

                // A remembered spot in a room is not used as a target.
                PlayerPersistent.setLastMainPosition(player, level.m_46472_(), stand);
                // A remembered position inside the room must not come back as a target; the check
                // fails only when the target is this very level at stand.
                TotemPlacer.Target target = TotemPlacer.safeTargetFor(player);
                h.m_277053_(target.level() == level && target.pos().equals(stand),
                        "the remembered spot in a room is skipped: " + target.pos());
                player.m_150109_().m_6211_();

                // A totem lying in a room is handed on once the start is past.
                ShatterTotemItemEntity ground = new ShatterTotemItemEntity(level,
                        stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5,
                        totem.m_41777_());
                // Added to left before spawning, so cleanup covers it even if spawning or ticking
                // fails.
                left.add(ground);
                level.m_7967_(ground);
                // The first tick runs inside the just-started window and must leave the entity in
                // place. The flag is reset in finally so that later ticks see normal state.
                TotemDimensions.justStartedForTests(true);
                try {
                    ground.m_8119_();
                } finally {
                    TotemDimensions.justStartedForTests(false);
                }
                h.m_277053_(ground.m_213877_(),
                        "just after a start the ground totem waits");
                // Second tick outside the window: the entity should now be gone, with one copy
                // queued for its owner and the ledger sighting naming the owner as holder.
                ground.m_8119_();
                h.m_246336_(ground.m_213877_(),
                        "the ground totem is gone from the room");
                h.m_246336_(waiting(season, who, id) == 1,
                        "it waits for its owner, who is away");
                // Checked for null before where() and holder() are read, so a missing sighting
                // fails the check instead of throwing.
                TotemLedger.Sighting s1 = ledger.sighting(id);
                h.m_246336_(s1 != null && s1.where() == 3
                        && who.equals(s1.holder()),
                        "counted in transit, never lost: " + s1);

                // No totem block was left standing.
                h.m_177341_(ModBlocks.SHATTER_TOTEM.get(), floor.m_7494_());
            });

            // Runs outside asRoom, as at a login: the queued copy moves into the inventory, so
            // held becomes 1, waiting 0, and the sighting changes to the held value.
            AdminService.handOverOwed(player);
            h.m_246336_(held(player, id) == 1 && waiting(season, who, id) == 0,
                    "given back at the next login");
            TotemLedger.Sighting s = ledger.sighting(id);
            h.m_246336_(s != null && s.where() == 0
                    && who.equals(s.holder()), "held again: " + s);
        } finally {
            // Leave nothing behind for the other tests.
            clearWorld(level, List.of(stand), left);
            player.m_150109_().m_6211_();
            season.pendingItems.remove(who);
            ledger.forget(id);
        }
        h.m_177412_();
    }

    // ---- Start-up sweeps ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_totem_standing_in_a_room_goes_back_to_its_owner_and_a_stale_copy_is_just_removed(
            GameTestHelper h) {
        // Four positions cover the live case, the stale case, the sweep case and an ownerless
        // block.
        ServerLevel level = h.m_177100_();
        MinecraftServer server = level.m_7654_();
        TotemLedger ledger = TotemLedger.get(server);
        SeasonData season = SeasonData.get(server);
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID who = player.m_20148_();

        BlockPos live = new BlockPos(2, 1, 2);   // holds the owner's live totem
        BlockPos stale = new BlockPos(4, 1, 2);  // holds an old copy of a handed-on totem
        BlockPos swept = new BlockPos(2, 1, 4);  // must be picked up by the sweep
        BlockPos bare = new BlockPos(4, 1, 4);   // a totem block set without an item

        // Three stacks for the same owner; each id is tracked on its own through placement,
        // removal and handing back.
        ItemStack first = totem(who, "Rowan");
        ItemStack second = totem(who, "Rowan");
        ItemStack third = totem(who, "Rowan");
        UUID a = TotemIdentity.id(first);
        UUID b = TotemIdentity.id(second);
        UUID c = TotemIdentity.id(third);

        // These placements run before asRoom, so the level is not yet a room and TotemPlacer.place
        // is expected to succeed here, while the same call is refused inside.
        try {
            // Placed outside of a room first.
            h.m_246336_(TotemPlacer.place(level, h.m_177449_(live), first.m_41777_()),
                    "placed outside a room");
            h.m_246336_(TotemPlacer.place(level, h.m_177449_(stale), second.m_41777_()),
                    "placed outside a room");
            h.m_246336_(TotemPlacer.place(level, h.m_177449_(swept), third.m_41777_()),
                    "placed outside a room");
            // `b` was handed on while the stale block stood somewhere else.
            ledger.reissue(b, level.m_46467_());

            // A bare totem block without an owner or an id.
            h.m_177245_(bare, ModBlocks.SHATTER_TOTEM.get());

            // By now b has been reissued at the current game time in the ledger, which makes the
            // block at stale an outdated copy of a totem already handed on.
            asRoom(h, () -> {
                // Just after a start, nothing is handed on yet.
                TotemDimensions.justStartedForTests(true);
                // The tick runs inside the just-started window, so the live block must still stand
                // afterwards with nothing queued for a.
                try {
                    ((ShatterTotemBlockEntity) h.m_177347_(live)).serverTick(level);
                } finally {
                    TotemDimensions.justStartedForTests(false);
                }
                h.m_177208_(ModBlocks.SHATTER_TOTEM.get(), live);
                h.m_246336_(waiting(season, who, a) == 0, "nothing handed on just after a start");

                // A bare block gives nothing back.
                ItemStack bareTotem = ShatterTotemBlock.toItemStack(level, h.m_177449_(bare));
                // A block set without an item yields a stack with no owner or id, so leave has
                // nothing to hand on and returns null.
                h.m_246336_(TotemDimensions.leave(server, bareTotem, level.m_46472_().m_135782_(),
                                h.m_177449_(bare)) == null,
                        "a bare block gives nothing");
                h.m_277053_(((ShatterTotemBlockEntity) h.m_177347_(bare)).leaveForbiddenDimension(level),
                        "nothing handed on");
                h.m_177341_(ModBlocks.SHATTER_TOTEM.get(), bare);

                // A totem standing in a room is the owner's: after the start it goes back.
                ((ShatterTotemBlockEntity) h.m_177347_(live)).serverTick(level);
                h.m_177341_(ModBlocks.SHATTER_TOTEM.get(), live);
                h.m_246336_(waiting(season, who, a) == 1,
                        "the live totem waits for its owner");
                TotemLedger.Sighting s = ledger.sighting(a);
                h.m_246336_(s != null && s.where() == 3,
                        "in transit, not lost from its place: " + s);

                // A copy of an already handed-on totem is just removed and gives nothing back.
                ((ShatterTotemBlockEntity) h.m_177347_(stale)).serverTick(level);
                h.m_177341_(ModBlocks.SHATTER_TOTEM.get(), stale);
                h.m_246336_(waiting(season, who, b) == 0, "a stale copy gives nothing back");

                // The sweep finds the totem standing in the room.
                GlobalPos at = GlobalPos.m_122643_(level.m_46472_(), h.m_177449_(swept));
                ShatterTotemBlockEntity sweptEntity =
                        (ShatterTotemBlockEntity) h.m_177347_(swept);
                // at::equals limits the sweep to this single position, so the other blocks in the
                // structure cannot change the count of 1.
                h.m_246336_(TotemDimensions.sweep(server, at::equals) == 1,
                        "the sweep finds the totem standing in a room");
                h.m_177341_(ModBlocks.SHATTER_TOTEM.get(), swept);
                h.m_246336_(waiting(season, who, c) == 1,
                        "the swept totem waits for its owner");
                h.m_277053_(ledger.placedFor(who).contains(at),
                        "and it is no longer counted as placed");

                // A late onLoad of the removed totem must not record it again; a second sweep finds nothing.
                sweptEntity.onLoad();
                h.m_277053_(ledger.placedFor(who).contains(at),
                        "a late onLoad of the removed totem records nothing");
                h.m_246336_(TotemDimensions.sweep(server, at::equals) == 0,
                        "a second sweep finds nothing");
            });

            // a and c come back while b does not, since the stale copy queued nothing.
            AdminService.handOverOwed(player);
            h.m_246336_(held(player, a) == 1 && held(player, c) == 1 && held(player, b) == 0,
                    "both live totems are back with their owner");
        } finally {
            // All four positions, with no ground entities; clearWorld skips any position whose
            // totem block is already gone.
            clearWorld(level, List.of(h.m_177449_(live), h.m_177449_(stale),
                    h.m_177449_(swept), h.m_177449_(bare)), List.of());
            player.m_150109_().m_6211_();
            season.pendingItems.remove(who);
            ledger.forget(a); ledger.forget(b); ledger.forget(c);
        }
        h.m_177412_();
    }

    // ---- Only when Compact Machines is loaded ----

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void in_the_real_compact_machines_dimension_a_totem_never_stands_or_lies(GameTestHelper h) {
        // The level is looked up by the ROOMS key. A null result means the server has no such
        // dimension, and the test logs the fact and ends early without checks.
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerLevel rooms = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ROOMS));
        if (rooms == null) {
            // Not loaded: skip this test.
            BSPCore.LOGGER.info("GameTest: Compact Machines is not loaded (run with -PwithCm="
                    + "<the pack's mods folder>); the real-dimension test is skipped");
            h.m_177412_();
            return;
        }

        TotemLedger ledger = TotemLedger.get(server);
        SeasonData season = SeasonData.get(server);
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID who = player.m_20148_();

        // Fixed absolute coordinates inside the real rooms level, not relative to the test
        // structure, so cleanup below resets them by hand.
        BlockPos floor = new BlockPos(-30000, 20, -30000);
        BlockPos spot = floor.m_7494_();
        BlockPos lying = spot.m_122029_();
        ItemStack first = totem(who, "Rowan");
        ItemStack second = totem(who, "Rowan");
        UUID a = TotemIdentity.id(first);
        UUID b = TotemIdentity.id(second);

        List<String> before = new ArrayList<>(BSPConfig.ALLOWED_DIMENSIONS.get());
        List<ShatterTotemItemEntity> left = new ArrayList<>();
        try {
            // The rooms are listed -- the gate must hold anyway.
            List<String> listed = new ArrayList<>(before);
            listed.add(ROOMS.toString());
            // Listing the rooms in the config must still leave them refused.
            BSPConfig.ALLOWED_DIMENSIONS.set(listed);

            rooms.m_46865_(floor);
            rooms.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
            rooms.m_7731_(lying.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            h.m_277053_(BSPConfig.isDimensionAllowed(ROOMS), "listed, and still refused");

            // Nothing is placed, and a totem set by a command stands there for now only.
            h.m_277053_(TotemPlacer.place(rooms, spot, first.m_41777_()),
                    "nothing places a totem in the real rooms dimension");
            h.m_246336_(rooms.m_8055_(spot).m_60795_(), "nothing stands there");

            // The block is set directly, bypassing TotemPlacer. loadFromStack then gives it
            // first's owner and id, which is what lets the sweep queue it for the owner.
            rooms.m_7731_(spot, ModBlocks.SHATTER_TOTEM.get().m_49966_(), 3);
            h.m_246336_(rooms.m_7702_(spot) instanceof ShatterTotemBlockEntity,
                    "a totem set by a command stands there for now");
            ((ShatterTotemBlockEntity) rooms.m_7702_(spot)).loadFromStack(first.m_41777_());
            GlobalPos at = GlobalPos.m_122643_(rooms.m_46472_(), spot);
            h.m_246336_(TotemDimensions.sweep(server, at::equals) == 1,
                    "the sweep finds it in the real dimension");
            h.m_246336_(rooms.m_8055_(spot).m_60795_() && waiting(season, who, a) == 1,
                    "removed and waiting for its owner");

            // A totem lying in the room is handed to its owner.
            ShatterTotemItemEntity ground = new ShatterTotemItemEntity(rooms,
                    lying.m_123341_() + 0.5, lying.m_123342_(), lying.m_123343_() + 0.5,
                    second.m_41777_());
            left.add(ground);
            rooms.m_7967_(ground);
            // A single tick is enough, since no just-started window is simulated in this test.
            ground.m_8119_();
            h.m_246336_(ground.m_213877_() && waiting(season, who, b) == 1,
                    "the ground totem goes to its owner");

            // Both ids come back at handover: one from the sweep, one from the ground tick.
            AdminService.handOverOwed(player);
            h.m_246336_(held(player, a) == 1 && held(player, b) == 1,
                    "both given back at the next login");
        } finally {
            // Restores the config, then clears the totem position, the floor and the support
            // block, so the real dimension keeps no blocks from the test.
            BSPConfig.ALLOWED_DIMENSIONS.set(before);
            clearWorld(rooms, List.of(spot), left);
            rooms.m_7731_(floor, Blocks.f_50016_.m_49966_(), 3);
            rooms.m_7731_(lying.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
            player.m_150109_().m_6211_();
            season.pendingItems.remove(who);
            ledger.forget(a); ledger.forget(b);
        }
        h.m_177412_();
    }
}
