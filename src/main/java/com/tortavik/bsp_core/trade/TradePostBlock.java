package com.tortavik.bsp_core.trade;

import com.tortavik.bsp_core.admin.Admins;

import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The trade post: a booth two cells wide and two high. The lower, non-wing cell is the controller
 * and holds the block entity. Using the booth opens the post at the tab that was clicked.
 */
public class TradePostBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    /**
     * True for the two cells beside the controller column.
     */
    public static final BooleanProperty WING = BooleanProperty.m_61465_("wing");

    /**
     * The four tabs on the front. Each {@code [x0,x1]} is the tab's horizontal span, in model
     * pixels from the controller's corner.
     */
    public enum Tab {
        /**
         * Tabs are checked in this order and the first match wins. Gaps between tabs are 1.1
         * pixels, so the 0.3 slack on each side never makes spans overlap. MARKET reaches past 16,
         * into the wing cell.
         */
        MARKET(23.0, 28.6),
        SELL(16.3, 21.9),
        COLLECT(9.6, 15.2),
        TRADE(2.9, 8.5);

        public final double x0, x1;

        Tab(double x0, double x1) {
            this.x0 = x0;
            this.x1 = x1;
        }
    }

    /** What a use means: the post and the tab. */
    public record Opening(GlobalPos post, Tab tab) {}

    /**
     * Shared by every post; by default it opens the post menu.
     */
    private static BiConsumer<ServerPlayer, Opening> opener = TradePostMenu::open;

    /** Replaces what happens when a player uses a post. */
    public static void useOpener(BiConsumer<ServerPlayer, Opening> consumer) {
        // One opener serves all posts, and a later call replaces the earlier one.
        opener = consumer;
    }

    public TradePostBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60913_(-1, 3_600_000)
                .m_60955_()
                .m_60918_(SoundType.f_56743_)
                .m_222994_()
                .m_278166_(PushReaction.BLOCK)
                .m_60953_(s -> 7));

        // The default state is a north-facing controller.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(WING, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, HALF, WING);
    }

    /** Drawn from its block model rather than left invisible. */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The lower, non-wing cell holds the block entity. */
    public static boolean isController(BlockState state) {
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER && !state.m_61143_(WING);
    }

    /** The controller's position, from any cell of the booth. */
    public static BlockPos controller(BlockState state, BlockPos pos) {
        BlockPos floor = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        // This wing offset must undo the one in parts, or wing cells resolve to the wrong
        // controller.
        return state.m_61143_(WING) ? floor.m_121945_(state.m_61143_(FACING).m_122428_()) : floor;
    }

    /** The four cells of a booth, controller first. */
    public static List<BlockPos> parts(BlockPos controller, Direction facing) {
        BlockPos wing = controller.m_121945_(facing.m_122427_());
        // placeParts relies on this order: index 1 upper, 2 wing, 3 upper wing.
        return List.of(controller, controller.m_7494_(), wing, wing.m_7494_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the controller gets a block entity; the other three cells have none.
        return isController(state) ? new TradePostBlockEntity(pos, state) : null;
    }

    /** Faces the player, and only places where all four cells have room. */
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        Direction facing = ctx.m_8125_().m_122424_();
        // A null result cancels placement when any cell is blocked.
        return roomFor(ctx.m_43725_(), ctx.m_8083_(), facing)
                ? m_49966_().m_61124_(FACING, facing)
                : null;
    }

    /**
     * Whether every cell is below the build limit and replaceable; the controller's own cell
     * counts as free.
     */
    public static boolean roomFor(Level level, BlockPos controller, Direction facing) {
        for (BlockPos part : parts(controller, facing)) {
            // The controller's cell is not tested for replaceability, since the placed block goes
            // there.
            if (part.m_123342_() < level.m_151558_()
                    && (part.equals(controller) || level.m_8055_(part).m_247087_())) continue;
            return false;
        }
        return true;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        // Runs after placement, so the controller state that placeParts reads is already in the
        // world.
        placeParts(level, pos, state.m_61143_(FACING));
    }

    /** Fills in the three cells besides the controller, from the controller's state. */
    public static void placeParts(Level level, BlockPos controller, Direction facing) {
        // Every other cell copies the controller's state, so all share one facing.
        BlockState base = level.m_8055_(controller);
        List<BlockPos> parts = parts(controller, facing);
        level.m_7731_(parts.get(1), base.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
        level.m_7731_(parts.get(2), base.m_61124_(WING, true), 3);
        level.m_7731_(
                parts.get(3), base.m_61124_(HALF, DoubleBlockHalf.UPPER).m_61124_(WING, true), 3);
    }

    /** A cell whose partner above/below or beside is no longer part of the same booth turns to air. */
    @Override
    public BlockState m_7417_(
            BlockState state,
            Direction dir,
            BlockState neighbour,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighbourPos) {
        // Each cell checks only two partners, the one above or below and the one beside. Both must
        // be this block with the same facing. The vertical partner must differ in half and match
        // in wing; the side partner must differ in wing and match in half.
        boolean upper = state.m_61143_(HALF) == DoubleBlockHalf.UPPER;
        boolean wing = state.m_61143_(WING);
        Direction facing = state.m_61143_(FACING);
        Direction vertical = upper ? Direction.DOWN : Direction.UP;
        // Wing and non-wing cells look in opposite rotations, matching parts and controller.
        Direction side = wing ? facing.m_122428_() : facing.m_122427_();

        if (dir == vertical || dir == side) {
            boolean ok = neighbour.m_60713_(this)
                    && neighbour.m_61143_(FACING) == facing
                    && (dir == vertical
                            ? neighbour.m_61143_(HALF) != state.m_61143_(HALF)
                                    && neighbour.m_61143_(WING) == wing
                            : neighbour.m_61143_(WING) != wing
                                    && neighbour.m_61143_(HALF) == state.m_61143_(HALF));
            // Turning to air updates this cell's own partners in turn, so one lost cell clears the
            // booth.
            if (!ok) return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, dir, neighbour, level, pos, neighbourPos);
    }

    /** Only admins can break a post; breaking one cell removes the whole booth. */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // Returning false leaves the cell in place for non-admins.
        if (!Admins.isAdmin(player)) return false;
        // The broken cell is spared, because the superclass call below removes it.
        removePost(level, controller(state, pos), state.m_61143_(FACING), pos);
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /**
     * Tells the hub the post is gone (server side) and clears the booth's cells, except
     * {@code sparedPart}, which the caller removes itself.
     */
    public static void removePost(Level level, BlockPos controller, Direction facing, @Nullable BlockPos sparedPart) {
        // Only the server reports to the hub; the cells are cleared on both sides.
        if (!level.f_46443_)
            Trades.hub().postBroken(GlobalPos.m_122643_(level.m_46472_(), controller));

        for (BlockPos part : parts(controller, facing)) {
            // Cells that are no longer a post are left alone.
            if (part.equals(sparedPart) || !(level.m_8055_(part).m_60734_() instanceof TradePostBlock)) continue;
            level.m_7731_(part, Blocks.f_50016_.m_49966_(), 3 | 32);
        }
    }

    /** On the server, hands the player and the clicked tab to the opener. */
    @Override
    public InteractionResult m_6227_(
            BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) {
            // Every cell resolves to the controller, so the whole booth opens the same post.
            BlockPos c = controller(state, pos);
            opener.accept(
                    sp,
                    new Opening(
                            GlobalPos.m_122643_(level.m_46472_(), c),
                            tabAt(state.m_61143_(FACING), c, hit.m_82450_())));
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * The tab a hit falls on, in the booth's own pixel coordinates, with a little slack around
     * each tab; anything outside the tab row is MARKET.
     */
    public static Tab tabAt(Direction facing, BlockPos controller, Vec3 hit) {
        // Hit position relative to the controller's corner in model pixels. A hit half a block in
        // gives 8.
        double wx = (hit.f_82479_ - controller.m_123341_()) * 16;
        double wy = (hit.f_82480_ - controller.m_123342_()) * 16;
        double wz = (hit.f_82481_ - controller.m_123343_()) * 16;
        double mx, mz;
        // Rotates into the booth's frame: mx runs along the front and mz is depth from it. For
        // example, facing SOUTH, wx 4 gives mx 12.
        switch (facing) {
            case EAST ->  { mx = wz;      mz = 16 - wx; }
            case SOUTH -> { mx = 16 - wx; mz = 16 - wz; }
            case WEST ->  { mx = 16 - wz; mz = wx;      }
            default ->    { mx = wx;      mz = wz;      }
        }
        // Tabs lie in a band 8 to 12.5 pixels up and -0.5 to 5.5 deep; hits outside it go to
        // MARKET.
        if (wy < 8 || wy > 12.5 || mz < -0.5 || mz > 5.5) return Tab.MARKET;
        for (Tab t : Tab.values()) if (mx >= t.x0 - 0.3 && mx <= t.x1 + 0.3) return t;
        return Tab.MARKET;
    }
}
