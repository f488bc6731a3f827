package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.demo.DemoTotemBlock;
import com.tortavik.bsp_core.demo.DemoTotemBlockEntity;
import com.tortavik.bsp_core.demo.DemoTotems;
import com.tortavik.bsp_core.event.TotemLogoutHandler;
import com.tortavik.bsp_core.looks.LookActions;
import com.tortavik.bsp_core.looks.LookOwner;
import com.tortavik.bsp_core.looks.LookOwners;
import com.tortavik.bsp_core.looks.TotemHats;
import com.tortavik.bsp_core.looks.TotemLook;
import com.tortavik.bsp_core.looks.TotemLooks;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.TotemInventories;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * A demo totem, end to end: only admins place, mine and dress them, and a
 * demo keeps its look and hat when it is mined and placed again; items
 * without the tag stay plain.
 *
 * <p>The admin rules are static settings, so every test sets the source it
 * needs and restores it.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class DemoTotemGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "tripwire";

    private static ServerPlayer player(GameTestHelper h, GameType mode) {
        return MockPlayers.serverPlayer(h, mode);
    }

    /**
     * Sets the block at the world position, then reads the block entity through the test-relative
     * position. The cast fails if the block made no DemoTotemBlockEntity.
     */
    private static DemoTotemBlockEntity demo(GameTestHelper h, BlockPos pos) {
        h.m_177100_().m_46597_(h.m_177449_(pos), ModBlocks.DEMO_TOTEM.get().m_49966_());
        return (DemoTotemBlockEntity) h.m_177347_(pos);
    }

    /**
     * The search box is the block's cell grown by 1.5 on every side, a cube four blocks wide.
     * Cells two blocks apart, such as (1,2,1) and (3,2,1), fall inside each other's boxes, so
     * items left beside one scene count for the next. That is why each mine below clears the box
     * first. Only demo totem items are returned.
     */
    private static List<ItemEntity> dropsAt(GameTestHelper h, BlockPos pos) {
        return h.m_177100_().m_6443_(ItemEntity.class, new AABB(h.m_177449_(pos)).m_82400_(1.5),
                e -> e.m_32055_().m_150930_(ModItems.DEMO_TOTEM.get()));
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void a_demo_totem_is_no_totem_to_the_rules(GameTestHelper h) {
        ServerPlayer admin = player(h, GameType.SURVIVAL);
        // A stack of demo totems is not a totem stack: it does not travel
        // with the admin and stays in the inventory through a logout.
        var realAdmins = Admins.adminSource;
        // Admins.adminSource is shared static state. It is restored in finally so a failed check
        // does not leave later tests with this rule.
        try {
            // Only this exact player object counts as an admin.
            Admins.adminSource = p -> p == admin;
            var stack = new ItemStack(ModItems.DEMO_TOTEM.get(), 3);
            h.m_277053_(TotemInventories.isTotem(stack), "the carrying rules do not take a demo for a totem");
            admin.m_150109_().m_36054_(stack);
            h.m_277053_(TotemLogoutHandler.travelsWithAdmin(admin),
                    "an admin carrying only demos is not on a server transfer");
            // Runs the logout placement directly. The count check below shows it took none of the
            // demos.
            TotemLogoutHandler.placeOnLogout(admin);
            h.m_246336_(admin.m_150109_().m_18947_(ModItems.DEMO_TOTEM.get()) == 3,
                    "the demos stay in the admin's inventory through a logout");
        } finally {
            Admins.adminSource = realAdmins;
        }
        // Marks the test passed. Every check above is immediate and none waits on a tick.
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void only_admins_place_a_demo_totem(GameTestHelper h) {
        ServerPlayer admin = player(h, GameType.SURVIVAL);
        ServerPlayer other = player(h, GameType.SURVIVAL);
        BlockPos pos = new BlockPos(1, 2, 1);
        BlockPos abs = h.m_177449_(pos);
        BlockPos ground = abs.m_7495_();
        h.m_177100_().m_46597_(ground, Blocks.f_50069_.m_49966_());
        // Aims at the centre of the ground's top face: the block centre plus 0.5 in y lands on the
        // surface. With Direction.UP the placement goes into the cell above, which is abs.
        var hit = new BlockHitResult(Vec3.m_82512_(ground).m_82520_(0, 0.5, 0), Direction.UP, ground, false);

        var realAdmins = Admins.adminSource;
        try {
            Admins.adminSource = p -> p == admin;
            // A player who is not an admin places nothing.
            var theirs = new ItemStack(ModItems.DEMO_TOTEM.get(), 2);
            // The use context takes the item from the player's hand, so the stack must be held
            // there before useOn or the wrong item is used.
            other.m_21008_(InteractionHand.MAIN_HAND, theirs);
            theirs.m_41661_(new UseOnContext(other, InteractionHand.MAIN_HAND, hit));
            h.m_246336_(h.m_177100_().m_8055_(abs).m_60795_(),
                    "a player who is not an admin cannot place a demo");
            h.m_246336_(theirs.m_41613_() == 2, "and keeps the item");

            // An admin places one, and the item's look goes on it.
            var mine = new ItemStack(ModItems.DEMO_TOTEM.get(), 2);
            DemoTotemBlockEntity.putLook(mine, TotemLook.solid(admin.m_20148_(), 0x7A4FD6).withHat("top_hat"));
            admin.m_21008_(InteractionHand.MAIN_HAND, mine);
            mine.m_41661_(new UseOnContext(admin, InteractionHand.MAIN_HAND, hit));
            BlockState placed = h.m_177100_().m_8055_(abs);
            h.m_246336_(placed.m_60713_(ModBlocks.DEMO_TOTEM.get()), "an admin places a demo");
            h.m_246336_(mine.m_41613_() == 1, "one demo is used from the stack");
            h.m_246336_(placed.m_61143_(DemoTotemBlock.LOOKS),
                    "placed with the item's look, the bare model is baked");
            h.m_246336_(h.m_177347_(pos) instanceof DemoTotemBlockEntity d
                            && d.getLook() != null && "top_hat".equals(d.getLook().hat()),
                    "the item's look and hat are on the placed demo");
        } finally {
            Admins.adminSource = realAdmins;
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void only_admins_break_a_demo_totem(GameTestHelper h) {
        ServerPlayer admin = player(h, GameType.SURVIVAL);
        ServerPlayer other = player(h, GameType.SURVIVAL);
        ServerPlayer creative = player(h, GameType.CREATIVE);
        BlockPos pos = new BlockPos(1, 2, 1);
        BlockPos abs = h.m_177449_(pos);
        demo(h, pos);
        BlockState state = h.m_177100_().m_8055_(abs);

        var realAdmins = Admins.adminSource;
        try {
            Admins.adminSource = p -> p == admin;
            h.m_246336_(state.m_60625_(other, h.m_177100_(), abs) == 0f,
                    "someone else makes no progress mining it");
            h.m_246336_(state.m_60625_(admin, h.m_177100_(), abs) > 0f, "an admin mines it");

            // The server-side check on the break event, in creative too.
            for (ServerPlayer p : List.of(other, creative)) {
                var event = new BlockEvent.BreakEvent(h.m_177100_(), abs, state, p);
                MinecraftForge.EVENT_BUS.post(event);
                h.m_246336_(event.isCanceled(),
                        "a break by someone who is not an admin is refused, in creative too");
            }
            var event = new BlockEvent.BreakEvent(h.m_177100_(), abs, state, admin);
            MinecraftForge.EVENT_BUS.post(event);
            h.m_277053_(event.isCanceled(), "an admin's break goes ahead");

            // No mob breaks it either.
            h.m_277053_(state.canEntityDestroy(h.m_177100_(), abs, other), "no mob can break it");
        } finally {
            Admins.adminSource = realAdmins;
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void a_demo_totem_keeps_its_look_when_mined(GameTestHelper h) {
        ServerPlayer admin = player(h, GameType.SURVIVAL);
        ServerPlayer builder = player(h, GameType.CREATIVE);
        BlockPos pos = new BlockPos(1, 2, 1);
        BlockPos again = new BlockPos(3, 2, 1);
        BlockPos plain = new BlockPos(1, 2, 3);
        BlockPos abs = h.m_177449_(pos);

        // Colours, run, hat and made time are all set, so the equals checks below cover every
        // field after the round trip through the item.
        TotemLook look = TotemLook.gradient(admin.m_20148_(), TotemLook.Run.UP, 0xFFD23A, 0xB0203A)
                .withHat("halo").madeAt(1234L);
        DemoTotemBlockEntity dressed = demo(h, pos);
        dressed.setLook(look);
        h.m_246336_(h.m_177100_().m_8055_(abs).m_61143_(DemoTotemBlock.LOOKS),
                "a dressed demo bakes the bare model");

        // The pick-block path agrees with what a mine yields.
        h.m_246336_(look.equals(DemoTotemBlockEntity.lookOn(DemoTotemBlock.toItemStack(h.m_177100_(), abs))),
                "middle-click copies the look");

        // Clear any stray drops, then mine it as the admin.
        BlockState state = h.m_177100_().m_8055_(abs);
        // Clears earlier drops so the count below holds only what this break yields.
        dropsAt(h, pos).forEach(Entity::m_146870_);
        // willHarvest is true and the current fluid at the cell is passed, as a real player break
        // does.
        state.onDestroyedByPlayer(h.m_177100_(), abs, admin, true, h.m_177100_().m_6425_(abs));
        h.m_246336_(h.m_177100_().m_8055_(abs).m_60795_(), "the admin mined it");
        var drops = dropsAt(h, pos);
        h.m_246336_(drops.size() == 1, "it drops one demo item, got " + drops.size());
        // The stack is copied before its entity is discarded, so the checks read a stack no longer
        // tied to the world.
        ItemStack item = drops.get(0).m_32055_().m_41777_();
        drops.forEach(Entity::m_146870_); // leave the next scenes a clean floor
        h.m_246336_(look.equals(DemoTotemBlockEntity.lookOn(item)), "the item carries the look");

        // Place the dropped item anywhere else: the look comes back.
        BlockPos absAgain = h.m_177449_(again);
        // The block must be set first so there is a block entity for setPlacedBy to write the
        // item's look into.
        h.m_177100_().m_46597_(absAgain, ModBlocks.DEMO_TOTEM.get().m_49966_());
        ModBlocks.DEMO_TOTEM.get().m_6402_(h.m_177100_(), absAgain, h.m_177100_().m_8055_(absAgain),
                admin, item);
        h.m_246336_(h.m_177347_(again) instanceof DemoTotemBlockEntity d && look.equals(d.getLook()),
                "placing it again puts the look back");

        // Without the tag, a demo is plain gold.
        demo(h, plain);
        BlockPos absPlain = h.m_177449_(plain);
        h.m_246336_(DemoTotemBlock.toItemStack(h.m_177100_(), absPlain).m_41783_() == null,
                "a plain demo's item has no tag");
        dropsAt(h, plain).forEach(Entity::m_146870_);
        // Broken by a creative player, so a plain demo must leave nothing behind.
        h.m_177100_().m_8055_(absPlain).onDestroyedByPlayer(h.m_177100_(), absPlain, builder,
                true, h.m_177100_().m_6425_(absPlain));
        h.m_246336_(dropsAt(h, plain).isEmpty(), "a plain demo mined in creative drops nothing");

        // A tampered look is dropped instead of being used.
        var broken = new ItemStack(ModItems.DEMO_TOTEM.get());
        var bad = TotemLook.solid(admin.m_20148_(), 0x000001).save();
        // Replaces the saved hat with an id no hat has, to show that lookOn rejects the whole
        // look.
        bad.m_128359_("Hat", "crown_of_nowhere");
        broken.m_41784_().m_128365_("Look", bad);
        h.m_246336_(DemoTotemBlockEntity.lookOn(broken) == null, "a look with an unknown hat is dropped");

        // The state holds only facing and looks.
        h.m_246336_(Set.of(DemoTotemBlock.LOOKS, DemoTotemBlock.FACING).equals(Set.copyOf(state.m_61147_())),
                "only facing and looks in the state");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void the_demo_command_gives_only_to_admins(GameTestHelper h) {
        ServerPlayer admin = player(h, GameType.SURVIVAL);
        ServerPlayer other = player(h, GameType.SURVIVAL);
        var realAdmins = Admins.adminSource;
        try {
            Admins.adminSource = p -> p == admin;
            // give answers null on success and a translation key on refusal.
            h.m_246336_("command.bsp_core.demo.not_admin".equals(DemoTotems.give(other, 5)),
                    "a player who is not an admin is refused");
            h.m_246336_(other.m_150109_().m_18947_(ModItems.DEMO_TOTEM.get()) == 0, "and gets nothing");

            h.m_246336_(DemoTotems.give(admin, 5) == null, "an admin is given demos");
            h.m_246336_(admin.m_150109_().m_18947_(ModItems.DEMO_TOTEM.get()) == 5, "five of them");
            // Asking for far more still gives at most one stack.
            DemoTotems.give(admin, 1000);
            // The earlier 5 plus at most one stack of 64 gives 69. A larger total would mean the
            // 1000 was not capped.
            h.m_246336_(admin.m_150109_().m_18947_(ModItems.DEMO_TOTEM.get()) == 69,
                    "at most a stack at a time");
            // And the given ones are plain.
            for (ItemStack stack : admin.m_150109_().f_35974_) {
                h.m_246336_(!stack.m_150930_(ModItems.DEMO_TOTEM.get()) || stack.m_41783_() == null,
                        "given demos are plain");
            }
        } finally {
            Admins.adminSource = realAdmins;
        }
        h.m_177412_();
    }

    /** Puts the player dx blocks along x from the centre of the block at pos. */
    private static void standAt(GameTestHelper h, ServerPlayer p, BlockPos pos, double dx) {
        BlockPos at = h.m_177449_(pos);
        p.m_6034_(at.m_123341_() + 0.5 + dx, at.m_123342_(), at.m_123343_() + 0.5);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void admins_dress_a_demo_totem(GameTestHelper h) {
        ServerPlayer admin = player(h, GameType.SURVIVAL);
        ServerPlayer other = player(h, GameType.SURVIVAL);
        BlockPos pos = new BlockPos(1, 2, 1);
        BlockPos abs = h.m_177449_(pos);
        DemoTotemBlockEntity demo = demo(h, pos);

        var realAdmins = Admins.adminSource;
        var realPermissions = TotemLooks.permissionSource;
        long realGap = LookActions.gapMs;
        try {
            Admins.adminSource = p -> p == admin;
            // Every permission node is denied, so anything that succeeds below got through as an
            // admin, not through a VIP rank or a hat permission.
            TotemLooks.permissionSource = (id, node) -> false;
            LookActions.resetCooldowns();
            // Cooldowns are cleared and the gap is set to zero, so actions earlier in this test or
            // in other tests do not throttle the back-to-back calls below.
            LookActions.gapMs = 0;

            var PUT = LookActions.Action.PUT;
            var TAKE_OFF = LookActions.Action.TAKE_OFF;
            CompoundTag wizard = TotemLook.solid(admin.m_20148_(), 0x2FA860).withHat("wizard").save();

            // Only admins get in.
            standAt(h, admin, pos, 1.5);
            standAt(h, other, pos, 1.5);
            // The other player stands as close as the admin does, so this refusal comes from the
            // admin rule and not from distance.
            h.m_246336_("demo_admins".equals(LookActions.perform(other, abs, PUT, 0, "", TotemLook.solid(other.m_20148_(), 0x000001).save())),
                    "a player who is not an admin cannot dress a demo");
            h.m_246336_(demo.getLook() == null, "and the demo stays plain");
            // Twenty blocks is beyond reach. The admin check passes and the distance check
            // refuses.
            standAt(h, admin, pos, 20);
            h.m_246336_("too_far".equals(LookActions.perform(admin, abs, PUT, 0, "", wizard)),
                    "too far from the demo");
            standAt(h, admin, pos, 1.5);

            // An admin with no VIP rank and no hat permission dresses a demo,
            // hat and all.
            h.m_246336_(LookActions.perform(admin, abs, PUT, 0, "", wizard) == null,
                    "an admin with no VIP rank and no hat permission dresses a demo, hat and all");
            h.m_246336_(demo.getLook() != null && "wizard".equals(demo.getLook().hat())
                            && h.m_177100_().m_8055_(abs).m_61143_(DemoTotemBlock.LOOKS),
                    "the demo wears the look");
            // The dresser's name is kept: MY HEAD looks it up.
            h.m_246336_(admin.m_36316_().getName().equals(demo.getDresser())
                            && admin.m_36316_().getName().equals(
                                    DemoTotemBlockEntity.dresserOn(
                                            DemoTotemBlock.toItemStack(h.m_177100_(), abs))),
                    "the dresser's name is kept (MY HEAD looks the skin up by it), on the item too");

            // Only the owner's look: a look made for someone else is refused.
            h.m_246336_("not_yours".equals(LookActions.perform(admin, abs, PUT, 0, "",
                            TotemLook.solid(other.m_20148_(), 0x000001).save())),
                    "a look made for someone else is refused");

            // And there is no 10 s wait: two looks back to back.
            h.m_246336_(LookActions.perform(admin, abs, PUT, 0, "",
                            TotemLook.gradient(admin.m_20148_(), TotemLook.Run.SIDE, 0xFFD23A, 0x19D3B0).save()) == null,
                    "no 10 s wait between looks on a demo");

            // The admin saves the look from the demo without a VIP rank.
            h.m_246336_(LookActions.perform(admin, abs, LookActions.Action.SAVE, -1, "", wizard) == null,
                    "an admin saves a look from a demo without the VIP rank");
            LookOwners owners = LookOwners.get(h.m_177100_().m_7654_());
            h.m_246336_(owners.record(admin.m_20148_()) != null
                            && owners.record(admin.m_20148_()).saved.size() == 1,
                    "the look is in the admin's saved looks");
            // And the saved look goes back on the demo.
            h.m_246336_(LookActions.perform(admin, abs, LookActions.Action.PUT_SAVED, 0, "", null) == null
                            && "wizard".equals(demo.getLook().hat()),
                    "a saved look goes on a demo");

            // What the tab is told at a demo: the admin dresses, with every
            // hat and their saved looks.
            LookOwner tabRecord = TotemLooks.demoRecord(owners.record(admin.m_20148_()));
            h.m_246336_(tabRecord.dressing
                            && tabRecord.owned.equals(TotemHats.IDS)
                            && tabRecord.saved.size() == 1,
                    "at a demo the tab is told the admin dresses, with every hat and their saved looks");
            // demoRecord must build its answer without writing to the stored record. The admin's
            // own record keeps dressing unset.
            h.m_277053_(owners.record(admin.m_20148_()).dressing,
                    "and the stored record is not changed");

            // A staff clear of the admin's own looks does not touch the demo.
            owners.clearPlayer(h.m_177100_().m_7654_(), admin.m_20148_());
            h.m_246336_(demo.getLook() != null, "a staff clear of the admin's looks leaves demos dressed");

            // Only admins take it off, and the off state is a plain gold demo.
            h.m_246336_("demo_admins".equals(LookActions.perform(other, abs, TAKE_OFF, 0, "", null)),
                    "only admins take a demo's look off");
            h.m_246336_(LookActions.perform(admin, abs, TAKE_OFF, 0, "", null) == null
                            && demo.getLook() == null
                            && !h.m_177100_().m_8055_(abs).m_61143_(DemoTotemBlock.LOOKS),
                    "an admin takes it off: a plain gold demo again");

            // Anyone may ask to see a demo's data.
            h.m_246336_(LookActions.perform(other, abs, LookActions.Action.REQUEST, 0, "", null) == null,
                    "anyone may ask for a demo's data");
        } finally {
            Admins.adminSource = realAdmins;
            TotemLooks.permissionSource = realPermissions;
            LookActions.gapMs = realGap;
            LookActions.resetCooldowns();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void audit_demo_totem_checks(GameTestHelper h) {
        ServerPlayer admin = player(h, GameType.SURVIVAL);
        ServerPlayer other = player(h, GameType.SURVIVAL);
        BlockPos pos = new BlockPos(1, 2, 1);
        BlockPos abs = h.m_177449_(pos);

        var realAdmins = Admins.adminSource;
        try {
            // A fake player (a deployer) never passes for an admin.
            Admins.adminSource = p -> true;
            FakePlayer fake = FakePlayerFactory.getMinecraft(h.m_177100_());
            h.m_277053_(DemoTotems.isAdmin(fake), "a fake player (a deployer) is never an admin for demos");
            h.m_246336_(DemoTotems.isAdmin(admin), "a real admin is");

            Admins.adminSource = p -> p == admin;
            demo(h, pos);

            // A place event at a demo is refused unless an admin caused it.
            BlockSnapshot snapshot = BlockSnapshot.create(h.m_177100_().m_46472_(), h.m_177100_(), abs);
            var byOther = new BlockEvent.EntityPlaceEvent(snapshot, Blocks.f_50069_.m_49966_(), other);
            MinecraftForge.EVENT_BUS.post(byOther);
            h.m_246336_(byOther.isCanceled(), "a demo put down by someone who is not an admin is refused");
            var byAdmin = new BlockEvent.EntityPlaceEvent(snapshot, Blocks.f_50069_.m_49966_(), admin);
            MinecraftForge.EVENT_BUS.post(byAdmin);
            h.m_277053_(byAdmin.isCanceled(), "an admin's goes ahead");

            // A saved tag with a look and an overlong dresser name.
            DemoTotemBlockEntity demo = (DemoTotemBlockEntity) h.m_177347_(pos);
            CompoundTag tag = demo.m_187482_();
            tag.m_128365_("Look", TotemLook.solid(admin.m_20148_(), 0x7A4FD6).save());
            // Forty characters is longer than the 16 a player name can have, so the loaded name
            // must be thrown away.
            tag.m_128359_("LookBy", "x".repeat(40)); // longer than any player name
            demo.m_142466_(tag);
            // Loading the tag changes only the block entity. The LOOKS property stays false until
            // the next server tick.
            h.m_277053_(h.m_177100_().m_8055_(abs).m_61143_(DemoTotemBlock.LOOKS),
                    "loaded with a look, the state is still plain");
            h.m_246336_(demo.getDresser().isEmpty() && demo.skinOwner() == null,
                    "a dresser name longer than a player name is dropped, and no skin is looked up");

            // Loading leaves the state alone; the first tick matches it to the
            // look. A plain demo's update tag is never empty.
            demo.serverTick();
            h.m_246336_(h.m_177100_().m_8055_(abs).m_61143_(DemoTotemBlock.LOOKS),
                    "the first tick sets the state to match the look");
            ((DemoTotemBlockEntity) h.m_177347_(pos)).setLook(null);
            // The block entity is read again after setLook(null), so the update tag reflects the
            // cleared look.
            boolean updateTagIsEmpty = ((DemoTotemBlockEntity) h.m_177347_(pos))
                    .m_5995_().m_128456_();
            h.m_277053_(updateTagIsEmpty, "a plain demo's update tag is not empty");
        } finally {
            Admins.adminSource = realAdmins;
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void a_demo_wears_a_hat_on_its_plain_body(GameTestHelper h) {
        ServerPlayer admin = player(h, GameType.SURVIVAL);
        ServerPlayer other = player(h, GameType.SURVIVAL);
        BlockPos pos = new BlockPos(1, 2, 1);
        BlockPos again = new BlockPos(3, 2, 1);
        BlockPos abs = h.m_177449_(pos);
        DemoTotemBlockEntity demo = demo(h, pos);

        var realAdmins = Admins.adminSource;
        long realGap = LookActions.gapMs;
        try {
            Admins.adminSource = p -> p == admin;
            LookActions.resetCooldowns();
            LookActions.gapMs = 0;

            // Slot 0 and slot 1 both set the plain body's hat when the target is a demo.
            var HAT = LookActions.Action.CHOOSE_HAT;
            standAt(h, admin, pos, 1.5);
            standAt(h, other, pos, 1.5);

            // Only admins hat the plain body.
            h.m_246336_("demo_admins".equals(LookActions.perform(other, abs, HAT, 0, "top_hat", null)),
                    "only admins choose a demo's hat");
            h.m_246336_("unknown_hat".equals(LookActions.perform(admin, abs, HAT, 0, "crown_of_nowhere", null)),
                    "an unknown hat is refused");

            // With no look, the hat goes on the plain gold body.
            h.m_246336_(LookActions.perform(admin, abs, HAT, 0, "top_hat", null) == null,
                    "an admin puts a hat on the plain body");
            h.m_246336_(demo.getLook() == null && "top_hat".equals(demo.getPlainHat())
                            && "top_hat".equals(demo.shownHat())
                            && !h.m_177100_().m_8055_(abs).m_61143_(DemoTotemBlock.LOOKS),
                    "no look, the baked gold body, the hat on it");
            // The admin's own hat choice is untouched; the tab is told the
            // demo's plain hat.
            LookOwners owners = LookOwners.get(h.m_177100_().m_7654_());
            h.m_246336_(owners.record(admin.m_20148_()) == null
                            || owners.record(admin.m_20148_()).hatChoice.isEmpty(),
                    "the admin's own hat choice is untouched");
            // With no record, the tab's answer carries the demo's plain hat as the hat choice.
            h.m_246336_("top_hat".equals(TotemLooks.demoRecord(null, demo.getPlainHat()).hatChoice),
                    "the tab is told the plain hat");
            // The item carries the hat, and placing it again puts the hat back.
            ItemStack item = DemoTotemBlock.toItemStack(h.m_177100_(), abs);
            h.m_246336_("top_hat".equals(DemoTotemBlockEntity.plainHatOn(item))
                            && DemoTotemBlockEntity.lookOn(item) == null,
                    "the item carries the hat, no look");
            BlockPos absAgain = h.m_177449_(again);
            h.m_177100_().m_46597_(absAgain, ModBlocks.DEMO_TOTEM.get().m_49966_());
            ModBlocks.DEMO_TOTEM.get().m_6402_(h.m_177100_(), absAgain,
                    h.m_177100_().m_8055_(absAgain), admin, item);
            h.m_246336_(h.m_177347_(again) instanceof DemoTotemBlockEntity d
                            && "top_hat".equals(d.getPlainHat()),
                    "placing it again puts the hat back");

            // A look brings its own hat and clears the plain one.
            h.m_246336_(LookActions.perform(admin, abs, LookActions.Action.PUT, 0, "",
                            TotemLook.solid(admin.m_20148_(), 0x2FA860).withHat("halo").save()) == null
                            && demo.getPlainHat().isEmpty() && "halo".equals(demo.shownHat()),
                    "a look brings its own hat");
            // NO HAT leaves a plain gold demo.
            h.m_246336_(LookActions.perform(admin, abs, HAT, 0, "-", null) == null
                            && demo.getLook() == null && demo.shownHat().isEmpty(),
                    "NO HAT on the plain body: plain gold");
            // The second slot sets the plain body's hat too.
            h.m_246336_(LookActions.perform(admin, abs, HAT, 1, "beanie", null) == null
                            && "beanie".equals(demo.getPlainHat()),
                    "the beanie on the plain body");
            // And it is saved and sent.
            CompoundTag saved = demo.m_187482_();
            // The plain hat must appear both in the saved tag and in the update tag sent to
            // clients.
            h.m_246336_("beanie".equals(saved.m_128461_("PlainHat"))
                            && "beanie".equals(demo.m_5995_().m_128461_("PlainHat")),
                    "the plain hat is saved and sent to clients");

            // A hat from too far is refused, on either slot.
            standAt(h, admin, pos, 20);
            h.m_246336_("too_far".equals(LookActions.perform(admin, abs, HAT, 1, "wizard", null)),
                    "the demo tab's hat from too far is refused");
            h.m_246336_("too_far".equals(LookActions.perform(admin, abs, HAT, 0, "wizard", null)),
                    "any hat aimed at a demo from too far is refused");
            standAt(h, admin, pos, 1.5);

            // A hat aimed where no demo stands is refused too, and changes
            // neither the admin's own hat choice nor the demo.
            BlockPos gone = h.m_177449_(new BlockPos(1, 2, 3));
            // No demo stands at (1,2,3) in this test, and that is refused with the same "too_far"
            // answer as real distance.
            h.m_246336_("too_far".equals(LookActions.perform(admin, gone, HAT, 1, "wizard", null)),
                    "the demo tab's hat where no demo stands (mined meanwhile) is refused");
            h.m_246336_(owners.record(admin.m_20148_()) == null
                            || owners.record(admin.m_20148_()).hatChoice.isEmpty(),
                    "and the admin's own hat choice is still untouched");
            h.m_246336_("beanie".equals(demo.getPlainHat()), "the demo still wears the beanie");

            // Taking the look off takes the plain hat off too.
            h.m_246336_(LookActions.perform(admin, abs, LookActions.Action.TAKE_OFF, 0, "", null) == null
                            && demo.shownHat().isEmpty(),
                    "RESET takes the plain body's hat off too");
        } finally {
            // Restores every static setting this test changed, and clears the cooldowns it built
            // up, so later tests start fresh.
            Admins.adminSource = realAdmins;
            LookActions.gapMs = realGap;
            LookActions.resetCooldowns();
        }
        h.m_177412_();
    }
}
