/*
 * Defines the interface block, whose six faces each carry a Link value naming what sits next to
 * that side. All six values are worked out at placement, and one face is redone whenever the
 * neighbour on that side changes. On the server, a right-click finds the block entity's master
 * interface and sends that network's view to the player. A server-only ticker drives the block
 * entity, which runs the plasma network.
 */
package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.projector.TotemCableBlock;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/**
 * BSP Interface — the plasma edge device.
 *
 * Sits against the plasma extractor (drum), Totem Cables, valves, repeaters
 * or another interface block. Its block entity holds a {@link PlasmaNetwork}
 * that is ticked on the server.
 */
public class PlasmaInterfaceBlock extends BaseEntityBlock {

    /** Refused flag carried in the block state. */
    public static final BooleanProperty REFUSED = BooleanProperty.m_61465_("refused");

    /* ── one side-connection enum per face ──
     * Each side knows WHAT it touches (nothing / drum / another interface / cable).
     * Updated on place and on neighbour change. */
    public static final EnumProperty<Link>[] SIDES = new EnumProperty[6];
    static {
        // Each face's property is stored at the direction's index (0 to 5), so SIDES can be looked
        // up by that index, and it takes the direction's serialized name, such as one property for
        // north.
        for (Direction d : Direction.values()) SIDES[d.m_122411_()] = EnumProperty.m_61587_(d.m_7912_(), Link.class);
    }

    public enum Link implements StringRepresentable {
        NONE, DRUM, JOIN, CABLE;
        /**
         * Locale.ROOT keeps the lowercase values the same whatever the default locale is, so DRUM
         * is always serialized as "drum".
         */
        @Override public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }

    /** What the given side touches right now. */
    private static Link linkTo(BlockGetter level, BlockPos pos, Direction d) {
        // Only the single block next to the given face is checked, in the order drum, then
        // interface, then cable, and the first match wins.
        BlockState other = level.m_8055_(pos.m_121945_(d));
        if (other.m_60734_() instanceof PlasmaExtractorBlock) return Link.DRUM;
        if (other.m_60734_() instanceof PlasmaInterfaceBlock) return Link.JOIN;
        // only the cable end of a repeater/valve counts
        boolean cable = other.m_60734_() instanceof TotemCableBlock
                || (other.m_60734_() instanceof PlasmaValveBlock && PlasmaValveBlock.joins(other, d.m_122424_()))
                || (other.m_60734_() instanceof PlasmaRepeaterBlock && PlasmaRepeaterBlock.joins(other, d.m_122424_()));
        // For valves and repeaters the opposite face is passed, because that is the neighbour's
        // side facing back here. For example, a repeater east of this block that faces east has
        // axis X, and the queried face west also has axis X, so the result is CABLE; turned to
        // face north it gives NONE.
        return cable ? Link.CABLE : Link.NONE;
    }

    private BlockState connect(BlockGetter level, BlockPos pos, BlockState state) {
        // Recomputes all six faces from scratch and overwrites any Link values the given state
        // already held.
        for (Direction d : Direction.values()) state = state.m_61124_(SIDES[d.m_122411_()], linkTo(level, pos, d));
        return state;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Placement starts from the default state, with every face NONE, and fills in the real
        // neighbours before the block is set.
        return connect(ctx.m_43725_(), ctx.m_8083_(), m_49966_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour,
                              LevelAccessor level, BlockPos pos, BlockPos nPos) {
        // Only the face that reported a change is recomputed; the other five keep their stored
        // values.
        return state.m_61124_(SIDES[dir.m_122411_()], linkTo(level, pos, dir));
    }

    public PlasmaInterfaceBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60999_()
                .m_60913_(3.5f, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_60955_());
        // The default state must give every property a value, so REFUSED starts false and every
        // face starts as NONE.
        BlockState d = f_49792_.m_61090_().m_61124_(REFUSED, false);
        for (var side : SIDES) d = d.m_61124_(side, Link.NONE);
        m_49959_(d);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(REFUSED);
        // All six face properties are registered together with REFUSED; they must exist here
        // before the constructor can set them in the default state.
        b.m_61104_(SIDES);
    }

    /** Right-click sends the edge view to the player. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) sendView(sp, pos);
        // The result depends only on which side runs the call; the view itself is only sent from
        // the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public static void sendView(ServerPlayer player, BlockPos pos) {
        // Does nothing if there is no interface block entity at pos.
        if (!(player.m_9236_().m_7702_(pos) instanceof PlasmaInterfaceBlockEntity be)) return;
        BlockPos master = be.master() == null ? pos : be.master();
        // With no master, or no interface block entity at the master position, the clicked
        // interface's own network is shown instead.
        PlasmaInterfaceBlockEntity owner = player.m_9236_().m_7702_(master) instanceof PlasmaInterfaceBlockEntity m ? m : be;
        BSPNetwork.sendTo(player, owner.network().view(player.m_284548_()));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacent, Direction dir) {
        // an interface against another interface: shared face culled so it isn't drawn twice
        if (adjacent.m_60734_() instanceof PlasmaInterfaceBlock) return true;
        // Every other neighbour falls back to the default culling rule.
        return super.m_6104_(state, adjacent, dir);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed interface gets its own block entity, and with it its own network.
        return new PlasmaInterfaceBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client, so the network only runs on the server; the cast to
        // ServerLevel relies on that.
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.PLASMA_INTERFACE.get(),
                (lvl, pos, st, be) -> be.serverTick((ServerLevel) lvl));
    }
}
