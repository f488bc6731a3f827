/*
 * Shell blocks of a multiblock tank, one class serving four kinds, each state carrying a FORMED
 * flag. When a block is placed or removed on the server, TankStructure.changed is told so the tank
 * can form or break. Every block gets a block entity: PORT gets a port entity, the other kinds a
 * part entity. On the server a ticker passes each tick to that entity's serverTick. Using a block
 * opens the tank screen only while it is formed.
 */
package com.tortavik.bsp_core.tank;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A block of a tank's shell: casing (edges and corners), glass, a port or a spawn grate (faces).
 * Placing or breaking one forms or breaks the tank it belongs to ({@link TankStructure}); using
 * any block of a formed tank opens its screen.
 */
public class TankBlock extends Block implements EntityBlock {

    /** Part of a formed tank. */
    public static final BooleanProperty FORMED = BooleanProperty.m_61465_("formed");

    public enum Kind { CASING, GLASS, PORT, GRATE }

    public final Kind kind;

    public TankBlock(Kind kind) {
        // Glass sounds differ from the other three kinds; the rest of the properties are shared.
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283818_).m_60999_()
                .m_60913_(3.5F, 6.0F).m_60918_(kind == Kind.GLASS ? SoundType.f_56744_ : SoundType.f_56743_).m_60955_());
        this.kind = kind;
        // New blocks start unformed; only TankStructure changes the flag.
        m_49959_(f_49792_.m_61090_().m_61124_(FORMED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FORMED);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return kind == Kind.PORT ? new TankPortBlockEntity(pos, state) : new TankPartBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, and neither do block entity types other than the two tank types.
        if (level.f_46443_ || (type != ModBlockEntities.TANK_PART.get() && type != ModBlockEntities.TANK_PORT.get())) return null;
        return (l, p, s, be) -> ((TankPartBlockEntity) be).serverTick((ServerLevel) l);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // Skipped when the old state was this same block, so flipping FORMED on a part does not
        // start a new structure check.
        if (level instanceof ServerLevel sl && !old.m_60713_(this)) TankStructure.changed(sl, pos, true);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A tank block taking its place forms the tank once its own block entity is there.
        if (level instanceof ServerLevel sl && !newState.m_60713_(this))
            TankStructure.changed(sl, pos, !(newState.m_60734_() instanceof TankBlock));
        // Runs after TankStructure.changed, while this block's entity may still be reachable.
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // An unformed block returns PASS, so the click gets normal handling.
        if (!state.m_61143_(FORMED)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) TankStructure.open(sp, pos);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
