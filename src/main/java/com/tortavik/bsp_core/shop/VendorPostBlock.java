/*
 * Defines the vendor post block: a directional, lit, redstone-emitting block whose OPEN state is
 * driven by its block entity's server tick. Any player's right-click goes to use. use opens the
 * assigned shop or, for staff, the vendor configuration menu. Only admins can break the block.
 * OPEN raises the light level and switches the redstone output, and the block entity ticker is
 * attached only on the server.
 */
package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

public class VendorPostBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

    public VendorPostBlock() {
        // Strength -1 makes the block unbreakable by normal mining, with very high explosion
        // resistance. The light level is 7 while OPEN and 2 otherwise.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60913_(-1.0F, 3600000.0F)
                .m_222994_()
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK)
                .m_60953_(s -> s.m_61143_(OPEN) ? 7 : 2));
        // The default state faces north and starts closed until the first server tick check.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(OPEN, false));

    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, OPEN);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces opposite the placer's horizontal direction, so the front looks back at the player.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new VendorPostBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker; OPEN reaches them through block state updates sent by the
        // server.
        if (level.f_46443_) return null;
        // The ticker applies only when the block entity type is VENDOR_POST.
        return m_152132_(type, ModBlockEntities.VENDOR_POST.get(), (l, p, s, be) -> VendorPostBlockEntity.serverTick((ServerLevel) l, p, s, be));
    }

    // Acts as a redstone source.
    @Override
    public boolean m_7899_(BlockState state) {
        return true;
    }

    // Full signal on the up side while the shop is open.
    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Vanilla asks with side UP when the reader sits directly below, which is the block whose
        // neighbours serverTick notifies.
        return state.m_61143_(OPEN) && side == Direction.UP ? 15 : 0;
    }

    @Override
    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The direct signal equals the weak signal, so the block below is strongly powered as
        // well.
        return m_6378_(state, level, pos, side);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // Non-admins get false and the block stays; && skips super, so nothing is destroyed.
        return Admins.isAdmin(player) && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Only server players, with a vendor post block entity at this position, are routed to
        // use.
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof VendorPostBlockEntity post) {
            use(sp, post);
        }
        // Returns success on the client and consume on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }


    // To shop or to admin from a post.
    public static void use(ServerPlayer sp, VendorPostBlockEntity post) {
        // Admins and moderators both count as staff, but VendorMenu makes the menu editable only
        // for admins.
        boolean staff = Admins.isAdmin(sp) || Admins.isModerator(sp);
        var shop = post.assigned() ? Shops.ledger(sp.f_8924_).shop(post.shopId) : null;

        // && binds before ||, so any missing or unknown shop takes this branch, and staff also
        // take it by sneaking with an empty main hand.
        if (shop == null || staff && sp.m_21205_().m_41619_() && sp.m_6144_()) {
            // Non-staff on a post without a resolvable shop get a grey action-bar message instead
            // of a menu.
            if (staff) VendorMenu.open(sp, post);
            else sp.m_5661_(Component.m_237115_(
                            "message.bsp_core.vendor.no_shop")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // Hours come from shop.effectiveHours given the post's hours, the same call serverTick
        // uses to decide OPEN.
        ShopOpener.open(sp, shop, post.m_58899_(), false, shop.effectiveHours(post.hours));
    }
}
