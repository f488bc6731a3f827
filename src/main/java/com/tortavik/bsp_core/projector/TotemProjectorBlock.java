/*
 * One block class serves two blocks, chosen by the base flag: it creates either the projector
 * base's block entity or the projector's, gives each a server-only ticker that calls its
 * serverTick, and lets go of the projector's chunk hold when a projector is removed.
 */
package com.tortavik.bsp_core.projector;

import com.tortavik.bsp_core.chunk.ChunkLoading;
import com.tortavik.bsp_core.plasma.ProjectorBaseBlockEntity;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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

/**
 * The Totem Projector's block, and the projector base it stands on (a plasma receiver feeding it);
 * both tick on the server.
 */
public class TotemProjectorBlock extends BaseEntityBlock {

    /** The base under the projector rather than the projector. */
    private final boolean base;

    public TotemProjectorBlock(boolean base) {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283750_).m_60999_()
                .m_60913_(3.5F, 6.0F).m_60918_(SoundType.f_154663_).m_60955_());
        this.base = base;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The flag alone picks the entity, so a base block gets a ProjectorBaseBlockEntity, the
        // one that feeds whatever projector stands right above it.
        return base ? new ProjectorBaseBlockEntity(pos, state) : new TotemProjectorBlockEntity(pos, state);
    }

    /** A projector taken away lets go of the chunk it held. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a real removal counts: changing to another state of this same block keeps the chunk
        // held, and base blocks and the client side never touch chunk loading.
        if (!base && level instanceof ServerLevel sl && !newState.m_60713_(this)) ChunkLoading.projectorRemoved(sl, pos);
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Entity blocks render invisible by default, so without this the block's model would not
        // draw.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so serverTick and its ServerLevel cast run only on the server;
        // the helper gives a ticker only when the asked-for type matches the expected one.
        if (level.f_46443_) return null;
        return base ? m_152132_(type, ModBlockEntities.PROJECTOR_BASE.get(), (lvl, pos, st, be) -> be.serverTick((ServerLevel) lvl))
                : m_152132_(type, ModBlockEntities.TOTEM_PROJECTOR.get(), (lvl, pos, st, be) -> be.serverTick((ServerLevel) lvl));
    }
}
