/*
 * Defines a two-block-tall block whose lower half owns the block entity and whose upper half only
 * points down to it. Placement first checks for room above, then the placement callback writes the
 * upper half; neighbour updates turn a half into air once its partner is gone, and breaking is
 * refused unless Admins.isAdmin passes, in which case the partner half is cleared too. Using
 * either half, or calling open with a null position from elsewhere, opens the bank menu for a
 * server player, writes the ATM position for the client, then notifies the block entity and
 * refreshes the account.
 */
package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.admin.Admins;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/** The Bank ATM: a two-block-tall machine (lower half = BlockEntity, upper half
 *  forwards to it). Opens the bank screen. Admin-only to break. */
public class BankAtmBlock extends BaseEntityBlock {

    /**
     * The two state properties, registered in m_7926_ and defaulted in the constructor to NORTH
     * and LOWER.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

    public BankAtmBlock() {
        super(BlockBehaviour.Properties.m_284310_()
            // unbreakable by normal mining and blast-proof; admins remove it
            .m_284180_(MapColor.f_283818_).m_60913_(-1.0F, 3_600_000.0F)
            .m_222994_().m_60918_(SoundType.f_56743_).m_60955_()
            .m_278166_(PushReaction.BLOCK)
            .m_60953_(state -> 7));
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, HALF);
    }

    @Override public RenderShape m_7514_(BlockState s) { return RenderShape.MODEL; }

    /** The lower (BlockEntity-owning) half's position. */
    public static BlockPos lower(BlockState state, BlockPos pos) {
        // For an upper half the result is one block down, so an upper half at y 65 yields y 64,
        // where the block entity lives.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
    }

    /* BlockEntity only on the lower half; the upper half carries no tile. */
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Returning null for the upper half means only the lower position ever holds a
        // BankAtmBlockEntity, which is why callers go through lower().
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER
            ? new BankAtmBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos p = ctx.m_8083_();
        Level level = ctx.m_43725_();
        // Returns null, so nothing is placed, when there is no row left above the target or the
        // block above fails the check against this placement context; the upper half needs that
        // space.
        if (p.m_123342_() >= level.m_151558_() - 1 ||
            !level.m_8055_(p.m_7494_()).m_60629_(ctx)) return null;
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_())
            .m_61124_(HALF, DoubleBlockHalf.LOWER);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer, ItemStack stack) {
        // The placed state is the lower half, so this writes a copy marked UPPER one block above,
        // keeping the facing.
        level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        DoubleBlockHalf half = state.m_61143_(HALF);
        // The lower half only reacts to changes above it and the upper half only to changes below
        // it.
        boolean partnerDir = half == DoubleBlockHalf.LOWER ? dir == Direction.UP : dir == Direction.DOWN;
        // If the partner position no longer holds this block, or holds the same half, this half
        // becomes air; for example removing the upper half at y 65 turns the lower half at y 64
        // into air on its next update from above.
        if (partnerDir && (!neighbour.m_60713_(this) || neighbour.m_61143_(HALF) == half))
            return Blocks.f_50016_.m_49966_();
        return super.m_7417_(state, dir, neighbour, level, pos, neighbourPos);
    }

    /** Admin-only break; also clears the other half. */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos,
                                       Player player, boolean willHarvest, FluidState fluid) {
        // Non-admins get false, so the block stays in place.
        if (!Admins.isAdmin(player)) return false;
        BlockPos other = state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState otherState = level.m_8055_(other);
        // The partner is only cleared while it is still this block, so whatever else occupies that
        // position is left alone.
        if (otherState.m_60713_(this)) level.m_7731_(other, Blocks.f_50016_.m_49966_(), 35);
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only server players open the screen, and always with the lower half's position, so
        // clicking the upper half reaches the same block entity.
        if (player instanceof ServerPlayer sp) open(sp, lower(state, pos));
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** Opens the Bank screen. {@code atm} non-null = the ATM's lower position
     *  (plays the interact sound); null = opened by the Portable Banker item. */
    public static void open(ServerPlayer sp, @Nullable BlockPos atm) {
        Level level = sp.m_9236_();
        if (atm != null) {
            level.m_5594_(null, atm, SoundEvents.f_12170_.get(), SoundSource.BLOCKS, 0.5F, 1.6F);
        }

        NetworkHooks.openScreen(sp, new MenuProvider() {
            @Override public Component m_5446_() {
                // The title key depends on whether an ATM position was given.
                return Component.m_237115_(atm != null ? "block.bsp_core.bank_atm"
                    : "item.bsp_core.portable_banker");
            }
            @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new BankMenu(id, inv, atm);
            }
        }, buf -> {
            // The client-side buffer reads a flag first and a position only when the flag is true,
            // so both sides must keep this order.
            buf.writeBoolean(atm != null);
            if (atm != null) buf.m_130064_(atm);
        });
        // let the ATM know it was used
        if (atm != null && level.m_7702_(atm) instanceof BankAtmBlockEntity atmBe) atmBe.userOpened();
        // Runs after the screen is opened, then sync sends the empty string, empty list and null
        // to deliver the player's first account view.
        Bank.refresh(sp.f_8924_, sp.m_20148_());
        // initial account fetch
        BankMenu.sync(sp, "", List.of(), null);
    }
}
