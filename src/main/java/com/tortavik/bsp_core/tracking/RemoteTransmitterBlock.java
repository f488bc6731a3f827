/*
 * Placing, clicking and removing the Remote Transmitter all run on the server side and all go
 * through its block entity. Placement by a player records the owner and adds the position to the
 * ledger that RemoteOperate.transmitterFor scans. A click opens the menu. Replacing it with
 * another block drops its cards and then deletes the ledger entry.
 */
package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Remote Transmitter: owned by its placer and entered in the {@link TransmitterLedger}, it opens its
 * {@link TransmitterMenu} and ticks its in-use state. Mined, it drops its range cards; its loot table keeps the
 * Inventory Link on the item.
 */
public class RemoteTransmitterBlock extends BaseEntityBlock {

    public RemoteTransmitterBlock() {
        // Hardness 3.5 and blast resistance 6; the block needs the right tool to drop anything.
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60999_()
                .m_60913_(3.5f, 6f).m_60918_(SoundType.f_56743_));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock renders nothing by default, so MODEL is needed for the block model to
        // show.
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RemoteTransmitterBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // Clients get no ticker, so serverTick only ever runs in a server level.
        return level.f_46443_ ? null
                : m_152132_(type, ModBlockEntities.REMOTE_TRANSMITTER.get(), RemoteTransmitterBlockEntity::serverTick);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        // Placed by anything but a player, the transmitter gets no owner and no ledger entry, so
        // transmitterFor never finds it.
        if (level instanceof ServerLevel sl && by instanceof Player p
                && level.m_7702_(pos) instanceof RemoteTransmitterBlockEntity tx) {
            tx.setOwner(p.m_20148_(), p.m_36316_().getName());
            TransmitterLedger.get(sl.m_7654_()).add(sl, pos, p.m_20148_());
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof RemoteTransmitterBlockEntity tx) {
            TransmitterMenu.open(sp, tx);
        }
        // The result depends only on the side, so the click counts as handled even when no
        // transmitter entity is found.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A change that keeps the same block neither drops the cards nor touches the ledger.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel sl) {
            if (level.m_7702_(pos) instanceof RemoteTransmitterBlockEntity tx) {
                for (int i = 0; i < RemoteTransmitterBlockEntity.SLOTS; i++) {
                    m_49840_(level, pos, tx.getCards().getStackInSlot(i).m_41777_());
                }
            }
            // The entry is removed even if the block entity is already gone, so the ledger never
            // lists a missing transmitter.
            TransmitterLedger.get(sl.m_7654_()).remove(sl, pos);
        }
        // The super call runs last because it removes the block entity, and the card drops above
        // still read from it.
        super.m_6810_(state, level, pos, newState, moving);
    }
}
