package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.shield.LeadLinedChestBlock;
import com.tortavik.bsp_core.shield.LeadLinedChestBlockEntity;
import com.tortavik.bsp_core.shield.LeadLinedChestMenu;
import com.tortavik.bsp_core.shield.ShieldJoins;
import com.tortavik.bsp_core.shield.ShieldingWindowBlock;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITag;

/**
 * Game tests of the Lead-Lined Chest and the Radiation Shielding blocks.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class LeadChestGameTests {

    /**
     * Every test uses this same empty structure and runs in one batch. All positions given to the
     * helper below are relative to that structure.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "lead_chest";

    /**
     * The cast fails with a ClassCastException if the placed block's entity is not a lead-lined
     * chest, and that counts as a failed test.
     */
    private static LeadLinedChestBlockEntity chest(GameTestHelper h, BlockPos pos) {
        h.m_177245_(pos, ModBlocks.LEAD_LINED_CHEST.get());
        return (LeadLinedChestBlockEntity) h.m_177347_(pos);
    }

    /** Places a chest exactly as a player would: facing given in degrees, sneaking or not. */
    private static void place(GameTestHelper h, ServerPlayer p, BlockPos rel, float yaw,
                              boolean sneak) {
        // The stone under the target gives the item a top face to click, so the chest is placed on
        // it the way a player would place it.
        h.m_177245_(rel.m_7495_(), Blocks.f_50069_);
        BlockPos abs = h.m_177449_(rel);
        // The player stands three blocks above the target so the player's own box never blocks the
        // placement. Only the yaw decides which way the chest faces.
        p.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_() + 3, abs.m_123343_() + 0.5);
        p.m_146922_(yaw);
        p.m_20260_(sneak);
        ItemStack stack = new ItemStack(ModItems.LEAD_LINED_CHEST.get());
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The hit is the top face of the block below, aimed at its centre, so the placement lands
        // on the target position.
        BlockHitResult hit = new BlockHitResult(
                Vec3.m_82512_(abs.m_7495_()).m_82520_(0, 0.5, 0), Direction.UP,
                abs.m_7495_(), false);
        ((BlockItem) stack.m_41720_()).m_40576_(new BlockPlaceContext(p, InteractionHand.MAIN_HAND, stack, hit));
        // This fails here if the placement was refused, before any later check reads a block state
        // that is not there.
        h.m_177208_(ModBlocks.LEAD_LINED_CHEST.get(), rel);
    }

    /**
     * This returns SINGLE, LEFT or RIGHT. A double chest is only ever proven through this property
     * and the slot count.
     */
    private static ChestType type(GameTestHelper h, BlockPos rel) {
        return h.m_177232_(rel).m_61143_(LeadLinedChestBlock.TYPE);
    }

    /**
     * The chest is read from the UP side here. Every side gives the same storage, as the first
     * test requires. A missing capability throws, and that fails the test.
     */
    private static IItemHandler cap(GameTestHelper h, BlockPos rel) {
        return h.m_177347_(rel).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP)
                .orElseThrow(IllegalStateException::new);
    }

    /** Places two chests with one player and returns him. */
    private static ServerPlayer pair(GameTestHelper h, BlockPos a, BlockPos b) {
        // Both chests are placed at yaw 0 without sneaking, so the second one joins the first when
        // they are adjacent and in line.
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        place(h, p, a, 0, false);
        place(h, p, b, 0, false);
        return p;
    }

    /**
     * This sums the matching stacks over every slot, so a stack split across slots still counts in
     * full. An empty handler gives 0.
     */
    private static int count(IItemHandler items, Item item) {
        int n = 0;
        for (int i = 0; i < items.getSlots(); i++) {
            if (items.getStackInSlot(i).m_150930_(item)) {
                n += items.getStackInSlot(i).m_41613_();
            }
        }
        return n;
    }

    // --- It is a chest to everything ----------------------------------------

    /**
     * A `Container` is what Voltaic's radiation scan counts, so the chest is
     * none. Its 27 slots are reached through the item capability from every
     * side, and its block has a menu provider, which claim mods (Region
     * Guard's chest-access flag) treat as a chest.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_is_not_a_container(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        LeadLinedChestBlockEntity be = chest(h, pos);

        // If the chest is ever made a Container, Voltaic's scan would see it, and the lead lining
        // would stop doing its job.
        h.m_277053_(be instanceof Container,
                "a Container is what Voltaic's radiation scan counts: the chest must never be one");

        // The storage, reached from every side.
        for (Direction side : Direction.values()) {
            // All six sides must expose the same 27 slots, so a hopper or pipe on any face sees
            // the whole chest.
            IItemHandler items = be.getCapability(ForgeCapabilities.ITEM_HANDLER, side).orElse(null);
            h.m_246336_(items != null && items.getSlots() == 27,
                    "the chest's 27 slots are reached from the " + side + " side");
        }
        h.m_246336_(be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent(),
                "and with no side");

        // A menu provider on the block state is what makes the block behave like a chest to code
        // that only asks for one.
        BlockPos abs = h.m_177449_(pos);
        h.m_246336_(h.m_177100_().m_8055_(abs).m_60750_(h.m_177100_(), abs) != null,
                "the block has a menu provider, so claim mods (Region Guard's chest-access flag) "
                        + "treat it as a chest");
        h.m_177412_();
    }

    /**
     * A saved chest must load with its stacks, not empty. And a saved size of
     * 54 must still load with 27 slots.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_keeps_items_through_a_save(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        LeadLinedChestBlockEntity be = chest(h, pos);
        // Slots 0 and 26 are the first and last slots, so an off-by-one error in saving or loading
        // shows up on one of them.
        be.items().setStackInSlot(0, new ItemStack(Items.f_42416_, 64));
        be.items().setStackInSlot(26, new ItemStack(Items.f_42415_, 3));
        CompoundTag saved = be.m_187480_();

        BlockState state = h.m_177100_().m_8055_(h.m_177449_(pos));
        // This builds a fresh block entity from the saved tag, as a chunk load does. It does not
        // reuse the live one.
        BlockEntity copy = BlockEntity.m_155241_(h.m_177449_(pos), state, saved);
        h.m_246336_(copy instanceof LeadLinedChestBlockEntity, "the saved chest loads as a lead-lined chest");
        LeadLinedChestBlockEntity back = (LeadLinedChestBlockEntity) copy;
        h.m_246336_(back.items().getSlots() == 27, "it still has 27 slots");
        h.m_246336_(back.items().getStackInSlot(0).m_150930_(Items.f_42416_)
                && back.items().getStackInSlot(0).m_41613_() == 64, "the first slot came back");
        h.m_246336_(back.items().getStackInSlot(26).m_150930_(Items.f_42415_)
                && back.items().getStackInSlot(26).m_41613_() == 3, "the last slot came back");

        // A saved size of 54 must not change the chest's 27 slots.
        CompoundTag odd = saved.m_6426_();
        // A stored size of 54 could come from a chest saved while it was half of a pair. Loading
        // must ignore it and keep 27 slots.
        odd.m_128469_("Items").m_128405_("Size", 54);
        // This loads into an entity that already exists, which is the path where a stored size
        // could resize the handler.
        back.m_142466_(odd);
        h.m_246336_(back.items().getSlots() == 27,
                "a saved size of 54 leaves the chest at 27 slots");
        h.m_177412_();
    }

    // --- Automation sees 27 slots from every side ---------------------------

    /** A hopper above pushes into the chest through the capability. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void lead_chest_hopper_fills_it(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        // The hopper points down into the chest below it, so it pushes into the chest through the
        // capability from the UP side.
        BlockPos hopper = pos.m_7494_(); // points down
        LeadLinedChestBlockEntity be = chest(h, pos);

        h.m_177252_(hopper, Blocks.f_50332_.m_49966_().m_61124_(HopperBlock.f_54021_, Direction.DOWN));
        ((HopperBlockEntity) h.m_177347_(hopper)).m_6836_(0, new ItemStack(Items.f_42594_, 5));
        // A hopper moves items over many ticks, so this check only has to hold before the 200-tick
        // limit runs out.
        h.m_177361_(() -> h.m_246336_(count(be.items(), Items.f_42594_) == 5,
                "the hopper above pushes all five cobblestone into the chest"));
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void lead_chest_hopper_empties_it(GameTestHelper h) {
        BlockPos hopper = new BlockPos(1, 1, 1);
        // The chest sits on top of the hopper, so the hopper pulls from the chest's bottom side.
        // Pointing the hopper east keeps it from pushing back up.
        BlockPos pos = hopper.m_7494_(); // the chest sits on the hopper, which points east
        h.m_177252_(hopper, Blocks.f_50332_.m_49966_().m_61124_(HopperBlock.f_54021_, Direction.EAST));
        LeadLinedChestBlockEntity be = chest(h, pos);
        be.items().setStackInSlot(4, new ItemStack(Items.f_42451_, 3));

        // Both counts must hold together, so an item that vanished instead of moving fails the
        // test.
        h.m_177361_(() -> {
            h.m_246336_(count(be.items(), Items.f_42451_) == 0,
                    "the hopper below pulls the redstone out of the chest");
            HopperBlockEntity hb = (HopperBlockEntity) h.m_177347_(hopper);
            int n = 0;
            for (int i = 0; i < hb.m_6643_(); i++) {
                n += hb.m_8020_(i).m_150930_(Items.f_42451_) ? hb.m_8020_(i).m_41613_() : 0;
            }
            h.m_246336_(n == 3, "all three are in the hopper");
        });
    }

    // --- Breaking it hands everything back ----------------------------------

    /**
     * The block entity is gone with the block, so a broken chest must spill
     * its stacks. It spills them and drops itself.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_spills_its_contents_when_broken(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        LeadLinedChestBlockEntity be = chest(h, pos);
        be.items().setStackInSlot(0, new ItemStack(Items.f_42417_, 20));
        be.items().setStackInSlot(13, new ItemStack(Items.f_42417_, 7));

        BlockPos abs = h.m_177449_(pos);
        // The block is broken with drops on, which is the path that has to spill the stacks held
        // by the block entity.
        h.m_177100_().m_46961_(abs, true);

        int gold = 0;
        int chests = 0;
        // Drops scatter, so the search covers a box around the broken block and not just its cell.
        for (ItemEntity e : h.m_177100_().m_142425_(
                EntityType.f_20461_, new AABB(abs).m_82400_(2), e1 -> true)) {
            gold += e.m_32055_().m_150930_(Items.f_42417_) ? e.m_32055_().m_41613_() : 0;
            chests += e.m_32055_().m_150930_(ModBlocks.LEAD_LINED_CHEST.get().m_5456_())
                    ? e.m_32055_().m_41613_() : 0;
            e.m_146870_();
        }
        // 20 + 7 = 27. Both stacks must come out, including the one in a middle slot.
        h.m_246336_(gold == 27,
                "all 27 gold ingots are spilled (found " + gold + ")");
        h.m_246336_(chests == 1, "the chest drops itself (found " + chests + ")");
        h.m_177412_();
    }

    // --- The screen ------------------------------------------------------------

    /**
     * Shift-click moves a stack between the chest and the inventory, as on
     * every other chest.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_shift_click_moves_both_ways(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        LeadLinedChestBlockEntity be = chest(h, pos);
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos abs = h.m_177449_(pos);
        // The player stands half a block outside the chest's south face, well within reach, so the
        // validity check passes.
        player.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_() + 1, abs.m_123343_() + 1.5);
        // Player inventory slot 9 is the first main-inventory slot. The menu lists it right after
        // the 27 chest slots, as menu slot 27.
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_42616_, 40));
        LeadLinedChestMenu menu = (LeadLinedChestMenu) be.m_7208_(1, player.m_150109_(), player);

        // 27 chest slots plus 36 player slots (27 main and 9 hotbar) gives 63.
        h.m_246336_(menu.f_38839_.size() == 63,
                "27 chest slots and the player's 36");
        // With 3 rows the chest grid ends at y 18 + 3 × 18 = 72, and the inventory starts 13
        // lower, at 85, the same as on a vanilla chest.
        h.m_246336_(menu.f_38839_.get(27).f_40221_
                        == LeadLinedChestMenu.inventoryY(3)
                        && LeadLinedChestMenu.inventoryY(3) == 85,
                "the inventory starts at y 85, as a vanilla chest");

        h.m_246336_(menu.m_6875_(player), "a player beside the chest may use it");
        // Menu slot 27 is player inventory slot 9, where the 40 items were placed.
        menu.m_7648_(player, 27); // the player's stack goes into the chest
        h.m_246336_(count(be.items(), Items.f_42616_) == 40 && player.m_150109_().m_8020_(9).m_41619_(),
                "shift-click puts the stack in the chest");

        // This finds whichever chest slot took the stack. The check above already requires the
        // stack to be somewhere in the chest.
        int slot = -1;
        for (int i = 0; i < 27; i++) {
            if (be.items().getStackInSlot(i).m_150930_(Items.f_42616_)) {
                slot = i;
            }
        }
        menu.m_7648_(player, slot);
        h.m_246336_(count(be.items(), Items.f_42616_) == 0
                && player.m_150109_().m_18947_(Items.f_42616_) == 40,
                "shift-click takes it back out");

        // 20 blocks is far beyond any chest reach, so the same menu must now report that it cannot
        // be used.
        player.m_6034_(abs.m_123341_() + 20.5, abs.m_123342_(), abs.m_123343_() + 0.5);
        h.m_277053_(menu.m_6875_(player), "a player 20 blocks away may not");
        h.m_177412_();
    }

    // --- Comparators read it -------------------------------------------------

    /** A comparator reads the chest by the rules of a vanilla chest. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_feeds_a_comparator(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        LeadLinedChestBlockEntity be = chest(h, pos);
        BlockPos abs = h.m_177449_(pos);
        BlockState state = h.m_177100_().m_8055_(abs);

        // A comparator reads floor(fullness × 14) + 1, or 0 when the chest is empty. This assumes
        // a full stack is 64.
        h.m_246336_(state.m_60674_(h.m_177100_(), abs) == 0, "an empty chest gives no signal");
        be.items().setStackInSlot(0, new ItemStack(Items.f_41905_, 64));
        // One full stack out of 27 slots gives floor(14 / 27) + 1 = 0 + 1 = 1.
        int one = state.m_60674_(h.m_177100_(), abs);
        for (int i = 0; i < 27; i++) {
            be.items().setStackInSlot(i, new ItemStack(Items.f_41905_, 64));
        }
        // Twenty-seven full stacks give floor(14) + 1 = 15.
        h.m_246336_(one >= 1 && state.m_60674_(h.m_177100_(), abs) == 15,
                "one stack gives a signal, a full chest gives 15");
        h.m_177412_();
    }

    // --- Two chests to either side, or none ----------------------------------

    /**
     * Two chests side by side join, as vanilla chests do, into 54 slots and a
     * six-row screen. Either half reaches the whole pair.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chests_side_by_side_join(GameTestHelper h) {
        BlockPos a = new BlockPos(1, 1, 1);
        BlockPos b = new BlockPos(2, 1, 1);
        ServerPlayer p = pair(h, a, b);

        // The first chest placed becomes LEFT and the one added beside it becomes RIGHT, matching
        // what placing them at yaw 0 gives for a vanilla chest.
        h.m_246336_(type(h, a) == ChestType.LEFT && type(h, b) == ChestType.RIGHT,
                "the pair joins: the first LEFT, the second RIGHT ("
                        + type(h, a) + ", " + type(h, b) + ")");
        // Through either block the capability covers both halves. It is never half of them.
        h.m_246336_(cap(h, a).getSlots() == 54
                        && cap(h, b).getSlots() == 54,
                "either half reaches all 54 slots");

        LeadLinedChestBlockEntity be = (LeadLinedChestBlockEntity) h.m_177347_(a);
        LeadLinedChestMenu menu = (LeadLinedChestMenu) be.m_7208_(1, p.m_150109_(), p);
        // 6 × 9 chest slots plus 36 player slots gives 90.
        h.m_246336_(menu.rows() == 6 && menu.f_38839_.size() == 6 * 9 + 36,
                "the screen has six rows");
        // 139 = 85 + 3 × 18. Each extra chest row pushes the inventory down by 18.
        h.m_246336_(menu.f_38839_.get(6 * 9).f_40221_ == LeadLinedChestMenu.inventoryY(6)
                        && LeadLinedChestMenu.inventoryY(6) == 139,
                "the inventory starts at y 139, as a vanilla double chest");
        // The pair takes its own translation key, separate from the key of a single chest.
        h.m_246336_(be.m_5446_().m_214077_() instanceof TranslatableContents t
                        && t.m_237508_().equals("container.bsp_core.lead_lined_chest_double"),
                "it is called a Large Lead-Lined Chest");

        // And a Large Lead-Lined Chest is still not a container.
        h.m_277053_(be instanceof Container, "joined, it is still no Container");
        h.m_177412_();
    }

    /**
     * A chest placed while sneaking stays single, as a vanilla chest does,
     * and chests facing different ways do not join.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_sneak_placed_stays_single(GameTestHelper h) {
        BlockPos a = new BlockPos(2, 1, 1);
        BlockPos b = new BlockPos(3, 1, 1);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        place(h, p, a, 0, false);
        // Sneaking while placing must stop the join even though the two chests are adjacent and
        // face the same way.
        place(h, p, b, 0, true); // adjacent, but placed sneaking
        h.m_246336_(type(h, a) == ChestType.SINGLE && type(h, b) == ChestType.SINGLE,
                "a chest placed while sneaking stays single");

        // Also chests out of line do not join, as with a vanilla chest.
        BlockPos c = new BlockPos(1, 1, 1); // faces east, the others face north
        // Yaw 90 gives a chest facing east, out of line with the north-facing pair beside it.
        place(h, p, c, 90, false);
        h.m_246336_(type(h, a) == ChestType.SINGLE && type(h, c) == ChestType.SINGLE,
                "chests facing different ways do not join");
        // No chest joined, so each one reports only its own 27 slots.
        h.m_246336_(cap(h, a).getSlots() == 27
                        && cap(h, b).getSlots() == 27
                        && cap(h, c).getSlots() == 27,
                "each keeps 27 slots");
        h.m_177412_();
    }

    /**
     * The double chest is one set of 54 slots in vanilla order — the RIGHT
     * half first — whichever half you reach them by.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_double_chest_slots_in_vanilla_order(GameTestHelper h) {
        BlockPos a = new BlockPos(1, 1, 1);
        BlockPos b = new BlockPos(2, 1, 1);
        ServerPlayer p = pair(h, a, b);

        LeadLinedChestBlockEntity right = (LeadLinedChestBlockEntity) h.m_177347_(b);
        LeadLinedChestBlockEntity left = (LeadLinedChestBlockEntity) h.m_177347_(a);
        // A marker sits in slot 0 of each half. In the joined view the RIGHT half's marker must be
        // slot 0 and the LEFT half's must be slot 27.
        right.items().setStackInSlot(0, new ItemStack(Items.f_42415_));
        left.items().setStackInSlot(0, new ItemStack(Items.f_42616_));

        // Both halves must give the same order. If the order depended on which half was asked,
        // automation would write to different slots.
        for (BlockPos from : new BlockPos[]{a, b}) {
            IItemHandler all = cap(h, from);
            h.m_246336_(all.getStackInSlot(0).m_150930_(Items.f_42415_)
                            && all.getStackInSlot(27)
                            .m_150930_(Items.f_42616_),
                    "from either half the RIGHT half's slots come first, as vanilla");
        }

        // The menu is opened from the LEFT half on purpose, to show that the screen still puts the
        // RIGHT half first.
        LeadLinedChestMenu menu = (LeadLinedChestMenu) left.m_7208_(1, p.m_150109_(), p);
        h.m_246336_(menu.f_38839_.get(0).m_7993_().m_150930_(Items.f_42415_)
                        && menu.f_38839_.get(27).m_7993_()
                        .m_150930_(Items.f_42616_),
                "the screen shows them in the same order");
        h.m_177412_();
    }

    /**
     * The other half is reachable through either half, so a hopper on a full
     * half fills the half that has room.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void lead_double_chest_hopper_spills_into_the_other_half(GameTestHelper h) {
        BlockPos a = new BlockPos(1, 1, 1);
        BlockPos b = new BlockPos(2, 1, 1);
        pair(h, a, b);
        // Here "first" is the RIGHT half at b and "second" is the LEFT half at a, because the
        // RIGHT half comes first in the joined slot order.
        LeadLinedChestBlockEntity first = (LeadLinedChestBlockEntity) h.m_177347_(b);
        LeadLinedChestBlockEntity second = (LeadLinedChestBlockEntity) h.m_177347_(a);
        for (int i = 0; i < 27; i++) {
            first.items().setStackInSlot(i, new ItemStack(Items.f_41905_, 64));
        }
        // The hopper feeds only the full half. The items can reach the other half only through the
        // joined capability.
        h.m_177252_(b.m_7494_(), Blocks.f_50332_.m_49966_().m_61124_(HopperBlock.f_54021_, Direction.DOWN));
        ((HopperBlockEntity) h.m_177347_(b.m_7494_())).m_6836_(0, new ItemStack(Items.f_42594_, 5));

        h.m_177361_(() -> h.m_246336_(count(second.items(), Items.f_42594_) == 5,
                "a hopper on the full half pushes into the other half"));
    }

    /**
     * Breaking a half is breaking it entirely: the other is single again, with
     * its own 27 slots and its own items, and the screen of the pair closes.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_double_chest_splits_when_a_half_breaks(GameTestHelper h) {
        BlockPos a = new BlockPos(1, 1, 1);
        BlockPos b = new BlockPos(2, 1, 1);
        ServerPlayer p = pair(h, a, b);
        LeadLinedChestBlockEntity left = (LeadLinedChestBlockEntity) h.m_177347_(a);
        LeadLinedChestBlockEntity right = (LeadLinedChestBlockEntity) h.m_177347_(b);
        left.items().setStackInSlot(5, new ItemStack(Items.f_42616_, 9));
        right.items().setStackInSlot(5, new ItemStack(Items.f_42417_, 4));

        BlockPos abs = h.m_177449_(a);
        // The player stands just off the chest's north face, in reach of the LEFT half, so the
        // check of the pair's screen passes before the break.
        p.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_() + 1, abs.m_123343_() - 1.5);
        LeadLinedChestMenu menu = (LeadLinedChestMenu) left.m_7208_(1, p.m_150109_(), p);
        h.m_246336_(menu.m_6875_(p), "the double chest's screen is open");

        BlockPos absB = h.m_177449_(b);
        // Breaking the RIGHT half has to split the pair while the LEFT half's screen is still
        // open.
        h.m_177100_().m_46961_(absB, true); // destroy the RIGHT half

        // Once its partner is gone, the half left behind must go back to SINGLE.
        h.m_246336_(type(h, a) == ChestType.SINGLE, "the half left behind is single again");
        h.m_246336_(cap(h, a).getSlots() == 27
                        && count(left.items(), Items.f_42616_) == 9,
                "it keeps its own 27 slots and items");
        // A screen for the pair that stayed valid could still move items into slots 0 to 26, which
        // belonged to the broken half.
        h.m_277053_(menu.m_6875_(p),
                "the open double screen closes, so nothing goes into the broken half");

        // Only the broken half's 4 items may drop. The LEFT half's 9 items must stay inside it.
        int gold = 0;
        for (ItemEntity e : h.m_177100_().m_142425_(
                EntityType.f_20461_, new AABB(absB).m_82400_(2), e1 -> true)) {
            gold += e.m_32055_().m_150930_(Items.f_42417_) ? e.m_32055_().m_41613_() : 0;
            e.m_146870_();
        }
        h.m_246336_(gold == 4, "the broken half spills only its own items");
        h.m_177412_();
    }

    /** Half a double chest full reads 8 from either half, as a vanilla double chest. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_double_chest_feeds_a_comparator_for_both_halves(GameTestHelper h) {
        BlockPos a = new BlockPos(1, 1, 1);
        BlockPos b = new BlockPos(2, 1, 1);
        pair(h, a, b);
        LeadLinedChestBlockEntity right = (LeadLinedChestBlockEntity) h.m_177347_(b);
        for (int i = 0; i < 27; i++) {
            right.items().setStackInSlot(i, new ItemStack(Items.f_41905_, 64));
        }

        // One half full is 27 of 54 slots, which gives floor(0.5 × 14) + 1 = 8 from either block.
        for (BlockPos at : new BlockPos[]{a, b}) {
            BlockPos abs = h.m_177449_(at);
            int signal = h.m_177100_().m_8055_(abs).m_60674_(h.m_177100_(), abs);
            h.m_246336_(signal == 8,
                    "half of a double chest full reads 8 from either half, as vanilla (read " + signal + ")");
        }
        h.m_177412_();
    }

    // --- Voltaic --------------------------------------------------------------

    private static boolean voltaic() {
        return ModList.get().isLoaded("voltaic");
    }

    /** Raw uranium from Mekanism or Electrodynamics, or air when neither is there. */
    private static Item rawUranium() {
        // The ids are tried in order and the first one registered wins.
        for (String id : new String[]{"mekanism:raw_uranium", "electrodynamics:raworeuranium"}) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            // A missing id can come back as null or as the air item, so both are skipped. Air is
            // returned to mean "none found".
            if (item != null && item != Items.f_41852_) {
                return item;
            }
        }
        return Items.f_41852_;
    }

    /** `RadiationSystem.getRadiationSources`, read by reflection. */
    @SuppressWarnings("unchecked")
    private static List<BlockPos> radiationSources(GameTestHelper h) throws ReflectiveOperationException {
        // Voltaic is reached by reflection, so this class still loads without it. A missing class
        // or method throws, and the caller turns that into a failure.
        Class<?> system = Class.forName("voltaic.api.radiation.RadiationSystem");
        return (List<BlockPos>) system.getMethod("getRadiationSources", Level.class)
                .invoke(null, h.m_177100_());
    }

    /**
     * A vanilla chest with a stack of raw uranium is one of Voltaic's
     * radiation sources; the lead-lined chest with the same stack is not.
     * This is why the chest must be no `Container`.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 200)
    public void lead_chest_does_not_radiate_where_a_chest_does(GameTestHelper h) {
        BlockPos lead = new BlockPos(1, 1, 1);
        BlockPos plain = new BlockPos(4, 1, 1);
        LeadLinedChestBlockEntity be = chest(h, lead);

        // Without Voltaic there is no scan to run, and the test passes on the Container check
        // alone.
        if (!voltaic()) {
            // Without Voltaic there is no scan: only the Container check is left.
            h.m_277053_(be instanceof Container, "the chest is no Container, the only thing Voltaic's scan looks for");
            h.m_177412_();
            return;
        }

        Item uranium = rawUranium();
        // If no uranium item is registered, the test fails here, not later with a misleading stack
        // of air.
        h.m_246336_(uranium != Items.f_41852_, "the pack's raw uranium is loaded");
        be.items().setStackInSlot(0, new ItemStack(uranium, 64));

        h.m_177245_(plain, Blocks.f_50087_);
        ((ChestBlockEntity) h.m_177347_(plain)).m_6836_(0, new ItemStack(uranium, 64));

        // This is checked once after a fixed delay, not retried, and the test passes only if both
        // sources were judged by then.
        h.m_177306_(41, () -> {
            try {
                List<BlockPos> sources = radiationSources(h);
                h.m_246336_(sources.contains(h.m_177449_(plain)),
                        "a vanilla chest of 64 " + uranium + " radiates (Voltaic's sources: " + sources + ")");
                h.m_277053_(sources.contains(h.m_177449_(lead)),
                        "the lead-lined chest with the same stack does not");
            } catch (ReflectiveOperationException e) {
                // A failed reflective read fails the test. It is never treated as "no radiation".
                h.m_177284_("Voltaic's RadiationSystem could not be read: " + e);
            }
            h.m_177412_();
        });
    }

    /**
     * Voltaic reads the chest's shielding entry as lead's, and the three
     * Radiation Shielding blocks by their own: panel 0, window 0.1, door
     * 0.03, all at level 1.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_shielding_entry_is_loaded(GameTestHelper h) {
        // Without Voltaic there is no register to read, so the test passes without checks.
        if (!voltaic()) {
            h.m_177412_();
            return;
        }
        try {
            Class<?> register = Class.forName("voltaic.common.reloadlistener.RadiationShieldingRegister");
            Object shielding = register.getMethod("getValue", Block.class)
                    .invoke(null, ModBlocks.LEAD_LINED_CHEST.get());
            double transmission = (double) shielding.getClass().getMethod("transmission").invoke(shielding);
            double level = (double) shielding.getClass().getMethod("level").invoke(shielding);
            // Exact equality is used, so the loaded data must give exactly 0.05 and 1.0. A close
            // value still fails.
            h.m_246336_(transmission == 0.05 && level == 1.0,
                    "Voltaic reads the chest as lead: transmission 0.05, level 1 (read "
                            + transmission + ", " + level + ")");

            // What gets through, at level 1.
            Map<Block, Double> set = Map.of(
                    ModBlocks.RADIATION_SHIELDING_PANEL.get(), 0.0,
                    ModBlocks.RADIATION_SHIELDING_WINDOW.get(), 0.1,
                    ModBlocks.RADIATION_SHIELDING_DOOR.get(), 0.03);
            // Each shielding block must carry its own transmission, all at level 1.
            for (var e : set.entrySet()) {
                Object sh = register.getMethod("getValue", Block.class)
                        .invoke(null, e.getKey());
                double t = (double) sh.getClass().getMethod("transmission").invoke(sh);
                double l = (double) sh.getClass().getMethod("level").invoke(sh);
                h.m_246336_(t == e.getValue() && l == 1.0,
                        e.getKey() + " lets " + e.getValue() + " through (read " + t + ", level " + l + ")");
            }
        } catch (ReflectiveOperationException e) {
            h.m_177284_("Voltaic's shielding register could not be read: " + e);
        }
        h.m_177412_();
    }

    // --- The shared lid --------------------------------------------------------

    /**
     * Two players reading a double chest at once must both see the lid up:
     * both halves count every viewer of the pair, and both lids follow.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 100)
    public void lead_chest_lid_follows_its_viewers(GameTestHelper h) {
        BlockPos a = new BlockPos(1, 1, 1);
        BlockPos b = new BlockPos(2, 1, 1);
        ServerPlayer p = pair(h, a, b);
        ServerPlayer q = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos abs = h.m_177449_(a);
        // Both players stand at the same spot off the LEFT half's north face, in reach of the
        // pair.
        for (ServerPlayer viewer : new ServerPlayer[]{p, q}) {
            viewer.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_() + 1, abs.m_123343_() - 1.5);
        }
        LeadLinedChestBlockEntity left = (LeadLinedChestBlockEntity) h.m_177347_(a);
        LeadLinedChestBlockEntity right = (LeadLinedChestBlockEntity) h.m_177347_(b);
        // The two menus are opened from different halves with different ids, so each half has to
        // count the other half's viewer as well.
        LeadLinedChestMenu m1 = (LeadLinedChestMenu) left.m_7208_(1, p.m_150109_(), p);
        LeadLinedChestMenu m2 = (LeadLinedChestMenu) right.m_7208_(2, q.m_150109_(), q);

        // The viewer count is shared by the pair, so two viewers read as 2 on both halves. It is
        // never 1 and 1.
        h.m_246336_(left.openers() == 2 && right.openers() == 2,
                "two players at the double chest: both halves count two ("
                        + left.openers() + ", " + right.openers() + ")");
        // The lid count follows the viewer count only after a block event, so it is checked in a
        // later step of the sequence.
        h.m_177425_().m_177552_(() -> h.m_246336_(left.openCount() == 2 && right.openCount() == 2,
                "the block event tells both halves, so both lids lift"))
                .m_177562_(() -> {
                    // Closing both menus must bring both halves' viewer and lid counts back to 0.
                    m1.m_6877_(p);
                    m2.m_6877_(q);
                })
                .m_177552_(() -> h.m_246336_(left.openers() == 0 && right.openers() == 0
                                && left.openCount() == 0 && right.openCount() == 0,
                        "both closed: the count is back to 0 and the lids shut"))
                .m_177543_();
    }

    /** A viewer who leaves without the chest hearing about it must not hold the lid up. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 60)
    public void lead_chest_lid_lets_go_of_a_vanished_viewer(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        LeadLinedChestBlockEntity be = chest(h, pos);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos abs = h.m_177449_(pos);
        p.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_() + 1, abs.m_123343_() - 1.5);
        // The menu is opened but never closed, as if the player had disconnected or been removed.
        be.m_7208_(1, p.m_150109_(), p); // the menu opens and counts him
        h.m_246336_(be.openers() == 1, "the screen opens the lid");

        // No close is ever sent: the recount must find nobody looking and shut the lid.
        h.m_177361_(() -> h.m_246336_(be.openers() == 0 && be.openCount() == 0,
                "within a few ticks the recount finds nobody looking and shuts the lid"));
    }

    // --- The screen -------------------------------------------------------------

    /**
     * Every slot sits on its vanilla cell, the hotbar keeps its row and the
     * screen is as tall as a vanilla chest with the same rows.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_screen_layout_fits_the_menu(GameTestHelper h) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        for (int rows : new int[]{3, 6}) {
            // The menu here is built from a bare handler of rows × 9 slots, so the layout is
            // checked without any block in the world.
            LeadLinedChestMenu menu = new LeadLinedChestMenu(1, p.m_150109_(),
                    new ItemStackHandler(rows * 9), rows, BlockPos.f_121853_, null);
            int chest = rows * 9;
            int height = LeadLinedChestMenu.imageHeight(rows);
            int label = LeadLinedChestMenu.inventoryLabelY(rows);

            // Six rows is the largest vanilla chest: the SHIELDED tag has to
            // fit under the label of this one as well.
            for (int i = 0; i < chest; i++) {
                Slot s = menu.f_38839_.get(i);
                // Slot i sits at column i % 9 and row i / 9 on an 18-pixel grid. For example, slot
                // 10 is at x 26, y 36.
                h.m_246336_(s.f_40220_ == 8 + (i % 9) * 18 && s.f_40221_ == 18 + (i / 9) * 18,
                        "chest slot " + i + " sits on the grid at " + rows + " rows");
            }
            // The hotbar's first slot sits 58 below the inventory: 3 rows × 18 plus a 4-pixel gap.
            h.m_246336_(menu.f_38839_.get(chest).f_40221_ == LeadLinedChestMenu.inventoryY(rows)
                            && menu.f_38839_.get(chest + 27).f_40221_
                            == LeadLinedChestMenu.inventoryY(rows) + 58,
                    "the inventory and the hotbar follow at " + rows + " rows");
            // Each slot is 16 pixels high with a 7-pixel bottom border. At 3 rows: 85 + 58 + 23 =
            // 166, which is at most 168. At 6 rows: 139 + 58 + 23 = 220, which is at most 222.
            h.m_246336_(menu.f_38839_.get(chest + 35).f_40221_ + 16 + 7 <= height,
                    "the hotbar ends inside the screen at " + rows + " rows");
            // At 3 rows the grid ends at 72 and the inventory starts at 85, so the label must be
            // at y 74 or 75. At 6 rows the grid ends at 126 and the inventory starts at 139, so
            // the label must be at 128 or 129.
            h.m_246336_(label - 2 >= 18 + rows * 18
                            && label - 2 + 11 <= LeadLinedChestMenu.inventoryY(rows) - 1,
                    "the SHIELDED tag (2 above the Inventory label, 11 high) sits between "
                            + "the chest rows and the inventory at " + rows + " rows");
            // 168 and 222 are 114 + rows × 18.
            h.m_246336_(height == (rows == 3 ? 168 : 222),
                    "the screen is a vanilla chest's height at " + rows + " rows");
        }
        h.m_177412_();
    }

    // --- The recipe --------------------------------------------------------------

    /**
     * Eight lead plates round a wooden chest make one Lead-Lined Chest; with
     * no lead plates in the game the recipe is left out.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_recipe_is_eight_lead_plates_round_a_chest(GameTestHelper h) {
        // The recipes depend on the forge:plates/lead item tag. An empty tag means no mod supplies
        // lead plates.
        ITag<Item> plates = ForgeRegistries.ITEMS.tags()
                .getTag(ItemTags.create(new ResourceLocation("forge", "plates/lead")));
        Optional<? extends Recipe<?>> recipe = h.m_177100_().m_7465_()
                .m_44043_(new ResourceLocation("bsp_core", "lead_lined_chest"));

        // With no plates at all, the recipe must be missing rather than loaded with an ingredient
        // nobody can craft.
        if (plates.isEmpty()) {
            h.m_277053_(recipe.isPresent(), "with no lead plates in the game the recipe is left out");
            h.m_177412_();
            return;
        }

        h.m_246336_(recipe.isPresent(), "with lead plates in the game the recipe loads");
        Recipe<?> r = recipe.get();
        h.m_246336_(r.m_8043_(h.m_177100_().m_9598_()).m_150930_(ModItems.LEAD_LINED_CHEST.get())
                        && r.m_8043_(h.m_177100_().m_9598_()).m_41613_() == 1,
                "it makes one Lead-Lined Chest");

        NonNullList<Ingredient> ingredients = r.m_7527_();
        ItemStack plate = new ItemStack(plates.iterator().next());
        // A shaped 3 × 3 recipe lists nine ingredients, in reading order.
        h.m_246336_(ingredients.size() == 9, "a full three by three grid");
        for (int i = 0; i < 9; i++) {
            // Slot 4 is the centre of the 3 × 3 grid.
            if (i == 4) {
                h.m_246336_(ingredients.get(i).test(new ItemStack(Items.f_42009_)),
                        "a wooden chest in the middle");
            } else {
                // The test also feeds in a second, non-plate item, so an ingredient that accepts
                // anything fails this check.
                h.m_246336_(ingredients.get(i).test(plate)
                                && !ingredients.get(i).test(new ItemStack(Items.f_42416_)),
                        "a lead plate (" + plate.m_41720_() + ") in slot " + i);
            }
        }
        h.m_177412_();
    }

    // --- Radiation Shielding ------------------------------------------------------

    private static List<Block> shieldingBlocks() {
        return List.of(ModBlocks.RADIATION_SHIELDING_PANEL.get(),
                ModBlocks.RADIATION_SHIELDING_WINDOW.get(),
                ModBlocks.RADIATION_SHIELDING_DOOR.get());
    }

    /** Sets both halves of a Radiation Shielding Door facing north, open or shut. */
    private static void door(GameTestHelper h, BlockPos lower, boolean open) {
        // Both halves share the facing and the open flag. Only the half differs, as the door needs
        // for a matching pair.
        BlockState base = ModBlocks.RADIATION_SHIELDING_DOOR.get().m_49966_()
                .m_61124_(DoorBlock.f_52726_, Direction.NORTH)
                .m_61124_(DoorBlock.f_52727_, open);
        h.m_177252_(lower, base.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        h.m_177252_(lower.m_7494_(), base.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
    }

    /**
     * The shielding blocks are as hard as an iron block, resist explosions
     * like it and need a stone pickaxe or better.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void shielding_blocks_are_as_hard_as_iron(GameTestHelper h) {
        BlockState iron = Blocks.f_50075_.m_49966_();
        BlockPos at = h.m_177449_(new BlockPos(1, 1, 1));
        for (Block block : shieldingBlocks()) {
            BlockState st = block.m_49966_();
            // The comparison is against the iron block's own values, so it holds whatever those
            // values are.
            h.m_246336_(st.m_60800_(h.m_177100_(), at) == iron.m_60800_(h.m_177100_(), at),
                    block + " takes as long to mine as an iron block");
            h.m_246336_(block.m_7325_() == Blocks.f_50075_.m_7325_(),
                    block + " resists explosions like an iron block");
            // Tool gating needs three things together: the block must require the right tool,
            // carry the pickaxe tag, and carry the stone-tier tag.
            h.m_246336_(st.m_60834_() && st.m_204336_(BlockTags.f_144282_)
                            && st.m_204336_(BlockTags.f_144286_),
                    block + " needs a stone pickaxe or better, as iron does");
        }

        // And the window lets light through.
        BlockPos w = new BlockPos(1, 1, 1);
        h.m_177245_(w, ModBlocks.RADIATION_SHIELDING_WINDOW.get());
        BlockState window = h.m_177232_(w);
        // A window must neither block light nor stop it from passing downward.
        h.m_246336_(window.m_60739_(h.m_177100_(), h.m_177449_(w)) == 0
                        && window.m_60631_(h.m_177100_(), h.m_177449_(w)),
                "the window lets light through");
        // Only the door may carry this tag. The window must not, or it would be treated as a door.
        h.m_246336_(!h.m_177232_(new BlockPos(1, 1, 1)).m_204336_(BlockTags.f_13103_)
                        && ModBlocks.RADIATION_SHIELDING_DOOR.get().m_49966_().m_204336_(BlockTags.f_13103_),
                "the door counts as a door");
        h.m_177412_();
    }

    /** The door opens by hand and by redstone, both halves. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void shielding_door_opens_by_hand_and_by_redstone(GameTestHelper h) {
        BlockPos lower = new BlockPos(1, 1, 1);
        door(h, lower, false);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos abs = h.m_177449_(lower);
        // The player stands just off the door's north side, within reach of the lower half.
        p.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() - 1.5);

        // Using the lower half must flip both halves. The second use must shut it again.
        h.m_246440_(lower, p);
        h.m_246336_(h.m_177232_(lower).m_61143_(DoorBlock.f_52727_)
                        && h.m_177232_(lower.m_7494_()).m_61143_(DoorBlock.f_52727_),
                "a hand opens it, both halves");
        h.m_246440_(lower, p);
        h.m_277053_(h.m_177232_(lower).m_61143_(DoorBlock.f_52727_), "and shuts it");

        // Redstone beside the lower half.
        h.m_177245_(lower.m_122029_(), Blocks.f_50330_);
        // Power set beside the lower half must open the door at once, because the block reacts as
        // soon as its neighbour changes.
        h.m_246336_(h.m_177232_(lower).m_61143_(DoorBlock.f_52727_), "redstone opens it");
        // Taking the power away must shut the door again, which shows it follows the signal both
        // ways.
        h.m_177245_(lower.m_122029_(), Blocks.f_50016_);
        h.m_277053_(h.m_177232_(lower).m_61143_(DoorBlock.f_52727_), "and it shuts when the power goes");
        h.m_177412_();
    }

    /**
     * Six panels make three doors; with lead plates in the game, eight plates
     * round a stone block make two panels, and a column of glass between two
     * of plates makes four windows.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void shielding_recipes(GameTestHelper h) {
        RecipeManager rm = h.m_177100_().m_7465_();
        RegistryAccess access = h.m_177100_().m_9598_();
        ITag<Item> plates = ForgeRegistries.ITEMS.tags()
                .getTag(ItemTags.create(new ResourceLocation("forge", "plates/lead")));
        Optional<? extends Recipe<?>> panel = rm.m_44043_(new ResourceLocation("bsp_core", "radiation_shielding_panel"));
        Optional<? extends Recipe<?>> window = rm.m_44043_(new ResourceLocation("bsp_core", "radiation_shielding_window"));
        Optional<? extends Recipe<?>> door = rm.m_44043_(new ResourceLocation("bsp_core", "radiation_shielding_door"));

        // The door needs only panels.
        h.m_246336_(door.isPresent() && door.get().m_8043_(access).m_41613_() == 3
                        && door.get().m_7527_().size() == 6
                        && door.get().m_7527_().stream().allMatch(i1 -> i1.test(
                        new ItemStack(ModItems.RADIATION_SHIELDING_PANEL.get()))),
                "six panels make three doors");

        // The door recipe needs only panels, so it is checked before this early exit. The other
        // two recipes need plates.
        if (plates.isEmpty()) {
            h.m_277053_(panel.isPresent() || window.isPresent(),
                    "with no lead plates in the game the panel and window recipes are left out");
            h.m_177412_();
            return;
        }

        // Any item in the tag will do. The first one is used as the sample plate.
        ItemStack plate = new ItemStack(plates.iterator().next());
        h.m_246336_(panel.isPresent() && panel.get().m_8043_(access).m_150930_(ModItems.RADIATION_SHIELDING_PANEL.get())
                        && panel.get().m_8043_(access).m_41613_() == 2,
                "the panel recipe makes two");
        NonNullList<Ingredient> pi = panel.get().m_7527_();
        for (int i = 0; i < 9; i++) {
            // The centre slot takes the other ingredient and the eight slots around it take
            // plates.
            h.m_246336_(i == 4 ? pi.get(i).test(new ItemStack(Items.f_41905_)) : pi.get(i).test(plate),
                    "eight plates round a stone block (slot " + i + ")");
        }
        h.m_246336_(window.isPresent() && window.get().m_8043_(access).m_150930_(ModItems.RADIATION_SHIELDING_WINDOW.get())
                        && window.get().m_8043_(access).m_41613_() == 4,
                "the window recipe makes four");
        NonNullList<Ingredient> wi = window.get().m_7527_();
        for (int i = 0; i < 9; i++) {
            // i % 3 == 1 is the middle column, slots 1, 4 and 7. The other six slots take plates.
            h.m_246336_(i % 3 == 1 ? wi.get(i).test(new ItemStack(Items.f_41904_)) : wi.get(i).test(plate),
                    "a column of glass between two of plates (slot " + i + ")");
        }
        h.m_177412_();
    }

    /**
     * Voltaic's `RadiationManager.getAppliedRadiation` through each shielding
     * block: a panel stops it all, a window lets a tenth through, a shut door
     * 3%, and a lead-lined chest 5%.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void shielding_blocks_cut_voltaics_rays(GameTestHelper h) {
        if (!voltaic()) {
            h.m_177412_();
            return;
        }
        // The source and target sit 4 blocks apart on x, and the wall sits halfway between them at
        // x 3.
        BlockPos source = new BlockPos(1, 1, 2);
        BlockPos target = new BlockPos(5, 1, 2);
        BlockPos wall = new BlockPos(3, 1, 2);
        try {
            // Over 4 blocks of open air, 100 falls off by distance squared: 100 / 16 = 6.25.
            double air = ray(h, source, target, 100);
            h.m_246336_(Math.abs(air - 100 / 16.0) < 1e-6,
                    "through open air, four blocks: 100 / 16 (" + air + ")");

            h.m_177245_(wall, ModBlocks.RADIATION_SHIELDING_PANEL.get());
            // A transmission of 0 lets exactly nothing through, so exact equality works here.
            h.m_246336_(ray(h, source, target, 100) == 0.0, "a panel stops it all");

            h.m_177245_(wall, ModBlocks.RADIATION_SHIELDING_WINDOW.get());
            double win = ray(h, source, target, 100);
            // The window's 0.1 of the open-air figure: 0.625.
            h.m_246336_(Math.abs(win - air * 0.1) < 1e-6,
                    "a window lets a tenth through (" + win + ")");

            h.m_177245_(wall, Blocks.f_50016_);
            // The window is cleared first so the door's lower half goes into an empty cell.
            door(h, wall, false);
            double shut = ray(h, source, target, 100);
            // A shut door passes 0.03 of it: 0.1875.
            h.m_246336_(Math.abs(shut - air * 0.03) < 1e-6,
                    "a shut door lets 3% through (" + shut + ")");
            door(h, wall, true);
            double open = ray(h, source, target, 100);
            // An open door keeps 4% of its blocking of 0.97. 1 - 0.04 × 0.97 = 0.9612, so about
            // 6.0075 gets through.
            h.m_246336_(Math.abs(open - air * 0.9612) < 1e-6,
                    "an open door keeps only 4% of its blocking, as Voltaic treats every door (" + open + ")");

            // The door's upper half goes, and a lead-lined chest takes its place.
            h.m_177245_(wall.m_7494_(), Blocks.f_50016_);
            // The door's upper half was removed first, so nothing of the door is left in the path
            // when the chest is placed.
            h.m_177245_(wall, ModBlocks.LEAD_LINED_CHEST.get());
            double chestRay = ray(h, source, target, 100);
            // The chest counts as lead, at 0.05: 0.3125.
            h.m_246336_(Math.abs(chestRay - air * 0.05) < 1e-6,
                    "a lead-lined chest in the way lets 5% through, as a lead block (" + chestRay + ")");
        } catch (ReflectiveOperationException e) {
            h.m_177284_("Voltaic's RadiationManager could not be read: " + e);
        }
        h.m_177412_();
    }

    private static double ray(GameTestHelper h, BlockPos from, BlockPos to, double amount)
            throws ReflectiveOperationException {
        Class<?> manager = Class.forName("voltaic.api.radiation.RadiationManager");
        return (double) manager.getMethod("getAppliedRadiation", Level.class, BlockPos.class,
                        BlockPos.class, double.class, double.class)
                .invoke(null, h.m_177100_(), h.m_177449_(from), h.m_177449_(to), amount, 1.0);
    }

    /**
     * The window runs across the view of whoever places it, and two windows
     * side by side draw no face between them.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void shielding_window_is_a_pane_across_the_view(GameTestHelper h) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // Looking north (yaw 180), the pane runs along the x axis; looking
        // east (yaw 270), along the z axis.
        BlockPos a = new BlockPos(1, 1, 1);
        // b is two blocks from a, so the two windows are never neighbours and cannot join.
        BlockPos b = new BlockPos(3, 1, 1);
        // Each row holds a position, a yaw and the axis expected for that yaw.
        for (Object[] c : new Object[][]{{a, 180f, Direction.Axis.X}, {b, 270f, Direction.Axis.Z}}) {
            BlockPos at = (BlockPos) c[0];
            // The stone below gives the placement a top face to click.
            h.m_177245_(at.m_7495_(), Blocks.f_50069_);
            BlockPos abs = h.m_177449_(at);
            p.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_() + 3, abs.m_123343_() + 0.5);
            p.m_146922_((float) c[1]);
            ItemStack stack = new ItemStack(ModItems.RADIATION_SHIELDING_WINDOW.get());
            p.m_21008_(InteractionHand.MAIN_HAND, stack);
            ((BlockItem) stack.m_41720_()).m_40576_(new BlockPlaceContext(p, InteractionHand.MAIN_HAND, stack,
                    new BlockHitResult(Vec3.m_82512_(abs.m_7495_()).m_82520_(0, 0.5, 0), Direction.UP,
                            abs.m_7495_(), false)));
            // The pane runs across the view, so its axis is the one the player's facing is not on.
            h.m_246336_(h.m_177232_(at).m_61143_(ShieldingWindowBlock.AXIS) == c[2],
                    "placed facing " + (c[1].equals(180f) ? "north" : "east")
                            + ", it runs across the view (" + c[2] + ")");
        }

        // A pane of six pixels in the middle of its block.
        AABB box = h.m_177232_(a).m_60808_(h.m_177100_(), h.m_177449_(a)).m_83215_();
        // On an X-axis pane the box runs the full width on x and from 5/16 to 11/16 on z, 6 pixels
        // deep.
        h.m_246336_(box.f_82290_ == 5 / 16.0 && box.f_82293_ == 11 / 16.0
                        && box.f_82288_ == 0.0 && box.f_82291_ == 1.0,
                "a pane six pixels deep in the middle of its block");

        // Windows in the same plane draw no face between them.
        BlockState x = ModBlocks.RADIATION_SHIELDING_WINDOW.get().m_49966_()
                .m_61124_(ShieldingWindowBlock.AXIS, Direction.Axis.X);
        final BlockState zAxis = x.m_61124_(ShieldingWindowBlock.AXIS, Direction.Axis.Z);
        // Neighbours in the same plane hide the shared face, so a wall of windows shows no seams.
        h.m_246336_(x.m_60719_(x, Direction.EAST) && x.m_60719_(x, Direction.UP)
                        && x.m_60719_(x, Direction.DOWN),
                "windows beside, above and below in the same plane draw no face between them");
        // A window directly in front of another is a separate sheet, and its face is still drawn.
        h.m_277053_(x.m_60719_(x, Direction.NORTH), "a window in front of another is a second sheet, drawn");
        // A window on the other axis never joins, even when it is adjacent.
        h.m_277053_(x.m_60719_(zAxis, Direction.EAST), "a window turned the other way is not joined");

        // And light passes.
        h.m_246336_(x.m_60739_(h.m_177100_(), h.m_177449_(a)) == 0, "light passes");
        h.m_177412_();
    }

    /** Three walls, top row first: P panel, W window, D door, . empty. */
    private static final String[][] WALLS = {
            {"PPPPP", "PWWPD", "PPPPD"},
            {"PP...", "PPP..", "PPPPD", "PPPPD"},
            {"PPPPPP", "PWWPWP", "PWWPPP"},
    };

    /**
     * Anything off the grid reads as '.', so a tile on the rim of a wall always has an unjoined
     * edge there.
     */
    private static char cell(String[] rows, int c, int r) {
        return r < 0 || r >= rows.length || c < 0 || c >= rows[r].length() ? '.' : rows[r].charAt(c);
    }

    /**
     * The join mask a tile should get from the grid: 1, 2, 4 and 8 for an
     * unjoined top, bottom, left and right edge, 16 to 128 for an inside
     * corner. Mirrored, left and right swap, as seen from the other face.
     */
    private static int expected(String[] rows, int c, int r, boolean mirror) {
        // For example, wall 1, row 1, column 1 is a W with P above, P below and P on its left.
        // That gives 1 | 2 | 4 = 7 from the north, and mirrored it gives 1 | 2 | 8 = 11.
        char k = cell(rows, c, r);
        int dl = mirror ? 1 : -1;
        BiPredicate<Integer, Integer> same = (dc, dr) -> cell(rows, c + dc, r + dr) == k;
        boolean t = same.test(0, -1), b = same.test(0, 1);
        boolean l = same.test(dl, 0), rt = same.test(-dl, 0);
        int m = (t ? 0 : 1) | (b ? 0 : 2) | (l ? 0 : 4) | (rt ? 0 : 8);
        // For example, wall 3, row 2, column 3 is a P with P above, P on its right and W
        // above-right. That adds 32, and with the open bottom and the W on its left it gives 2 | 4
        // | 32 = 38.
        if (t && l && !same.test(dl, -1)) m |= 16;
        if (t && rt && !same.test(-dl, -1)) m |= 32;
        if (b && l && !same.test(dl, 1)) m |= 64;
        if (b && rt && !same.test(-dl, 1)) m |= 128;
        return m;
    }

    /**
     * The three walls, set block by block: every panel and window gets the
     * mask its grid shows, seen from the north face and from the south face.
     * A door is no joining neighbour.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void shielding_joins_like_the_mock_up_walls(GameTestHelper h) {
        BlockState panel = ModBlocks.RADIATION_SHIELDING_PANEL.get().m_49966_();
        BlockState window = ModBlocks.RADIATION_SHIELDING_WINDOW.get().m_49966_()
                .m_61124_(ShieldingWindowBlock.AXIS, Direction.Axis.X);

        int checked = 0;
        for (int w = 0; w < WALLS.length; w++) {
            String[] rows = WALLS[w];
            int cols = 0;
            // Rows can have different lengths, as in wall 2, so the width comes from the longest
            // row. Shorter rows are padded with '.' by cell.
            for (String row : rows) cols = Math.max(cols, row.length());
            // The walls sit 4 apart on z, so no block of one wall touches another wall.
            int z = 2 + w * 4;
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < cols; c++) {
                    // Column 0 is the highest x.
                    BlockPos pos = new BlockPos(1 + cols - 1 - c, rows.length - r, z);
                    char k = cell(rows, c, r);
                    if (k == 'P') {
                        h.m_177252_(pos, panel);
                    } else if (k == 'W') {
                        h.m_177252_(pos, window);
                    } else if (k == 'D' && cell(rows, c, r + 1) != 'D') {
                        door(h, pos, false); // the lower half of every door
                    }
                }
            }

            // The mask of every tile, from the north face and from the south.
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < cols; c++) {
                    char k = cell(rows, c, r);
                    // Doors and empty cells are skipped. Only panels and windows carry a join
                    // mask.
                    if (k != 'P' && k != 'W') continue;
                    BlockPos abs = h.m_177449_(new BlockPos(1 + cols - 1 - c, rows.length - r, z));
                    BlockState st = h.m_177100_().m_8055_(abs);
                    int north = ShieldJoins.mask(h.m_177100_(), abs, st, Direction.NORTH);
                    int south = ShieldJoins.mask(h.m_177100_(), abs, st, Direction.SOUTH);
                    h.m_246336_(north == expected(rows, c, r, false),
                            "wall " + (w + 1) + " row " + r + " column " + c + " (" + k
                                    + "), north face: mask " + north + ", grid says " + expected(rows, c, r, false));
                    h.m_246336_(south == expected(rows, c, r, true),
                            "wall " + (w + 1) + " row " + r + " column " + c + " (" + k
                                    + "), south face: mask " + south + ", grid says " + expected(rows, c, r, true));
                    checked++;
                }
            }
        }
        // 44 = 13 + 13 + 18 panels and windows across the three walls. A wrong count means the
        // grid loop skipped or repeated tiles.
        h.m_246336_(checked == 44, "every panel and window of the three walls was checked (" + checked + ")");

        // And the pieces the masks pick.
        int all = 0b1111;
        h.m_246336_(ShieldJoins.piece(all, true, true) == ShieldJoins.Piece.FULL,
                "a block alone shows every edge");
        h.m_246336_(ShieldJoins.piece(0b0000_0001, true, false) == ShieldJoins.Piece.H
                        && ShieldJoins.piece(0b0000_0001, false, false) == ShieldJoins.Piece.PLAIN,
                "a top edge shows on the top quarters only");
        h.m_246336_(ShieldJoins.piece(128, false, false) == ShieldJoins.Piece.INNER,
                "an inside corner closes in its quarter");
        BlockPos turned = new BlockPos(2, 2, 1);
        // The turned window is at z 1, away from every wall, so only its axis differs from the
        // window it is compared with.
        h.m_177252_(turned, window.m_61124_(ShieldingWindowBlock.AXIS, Direction.Axis.Z));
        h.m_277053_(ShieldJoins.joins(window, h.m_177232_(turned)),
                "windows turned different ways do not join");
        h.m_177412_();
    }

    // --- The menu writes back immediately ---------------------------------------

    /** Shift-click marks the chest changed, so the moved stack is what gets saved. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_shift_click_top_up_is_saved(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        LeadLinedChestBlockEntity be = chest(h, pos);
        // The chest starts with 10 items so the later stack has to be a top-up of an existing one.
        be.items().setStackInSlot(0, new ItemStack(Items.f_41905_, 10));

        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos abs = h.m_177449_(pos);
        p.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_() + 1, abs.m_123343_() - 1.5);
        // Player inventory slot 9 is menu slot 27.
        p.m_150109_().m_6836_(9, new ItemStack(Items.f_41905_, 32));
        LeadLinedChestMenu menu = (LeadLinedChestMenu) be.m_7208_(1, p.m_150109_(), p);

        // Clear the chunk's unsaved flag, so only the move can set it.
        LevelChunk chunk = h.m_177100_().m_46745_(abs);
        // The chunk's unsaved flag is cleared just before each move, so only that move can set it
        // again.
        chunk.m_8092_(false);
        menu.m_7648_(p, 27); // shift-click tops the stack up

        // 10 + 32 = 42.
        h.m_246336_(be.items().getStackInSlot(0).m_41613_() == 42,
                "the chest's stack grew to 42");
        h.m_246336_(chunk.m_6344_(),
                "and the chest is marked changed, so the 42 is saved, not the 10");

        // And the other way, into an inventory with room for only four.
        for (int i = 0; i < 36; i++) {
            // Every player slot is filled with full stacks of another item, so the only room left
            // is in slot 9.
            p.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
        }
        // 60 of 64 leaves room for exactly 4.
        p.m_150109_().m_6836_(9, new ItemStack(Items.f_41905_, 60)); // four short of a full stack
        chunk.m_8092_(false);
        menu.m_7648_(p, 0); // shift-click tops the inventory stack up from the chest
        // 42 - 4 = 38.
        h.m_246336_(be.items().getStackInSlot(0).m_41613_() == 38 && chunk.m_6344_(),
                "four moved out, 38 left, marked changed (" + be.items().getStackInSlot(0).m_41613_() + ")");
        h.m_177412_();
    }

    /** A chest cleared before its block is replaced spills nothing. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_cleared_before_replacing_spills_nothing(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        LeadLinedChestBlockEntity be = chest(h, pos);
        be.items().setStackInSlot(3, new ItemStack(Items.f_42415_, 5));
        // The chest must be clearable and still no Container.
        h.m_246336_(be instanceof Clearable && !(be instanceof Container),
                "it can be cleared, and is still no Container");
        // Clearing empties the storage, so replacing the block afterwards spills no second copy of
        // what was moved out.
        Clearable.m_18908_(be);
        h.m_177245_(pos, Blocks.f_50069_);
        BlockPos abs = h.m_177449_(pos);
        int spilled = h.m_177100_().m_142425_(
                EntityType.f_20461_, new AABB(abs).m_82400_(2),
                e -> e.m_32055_().m_150930_(Items.f_42415_)).size();
        h.m_246336_(spilled == 0, "a cleared chest spills nothing when replaced, so a moved copy is the only copy");
        h.m_177412_();
    }

    /** An open screen closes when its chest is replaced by a new one. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void lead_chest_screen_closes_when_its_chest_is_replaced(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        LeadLinedChestBlockEntity be = chest(h, pos);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos abs = h.m_177449_(pos);
        p.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_() + 1, abs.m_123343_() - 1.5);
        LeadLinedChestMenu menu = (LeadLinedChestMenu) be.m_7208_(1, p.m_150109_(), p);
        h.m_246336_(menu.m_6875_(p), "open");
        // The block is removed and then a new chest is placed in the same spot, so the old menu
        // now points at a block entity that no longer exists.
        h.m_177245_(pos, Blocks.f_50016_);
        chest(h, pos);
        h.m_277053_(menu.m_6875_(p), "the screen of the old chest closes: its slots belong to a chest that is gone");
        h.m_177412_();
    }

    // --- Comparator on a double chest ---------------------------------------------

    /**
     * A comparator beside one half reads the other half filling up: half the
     * pair full gives 8.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 100)
    public void lead_double_chest_comparator_on_the_other_half_updates(GameTestHelper h) {
        BlockPos a = new BlockPos(1, 1, 1);
        BlockPos b = new BlockPos(2, 1, 1);
        // The comparator is beside the RIGHT half and faces away from it, so it reads only through
        // that half.
        BlockPos comparator = new BlockPos(3, 1, 1); // beside b
        pair(h, a, b);
        h.m_177245_(comparator.m_7495_(), Blocks.f_50069_);
        h.m_177252_(comparator, Blocks.f_50328_.m_49966_()
                .m_61124_(ComparatorBlock.f_54117_, Direction.WEST));

        // Fill the far half five ticks in.
        LeadLinedChestBlockEntity left = (LeadLinedChestBlockEntity) h.m_177347_(a);
        // The far half is filled only after five ticks, so the comparator must react to a later
        // change and not just to the starting state.
        h.m_177306_(5, () -> {
            for (int i = 0; i < 27; i++) {
                left.items().setStackInSlot(i, new ItemStack(Items.f_41905_, 64));
            }
        });
        h.m_177361_(() -> {
            ComparatorBlockEntity be = (ComparatorBlockEntity) h.m_177347_(comparator);
            // Half the pair full gives floor(0.5 × 14) + 1 = 8.
            h.m_246336_(be.m_59182_() == 8,
                    "a comparator on the near half reads the far half filling (" + be.m_59182_() + ")");
        });
    }

    // --- A door mobs leave closed ---------------------------------------------------

    /**
     * To mobs the door is no wooden door, as an iron door, and they do not
     * path into the pane.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void shielding_door_is_no_wooden_door_to_mobs_and_the_pane_no_path(GameTestHelper h) {
        BlockState door = ModBlocks.RADIATION_SHIELDING_DOOR.get().m_49966_();
        // This must be false for the door's state, so mobs do not treat it as a door they can open
        // or break.
        h.m_277053_(DoorBlock.m_52817_(door),
                "zombies cannot break it and villagers do not path through it, as an iron door");

        BlockPos w = new BlockPos(1, 1, 1);
        h.m_177245_(w, ModBlocks.RADIATION_SHIELDING_WINDOW.get());
        // The window's cell must not count as walkable land, or mobs would path into the pane.
        h.m_277053_(h.m_177232_(w).m_60647_(h.m_177100_(), h.m_177449_(w), PathComputationType.LAND),
                "mobs do not path into the pane");
        h.m_177412_();
    }

    // --- The joined wall stays honest -------------------------------------------------

    /**
     * Two stacked panels join in the open. The upper one shows its bottom
     * border when a block that hides the lower one's face stands in front of
     * it, but not for glass.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void shielding_border_runs_where_a_covered_panel_meets(GameTestHelper h) {
        // The panels sit at z 3, so the cell in front of the lower one is still inside the
        // structure.
        BlockPos lower = new BlockPos(1, 1, 3);
        BlockPos upper = lower.m_7494_();
        h.m_177245_(lower, ModBlocks.RADIATION_SHIELDING_PANEL.get());
        h.m_177245_(upper, ModBlocks.RADIATION_SHIELDING_PANEL.get());
        BlockPos abs = h.m_177449_(upper);
        BlockState st = h.m_177232_(upper);

        // In the open: no bottom border (bit 2).
        int open = ShieldJoins.mask(h.m_177100_(), abs, st, Direction.NORTH);
        // Bit 2 is the bottom edge, as in expected().
        h.m_246336_((open & 2) == 0, "two panels stacked in the open: no border between them");

        // Stone in front of the lower panel: the border runs along it.
        h.m_177245_(lower.m_122012_(), Blocks.f_50069_);
        int covered = ShieldJoins.mask(h.m_177100_(), abs, st, Direction.NORTH);
        // The block now hides the lower panel's face, so the upper panel has to draw its own
        // bottom border there.
        h.m_246336_((covered & 2) != 0,
                "with stone in front of the lower one, the upper one's border runs along the stone");

        // A panel in front does the same.
        h.m_177245_(lower.m_122012_(), ModBlocks.RADIATION_SHIELDING_PANEL.get());
        int floor = ShieldJoins.mask(h.m_177100_(), abs, st, Direction.NORTH);
        h.m_246336_((floor & 2) != 0, "and where a panel floor meets the wall");

        // Glass in front hides nothing.
        h.m_177245_(lower.m_122012_(), Blocks.f_50058_);
        int glass = ShieldJoins.mask(h.m_177100_(), abs, st, Direction.NORTH);
        // Glass hides nothing, so the two panels stay joined.
        h.m_246336_((glass & 2) == 0, "glass in front hides nothing: still joined");
        h.m_177412_();
    }
}
