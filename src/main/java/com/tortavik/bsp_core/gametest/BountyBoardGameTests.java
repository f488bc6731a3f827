/*
 * Game tests for the multi-part Bounty Board: each test builds a board through board(), which
 * places the controller block and then the other parts, and checks the result in the live test
 * level. parts(c, facing) gives every position the board fills, with the controller first. gone()
 * and dropCount() read that layout back to check how the board is removed and what it drops. The
 * key test only does geometry: world() turns board-local pixels into world points for keyAt. The
 * last test inspects the loaded recipe rather than placing anything.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.admin.AdminBlockItem;
import com.tortavik.bsp_core.bounty.BountyBoardBlock;
import com.tortavik.bsp_core.bounty.BountyBoardBlockEntity;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tests are registered under the bsp_core namespace, and the template name is used without the
 * class-name prefix, so every test loads the structure named by EMPTY.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class BountyBoardGameTests {

    private static final String EMPTY = "empty";

    /** A board built the way a player builds one, facing the way they chose. */
    private static BlockPos board(GameTestHelper h, BlockPos rel, Direction facing) {
        // Only the controller is placed with its facing, and the relative position is then made
        // absolute, because placeParts, parts and controller all work in world coordinates.
        h.m_177252_(rel, ModBlocks.BOUNTY_BOARD.get().m_49966_().m_61124_(BountyBoardBlock.FACING, facing));
        BlockPos c = h.m_177449_(rel);
        BountyBoardBlock.placeParts(h.m_177100_(), c, facing);
        return c;
    }

    private static boolean standing(ServerLevel level, BlockPos c, Direction facing) {
        return BountyBoardBlock.parts(c, facing).stream()
                .allMatch(p -> level.m_8055_(p).m_60734_() instanceof BountyBoardBlock);
    }

    /**
     * True only when none of the board's positions still holds any BountyBoardBlock part, so a
     * single part left behind fails it.
     */
    private static boolean gone(ServerLevel level, BlockPos c, Direction facing) {
        return BountyBoardBlock.parts(c, facing).stream()
                .noneMatch(p -> level.m_8055_(p).m_60734_() instanceof BountyBoardBlock);
    }

    /** The Bounty Board items lying about, within ten blocks. */
    private static List<ItemEntity> drops(ServerLevel level, BlockPos c) {
        // Searches the controller's block box grown by ten blocks on every side, keeping only item
        // entities whose stack is the Bounty Board item.
        return level.m_6443_(ItemEntity.class, new AABB(c).m_82400_(10.0),
                e -> e.m_32055_().m_150930_(ModItems.BOUNTY_BOARD.get()));
    }

    private static int dropCount(ServerLevel level, BlockPos c) {
        // Sums stack sizes rather than counting entities, so one entity holding two boards counts
        // as 2 and still fails a "one dropped" check.
        return drops(level, c).stream().mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_board_stands_as_four_wooden_parts_facing_the_placer(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Direction east = Direction.EAST;
        BlockPos c = board(h, new BlockPos(4, 1, 4), east);
        List<BlockPos> parts = BountyBoardBlock.parts(c, east);
        // facing east, the wing stands to the south
        h.m_246336_(parts.get(2).equals(c.m_122019_()) && parts.get(1).equals(c.m_7494_()),
                "facing east, the wing is to the south");
        for (BlockPos p : parts) {
            BlockState st = level.m_8055_(p);
            h.m_246336_(st.m_61143_(BountyBoardBlock.FACING) == east
                    && BountyBoardBlock.controller(st, p).equals(c), "every part faces east and finds the controller");
            h.m_246336_(st.m_204336_(BlockTags.f_144280_), "an axe is the tool for it");
        }
        // skip(1) drops the controller, which parts() lists first, so every remaining part must
        // have no block entity.
        h.m_246336_(level.m_7702_(c) instanceof BountyBoardBlockEntity
                && parts.stream().skip(1).allMatch(part -> level.m_7702_(part) == null), "only the controller has a block entity");
        h.m_246336_(level.m_8055_(c).getLightEmission(level, c) == 7, "the lantern gives light");
        AABB box = level.m_8055_(c).m_60651_(level, c, CollisionContext.m_82749_()).m_83215_();
        // For a board facing east, the outline spans x 0.375 to 0.875 (6/16 to 14/16) and the full
        // 0 to 1 along z, so the thin panel runs north–south.
        h.m_246336_(Math.abs(box.f_82288_ - 0.375) < 1e-6 && Math.abs(box.f_82291_ - 0.875) < 1e-6
                && box.f_82290_ == 0.0 && box.f_82293_ == 1.0, "the shape turns with it: " + box);
        // room for it in open air, and none with a stone where a part goes
        BlockPos free = h.m_177449_(new BlockPos(10, 1, 10));
        h.m_246336_(BountyBoardBlock.roomFor(level, free, Direction.NORTH), "room in open air");
        // free is the absolute position of relative (10,1,10); relative (11,2,10) is one east and
        // one up from it, where a north-facing board puts its upper wing.
        h.m_177245_(new BlockPos(11, 2, 10), Blocks.f_50069_); // where the wing of a board facing north goes
        h.m_246336_(!BountyBoardBlock.roomFor(level, free, Direction.NORTH), "a stone where a part goes: no room");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void broken_by_a_player_it_drops_one_board_whichever_part_and_none_in_creative(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Direction north = Direction.NORTH;
        BlockPos c = board(h, new BlockPos(3, 1, 3), north);
        // Items from earlier placements are removed first, so the counts that follow only see what
        // this break drops.
        drops(level, c).forEach(e -> e.m_146870_()); // clear any drops already lying about

        // survival: take one part, the whole board goes, one drop
        ServerPlayer survivor = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos wingTop = BountyBoardBlock.parts(c, north).get(3);
        BlockState st = level.m_8055_(wingTop);
        // The upper wing is broken, not the controller, to show that breaking any part removes all
        // four. The true argument asks for the harvest that yields the single drop.
        st.onDestroyedByPlayer(level, wingTop, survivor, true, level.m_6425_(wingTop));
        h.m_246336_(gone(level, c, north), "all four parts went together");
        h.m_246336_(dropCount(level, c) == 1, "one Bounty Board dropped: " + dropCount(level, c));

        drops(level, c).forEach(e -> e.m_146870_());
        BlockPos c2 = board(h, new BlockPos(3, 1, 3), north);
        // creative: nothing drops
        ServerPlayer builder = MockPlayers.serverPlayer(h, GameType.CREATIVE);
        // A creative player breaks the controller with the harvest flag false, and the board must
        // leave no item.
        level.m_8055_(c2).onDestroyedByPlayer(level, c2, builder, false, level.m_6425_(c2));
        h.m_246336_(gone(level, c2, north) && dropCount(level, c2) == 0, "broken in creative: gone, nothing dropped");

        // a part taken by something else takes the rest
        BlockPos c3 = board(h, new BlockPos(3, 1, 3), north);
        // Replacing relative (3,2,3), the part above the controller at (3,1,3), with another block
        // stands for removal by something other than a player; the rest must follow, and no item
        // may drop.
        h.m_177245_(new BlockPos(3, 2, 3), Blocks.f_50016_);
        h.m_246336_(gone(level, c3, north) && dropCount(level, c3) == 0, "a part taken away takes the rest");
        h.m_177412_();
    }

    /**
     * Allows 40 ticks so the explosion and its item drops can settle before the delayed check
     * runs.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty", m_177042_ = 40)
    public void an_explosion_drops_one_board_not_four(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Direction north = Direction.NORTH;
        BlockPos c = board(h, new BlockPos(6, 2, 6), north);
        drops(level, c).forEach(e -> e.m_146870_());
        // the blast just in front of the board
        Vec3 at = Vec3.m_82512_(c.m_7494_()).m_82520_(0.5, 0, -1);
        level.m_254849_(null, at.f_82479_, at.f_82480_, at.f_82481_, 3f, Level.ExplosionInteraction.TNT);
        // Checked two ticks later, after the blast has removed the blocks and spawned items; the
        // items are counted and then discarded before the assertion can fail.
        h.m_177306_(2, () -> {
            h.m_246336_(gone(level, c, north), "the board is blown up");
            int n = dropCount(level, c);
            drops(level, c).forEach(e -> e.m_146870_());
            h.m_246336_(n == 1, "one Bounty Board dropped: " + n);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_shelf_keys_open_their_page_whichever_way_it_faces(GameTestHelper h) {
        // An absolute position far from the structure works because keyAt only does arithmetic on
        // the position and the point; nothing is placed.
        BlockPos c = new BlockPos(100, 64, 100);
        // the middle of each key, seen with the board facing each way
        for (Direction facing : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            for (BountyBoardBlock.Key key : BountyBoardBlock.Key.values()) {
                // Probes the middle of each key's x range, (x0 + x1) / 2, at a fixed height of 1.8
                // and depth of 2.0 pixels.
                h.m_246336_(BountyBoardBlock.keyAt(facing, c, world(c, facing, (key.x0 + key.x1) / 2.0, 1.8, 2.0)) == key,
                        key + " key, facing " + facing);
            }
            // and on the paper it is a poster
            h.m_246336_(BountyBoardBlock.keyAt(facing, c, world(c, facing, 10, 16, 6.8)) == BountyBoardBlock.Key.BOARD,
                    "a poster opens BOARD, facing " + facing);
            // mx 24 is past the 16 pixels of one block, so this point lies in the wing column and
            // checks that posters there also open BOARD.
            h.m_246336_(BountyBoardBlock.keyAt(facing, c, world(c, facing, 24, 8, 6.8)) == BountyBoardBlock.Key.BOARD,
                    "so does the other column, facing " + facing);
        }
        h.m_177412_();
    }

    /** A point in board-local pixels put back in the world, turned with the facing. */
    private static Vec3 world(BlockPos c, Direction facing, double mx, double my, double mz) {
        double wx;
        double wz;
        switch (facing) {
            // The board's local pixel frame is turned about the controller block. For example,
            // facing east with mx 10 and mz 6.8, the world offsets are wx 9.2 and wz 10, so the
            // point lands at x + 0.575 and z + 0.625.
            case EAST -> { wx = 16 - mz; wz = mx; }   // the wing at the high x of a pixel row — toward south when facing east
            case SOUTH -> { wx = 16 - mx; wz = 16 - mz; }
            case WEST -> { wx = mz; wz = 16 - mx; }
            default -> { wx = mx; wz = mz; }           // NORTH
        }
        // Pixels are divided by 16 to get block fractions, so mx values above 16 reach into the
        // neighbouring block.
        return new Vec3(c.m_123341_() + wx / 16, c.m_123342_() + my / 16, c.m_123343_() + wz / 16);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void players_craft_it_from_dark_oak_glass_a_circuit_and_gold(GameTestHelper h) {
        Optional<? extends Recipe<?>> recipe = h.m_177100_().m_7654_().m_129894_()
                .m_44043_(new ResourceLocation("bsp_core", "bounty_board"));
        h.m_246336_(recipe.isPresent(), "the recipe is loaded");
        Recipe<?> r = recipe.get();
        h.m_246336_(r.m_8043_(h.m_177100_().m_9598_()).m_150930_(ModItems.BOUNTY_BOARD.get()), "it makes a Bounty Board");
        // Empty grid slots are dropped, and each remaining ingredient is reduced to the item of
        // its first matching stack, so an ingredient that accepts several items only counts its
        // first.
        List<Item> needs = r.m_7527_().stream().filter(i -> !i.m_43947_()).map(i -> i.m_43908_()[0].m_41720_()).toList();
        // Nine filled slots are required: the circuit, the other checked item, and exactly three
        // of the repeated item.
        h.m_246336_(needs.size() == 9
                && needs.contains(ForgeRegistries.ITEMS.getValue(new ResourceLocation("bsp_core", "basic_control_circuit")))
                && needs.contains(Items.f_42417_)
                && needs.stream().filter(i -> i == Items.f_41919_).count() == 3,
                "slabs, panes, circuit, logs and gold: " + needs);
        // The placed item must not be the admin-only item type.
        h.m_246336_(!(ModItems.BOUNTY_BOARD.get() instanceof AdminBlockItem),
                "anyone may place it");
        h.m_177412_();
    }
}
