/*
 * Defines the two-high stall block: placement checks the space above and the placer then adds the
 * upper half, and each half removes itself once its partner goes. Only the lower half has the
 * block entity and ticker, so the upper half's clicks and setBoth both use the lower position. The
 * lower half's ticker flips BROKEN and tracks the open flag, which drives the redstone output and
 * the light level. Use resolves the assigned shop through Shops and opens it, the vendor menu or a
 * message by staff status and held item.
 */
package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A two-block market stall. The lower half holds the
 * {@link MarketStallBlockEntity}; using either half opens the assigned shop,
 * or the vendor menu for staff. Only admins can break it.
 */
public class MarketStallBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    public static final EnumProperty<StallSkin> SKIN =
            EnumProperty.m_61587_("skin", StallSkin.class);

    /** True while the stall has no resolvable shop; kept up to date by the block entity's tick. */
    public static final BooleanProperty BROKEN =
            BooleanProperty.m_61465_("broken");

    public MarketStallBlock() {
        // Light is 7 only on a lower half that is not BROKEN and whose skin is lit; the upper half
        // always gives 0.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60913_(-1.0F, 3_600_000.0F)
                .m_60918_(SoundType.f_56736_)
                .m_222994_()
                .m_60955_()
                .m_278166_(PushReaction.BLOCK)
                .m_60953_(s -> s.m_61143_(HALF) == DoubleBlockHalf.LOWER
                        && !s.m_61143_(BROKEN) && s.m_61143_(SKIN).lit ? 7 : 0));
        // New stalls start BROKEN, so they stay dark until the first tick finds a shop.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(SKIN, StallSkin.VANILLA)
                .m_61124_(BROKEN, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, HALF, SKIN, BROKEN);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The position of the lower half holding the block entity. */
    public static BlockPos lower(BlockState state, BlockPos pos) {
        // For an upper half the lower half is taken to be the position just below; the state is
        // not checked there.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // No block entity for the upper half, so all stall data lives once, at the lower position.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER
                ? new MarketStallBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client or for the upper half; the cast to ServerLevel relies on the
        // client check first.
        if (level.f_46443_ || state.m_61143_(HALF) != DoubleBlockHalf.LOWER) return null;
        return m_152132_(type, ModBlockEntities.MARKET_STALL.get(),
                (l, p, s, be) -> MarketStallBlockEntity.serverTick((ServerLevel) l, p, s, be));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos pos = ctx.m_8083_();
        Level level = ctx.m_43725_();
        // Placement needs a row below the top build limit and a replaceable block above; otherwise
        // null refuses the placement, so the upper half never goes out of the world.
        if (pos.m_123342_() < level.m_151558_() - 1
                && level.m_8055_(pos.m_7494_()).m_60629_(ctx)) {
            // Face the placer.
            return m_49966_()
                    .m_61124_(FACING, ctx.m_8125_().m_122424_())
                    .m_61124_(HALF, DoubleBlockHalf.LOWER);
        }
        return null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity by, ItemStack stack) {
        // The upper half copies the placed state, so facing, skin and BROKEN match the lower half.
        level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour,
                                  LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        DoubleBlockHalf half = state.m_61143_(HALF);
        // Only the neighbour where the partner half should be matters: above for the lower half,
        // below for the upper.
        boolean other = half == DoubleBlockHalf.LOWER ? dir == Direction.UP : dir == Direction.DOWN;
        // If that neighbour is not a stall, or is a stall of the same half, this half turns to
        // air; e.g. when the upper half is removed the lower sees air above and goes too.
        if (other && (!neighbour.m_60713_(this) || neighbour.m_61143_(HALF) == half))
            return Blocks.f_50016_.m_49966_();
        return super.m_7417_(state, dir, neighbour, level, pos, neighbourPos);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos,
                                       Player player, boolean willHarvest, FluidState fluid) {
        // Returning false for non-admins leaves the block in place.
        if (!Admins.isAdmin(player)) return false;
        BlockPos otherPos = state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState other = level.m_8055_(otherPos);
        // The partner half is cleared before the broken half itself, and only if it is still a
        // stall.
        if (other.m_60713_(this)) level.m_7731_(otherPos, Blocks.f_50016_.m_49966_(), 35);
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /** Apply {@code change} to both halves, skipping a position that is not a stall. */
    public static void setBoth(Level level, BlockPos lower,
                               UnaryOperator<BlockState> change) {
        for (BlockPos p : new BlockPos[]{lower, lower.m_7494_()}) {
            BlockState s = level.m_8055_(p);
            // Skipping non-stall positions lets this run after one half is gone without writing
            // into other blocks.
            if (!(s.m_60734_() instanceof MarketStallBlock)) continue;
            BlockState n = change.apply(s);
            // A block update is sent only when change returned a different state.
            if (n != s) level.m_7731_(p, n, 3);
        }
    }

    @Override
    public boolean m_7899_(BlockState state) {
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER;
    }

    /** Full signal upwards while the stall is open. */
    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Only the lower half emits, only upwards, and only while its block entity's open flag is
        // set; it gives 15 or 0.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER && side == Direction.UP
                && level.m_7702_(pos) instanceof MarketStallBlockEntity s && s.open ? 15 : 0;
    }

    @Override
    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The direct signal equals the weak signal, so a block above is powered the same way.
        return m_6378_(state, level, pos, side);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                 Player player, InteractionHand hand, BlockHitResult hit) {
        // Clicks on either half reach the lower half's block entity; the client does nothing
        // besides returning the side-dependent result.
        if (player instanceof ServerPlayer sp
                && level.m_7702_(lower(state, pos)) instanceof MarketStallBlockEntity stall) {
            use(sp, stall);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** Opens the assigned shop. Staff sneaking with an empty main hand, or
     *  staff at a stall without a shop, get the vendor menu instead; anyone
     *  else at a stall without a shop gets a message. */
    public static void use(ServerPlayer sp, MarketStallBlockEntity stall) {
        // Admins and moderators count as staff.
        boolean staff = Admins.isAdmin(sp) || Admins.isModerator(sp);
        com.tortavik.bsp_core.shop.Shop shop = stall.assigned()
                ? com.tortavik.bsp_core.shop.Shops.ledger(sp.f_8924_)
                .shop(stall.shopId) : null;
        // A staff player gets the shop unless sneaking with an empty main hand; any such sneak, or
        // a missing shop, sends staff to the vendor menu.
        if (shop != null && (!staff || !sp.m_21205_().m_41619_() || !sp.m_6144_())) {
            com.tortavik.bsp_core.shop.ShopOpener.open(sp, shop, stall.m_58899_(),
                    false, shop.effectiveHours(stall.hours));
        } else if (staff) {
            com.tortavik.bsp_core.shop.VendorMenu.open(sp, stall);
        } else {
            sp.m_5661_(Component.m_237115_("message.bsp_core.vendor.no_shop")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

}
