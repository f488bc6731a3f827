/*
 * A block with a horizontal facing that carries a SafetyDepositBoxBlockEntity and renders as a
 * model. Using it on the server opens the deposit box for that player at the block's position. A
 * player's attempt to break it only goes through when Admins.isAdmin allows it.
 */
package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.admin.Admins;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/** The safety deposit box block: opens the player's deposit box on use. */
public class SafetyDepositBoxBlock extends BaseEntityBlock {
    /**
     * The direction is stored in the block state. It is registered in the state definition below
     * and given a default in the constructor.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public SafetyDepositBoxBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60913_(-1.0F, 3_600_000.0F)
                .m_222994_()
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK)
                .m_60953_(s -> 3));
        // The default state faces north and is used wherever no placement state is chosen.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only property, so the states of this block differ only by direction.
        builder.m_61104_(new Property[]{FACING});
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Placement takes a direction from the placement context and writes it into FACING, so the
        // front is fixed when the box is placed.
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed box gets its own block entity, made with the same position and state.
        return new SafetyDepositBoxBlockEntity(pos, state);
    }

    // Only an admin can break it.
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // The && short-circuits: for a non-admin the parent is never called and false is returned.
        return Admins.isAdmin(player) && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a ServerPlayer opens the box; on the client this method only returns the result
        // below.
        if (player instanceof ServerPlayer sp) {
            DepositBox.open(sp, pos);
        }
        // The result is built from the level's side flag, so each side returns its own interaction
        // result.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
