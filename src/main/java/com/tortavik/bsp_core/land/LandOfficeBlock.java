/*
 * Defines a facing, model-drawn block with its own block entity that opens the Land Office menu
 * for whoever uses it, at its own position.
 */
package com.tortavik.bsp_core.land;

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
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/** The Land Office block: opens the Land Office for the plots Region Guard lists at it. */
public class LandOfficeBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public LandOfficeBlock() {
        // Strength 3.5 to break and 6.0 against explosions. The last setting stops the block from
        // hiding its neighbours' faces, so a model smaller than a full cube leaves no holes.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60913_(3.5F, 6.0F)
                .m_60918_(SoundType.f_56736_)
                .m_60955_());
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Turns the block toward the placing player: a player looking east gets a block whose
        // FACING is west.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block entity base class draws nothing from the block model unless this returns
        // MODEL.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LandOfficeBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                 BlockHitResult hit) {
        // The menu opens only on the server, where the player is a ServerPlayer. The result is
        // success on the client and consume on the server, so the hand swings once and the click
        // goes no further.
        if (player instanceof ServerPlayer sp) LandOfficeMenu.open(sp, pos);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
