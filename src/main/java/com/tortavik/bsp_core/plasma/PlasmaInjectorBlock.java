/*
 * Defines a directional block whose FACING is fixed when it is placed, whose outline is a 12x12
 * column lined up with that facing's axis, and which creates a PlasmaInjectorBlockEntity for its
 * position. Ticking is wired only on the server side, where each tick calls the entity's
 * serverTick with the server level. The item tooltip reports the PlasmaBoost factor at
 * PlasmaBoost's top rate.
 */
package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PlasmaInjectorBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    // Each shape is a 12x12 column running the full block length along the FACING axis.
    private static final VoxelShape ALONG_Y =
            Block.m_49796_(2, 0, 2, 14, 16, 14);
    private static final VoxelShape ALONG_X =
            Block.m_49796_(0, 2, 2, 16, 14, 14);
    private static final VoxelShape ALONG_Z =
            Block.m_49796_(2, 2, 0, 14, 14, 16);

    public PlasmaInjectorBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283743_)
                .m_60999_()
                .m_60913_(3.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60953_(s -> 7)
                .m_60955_());
        // The default state faces DOWN, so any state built without a placement context still
        // carries a FACING value.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.DOWN));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be registered here, because the constructor and placement set FACING on
        // states, and setting a property the state definition lacks fails.
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Placement stores the reverse of the direction taken from the placement context, not that
        // direction itself.
        return this.m_49966_().m_61124_(FACING, ctx.m_43719_().m_122424_());
    }

    /**
     * Whether {@code state} has a FACING property equal to {@code facing}.
     */
    public static boolean joins(BlockState state, Direction facing) {
        // The presence check comes first, so a state of some other block without FACING gives
        // false instead of failing on the property lookup.
        return state.m_61138_(FACING) && state.m_61143_(FACING) == facing;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Only the axis picks the shape, so opposite facings share one; UP and DOWN both give
        // ALONG_Y.
        return switch (state.m_61143_(FACING).m_122434_()) {
            case X -> ALONG_X;
            case Z -> ALONG_Z;
            case Y -> ALONG_Y;
        };
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PlasmaInjectorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // On a client level no ticker is returned; on the server the ticker is handed back only
        // when the requested type is the registered plasma injector type.
        return level.f_46443_ ? null
                : m_152132_(type, ModBlockEntities.PLASMA_INJECTOR.get(),
                (lvl, pos, st, be) -> be.serverTick((ServerLevel) lvl));
    }

    /** Shows the boost factor at the top rate. */
    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.bsp_core.injector").m_130940_(ChatFormatting.GRAY));
        // The factor is formatted to one decimal place, so a factor of 2.0 shows as "2.0" next to
        // the raw top rate.
        tooltip.add(Component.m_237110_("tooltip.bsp_core.injector.curve",
                PlasmaBoost.topRate(), String.format("%.1f", PlasmaBoost.factor(PlasmaBoost.topRate())))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
