package com.tortavik.bsp_core.plasma;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Plasma Repeater — an inline block in a Totem run with its own block entity.
 *
 * Orientation: its axis aligns with the run; the output is the facing side,
 * the input the opposite one. A right-click with an empty hand turns it
 * around.
 */
public class PlasmaRepeaterBlock extends Block implements EntityBlock {

    /** Output direction. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    /* One bar per axis, running the full block length along the facing axis. */
    private static final VoxelShape X = Block.m_49796_(0, 3.5, 3.5, 16, 12.5, 12.5);
    /**
     * Each bar is 9 pixels square, from 3.5 to 12.5, and spans the full 16 along one axis, so the
     * shape follows the facing axis, not the facing direction.
     */
    private static final VoxelShape Y = Block.m_49796_(3.5, 0, 3.5, 12.5, 16, 12.5);
    private static final VoxelShape Z = Block.m_49796_(3.5, 3.5, 0, 12.5, 12.5, 16);

    public PlasmaRepeaterBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283750_)
                .m_60999_()
                .m_60913_(2.5f, 6.0f)
                .m_60918_(SoundType.f_154663_)
                .m_60955_());
        // The default facing is EAST, which applies until placement picks a facing from the
        // context.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.EAST));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        return m_49966_().m_61124_(FACING, ctx.m_7820_());
    }

    /** Both ends on the facing axis join; input is opposite the facing
     *  output. A line crossing it joins nothing. */
    public static boolean joins(BlockState state, Direction dir) { return state.m_61143_(FACING).m_122434_() == dir.m_122434_(); }
    /**
     * The input is always the face opposite the output. Changing FACING swaps both ends at once.
     */
    public static Direction input(BlockState state) { return state.m_61143_(FACING).m_122424_(); }
    public static Direction output(BlockState state) { return state.m_61143_(FACING); }

    /** Right-click with an empty hand turns it around; with anything in hand it passes. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Anything held in the hand passes, so items can still be used or placed against the
        // repeater.
        if (!player.m_21120_(hand).m_41619_()) return InteractionResult.PASS;
        if (!level.f_46443_) {
            // Flipping to the opposite facing keeps the axis. joins() therefore gives the same
            // answer for every neighbour, and interface side links stay as they were; only input
            // and output swap. Flag 3 updates neighbours and clients.
            level.m_7731_(pos, state.m_61124_(FACING, state.m_61143_(FACING).m_122424_()), 3);
            // Passing true shows the message in the action bar, not in chat.
            player.m_5661_(Component.m_237115_("message.bsp_core.repeater.turned"), true);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PlasmaRepeaterBlockEntity(pos, state);
    }

    /* A placed/broken repeater reshapes a run, so bump the RunChanges counter
     * the runs re-check on. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos,
                        BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        // The bump runs after the parent placement logic has finished.
        RunChanges.bump(level, pos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                        BlockState newState, boolean isMoving) {
        // On removal the bump runs before the parent removal logic. This is the reverse of the
        // order used on placement.
        RunChanges.bump(level, pos);
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The switch covers all three axes, so no default branch is needed.
        return switch (state.m_61143_(FACING).m_122434_()) {
            case X -> X;
            case Y -> Y;
            case Z -> Z;
        };
    }
}
