/*
 * Runs the extractor block. Its state holds a horizontal facing and the selected credit pool,
 * while the owner, pool count, attached tank and available amount live in
 * TankExtractorBlockEntity. Placing it records the placing player as owner. On the server, a
 * right-click moves the pool by the result of step and reports the new pool and its amount, or a
 * missing tank, to the player. Only the server gets a ticker, which hands each tick to the block
 * entity's serverTick.
 */
package com.tortavik.bsp_core.tank;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The tank extractor: a horizontally facing block with an owner and a selectable credit pool,
 * chosen by right-clicking it.
 */
public class TankExtractorBlock extends Block implements EntityBlock {

    /** The horizontal facing; clicks on this face step the pool by the half clicked. */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /** The selected credit pool index. */
    public static final IntegerProperty POOL = IntegerProperty.m_61631_("pool", 0, TankExtractorBlockEntity.POOLS - 1);

    public TankExtractorBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60999_()
                .m_60913_(3.5F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_());
        // The default state faces north at pool 0; POOL only allows values from 0 to
        // TankExtractorBlockEntity.POOLS - 1.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(POOL, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The constructor's default state and every later state change read or set FACING and
        // POOL, so both must be registered here.
        builder.m_61104_(FACING, POOL);
    }

    /**
     * POOL comes from the default state, so a newly placed extractor always starts at pool 0.
     */
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Face the player.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // The owner is set only on the server, only for a player placer, and only when the block
        // entity at pos is a TankExtractorBlockEntity; any other placer leaves the owner unset.
        if (!level.f_46443_ && placer instanceof Player player
                && level.m_7702_(pos) instanceof TankExtractorBlockEntity be) {
            be.setOwner(player.m_20148_());
        }
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING is transformed; the selected pool carries over unchanged.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    // ---- pool selection -------------------------------------------------------------------------

    /**
     * The pool step for a click: +1 on any face but the front; on the front, -1 for the left half
     * and +1 for the right half, measured along the facing's clockwise axis.
     */
    public static int step(BlockState state, BlockPos pos, Vec3 hit, Direction face) {
        Direction front = state.m_61143_(FACING);
        // Every face except the front, including top and bottom, steps forward by one.
        if (face != front) {
            return 1;
        }
        Direction right = front.m_122428_();
        // The hit's offset from the block centre on each horizontal axis is weighted by right's
        // component on that axis. For example, with components (1, 0) and a hit 0.2 into the
        // block, along = (0.2 - 0.5) * 1 = -0.3, giving -1; at 0.8 it is +0.3, giving +1. A hit
        // exactly on the centre line gives 0 and counts as +1.
        double along = (hit.f_82479_ - pos.m_123341_() - 0.5) * right.m_122429_()
                + (hit.f_82481_ - pos.m_123343_() - 0.5) * right.m_122431_();
        return along < 0.0 ? -1 : 1;
    }

    // ---- interaction ----------------------------------------------------------------------------

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // A missing or foreign block entity leaves the click unhandled.
        if (!(level.m_7702_(pos) instanceof TankExtractorBlockEntity be)) {
            return InteractionResult.PASS;
        }
        // The pool change and the message happen only on the server; the client still reaches the
        // return below.
        if (!level.f_46443_) {
            be.setPool(be.pool() + step(state, pos, hit.m_82450_(), hit.m_82434_()));
            // This reads the pool after the step, so the message names the newly selected pool.
            // "%,d" groups digits by the default locale, e.g. 1234567 becomes 1,234,567 in
            // English.
            Component line = be.attachedTank() == null
                    ? Component.m_237115_("message.bsp_core.extractor.no_tank").m_130940_(ChatFormatting.RED)
                    : Component.m_237110_("message.bsp_core.extractor.pool",
                    TankExtractorBlockEntity.poolName(be.pool()), String.format("%,d", be.available()));
            player.m_5661_(line, true);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    // ---- block entity ---------------------------------------------------------------------------

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TankExtractorBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker is returned on the client or for another block entity type, so the casts below
        // always hold.
        if (level.f_46443_ || type != ModBlockEntities.TANK_EXTRACTOR.get()) {
            return null;
        }
        return (l, p, s, be) -> ((TankExtractorBlockEntity) be).serverTick((ServerLevel) l);
    }
}
