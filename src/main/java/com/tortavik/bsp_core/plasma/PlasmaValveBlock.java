/*
 * The valve is a block with two state properties, its pipe axis and a redstone-powered flag, both
 * set at placement and the flag refreshed on server-side neighbour updates. Clicks with a
 * WrenchItem are passed on. Other clicks on the server go through the PlasmaValveBlockEntity's
 * mayUse check: allowed players are sent the entity's view over BSPNetwork, and others get a red
 * status message. Placing or removing the block bumps RunChanges at its position, and the outline
 * shape follows the axis.
 */
package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.network.BSPNetwork;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The Plasma Valve: a pipe joint along one axis that tracks redstone power and
 *  opens its screen for permitted players (wrench clicks pass through). */
public class PlasmaValveBlock extends Block implements EntityBlock {
    /** The pipe axis. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61365_;
    /**
     * Mirrors whether the block receives a redstone signal; kept current by the neighbour-update
     * handler below.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    /**
     * Coordinates are in sixteenths of a block; each shape spans the full block length only along
     * its own axis, so an X valve reaches both the west and east faces.
     */
    private static final VoxelShape X = Block.m_49796_(0, 3.5, 3.5, 16, 15.5, 12.5);
    private static final VoxelShape Y = Block.m_49796_(0.5, 0, 3.5, 12.5, 16, 12.5);
    private static final VoxelShape Z = Block.m_49796_(3.5, 3.5, 0, 12.5, 15.5, 16);

    public PlasmaValveBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283750_).m_60999_().m_60913_(2.5F, 6F)
                .m_60918_(SoundType.f_154663_).m_60955_());
        // Default state is an unpowered X-axis valve; placement overrides both values.
        m_49959_(f_49792_.m_61090_().m_61124_(AXIS, Direction.Axis.X).m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(new Property[]{AXIS, POWERED}); }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The axis is taken from the face in the placement context, and POWERED starts from the
        // signal already present, so a valve placed beside an active redstone source starts
        // powered.
        return m_49966_().m_61124_(AXIS, ctx.m_7820_().m_122434_())
                .m_61124_(POWERED, ctx.m_43725_().m_276867_(ctx.m_8083_()));
    }

    /** Whether this valve joins a neighbour along {@code dir}: only along its axis. */
    public static boolean joins(BlockState state, Direction dir) {
        // For example, a Y-axis valve joins neighbours only through UP and DOWN; any horizontal
        // direction gives false.
        return state.m_61143_(AXIS) == dir.m_122434_();
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
        // Only the server rewrites the state; clients get the change through the block update.
        if (level.f_46443_) return;
        boolean powered = level.m_276867_(pos);
        // The state is written only when the flag differs, so repeated neighbour updates with an
        // unchanged signal cause no block updates.
        if (powered != state.m_61143_(POWERED)) level.m_7731_(pos, state.m_61124_(POWERED, powered), 3);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Returning PASS lets the wrench's own handling take the click instead of opening the
        // screen.
        if (player.m_21120_(hand).m_41720_() instanceof WrenchItem) return InteractionResult.PASS;
        // Both the server-player check and the matching block entity are required; on the client,
        // or if the entity is missing, no screen is sent.
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof PlasmaValveBlockEntity v) {
            if (!v.mayUse(player)) {
                player.m_5661_(Component.m_237115_("message.bsp_core.access.machines")
                        .m_130940_(ChatFormatting.RED), true);
                return InteractionResult.m_19078_(level.f_46443_);
            }
            // Reached only after mayUse passed, so a denied player never receives the valve's
            // view.
            BSPNetwork.sendTo(sp, v.view());
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    // Placing or removing the valve changes the surrounding plasma run.
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // The superclass handling runs first, then the run is marked changed.
        RunChanges.bump(level, pos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // On removal the run is bumped before the superclass handling, the reverse of the
        // placement order.
        RunChanges.bump(level, pos);
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.m_61143_(AXIS)) { case X -> X; case Y -> Y; default -> Z; };
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PlasmaValveBlockEntity(pos, state);
    }
}
