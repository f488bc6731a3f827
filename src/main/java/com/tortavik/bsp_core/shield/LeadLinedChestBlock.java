/*
 * Defines a chest block whose state carries FACING, TYPE (a ChestType) and WATERLOGGED, and which
 * pairs with an adjacent copy of itself to form a two-block chest. Placement chooses TYPE from
 * neighbouring SINGLE chests found by partnerFacing, which also consults RegionGuardZones on a
 * server. Neighbour updates later pair or unpair the state. The static helpers connectedDirection
 * and partner let LeadLinedChestBlockEntity locate the other half, and a half counts only when its
 * neighbour agrees on block, counterpart TYPE and FACING. Storage, menus and ticking are handed to
 * the LeadLinedChestBlockEntity this block creates.
 */
package com.tortavik.bsp_core.shield;

import com.tortavik.bsp_core.compat.regionguard.RegionGuardZones;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkHooks;

public class LeadLinedChestBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.f_61392_;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;
    /**
     * Spans 1 to 15 on both horizontal axes and 0 to 14 vertically, and m_5940_ returns it for
     * every state, so a paired half keeps the same box as a single one.
     */
    private static final VoxelShape SHAPE =
            m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 14.0D, 15.0D);

    public LeadLinedChestBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                .m_60978_(2.5F).m_60918_(SoundType.f_56743_).m_60955_());
        // The default state is north-facing, unpaired and dry, and the placement method replaces
        // all three values.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(TYPE, ChestType.SINGLE)
                .m_61124_(WATERLOGGED, Boolean.valueOf(false)));
    }

    /**
     * Registers the three properties that every method below reads with m_61143_ or sets with
     * m_61124_.
     */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(new Property[] {FACING, TYPE, WATERLOGGED});
    }

    /**
     * Builds the placed state in two passes. When sneaking and the clicked face's axis passes
     * m_122479_, it tries to join the chest found through that face. Otherwise, when not sneaking,
     * it checks the two sides given by facing.m_122427_() and facing.m_122428_() for a joinable
     * chest with the same facing. WATERLOGGED is set when the fluid at the position is
     * Fluids.f_76193_.
     */
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        ChestType type = ChestType.SINGLE;
        Direction facing = ctx.m_8125_().m_122424_();
        boolean sneaking = ctx.m_7078_();
        Direction clicked = ctx.m_43719_();
        if (clicked.m_122434_().m_122479_() && sneaking) {
            Direction horizClicked = clicked.m_122424_();
            Direction side = partnerFacing(ctx, horizClicked);
            // A null side means there is no joinable SINGLE chest or the region check refused. A
            // partner whose facing lies on the clicked face's axis is also rejected, so only a
            // chest facing across that axis is joined.
            if (side != null && side.m_122434_() != clicked.m_122434_()) {
                facing = side;
                // Only the new block's TYPE is set here; the neighbour-update path then gives the
                // old chest the m_61486_() counterpart of this TYPE.
                type = side.m_122428_() == clicked.m_122424_() ? ChestType.RIGHT : ChestType.LEFT;
            }
        }
        // Skipped when sneaking, so sneaking with no valid clicked partner places a SINGLE chest.
        // The m_122427_ side is checked first, so with matching chests on both sides the result is
        // LEFT.
        if (type == ChestType.SINGLE && !sneaking) {
            if (facing == partnerFacing(ctx, facing.m_122427_())) {
                type = ChestType.LEFT;
            } else if (facing == partnerFacing(ctx, facing.m_122428_())) {
                type = ChestType.RIGHT;
            }
        }
        return m_49966_()
                .m_61124_(FACING, facing)
                .m_61124_(TYPE, type)
                .m_61124_(WATERLOGGED, Boolean.valueOf(
                        (ctx.m_43725_().m_6425_(ctx.m_8083_())).m_76152_() == Fluids.f_76193_));
    }

    /**
     * Returns the FACING of the block one step toward side, but only when that block is this block
     * and still SINGLE, so an already paired chest is never taken. On a ServerLevel,
     * RegionGuardZones.mayOpenChest must also allow the placing player at that position. On any
     * other level the check is skipped.
     */
    @Nullable
    private Direction partnerFacing(BlockPlaceContext ctx, Direction side) {
        BlockPos at = ctx.m_8083_().m_121945_(side);
        BlockState near = ctx.m_43725_().m_8055_(at);
        if (near.m_60713_(this) && near.m_61143_(TYPE) == ChestType.SINGLE) {
            if (ctx.m_43725_() instanceof ServerLevel && !RegionGuardZones.mayOpenChest((ServerLevel) ctx.m_43725_(), at,
                    ctx.m_43723_()))
                return null;
            return near.m_61143_(FACING);
        }
        return null;
    }

    /**
     * Gives m_122427_ of FACING for LEFT and m_122428_ otherwise, so even a SINGLE state yields a
     * direction; partner and m_7417_ therefore check TYPE before relying on it.
     */
    public static Direction connectedDirection(BlockState state) {
        Direction dir = state.m_61143_(FACING);
        return state.m_61143_(TYPE) == ChestType.LEFT ? dir.m_122427_() : dir.m_122428_();
    }

    /**
     * Finds the block entity of the other half. It returns null when the state lacks TYPE or is
     * SINGLE. It also returns null when the block at connectedDirection is a different block, has
     * a TYPE other than our TYPE's m_61486_(), faces elsewhere, or has no
     * LeadLinedChestBlockEntity. Requiring both halves to agree keeps a half-updated pair from
     * being treated as joined.
     */
    @Nullable
    public static LeadLinedChestBlockEntity partner(BlockGetter level, BlockPos pos, BlockState state) {
        if (!state.m_61138_(TYPE) || state.m_61143_(TYPE) == ChestType.SINGLE)
            return null;
        BlockPos other = pos.m_121945_(connectedDirection(state));
        BlockState os = level.m_8055_(other);
        // The block comparison comes first, so TYPE and FACING are only read from a state known to
        // have them.
        if (os.m_60734_() != state.m_60734_()
                || os.m_61143_(TYPE) != state.m_61143_(TYPE).m_61486_()
                || os.m_61143_(FACING) != state.m_61143_(FACING))
            return null;
        return (level.m_7702_(other) instanceof LeadLinedChestBlockEntity be) ? be : null;
    }

    /**
     * Waterlogged states report Fluids.f_76193_.m_76068_(false), and all others defer to the
     * superclass.
     */
    public FluidState m_5888_(BlockState state) {
        return state.m_61143_(WATERLOGGED).booleanValue() ?
                Fluids.f_76193_.m_76068_(false) :
                super.m_5888_(state);
    }

    /**
     * A waterlogged block first schedules a fluid tick. When the neighbour is this block on an
     * axis passing m_122479_, a SINGLE state with the same facing pairs up if the neighbour's
     * connectedDirection is dir.m_122424_(). It then takes the counterpart of the neighbour's
     * TYPE, so next to a LEFT chest it takes LEFT.m_61486_().
     */
    public BlockState m_7417_(BlockState state, Direction dir, BlockState near, LevelAccessor level, BlockPos pos,
            BlockPos nearPos) {
        if (state.m_61143_(WATERLOGGED).booleanValue())
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        if (near.m_60713_(this) && dir.m_122434_().m_122479_()) {
            ChestType nearType = near.m_61143_(TYPE);
            if (state.m_61143_(TYPE) == ChestType.SINGLE && nearType != ChestType.SINGLE && state
                    .m_61143_(FACING) == near.m_61143_(FACING) && connectedDirection(near) == dir
                            .m_122424_()) {
                return state.m_61124_(TYPE, nearType.m_61486_());
            }
        } else if (state.m_61143_(TYPE) != ChestType.SINGLE && connectedDirection(state) == dir) {
            return state.m_61124_(TYPE, ChestType.SINGLE);
        }
        return super.m_7417_(state, dir, near, level, pos, nearPos);
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Only FACING is turned; TYPE is kept as it is.
     */
    public BlockState m_6843_(BlockState state, Rotation rot) {
        return state.m_61124_(FACING,
                rot.m_55954_(state.m_61143_(FACING)));
    }

    /**
     * For any mirror but NONE, TYPE is swapped with m_61486_() after FACING is mirrored, since a
     * reflection reverses left and right.
     */
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        BlockState turned = state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
        return mirror == Mirror.NONE ? turned : turned.m_61124_(TYPE,
                turned.m_61143_(TYPE).m_61486_());
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LeadLinedChestBlockEntity(pos, state);
    }

    /**
     * Picks one ticker by level.f_46443_, calling clientTick on one side and serverTick on the
     * other. Each lambda checks instanceof because it may be handed any block entity type T, and
     * the type argument itself is never compared.
     */
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        return level.f_46443_ ?
                (lvl, pos, st, be) -> {
                    if (be instanceof LeadLinedChestBlockEntity)
                        ((LeadLinedChestBlockEntity) be).clientTick();
                } :
                (lvl, pos, st, be) -> {
                    if (be instanceof LeadLinedChestBlockEntity)
                        ((LeadLinedChestBlockEntity) be).serverTick();
                };
    }

    /**
     * Where level.f_46443_ is set it only returns SUCCESS. Otherwise, for a ServerPlayer and a
     * LeadLinedChestBlockEntity at pos, it opens the menu, writes pos and then the row count into
     * the extra data, and awards a stat. Rows are handler().getSlots() / 9, so a single half gives
     * 27 / 9 = 3 and a joined pair gives 54 / 9 = 6. CONSUME is returned even when no menu opened.
     */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (level.f_46443_)
            return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof LeadLinedChestBlockEntity be) {
            int rows = be.handler().getSlots() / 9;
            NetworkHooks.openScreen(sp, be, buf -> {
                buf.m_130064_(pos);
                buf.m_130130_(rows);
            });
            sp.m_36246_(Stats.f_12988_.m_12902_(Stats.f_12968_));
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Contents are dropped and neighbours notified only when the block itself changes, not on a
     * state change such as pairing, so TYPE updates keep the items in place. Dropping happens only
     * where f_46443_ is false.
     */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!state.m_60713_(newState.m_60734_())) {
            if (!level.f_46443_ && level.m_7702_(pos) instanceof LeadLinedChestBlockEntity be)
                be.dropContents(level, pos);
            level.m_46717_(pos, this);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    /**
     * Goes with m_6782_, which derives the signal from handler(), so a joined pair reports the
     * fill of both halves and a missing block entity gives 0.
     */
    public boolean m_7278_(BlockState state) {
        return true;
    }

    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return (level.m_7702_(pos) instanceof LeadLinedChestBlockEntity be) ?
                ItemHandlerHelper.calcRedstoneFromInventory(be.handler()) :
                0;
    }

    /**
     * Returns false for every PathComputationType.
     */
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }
}
