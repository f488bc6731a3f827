/*
 * Implements a facing block that becomes its placer's decoy and fools anyone else who uses it.
 * When a player places it on the server, its block entity stores that player as the owner, and its
 * position is added to DecoyLedger. When any other player uses an unspent decoy, the server sends
 * that player a packet with the position and the owner's name, marks the decoy spent, and logs the
 * event. Once the block is replaced by a different block, its position leaves the ledger, so the
 * owner's count drops again.
 */
package com.tortavik.bsp_core.decoy;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.DecoyFakeOpenPacket;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Decoy Totem: to anyone but its owner it passes for the owner's totem. A thief who uses it is shown
 * a fake totem screen, and the decoy is spent.
 */
public class DecoyTotemBlock extends BaseEntityBlock {

    /**
     * This is the same property object as ShatterTotemBlock's, so both blocks carry the same
     * facing states.
     */
    public static final DirectionProperty FACING = ShatterTotemBlock.FACING;

    public DecoyTotemBlock() {
        // Hardness 3 and blast resistance 6.
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283818_).m_60913_(3.0F, 6.0F)
                .m_60918_(SoundType.f_56743_).m_60955_());
        // The block faces north until placement picks a facing.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING);
    }

    /** Its renderer draws it whole: the disguise, or the machine it is. */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DecoyTotemBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The opposite of the placer's horizontal facing, so the front of the block faces the
        // placer.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    /** It becomes the placer's, and counts towards their cap. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only a player placing on the server, with the decoy's block entity present, sets an
        // owner; a decoy placed any other way has no owner and is not counted.
        if (level instanceof ServerLevel sl && placer instanceof ServerPlayer player
                && level.m_7702_(pos) instanceof DecoyTotemBlockEntity decoy) {
            decoy.setOwner(player);
            // The ledger key pairs the dimension with the position, so equal coordinates in two
            // dimensions stay apart.
            DecoyLedger.get(sl.m_7654_()).add(player.m_20148_(), GlobalPos.m_122643_(sl.m_46472_(), pos));
        }
    }

    /** A thief who uses a decoy that still passes for a totem is shown the fake screen, and it is spent. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        // PASS lets normal use go ahead for the owner, for a spent decoy, or when the block entity
        // is missing. The client runs the same check, relying on the owner synced to it.
        if (!(level.m_7702_(pos) instanceof DecoyTotemBlockEntity decoy) || decoy.isOwner(player) || !decoy.isActive()) {
            return InteractionResult.PASS;
        }
        // Only the server sends the packet and spends the decoy; on the client the player is never
        // a ServerPlayer.
        if (player instanceof ServerPlayer thief) {
            BSPNetwork.sendTo(thief, new DecoyFakeOpenPacket(pos, decoy.getOwnerName()));
            // From here on isActive is false, so a second use by anyone passes.
            decoy.spring();
            BSPCore.LOGGER.info("{} fell for a decoy totem at {}", thief.m_36316_().getName(), pos.m_123344_());
        }
        // Gives success on the client and consume on the server, so both sides treat the use as
        // handled.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A new state of this same block, such as another facing, keeps the ledger entry; only a
        // different block removes it, and only on the server.
        if (!newState.m_60713_(this) && level instanceof ServerLevel sl) {
            DecoyLedger.get(sl.m_7654_()).remove(GlobalPos.m_122643_(sl.m_46472_(), pos));
        }
        // Runs after the ledger update, so the base class still removes the block entity as usual.
        super.m_6810_(state, level, pos, newState, moving);
    }
}
