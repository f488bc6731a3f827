package com.tortavik.bsp_core.bounty;

import com.tortavik.bsp_core.registry.ModItems;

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
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;

/**
 * The Bounty Board: a wall two blocks wide and two high.
 *
 * <p>The lower, non-wing square is the controller and the only one with a
 * block entity; {@link #controller} finds it from any square. Using the board
 * opens a screen chosen by which key on its face was hit.
 */
public class BountyBoardBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    /** The side column. Its neighbour counter-clockwise of the facing is the controller column. */
    public static final BooleanProperty WING = BooleanProperty.m_61465_("wing");

    /** The keys on the board's face, as x ranges in sixteenths across it. */
    public enum Key {
        /**
         * These are in keyAt's north-facing frame. 0 to 16 is the controller column and 16 to 32
         * the wing, so BOARD lies on the wing and PLACE straddles the join.
         */
        BOARD(21, 27), PLACE(13, 19), HUNTS(5, 11);
        public final double x0, x1;
        Key(double x0, double x1) { this.x0 = x0; this.x1 = x1; }
    }

    /** Which board was used and which key was hit. */
    public record Opening(GlobalPos board, Key key) {}

    /**
     * This is static and shared by every board, so useOpener replaces the handler for all of them
     * at once.
     */
    private static BiConsumer<ServerPlayer, Opening> opener = BountyScreens::open;

    /** Replaces what handles a board being opened. */
    public static void useOpener(BiConsumer<ServerPlayer, Opening> o) {
        opener = o;
    }
    /**
     * Depths are in sixteenths from the board's front. The upper half is shallower.
     */
    private static final VoxelShape[] LOWER = shapes(2, 10);
    private static final VoxelShape[] UPPER = shapes(5, 10);

    /** A full-width, full-height slab from {@code z0} to {@code z1}, for each horizontal facing, by 2D data value. */
    private static VoxelShape[] shapes(double z0, double z1) {
        // Indexed by 2D data value, so it takes exactly the four horizontal directions.
        VoxelShape[] out = new VoxelShape[4];
        for (Direction d : Direction.Plane.HORIZONTAL) {
            VoxelShape v;
            switch (d) {
                // Each facing mirrors or turns the north slab. E.g. LOWER is z 2 to 10 facing
                // north and z 6 to 14 facing south.
                case SOUTH -> v = Block.m_49796_(0, 0, 16 - z1, 16, 16, 16 - z0);
                case EAST -> v = Block.m_49796_(16 - z1, 0, 0, 16 - z0, 16, 16);
                case WEST -> v = Block.m_49796_(z0, 0, 0, z1, 16, 16);
                default -> v = Block.m_49796_(0, 0, z0, 16, 16, z1); // north
            }
            out[d.m_122416_()] = v;
        }
        return out;
    }

    public BountyBoardBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60913_(2.5F, 3.0F)
                .m_60918_(SoundType.f_56736_)
                .m_60955_()
                .m_222994_()
                // Can't be pushed by pistons.
                .m_278166_(PushReaction.BLOCK)
                // Only the lower half gives off light.
                .m_60953_(s -> s.m_61143_(HALF) == DoubleBlockHalf.UPPER ? 0 : 7));
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(WING, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, HALF, WING);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return (state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? UPPER : LOWER)[state.m_61143_(FACING).m_122416_()];
    }

    // ---- Orientation ----

    /** Whether this square is the controller, the only one with a block entity. */
    public static boolean isController(BlockState state) {
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER && !state.m_61143_(WING);
    }

    /** The controller's position, from any square of the board. */
    public static BlockPos controller(BlockState state, BlockPos pos) {
        BlockPos p = state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
        // The wing sits clockwise of the facing, so its controller is one step counter-clockwise.
        return state.m_61143_(WING) ? p.m_121945_(state.m_61143_(FACING).m_122428_()) : p;
    }

    /** All four squares: the controller, above it, the wing, and above the wing. */
    public static List<BlockPos> parts(BlockPos controller, Direction facing) {
        // The controller must stay first, because getStateForPlacement skips index 0 and
        // placeParts reads indices 1 to 3 in this order.
        BlockPos wing = controller.m_121945_(facing.m_122427_());
        return List.of(controller, controller.m_7494_(), wing, wing.m_7494_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return isController(state) ? new BountyBoardBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The board faces back toward the placer.
        Direction facing = ctx.m_8125_().m_122424_();
        // Returning null refuses the placement.
        if (!roomFor(ctx.m_43725_(), ctx.m_8083_(), facing)) return null;
        // Only the controller's placement fires an event by itself, so the
        // other three squares are checked here too.
        if (ctx.m_43723_() != null && !ctx.m_43725_().f_46443_) {
            List<BlockPos> p = parts(ctx.m_8083_(), facing);
            for (BlockPos part : p.subList(1, p.size())) {
                if (ForgeEventFactory.onBlockPlace(ctx.m_43723_(),
                        BlockSnapshot.create(ctx.m_43725_().m_46472_(), ctx.m_43725_(), part), Direction.UP)) return null;
            }
        }
        return m_49966_().m_61124_(FACING, facing);
    }

    /** Whether all four squares are below the build limit and the three besides the controller can be replaced. */
    public static boolean roomFor(Level level, BlockPos controller, Direction facing) {
        for (BlockPos p : parts(controller, facing)) {
            // The controller's own square is not tested for replacement, since the item is going
            // there.
            if (p.m_123342_() >= level.m_151558_() || (!p.equals(controller) && !level.m_8055_(p).m_247087_())) return false;
        }
        return true;
    }

    /** Only the controller is placed by the item; this adds the other three squares. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        placeParts(level, pos, state.m_61143_(FACING));
    }

    /** Sets the upper, wing and upper wing squares from the controller's current state. */
    public static void placeParts(Level level, BlockPos controller, Direction facing) {
        // Copies the controller's state, so the parts share its facing. Flag 3 updates neighbours
        // and sends the change to clients.
        BlockState base = level.m_8055_(controller);
        List<BlockPos> p = parts(controller, facing);
        level.m_7731_(p.get(1), base.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
        level.m_7731_(p.get(2), base.m_61124_(WING, true), 3);
        level.m_7731_(p.get(3), base.m_61124_(HALF, DoubleBlockHalf.UPPER).m_61124_(WING, true), 3);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // A square whose vertical or sideways partner is no longer a matching
        // part of the same board turns to air.
        boolean upper = state.m_61143_(HALF) == DoubleBlockHalf.UPPER;
        boolean wing = state.m_61143_(WING);
        Direction facing = state.m_61143_(FACING);
        Direction vertical = upper ? Direction.DOWN : Direction.UP;
        // The sideways partner is clockwise for the controller column, counter-clockwise for the wing.
        Direction side = wing ? facing.m_122428_() : facing.m_122427_();
        // Other directions are ignored. A square turned to air here makes its own partners fail
        // this check in turn, so losing one square clears the rest.
        if (dir == vertical || dir == side) {
            boolean ok = neighbour.m_60713_(this)
                    && neighbour.m_61143_(FACING) == facing
                    && (dir == vertical
                            ? neighbour.m_61143_(HALF) != state.m_61143_(HALF)
                                    && neighbour.m_61143_(WING) == wing
                            : neighbour.m_61143_(WING) != wing
                                    && neighbour.m_61143_(HALF) == state.m_61143_(HALF));
            if (!ok) return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, dir, neighbour, level, pos, neighbourPos);
    }

    /** Breaking any square removes the whole board and drops one item. */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        BlockPos c = controller(state, pos);
        if (!level.f_46443_) {
            // Every other square has to be breakable by this player too; if
            // one is refused, the board stays.
            for (BlockPos part : parts(c, state.m_61143_(FACING))) {
                // A cancelled BreakEvent on any other square keeps the whole board.
                if (!part.equals(pos) && level.m_8055_(part).m_60734_() instanceof BountyBoardBlock
                        && MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, part, level.m_8055_(part), player))) {
                    // Resends the square so a client that already shows it gone shows it again.
                    level.m_7260_(pos, state, state, 3);
                    return false;
                }
            }
        }
        // Drops one item only, at the controller, and none in creative. The controller check keeps
        // a half-removed board from dropping.
        if (!level.f_46443_ && willHarvest && !player.m_7500_() && level.m_8055_(c).m_60734_() instanceof BountyBoardBlock) {
            m_49840_(level, c, new ItemStack(ModItems.BOUNTY_BOARD.get()));
        }
        // pos is kept for the super call to remove. Flag 35 includes the drop-suppressing bit, so
        // the other squares drop nothing of their own.
        removeBoard(level, c, state.m_61143_(FACING), pos);
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        BlockPos c = controller(state, pos);
        // Only a blast that still finds the controller drops, so a blast over the whole board
        // drops one item.
        if (!level.f_46443_ && level.m_8055_(c).m_60734_() instanceof BountyBoardBlock) {
            m_49840_(level, c, new ItemStack(ModItems.BOUNTY_BOARD.get()));
            removeBoard(level, c, state.m_61143_(FACING), pos);
        }
        super.onBlockExploded(state, level, pos, explosion);
    }

    public static void removeBoard(Level level, BlockPos controller, Direction facing, @Nullable BlockPos keep) {
        for (BlockPos p : parts(controller, facing)) {
            if (!p.equals(keep) && level.m_8055_(p).m_60734_() instanceof BountyBoardBlock) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 35);
            }
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) {
            // The key is worked out relative to the controller, whichever square was hit.
            BlockPos c = controller(state, pos);
            opener.accept(sp, new Opening(GlobalPos.m_122643_(level.m_46472_(), c),
                    keyAt(state.m_61143_(FACING), c, hit.m_82450_())));
        }
        // Success on the client, consume on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Which key a hit landed on, working in sixteenths relative to the
     * controller. A hit outside the key strip counts as {@link Key#BOARD}.
     */
    public static Key keyAt(Direction facing, BlockPos controller, Vec3 hit) {
        // Offsets are in sixteenths from the controller's minimum corner.
        double wx = (hit.f_82479_ - controller.m_123341_()) * 16;
        double wy = (hit.f_82480_ - controller.m_123342_()) * 16;
        double wz = (hit.f_82481_ - controller.m_123343_()) * 16;
        // Rotate into the board's own frame, as if it faced north.
        double mx, mz;
        switch (facing) {
            // E.g. facing south the wing lies west, so wx runs -16 to 0 there, and 16 - wx puts it
            // at 16 to 32, as for north.
            case SOUTH -> { mx = 16 - wx; mz = 16 - wz; }
            case EAST -> { mx = wz; mz = 16 - wx; }
            case WEST -> { mx = 16 - wz; mz = wx; }
            default -> { mx = wx; mz = wz; }
        }
        // Hits just outside a key still count for it.
        if (wy < 0.3 || wy > 3.3 || mz < 1.5 || mz > 3.0) return Key.BOARD;
        for (Key k : Key.values()) {
            // Keys are 2 apart with 0.3 margins, so no hit matches two. E.g. mx 16 gives PLACE,
            // and mx 20 matches no key and gives BOARD.
            if (mx >= k.x0 - 0.3 && mx <= k.x1 + 0.3) return k;
        }
        return Key.BOARD;
    }
}
