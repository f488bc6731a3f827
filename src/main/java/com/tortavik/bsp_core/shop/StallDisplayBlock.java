/*
 * An unbreakable market-stall block whose block entity, StallDisplayBlockEntity, holds the shop
 * link and the item on show. The block state carries facing, skin and a broken flag, and the light
 * level is read from that state. On the server, a ticker hands each tick to
 * StallDisplayBlockEntity.serverTick. A sneaking admin's right-click opens the setup menu. Any
 * other server player's right-click opens the linked shop, or shows a grey status message when
 * there is none. Breaking it only goes through for admins.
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A market stall display that shows items from a linked shop. It cannot be mined;
 * only admins can break it. Admins sneak-right-click it to set it up.
 */
public class StallDisplayBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /** The chosen look. */
    public static final EnumProperty<StallSkin> SKIN = MarketStallBlock.SKIN;
    /** Broken variant, shown while the display has nothing on show. */
    public static final BooleanProperty BROKEN = MarketStallBlock.BROKEN;

    public StallDisplayBlock() {
        // A hardness of -1 keeps survival mining from ever finishing. The light function reads the
        // state, so a skin whose lit flag is set gives level 5 only while BROKEN is false; a
        // broken or unlit skin gives 0.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                // unbreakable
                .m_60913_(-1.0f, 3600000f).m_222994_()
                .m_60918_(SoundType.f_56736_)
                // no occlusion
                .m_60955_()
                // stays where placed
                .m_278166_(PushReaction.BLOCK)
                // Lamp-topped skins light themselves unless broken
                .m_60953_(s -> (boolean) s.m_61143_(BROKEN) || !s.m_61143_(SKIN).lit
                        ? 0 : 5));
        // A freshly placed display starts broken, with the vanilla skin, and stays that way until
        // its entity's first refresh puts something on show and rewrites SKIN and BROKEN.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(SKIN, StallSkin.VANILLA)
                .m_61124_(BROKEN, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING, SKIN and BROKEN must all be declared here, since the constructor's default state
        // and the entity's refresh both set them.
        builder.m_61104_(FACING, SKIN, BROKEN);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Face the placing player, so the item frames toward them
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StallDisplayBlockEntity(pos, state);
    }

    // Server-side ticker rotates the shown item
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Client levels get no ticker at all. m_152132_ returns the lambda only when the requested
        // type is the registered stall display type, so other entity types never reach serverTick.
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.STALL_DISPLAY.get(),
                (lvl, pos, st, be) -> StallDisplayBlockEntity.serverTick((ServerLevel) lvl, pos, st, be));
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
            boolean willHarvest, FluidState fluid) {
        // Breaking a display is a setup action.
        return Admins.isAdmin(player) && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Client-side calls and positions without a display entity do nothing. m_19078_ gives
        // success on the client and consume on the server, the same result every exit of this
        // method uses.
        if (!(player instanceof ServerPlayer sp)
                || !(level.m_7702_(pos) instanceof StallDisplayBlockEntity display))
            return InteractionResult.m_19078_(level.f_46443_);
        // Sneak + right-click is setup. Plain right-click opens the linked shop.
        if (Admins.isAdmin(sp) && sp.m_6144_()) {
            StallDisplayMenu.open(sp, display);
            return InteractionResult.m_19078_(level.f_46443_);
        }
        Shop shop = display.shop(sp.m_284548_()); //looked up live by id
        if (shop != null) ShopOpener.open(sp, shop, pos, false, shop.hours);
        else sp.m_5661_(Component.m_237115_("message.bsp_core.display.unlinked")
                .m_130940_(ChatFormatting.GRAY), true);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
