/*
 * Game tests for mob powers. These are buff levels a totem projector takes straight from fed
 * plasma instead of from its chosen channels, and the tests check how those powers act on players,
 * dropped items, natural spawns, pearl and chorus teleports and player visibility. Most tests go
 * through withProjector, which feeds the projector each tick until it turns active, runs the test
 * body once, then removes it and ends the test. The rest drive a plasma store, a tank or a
 * projector base directly to check that mob plasma is kept by amount, per buff and level, beside
 * plain plasma. The outsider test changes server-wide new-player protection and puts it back in a
 * finally block. The spawn and teleport tests post Forge events on the global bus and read their
 * result.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspWarpWard;
import com.tortavik.bsp_core.chamber.MobPowerEffects;
import com.tortavik.bsp_core.chamber.Wireframe;
import com.tortavik.bsp_core.plasma.MobPlasma;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.PlasmaStore;
import com.tortavik.bsp_core.plasma.ProjectorBaseBlockEntity;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.tank.TankPortBlockEntity;
import com.tortavik.bsp_core.totem.NewPlayerProtection;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the template prefix turned off, each test's template name is used as written, so every test
 * here loads the shared "empty" structure.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class MobPowerGameTests {
    private static final String EMPTY = "empty";
    /**
     * Tests in one batch run together; the tests that name a batch of their own run apart from
     * this shared one and from each other.
     */
    private static final String BATCH = "mob_powers";
    /**
     * A relative position inside the test structure. The reach checks below are measured from it,
     * and the base tests place a projector base on the block under it.
     */
    private static final BlockPos PROJECTOR = new BlockPos(12, 2, 12);

    /**
     * Takes alternating Buff and Integer arguments and builds a level array indexed by Buff
     * ordinal, with every unnamed buff at 0; offered(GROWTH, 2, HASTE, 3) puts 2 at GROWTH's slot
     * and 3 at HASTE's. A later pair for the same buff overwrites an earlier one; an odd count
     * runs past the end of the arguments, and a wrong type fails the casts.
     */
    private static int[] offered(Object... buffLevel) {
        int[] o = new int[TotemUpgrades.Buff.values().length];
        for (int i = 0; i < buffLevel.length; i += 2)
            o[((TotemUpgrades.Buff) buffLevel[i]).ordinal()] = (int) buffLevel[i + 1];
        return o;
    }

    /**
     * Places a totem projector at PROJECTOR and registers a check that repeats each tick. Each
     * pass feeds the projector exactly what need() asks for, from the block under it, with the
     * given offered levels and access, and powers it. Once isActive() holds, the body runs and the
     * test ends; if the projector never turns active, the test runs into its timeout.
     */
    private static void withProjector(GameTestHelper h, int[] offered, PlasmaAccess access,
                                      Consumer<TotemProjectorBlockEntity> then) {
        h.m_177245_(PROJECTOR, ModBlocks.TOTEM_PROJECTOR.get());
        // A one-element array so the lambda can change it; it keeps the body from running a second
        // time if the repeating check is called again after it first passed.
        boolean[] done = {false};
        h.m_177423_(() -> {
            if (done[0]) return;
            var p = (TotemProjectorBlockEntity) h.m_177347_(PROJECTOR);
            BlockPos below = h.m_177449_(PROJECTOR.m_7495_());
            // Feeding need() each tick, rather than one large amount once, matches whatever the
            // projector asks for on that tick.
            p.feed(below, offered, 0, p.need(), access, null);
            p.power(true);
            if (p.isActive()) {
                done[0] = true;
                then.accept(p);
                // The projector is removed before success, so it stops acting on the level once
                // its body has run.
                h.m_177245_(PROJECTOR, net.minecraft.world.level.block.Blocks.f_50016_);
                h.m_177412_();
            }
        });
    }

    /**
     * Creates a survival mock player and moves it to the centre of the given relative block: the
     * absolute x and z get +0.5, and y stays at the block's base.
     */
    private static ServerPlayer playerAt(GameTestHelper h, BlockPos rel) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos at = h.m_177449_(rel);
        p.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        return p;
    }

    // A mob power takes no channel: both channels stay free for chosen powers,
    // and the offered levels are saved with the projector.

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void mob_powers_arrive_without_a_channel(GameTestHelper h) {
        // Five buffs are offered. Growth, Haste and Tide are expected to take effect straight from
        // the offer. Fortify and Healing, offered at 1, are expected to stay at level 0 with
        // nothing chosen, so the offer alone does not fill a channel for them.
        withProjector(h, offered(TotemUpgrades.Buff.GROWTH, 2,
                        TotemUpgrades.Buff.HASTE, 3, TotemUpgrades.Buff.TIDE, 1,
                        TotemUpgrades.Buff.FORTIFY, 1, TotemUpgrades.Buff.HEALING, 1),
                new PlasmaAccess(), p -> {
                    h.m_246336_(p.level(TotemUpgrades.Buff.GROWTH) == 2 && p.level(TotemUpgrades.Buff.HASTE) == 3
                            && p.level(TotemUpgrades.Buff.TIDE) == 1, "Growth II, Haste III and Tide I all arrive");
                    h.m_246336_(p.chosen() == 0 && p.level(TotemUpgrades.Buff.FORTIFY) == 0,
                            "and nothing was chosen for them");

                    // Toggling channel indices 0 and 1 must set two bits in chosen() while
                    // channels() still reports 2, so the offered powers hold no channel.
                    p.toggle(0);
                    p.toggle(1);
                    h.m_246336_(Integer.bitCount(p.chosen()) == 2 && p.channels() == 2,
                            "both channels are still free for Fortify and Healing");

                    // The saved tag keeps the offer as the int array "MobOffered", indexed by buff
                    // ordinal the same way offered() builds it.
                    h.m_246336_(p.m_187482_().m_128465_("MobOffered")[TotemUpgrades.Buff.GROWTH.ordinal()] == 2,
                            "saved with the projector");
                });
    }

    // Team powers reach the projector's team in reach only; strangers get nothing.

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void team_powers_reach_the_team_in_reach_only(GameTestHelper h) {
        // friend and far start at the same 5-block offset, and stranger at another 5-block offset;
        // far is moved further away below.
        ServerPlayer friend = playerAt(h, PROJECTOR.m_122030_(5));
        ServerPlayer far = playerAt(h, PROJECTOR.m_122030_(5));
        ServerPlayer stranger = playerAt(h, PROJECTOR.m_122025_(5));

        PlasmaAccess access = new PlasmaAccess();
        // Only friend is an editor, which is what makes a player part of the team here; far is
        // only listed in wardSafe.
        access.editors.add(friend.m_20148_());
        access.wardSafe.add(far.m_20148_());
        BlockPos farAt = h.m_177449_(PROJECTOR).m_7918_(20, 0, 0);
        far.m_6027_(farAt.m_123341_() + 0.5, farAt.m_123342_(), farAt.m_123343_() + 0.5);

        withProjector(h, offered(TotemUpgrades.Buff.HASTE, 1, TotemUpgrades.Buff.FIRE_WARD, 1,
                        TotemUpgrades.Buff.TIDE, 1, TotemUpgrades.Buff.MENDING, 3), access, p -> {
                    // The tool starts at 100 damage; Mending III is expected to repair 4 points in
                    // one onPlayer call, leaving 96.
                    var pick = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42385_);
                    pick.m_41721_(100);
                    friend.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, pick);

                    // onPlayer is called directly, once per player, so every effect checked below
                    // comes from this single pass and not from projector ticks.
                    for (ServerPlayer pl : new ServerPlayer[]{friend, far, stranger}) MobPowerEffects.onPlayer(p, pl);

                    h.m_246336_(friend.m_21023_(MobEffects.f_19598_) && friend.m_21124_(MobEffects.f_19598_).m_19564_() == 0,
                            "the owner has Haste I");
                    h.m_246336_(friend.m_21023_(MobEffects.f_19607_) && friend.m_21023_(MobEffects.f_19608_),
                            "and Fire Ward and Tide");
                    h.m_246336_(friend.m_21205_().m_41773_() == 96, "Mending III gave back 4: " + friend.m_21205_().m_41773_());

                    // The stranger is on neither access list and must carry neither effect.
                    h.m_277053_(stranger.m_21023_(MobEffects.f_19598_) || stranger.m_21023_(MobEffects.f_19607_),
                            "a stranger gets nothing");
                    h.m_277053_(far.m_21023_(MobEffects.f_19598_),
                            "a Ward friend 20 blocks off is out of Haste I's reach");
                    h.m_246336_(far.m_21023_(MobEffects.f_19607_) == (MobPowerEffects.reach(1) >= 20),
                            "Fire Ward I reaches as far as Haste I");
                });
    }

    // Keep lengthens the despawn time of items dropped in reach.

    @GameTest(m_177046_ = EMPTY, m_177043_ = "mob_powers_keep", m_177042_ = 200)
    public void keep_holds_items_dropped_in_reach(GameTestHelper h) {
        // One item is dropped 3 blocks from the projector, inside Keep I's reach, and the other 40
        // blocks along x, outside it.
        withProjector(h, offered(TotemUpgrades.Buff.KEEP, 1), new PlasmaAccess(), p -> {
            ServerLevel sl = h.m_177100_();
            BlockPos near = h.m_177449_(PROJECTOR.m_122030_(3));
            BlockPos far = h.m_177449_(PROJECTOR).m_7918_(40, 0, 0);
            var a = new ItemEntity(sl, near.m_123341_() + 0.5, near.m_123342_(), near.m_123343_() + 0.5,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42329_));
            var b = new ItemEntity(sl, far.m_123341_() + 0.5, far.m_123342_(), far.m_123343_() + 0.5,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42329_));
            // The lifespan values are read straight after the items are added, so whatever sets
            // them must already have run during the add.
            sl.m_7967_(a);
            sl.m_7967_(b);
            // 20 * 1200 = 24000 ticks, which is 20 minutes at 20 ticks per second; the item out of
            // reach keeps 6000 ticks, or 5 minutes.
            h.m_246336_(a.lifespan == 20 * 1200, "dropped in reach: 20 minutes (" + a.lifespan + ")");
            h.m_246336_(b.lifespan == 6000, "out of reach: the usual 5 minutes (" + b.lifespan + ")");
            // Both items are removed so they do not stay in the level after the checks.
            a.m_146870_();
            b.m_146870_();
        });
    }

    // Undead Ward denies natural spawns of the undead in reach; Lantern denies
    // every monster in reach but still lets animals spawn.

    // Posts a natural spawn placement check at an absolute position and returns its result.
    private static Event.Result spawn(GameTestHelper h, EntityType<?> type, BlockPos abs) {
        // The raw casts let any entity type be passed into the event's generic constructor. The
        // level's own random source is handed to the event.
        var e = new MobSpawnEvent.SpawnPlacementCheck((EntityType) type,
                (ServerLevelAccessor) h.m_177100_(), MobSpawnType.NATURAL, abs,
                h.m_177100_().m_213780_(), true);
        // Posting on the global Forge bus reaches every registered listener, including the mob
        // power handlers; DENY means a listener refused the spawn, and any other result counts as
        // allowed below.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e);
        return e.getResult();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "mob_powers_undead", m_177042_ = 200)
    public void undead_ward_stops_zombies_and_skeletons(GameTestHelper h) {
        withProjector(h, offered(TotemUpgrades.Buff.UNDEAD_WARD, 1), new PlasmaAccess(), p -> {
            BlockPos near = h.m_177449_(PROJECTOR.m_122030_(4));
            BlockPos far = h.m_177449_(PROJECTOR).m_7918_(40, 0, 0);

            // Each spawn() call posts a fresh event at a position 4 blocks from the projector,
            // inside reach.
            h.m_246336_(spawn(h, EntityType.f_20501_, near) == Event.Result.DENY
                            && spawn(h, EntityType.f_20524_, near) == Event.Result.DENY
                            && spawn(h, EntityType.f_20458_, near) == Event.Result.DENY,
                    "zombies, skeletons and husks do not spawn in reach");
            h.m_246336_(spawn(h, EntityType.f_20558_, near) != Event.Result.DENY
                            && spawn(h, EntityType.f_20479_, near) != Event.Result.DENY,
                    "creepers and spiders still do");
            // The same undead type, 40 blocks along x from the projector, must not be denied, so
            // the denial depends on distance.
            h.m_246336_(spawn(h, EntityType.f_20501_, far) != Event.Result.DENY,
                    "out of reach, zombies still do");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "mob_powers_lantern", m_177042_ = 200)
    public void lantern_stops_every_monster_but_not_animals(GameTestHelper h) {
        withProjector(h, offered(TotemUpgrades.Buff.LANTERN, 2), new PlasmaAccess(), p -> {
            BlockPos near = h.m_177449_(PROJECTOR.m_122030_(4));
            // The edge sits exactly reach(2) blocks along x from the projector, so a denial there
            // shows that the boundary itself counts as in reach.
            BlockPos edge = h.m_177449_(PROJECTOR).m_7918_(MobPowerEffects.reach(2), 0, 0);

            h.m_246336_(spawn(h, EntityType.f_20558_, near) == Event.Result.DENY
                            && spawn(h, EntityType.f_20566_, edge) == Event.Result.DENY,
                    "no monster spawns in reach, to its edge");
            h.m_246336_(spawn(h, EntityType.f_20557_, near) != Event.Result.DENY,
                    "animals still do");
            // Two blocks past the edge the spawn must go through again.
            BlockPos past = edge.m_122030_(2);
            h.m_246336_(spawn(h, EntityType.f_20558_, past) != Event.Result.DENY,
                    "past the edge, monsters still do");
        });
    }

    // Growth only ticks blocks in the GROWS tag, and its sample count scales with the level.

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 100)
    public void growth_ticks_crops_and_scales_with_the_world(GameTestHelper h) {
        // Wheat goes on farmland at (3,2,3), and a stone block at (7,2,7) serves as a block
        // outside the Growth tag.
        ServerLevel sl = h.m_177100_();
        BlockPos soil = new BlockPos(3, 1, 3);
        BlockPos crop = soil.m_7494_();
        BlockPos stone = new BlockPos(7, 2, 7);
        // Young wheat on farmland, and a stone block to compare against.
        h.m_177245_(crop.m_122025_(2), net.minecraft.world.level.block.Blocks.f_50141_);
        h.m_177245_(stone, net.minecraft.world.level.block.Blocks.f_50069_);
        h.m_177245_(soil, net.minecraft.world.level.block.Blocks.f_50093_);
        h.m_177245_(crop, net.minecraft.world.level.block.Blocks.f_50092_);

        // The body is scheduled with a 20-tick count and ends the test itself with the explicit
        // success call at its end.
        h.m_177306_(20, () -> {
            // Before any growth, the wheat must be in the GROWS tag and take random ticks, or the
            // counts below would prove nothing.
            net.minecraft.world.level.block.state.BlockState wheat = sl.m_8055_(h.m_177449_(crop));
            h.m_246336_(wheat.m_60713_(net.minecraft.world.level.block.Blocks.f_50092_)
                            && wheat.m_204336_(MobPowerEffects.GROWS)
                            && wheat.m_60823_(),
                    "young wheat, in the Growth tag: " + wheat);
            // grow() is asked for 60 samples at the wheat's absolute position and returns how many
            // hit a growable block. Once the wheat is ripe it stops counting, so any result from 1
            // to 60 passes.
            int grew = MobPowerEffects.grow(sl, h.m_177449_(crop), 0, 60, sl.m_213780_());
            h.m_246336_(grew > 0 && grew <= 60,
                    "the spots were the wheat, until it was ripe (ripe wheat takes no more ticks): " + grew);
            h.m_246336_(((int) sl.m_8055_(h.m_177449_(crop)).m_61143_(net.minecraft.world.level.block.CropBlock.f_52244_)) > 0,
                    "and it grew");

            // The same 60 samples at the stone position must count nothing, because stone is not
            // in the tag.
            h.m_246336_(MobPowerEffects.grow(sl, h.m_177449_(stone), 0, 60, sl.m_213780_()) == 0,
                    "stone does not count");

            // Level III should sample about four times as often as level I.
            int one = MobPowerEffects.samples(sl, 16, 1);
            // samples() over the same 16-block cube at level III must come within 4 of four times
            // level I. If one is 10, three must fall between 36 and 44.
            int three = MobPowerEffects.samples(sl, 16, 3);
            h.m_246336_(one > 0 && Math.abs(three - one * 4) <= 4,
                    "level III ticks four times as often as level I over the same cube: " + one + " / " + three);
            h.m_177412_();
        });
    }

    // Outsider powers hit strangers, in reach or out of it, but spare the team,
    // Ward friends, protected newcomers and creative players.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "mob_powers_outsiders", m_177042_ = 200)
    public void outsider_powers_spare_the_team_allies_and_protected_players(GameTestHelper h) {
        // The protection settings are server-wide, so mode, rank and hours are saved here and
        // restored in the finally block, even if a check throws.
        var server = h.m_177100_().m_7654_();
        NewPlayerProtection protecting = NewPlayerProtection.get(server);
        var mode = protecting.mode;
        String rank = protecting.rank;
        int hours = protecting.hours;

        // owner and ally share one 4-block offset, and the four others share another; builder is
        // then switched to creative.
        ServerPlayer owner = playerAt(h, PROJECTOR.m_122030_(4));
        ServerPlayer ally = playerAt(h, PROJECTOR.m_122030_(4));
        ServerPlayer stranger = playerAt(h, PROJECTOR.m_122025_(4));
        ServerPlayer newcomer = playerAt(h, PROJECTOR.m_122025_(4));
        ServerPlayer builder = playerAt(h, PROJECTOR.m_122025_(4));
        ServerPlayer distant = playerAt(h, PROJECTOR.m_122025_(4));
        builder.m_143403_(GameType.CREATIVE);
        // Out of reach, but still a stranger.
        BlockPos farAt = h.m_177449_(PROJECTOR).m_7918_(-30, 0, 0);
        // distant is moved 30 blocks along negative x, out of reach but still on neither access
        // list.
        distant.m_6027_(farAt.m_123341_() + 0.5, farAt.m_123342_(), farAt.m_123343_() + 0.5);

        PlasmaAccess access = new PlasmaAccess();
        // The assertion messages below treat ally, a wardSafe entry, as a Ward friend.
        access.editors.add(owner.m_20148_());      // the team is the editors
        access.wardSafe.add(ally.m_20148_());

        withProjector(h, offered(TotemUpgrades.Buff.WITHER, 2, TotemUpgrades.Buff.SNARE, 1,
                        TotemUpgrades.Buff.SCORCH, 1), access, p -> {
                    try {
                        // Protect players by play time; everyone but the newcomer is raised past it.
                        protecting.applySettings(NewPlayerProtection.Mode.PLAYTIME, "", 24);
                        for (ServerPlayer old : new ServerPlayer[]{stranger, builder, distant, owner, ally})
                            protecting.raise(old.m_20148_(), -1, 1500);
                        // onPlayer is called once for each of the six players, in reach or not.
                        for (ServerPlayer pl : new ServerPlayer[]{owner, ally, stranger, newcomer, builder, distant})
                            MobPowerEffects.onPlayer(p, pl);

                        // Amplifiers count from 0, so 1 means Wither II and 0 means Slowness I. A
                        // fire time from 1 to 20 ticks means at most one second of burning.
                        h.m_246336_(stranger.m_21023_(MobEffects.f_19615_)
                                && stranger.m_21124_(MobEffects.f_19615_).m_19564_() == 1, "a stranger in reach withers (II)");
                        h.m_246336_(stranger.m_21023_(MobEffects.f_19597_)
                                && stranger.m_21124_(MobEffects.f_19597_).m_19564_() == 0, "is slowed (I)");
                        h.m_246336_(stranger.m_20094_() > 0 && stranger.m_20094_() <= 20,
                                "and burns for a second: " + stranger.m_20094_());

                        // Each spared player must have neither effect and no fire time; the name
                        // printed comes from the player's profile.
                        for (ServerPlayer spared : new ServerPlayer[]{owner, ally, newcomer, builder, distant}) {
                            h.m_277053_(spared.m_21023_(MobEffects.f_19615_) || spared.m_21023_(MobEffects.f_19597_)
                                    || spared.m_20094_() > 0, spared.m_36316_().getName() + " is spared");
                        }
                        // outsider() is checked without reach: distant counts as an outsider but
                        // was spared above, so distance is judged apart from this test.
                        h.m_277053_(MobPowerEffects.outsider(p, owner) || MobPowerEffects.outsider(p, ally)
                                        || MobPowerEffects.outsider(p, newcomer) || MobPowerEffects.outsider(p, builder),
                                "the owner, a Ward friend, a protected newcomer and a creative player are not outsiders");
                        h.m_246336_(MobPowerEffects.outsider(p, stranger) && MobPowerEffects.outsider(p, distant),
                                "the stranger is, near or far");
                    } finally {
                        // Restores the three saved settings through the same call used to change
                        // them.
                        protecting.applySettings(mode, rank, hours);
                    }
                });
    }

    // Warp Ward cancels pearl and chorus teleports of outsiders across the edge
    // of its reach, in either direction; the team and creative players pass.

    // Posts an ender pearl landing at the given block; true if it was cancelled.
    private static boolean pearl(ServerPlayer player, BlockPos to) {
        // Builds a pearl owned by the player and a block hit facing up at the target, then fires
        // Forge's pearl-landing event with 5 as the damage argument and a landing point centred on
        // x and z. Only the cancel flag is read.
        var pearl = new net.minecraft.world.entity.projectile.ThrownEnderpearl(
                player.m_284548_(), player);
        var hit = net.minecraft.world.phys.BlockHitResult.m_82426_(
                net.minecraft.world.phys.Vec3.m_82512_(to), net.minecraft.core.Direction.UP, to);
        return ForgeEventFactory.onEnderPearlLand(player,
                to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5,
                pearl, 5, hit).isCanceled();
    }

    // Posts a chorus fruit teleport to the given block; true if it was cancelled.
    private static boolean chorus(ServerPlayer player, BlockPos to) {
        // Fires Forge's chorus fruit teleport event to the centre of the target block; a cancelled
        // event means the teleport was refused.
        return ForgeEventFactory.onChorusFruitTeleport(player,
                to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5).isCanceled();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "mob_powers_warp", m_177042_ = 200)
    public void warp_ward_holds_outsiders_in_and_keeps_them_out(GameTestHelper h) {
        // Only owner is an editor. inside stands 4 blocks from the projector as an outsider, and
        // outside is moved 40 blocks along negative x.
        ServerPlayer owner = playerAt(h, PROJECTOR.m_122030_(4));
        ServerPlayer inside = playerAt(h, PROJECTOR.m_122030_(4));
        ServerPlayer outside = playerAt(h, PROJECTOR.m_122025_(4));
        ServerPlayer builder = playerAt(h, PROJECTOR.m_122030_(4));
        BlockPos farAbs = h.m_177449_(PROJECTOR).m_7918_(-40, 0, 0);
        // farAbs2 is 20 blocks along z from farAbs, so both ends of outside's jump to it lie
        // beyond reach.
        BlockPos farAbs2 = h.m_177449_(PROJECTOR).m_7918_(-40, 0, 20);
        // nearAbs is 6 blocks from the projector, inside reach, as the landing point for a jump
        // inward.
        BlockPos nearAbs = h.m_177449_(PROJECTOR.m_122030_(6));
        outside.m_6027_(farAbs.m_123341_() + 0.5, farAbs.m_123342_(), farAbs.m_123343_() + 0.5);
        builder.m_143403_(GameType.CREATIVE);

        PlasmaAccess access = new PlasmaAccess();
        access.editors.add(owner.m_20148_());

        withProjector(h, offered(TotemUpgrades.Buff.WARP_WARD, 1),
                access, p -> {
                    ServerLevel sl = h.m_177100_();

                    // Cancellation must happen in both directions: outward from inside reach here,
                    // and inward from outside below.
                    h.m_246336_(pearl(inside, farAbs) && chorus(inside, farAbs),
                            "an outsider in reach cannot pearl or chorus out");
                    // why() gives the text shown to the player, and the check looks only for a
                    // fragment of it.
                    h.m_246336_(BspWarpWard.why(inside, sl, farAbs).getString().contains("holds you here"),
                            "held in, in BSP-Core's words");

                    h.m_246336_(pearl(outside, nearAbs) && chorus(outside, nearAbs),
                            "an outsider cannot pearl or chorus in");
                    h.m_246336_(BspWarpWard.why(outside, sl, nearAbs).getString().contains("keeps you out"),
                            "kept out");

                    // For a jump between two points outside reach, neither the pearl event nor
                    // blocks() may refuse.
                    h.m_277053_(pearl(outside, farAbs2) || BspWarpWard.blocks(outside, sl, farAbs2),
                            "outside to outside is left alone");

                    // The owner passes both ways because of its editor entry. builder is on no
                    // list and passes only by being in creative.
                    h.m_277053_(pearl(owner, farAbs) || chorus(owner, farAbs) || pearl(owner, nearAbs),
                            "the owner comes and goes");
                    h.m_277053_(pearl(builder, farAbs), "a player in creative too");
                });
    }

    // Wireframe shows outsiders in reach to team members in reach; Shroud hides
    // a player for a while after stepping into reach.

    @GameTest(m_177046_ = EMPTY, m_177043_ = "mob_powers_wireframe", m_177042_ = 200)
    public void wireframe_shows_outsiders_to_the_team_in_reach_after_shroud(GameTestHelper h) {
        ServerPlayer owner = playerAt(h, PROJECTOR.m_122030_(4));
        ServerPlayer mate = playerAt(h, PROJECTOR.m_122030_(4));
        ServerPlayer stranger = playerAt(h, PROJECTOR.m_122025_(4));
        ServerPlayer raider = playerAt(h, PROJECTOR.m_122025_(5));
        ServerPlayer far = playerAt(h, PROJECTOR.m_122025_(4));
        BlockPos away = h.m_177449_(PROJECTOR).m_7918_(-40, 0, 0);
        // far and mate are both placed around the point 40 blocks along negative x, mate 3 blocks
        // further along z, so both are out of reach.
        far.m_6027_(away.m_123341_() + 0.5, away.m_123342_(), away.m_123343_() + 0.5);
        // The teammate stands out of reach, so only the owner sees anything.
        mate.m_6027_(away.m_123341_() + 0.5, away.m_123342_(), away.m_123343_() + 3.5);

        // The raider carries a totem with Shroud I in the offhand.
        var shrouded = new net.minecraft.world.item.ItemStack(
                ModItems.SHATTER_TOTEM.get());
        // Tier 4 with Shroud at level 1, held in the offhand; the test expects shroudTicks() to
        // find it there.
        TotemUpgrades.setTier(shrouded, 4);
        TotemUpgrades.setLevel(shrouded, TotemUpgrades.Buff.SHROUD, 1);
        raider.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, shrouded);

        PlasmaAccess access = new PlasmaAccess();
        access.editors.add(owner.m_20148_());
        access.wardSafe.add(mate.m_20148_());

        withProjector(h, offered(TotemUpgrades.Buff.WIREFRAME, 1), access, p -> {
            ServerLevel sl = h.m_177100_();
            List<ServerPlayer> everyone = List.of(owner, mate, stranger, raider, far);
            // All sight times below are measured from this game time. sight() is called with
            // explicit times, so the steps do not wait for real ticks.
            long t = sl.m_46467_();
            int hidden = Wireframe.shroudTicks(raider);
            h.m_246336_(hidden > 0 && Wireframe.shroudTicks(stranger) == 0,
                    "Shroud I in the offhand hides for a while: " + hidden + " ticks");
            // sight() maps each viewing team member in reach to the list of players shown to it.
            // Wireframe keeps what it saw between calls, so the order of these calls matters.
            var sight = Wireframe.sight(sl, p, everyone, t);
            h.m_246336_(sight.size() == 1 && sight.containsKey(owner),
                    "only the owner in reach sees: the teammate is out of reach");
            // The list must hold only the stranger: the raider is still hidden at time t, and far
            // is out of reach.
            h.m_246336_(sight.get(owner).equals(List.of(stranger)),
                    "the stranger in reach shows; the raider is shrouded; the far stranger is out of reach");

            // At t + hidden Shroud has run out, and the raider joins the stranger in the owner's
            // list.
            sight = Wireframe.sight(sl, p, everyone, t + hidden);
            h.m_246336_(sight.get(owner).contains(raider) && sight.get(owner).size() == 2,
                    "when Shroud runs out the raider shows too");

            // Without owner or mate in the list, no one views, and the map is empty.
            h.m_246336_(Wireframe.sight(sl, p, List.of(stranger, raider, far), t + hidden).isEmpty(),
                    "with no team member in reach, nobody is shown anything");

            // The raider is missing at +20 and back at +40, a short absence that must not restart
            // Shroud.
            Wireframe.sight(sl, p, List.of(owner, stranger), t + hidden + 20);
            sight = Wireframe.sight(sl, p, everyone, t + hidden + 40);
            h.m_246336_(sight.get(owner).contains(raider),
                    "a step out and back does not start Shroud again");

            // back is more than 1200 ticks after the raider was last seen at +40. The raider is
            // missing at back and present again at back + 20, so Shroud is expected to start again
            // and hide the raider.
            long back = t + hidden + 40 + 1200L + 1;
            Wireframe.sight(sl, p, List.of(owner, stranger), back);
            sight = Wireframe.sight(sl, p, everyone, back + 20);
            h.m_277053_(sight.get(owner).contains(raider),
                    "after a minute out of reach, stepping back in starts Shroud again");
        });
    }

    // A store keeps mob plasma by amount, beside the plain plasma and its offered levels.

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_store_keeps_mob_plasma_apart_by_amount(GameTestHelper h) {
        // The supplier gives the store a capacity of 100000; the second argument to add() is the
        // offered level array, which is null for the mob-only add.
        PlasmaStore store = new PlasmaStore(() -> 100_000L);
        store.add(1000, offered(TotemUpgrades.Buff.WARD, 1));

        long[][] haste = MobPlasma.empty();
        // MobPlasma.empty() gives amounts indexed by buff ordinal and then by level, so [HASTE][3]
        // is the amount of Haste III.
        haste[TotemUpgrades.Buff.HASTE.ordinal()][3] = 100;
        store.add(100, null, haste);

        // Plain and mob amounts add up in stored(), 1000 + 100 = 1100. Haste III exists only as an
        // amount and never as an offered level.
        h.m_246336_(store.stored() == 1100 && store.mob(TotemUpgrades.Buff.HASTE, 3) == 100
                        && store.offered()[TotemUpgrades.Buff.HASTE.ordinal()] == 0,
                "a trickle of Haste III is kept by amount, not as a label");

        long[][] out = MobPlasma.empty();
        // Draining 550 of 1100 takes half of everything, so 100 * 550 / 1100 = 50 Haste III goes
        // into out and 50 stays in the store.
        h.m_246336_(store.drain(550, out) == 550
                        && out[TotemUpgrades.Buff.HASTE.ordinal()][3] == 50
                        && store.mob(TotemUpgrades.Buff.HASTE, 3) == 50,
                "half out: half the Haste goes with it, no more");
        h.m_246336_(store.offered()[TotemUpgrades.Buff.WARD.ordinal()] == 1,
                "the totem's Ward still rides the rest as before");

        CompoundTag tag = new CompoundTag();
        // Saving under prefix "S" and loading that prefix into a fresh store with the same
        // capacity must bring back both the mob amount and the plain total.
        store.save(tag, "S");
        PlasmaStore back = new PlasmaStore(() -> 100_000L);
        back.load(tag, "S");
        h.m_246336_(back.mob(TotemUpgrades.Buff.HASTE, 3) == 50 && back.stored() == 550, "saved and loaded");

        h.m_177412_();
    }

    // =========================================================================
    // The tank pools mob plasma apart from the rest, by amount.
    // =========================================================================

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_tank_port_pools_each_kind_by_amount(GameTestHelper h) {
        // Builds a 3x3x3 shell at o and leaves the centre empty. edges counts how many coordinates
        // lie on a boundary. (0,0,0) has 3, so it gets casing; (1,0,1) has 1, so it gets glass;
        // (1,1,1) has 0 and is skipped. The port replaces the top face centre at (1,2,1).
        BlockPos o = new BlockPos(3, 1, 3);
        BlockPos port = o.m_7918_(1, 2, 1);
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++)
                for (int z = 0; z < 3; z++) {
                    int edges = (x == 0 || x == 2 ? 1 : 0) + (y == 0 || y == 2 ? 1 : 0) + (z == 0 || z == 2 ? 1 : 0);
                    BlockPos p = o.m_7918_(x, y, z);
                    if (edges > 0)
                        h.m_177245_(p, p.equals(port) ? ModBlocks.TANK_PORT.get()
                                : edges >= 2 ? ModBlocks.TANK_CASING.get() : ModBlocks.TANK_GLASS.get());
                }
        // masterEntity() must be found for the tank to count as formed. It is drained first so
        // that earlier contents do not skew the pool counts.
        h.m_177361_(() -> {
            TankPortBlockEntity tp = (TankPortBlockEntity) h.m_177347_(port);
            var m = tp.masterEntity();
            h.m_246336_(m != null, "the tank formed");
            m.drain(m.stored());

            long[][] mob = MobPlasma.empty();
            mob[TotemUpgrades.Buff.GROWTH.ordinal()][2] = 300;
            // 1000 mB are fed, 300 of them tagged Growth II in the mob array, with Ward 1 and
            // Growth 2 offered.
            tp.feed(h.m_177449_(o), offered(TotemUpgrades.Buff.WARD, 1, TotemUpgrades.Buff.GROWTH, 2),
                    0, 50, 1000, new PlasmaAccess(), null, mob);

            // 300 mB go to the Growth II pool, the other 700 to the totem pool.
            h.m_246336_(m.pools().mbAt(TotemUpgrades.Buff.GROWTH, 2) == 300
                            && m.pools().totem() == 700 && m.pools().mb(TotemUpgrades.Buff.WARD) == 700
                            && m.pools().plain() == 0,
                    "300 mB to Growth II, the other 700 to the totem pool with Ward: "
                            + m.pools().mbAt(TotemUpgrades.Buff.GROWTH, 2) + " / " + m.pools().totem());

            // Both the plain pools and the Growth mob pool are drained so the tank ends empty.
            m.drain(m.stored());
            m.drainMob(TotemUpgrades.Buff.GROWTH, Long.MAX_VALUE);
        });
    }

    // =========================================================================
    // The base keeps room for mob plasma, and gives what it fed.
    //
    // A tank FILLED WITH PLAIN must not block mob plasma; and the level that
    // rides is the one the actual fill paid for.
    // =========================================================================

    @GameTest(m_177046_ = EMPTY, m_177043_ = "mob_powers_room", m_177042_ = 200)
    public void a_base_keeps_room_for_mob_plasma_and_gives_the_level_that_paid(GameTestHelper h) {
        BlockPos base = PROJECTOR.m_7495_();
        h.m_177245_(base, ModBlocks.PROJECTOR_BASE.get());
        h.m_177245_(PROJECTOR, ModBlocks.TOTEM_PROJECTOR.get());
        // use is the configured projector use, 20 if unset, times 20; with the default, use is
        // 400.
        int use = ((int) BSPConfig.getOr(BSPConfig.PROJECTOR_USE, 20)) * 20;

        boolean[] first = {true};
        h.m_177423_(() -> {
            var pb = (ProjectorBaseBlockEntity) h.m_177347_(base);
            var p = (TotemProjectorBlockEntity) h.m_177347_(PROJECTOR);
            pb.feed(h.m_177449_(base.m_122024_()), offered(TotemUpgrades.Buff.FORTIFY, 1), 0, 200,
                    pb.capacity(), new PlasmaAccess(), null, null);
            if (first[0]) {
                first[0] = false;
                // Full of plain plasma, the base must still want mob plasma.
                h.m_246336_(pb.wanted() == 0 && pb.wantedMob() >= 4 * use,
                        "full of plain plasma, the base still has room for mob plasma: " + pb.wantedMob());

                // Feed a trickle of Haste III beside a full supply of Haste I.
                long[][] mob = MobPlasma.empty();
                // One unit of Haste III beside 4 * use of Haste I. The long casts keep the product
                // from overflowing int before moved is narrowed back to int.
                mob[TotemUpgrades.Buff.HASTE.ordinal()][3] = 1;
                mob[TotemUpgrades.Buff.HASTE.ordinal()][1] = 4 * (long) use;
                pb.feed(h.m_177449_(base.m_122029_()), new int[TotemUpgrades.Buff.values().length],
                        0, 200, (int) (4 * (long) use + 1), new PlasmaAccess(), null, mob);
                h.m_246336_(pb.mob(TotemUpgrades.Buff.HASTE, 1) == 4 * (long) use,
                        "the mob plasma went in beside the full plain tank");
            }
            // The check waits until the projector is active with some Haste. It must then be level
            // I, because the level that applies is the one paid for by the fill, not the trickle
            // of III.
            if (p.isActive() && p.level(TotemUpgrades.Buff.HASTE) > 0) {
                h.m_246336_(p.level(TotemUpgrades.Buff.HASTE) == 1,
                        "a level III trickle beside level I gives level I: " + p.level(TotemUpgrades.Buff.HASTE));
                // The interface's Fortify offer must survive the mob feed, either as a level on
                // the projector or still in the base's offer.
                h.m_246336_(p.level(TotemUpgrades.Buff.FORTIFY) > 0
                                || pb.offered()[TotemUpgrades.Buff.FORTIFY.ordinal()] > 0,
                        "the interface's Fortify is kept beside the extractor's feed");
                // Both blocks are removed before success so neither keeps acting on the level.
                h.m_177245_(PROJECTOR, net.minecraft.world.level.block.Blocks.f_50016_);
                h.m_177245_(base, net.minecraft.world.level.block.Blocks.f_50016_);
                h.m_177412_();
            }
        });
    }

    // =========================================================================
    // A totem never carries a mob power, not even one written into its NBT.
    // =========================================================================

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_totem_never_carries_mob_powers_from_its_nbt(GameTestHelper h) {
        var totem = new net.minecraft.world.item.ItemStack(ModItems.SHATTER_TOTEM.get());
        CompoundTag up = new CompoundTag();
        // Write Keep III and Lantern III straight into the upgrade tag.
        up.m_128405_(TotemUpgrades.Buff.KEEP.key, 3);
        up.m_128405_(TotemUpgrades.Buff.LANTERN.key, 3);
        totem.m_41784_().m_128365_("Upgrades", up);
        // getLevel() must report 0 for both, so mob powers in a totem's own tag are ignored.
        h.m_246336_(TotemUpgrades.getLevel(totem, TotemUpgrades.Buff.KEEP) == 0
                && TotemUpgrades.getLevel(totem, TotemUpgrades.Buff.LANTERN) == 0,
                "mob powers in a totem's NBT count for nothing");
        h.m_177412_();
    }

    // =========================================================================
    // A trickle of Haste III fades: once its own plasma is used up, Haste
    // stops while plain plasma keeps the projector going.
    // =========================================================================

    @GameTest(m_177046_ = EMPTY, m_177043_ = "mob_powers_base", m_177042_ = 400)
    public void a_trickle_gives_its_power_only_while_its_own_plasma_lasts(GameTestHelper h) {
        BlockPos base = PROJECTOR.m_7495_();
        h.m_177245_(base, ModBlocks.PROJECTOR_BASE.get());
        h.m_177245_(PROJECTOR, ModBlocks.TOTEM_PROJECTOR.get());
        // Same use as in the room test; at the default it is 400, so the one-time Haste III dose
        // below is 800.
        int use = ((int) BSPConfig.getOr(BSPConfig.PROJECTOR_USE, 20)) * 20;

        boolean[] first = {true};
        boolean[] sawHaste = {false};
        long[] emptyAt = {-1};
        h.m_177423_(() -> {
            var pb = (ProjectorBaseBlockEntity) h.m_177347_(base);
            var p = (TotemProjectorBlockEntity) h.m_177347_(PROJECTOR);
            // Plain plasma always flows; mob plasma comes once, for two doses only.
            long[][] mob = MobPlasma.empty();
            // 200 plain units flow every tick. On the first tick only, 2 * use of Haste III is
            // added to the mob array and to moved, giving 1000 at the default.
            int moved = 200;
            if (first[0]) {
                mob[TotemUpgrades.Buff.HASTE.ordinal()][3] = 2 * (long) use;
                moved += 2 * use;
                first[0] = false;
            }
            pb.feed(h.m_177449_(base.m_122024_()), new int[TotemUpgrades.Buff.values().length],
                    0, 200, moved, new PlasmaAccess(), null, mob);

            long now = h.m_177100_().m_46467_();
            // sawHaste records that Haste III took effect at least once, so an empty Haste III
            // amount before any delivery does not count as used up.
            if (p.isActive() && p.level(TotemUpgrades.Buff.HASTE) == 3) sawHaste[0] = true;
            // emptyAt records the first tick on which the base's Haste III amount is 0 after Haste
            // was seen.
            if (emptyAt[0] < 0 && pb.mob(TotemUpgrades.Buff.HASTE, 3) == 0 && sawHaste[0]) emptyAt[0] = now;
            // At least 45 ticks after that point, the projector must still be active on plain
            // plasma while Haste is back at 0.
            if (emptyAt[0] >= 0 && now - emptyAt[0] >= 45) {
                h.m_246336_(p.isActive() && p.level(TotemUpgrades.Buff.HASTE) == 0,
                        "its plasma used up, Haste stops while plain plasma keeps the projector going");
                h.m_177245_(PROJECTOR, net.minecraft.world.level.block.Blocks.f_50016_);
                h.m_177245_(base, net.minecraft.world.level.block.Blocks.f_50016_);
                h.m_177412_();
            }
        });
    }
}
