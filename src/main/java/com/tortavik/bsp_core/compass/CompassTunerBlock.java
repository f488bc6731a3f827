/*
 * Binds a tuner to one owner and guards it on that basis: placement (or, failing that, the first
 * right-click) records the owner, and breaking, mining progress and opening the screen all ask the
 * block entity's mayUse before going ahead. Only the server runs the block entity's tick and the
 * removal hook, and the hook reaches the block entity before the base class drops it. A permitted
 * right-click opens a CompassTunerMenu built around the same block entity.
 */
package com.tortavik.bsp_core.compass;

import com.tortavik.bsp_core.admin.Admins;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * The Compass Tuner: a horizontally-facing block whose block entity holds the tuner's
 * slots. Only its owner may use or break it.
 */
public class CompassTunerBlock extends BaseEntityBlock {

    /**
     * Horizontal facing, the block's only state property. It is registered in the state definition
     * below and defaults to north.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /** Hardness used for the owner's mining speed; resistance is practically absolute. */
    public static final float HARDNESS = 3.5f;

    public CompassTunerBlock() {
        // Negative hardness makes the block unbreakable unless overridden, and the huge resistance
        // shrugs off explosions. PushReaction.BLOCK stops pistons from moving it, so a tuner can't
        // be shifted away from its block entity.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283875_)
                .m_60913_(-1.0f, 3_600_000f) // unbreakable by default; getDestroyProgress lets owners mine it
                .m_60918_(SoundType.f_154679_)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK));
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Nullable
    @Override public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces back toward the placer: a player looking north places a tuner facing south.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CompassTunerBlockEntity(pos, state);
    }

    @Nullable @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // server only
        return level.f_46443_ ? null
                : (lvl, pos, st, be) -> {
                    // The cast holds because this ticker is only returned when the level is not
                    // client-side.
                    if (be instanceof CompassTunerBlockEntity t) t.serverTick((ServerLevel) lvl);
                };
    }

    // ---- ownership & placement ----------------------------------------------------

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer, ItemStack stack) {
        // Only a placing Player becomes owner. A tuner placed any other way stays unowned until
        // the first right-click binds it.
        if (!level.f_46443_ && placer instanceof Player p
                && level.m_7702_(pos) instanceof CompassTunerBlockEntity tuner) {
            tuner.setOwner(p);
        }
    }

    // ---- lockdown -----------------------------------------------------------------

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // non-owners can't break it at all — zero progress means no crack animation either
        if (!(level.m_7702_(pos) instanceof CompassTunerBlockEntity t) || !t.mayUse(player)) return 0f;
        // Owner mining speed per tick is dig speed / HARDNESS / 30. A dig speed of 1 gives 1 / 3.5
        // / 30 ≈ 0.0095 per tick, so about 105 ticks to break.
        return player.getDigSpeed(state, pos) / HARDNESS / 30f;
    }

    /**
     * Returning false leaves the block in place. Owners and creative-mode admins fall through to
     * the normal destroy. So does any break where no tuner block entity is found.
     */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // owner-only, plus admins in creative
        if (level.m_7702_(pos) instanceof CompassTunerBlockEntity t
                && !(t.mayUse(player) || (player.m_7500_() && Admins.isAdmin(player)))) {
            return false;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /**
     * Also covers the entity side of lockdown, which mining progress and onDestroyedByPlayer don't
     * reach.
     */
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false; // withers, ender dragons, wayward TNT — no entity may destroy it
    }

    // ---- removal ------------------------------------------------------------------

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Skips state-only changes such as a new FACING, so onBroken runs only when the block is
        // really replaced. It runs before super, which removes the block entity.
        if (!state.m_60713_(newState.m_60734_())
                && level instanceof ServerLevel sl
                && level.m_7702_(pos) instanceof CompassTunerBlockEntity tuner) {
            tuner.onBroken(sl);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    // ---- interaction ----------------------------------------------------------------

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Client-side calls return a sided result without checks. Ownership and the screen are
        // decided on the server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.m_19078_(level.f_46443_);
        if (!(level.m_7702_(pos) instanceof CompassTunerBlockEntity tuner)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Binding happens before the mayUse check, so the first user of an unowned tuner always
        // passes it.
        if (tuner.getOwner() == null) tuner.setOwner(sp); // an unowned tuner binds to its first user
        if (!tuner.mayUse(sp)) {
            // The owner's name is shown in red on the action bar (the true flag), not in chat.
            sp.m_5661_(Component.m_237110_(
                    "message.bsp_core.compass_tuner.not_yours", new Object[]{tuner.getOwnerName()})
                    .m_130940_(ChatFormatting.RED), true);
            // CONSUME keeps the click from falling through to the held item even when refused.
            return InteractionResult.CONSUME;
        }
        // The position travels with the open request so the client-side menu constructor can look
        // up the same block entity.
        NetworkHooks.openScreen(sp,
                new SimpleMenuProvider((id, inv, p) -> new CompassTunerMenu(id, inv, tuner),
                        Component.m_237115_("block.bsp_core.compass_tuner")),
                pos);
        return InteractionResult.CONSUME;
    }
}
