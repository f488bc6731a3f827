/*
 * Gives machine blocks a facing and a formed flag, builds their block entity from the supplied
 * factory and routes player clicks, block removal and ticking to that entity. A click is checked
 * in a fixed order: the sneak assembly guide, a chat report of missing multiblock parts, the totem
 * forge's own handling, fluid containers on a lava tank, and finally the machine menu. Removing
 * the block for a different block hides multiblock parts and drops the inventory and any forge
 * mould contents. Ticking happens only on the server, through each machine entity's serverTick.
 */
package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.client.AssemblyGuideScreen;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

/**
 * Base block for machines: a facing and a formed state, with the block entity
 * doing the work and ticking only on the server.
 */
public class MachineBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * Creates the block entity for each placed block; its type bound means every entity it makes
     * is a MachineBlockEntity, which the click, removal and tick paths look for.
     */
    private final BlockEntityType.BlockEntitySupplier<? extends MachineBlockEntity> factory;

    public MachineBlock(BlockEntityType.BlockEntitySupplier<? extends MachineBlockEntity> factory) {
        super(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283906_)
            .m_60913_(3.5f, 6.0f)
            .m_60918_(SoundType.f_56743_)
            .m_60955_());
        this.factory = factory;
        // New blocks start facing north and unformed until placement or structure checks change
        // them.
        m_49959_(f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(StructurePartBlock.FORMED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setting them on the default state above
        // would throw.
        builder.m_61104_(FACING, StructurePartBlock.FORMED);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The block faces the player who places it.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block is hidden once its structure is formed.
        return state.m_61143_(StructurePartBlock.FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Called for every block entity this block creates, so all of them come from the one
        // factory.
        return factory.m_155267_(pos, state);
    }

    /**
     * Only the sneak guide, forge and fluid branches return early; the missing-parts report does
     * not, so later checks still run after it.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Sneak-clicking an unfinished multiblock opens the assembly guide.
        if (player.m_6144_() && level.m_7702_(pos) instanceof MultiblockControllerBlockEntity unfinished
                && !unfinished.missingParts().isEmpty()) {
            // The guide is opened only on the client, and DistExecutor keeps the client screen
            // class from loading on a server.
            if (level.f_46443_) {
                DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> AssemblyGuideScreen.open(pos));
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }

        // An unformed multiblock reports how many parts are still missing or
        // wrong on every right-click.
        if (player instanceof ServerPlayer sp
                && level.m_7702_(pos) instanceof MultiblockControllerBlockEntity multi
                && !multi.missingParts().isEmpty()) {
            sp.m_5661_(Component.m_237110_(
                    "message.bsp_core.multiblock.missing", multi.missingParts().size())
                    .m_130940_(ChatFormatting.YELLOW), true);
            // Name the first part whose spot holds a block that can't simply be replaced.
            for (var w : multi.missingParts()) {
                // Looks up the block that actually sits where the expected part should be.
                var actual = level.m_8055_(w.pos());
                // Spots whose current block passes this check are skipped, so only a block that is
                // in the way gets named.
                if (actual.m_247087_()) continue;
                // When the expected block is Blocks.f_50016_ the clear message is used, otherwise
                // the wrong-block message.
                String key = w.block() == Blocks.f_50016_ ? "message.bsp_core.multiblock.clear"
                    : "message.bsp_core.multiblock.wrong";
                // Arguments are the found block, its x, y and z, then the expected block, matching
                // the translation's placeholders in that order.
                sp.m_5661_(Component.m_237110_(key,
                    actual.m_60734_().m_49954_(), w.pos().m_123341_(), w.pos().m_123342_(), w.pos().m_123343_(),
                    w.block().m_49954_()).m_130940_(ChatFormatting.RED), false);
                // At most one part is named per click; with three missing parts where the first
                // two pass the skip check, the third one is reported.
                break;
            }
        }
        // The totem forge handles the click itself first; otherwise its menu opens.
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof TotemForgeBlockEntity forge) {
            // When use returns true the click is fully handled and no menu opens.
            if (forge.use(sp, hand)) return InteractionResult.SUCCESS;
            // The block position is written into the open-screen buffer along with the menu.
            NetworkHooks.openScreen(sp,
                new SimpleMenuProvider((id, inv, p) -> new TotemForgeMenu(id, inv, forge),
                    Component.m_237115_(forge.titleKey())),
                buf -> buf.m_130064_(pos));
            return InteractionResult.SUCCESS;
        }
        // Fluid containers work on the lava tank; anything else falls through
        // to the menu.
        if (player instanceof ServerPlayer
                && level.m_7702_(pos) instanceof LavaTankMachineBlockEntity
                && FluidUtil.interactWithFluidHandler(
                    player, hand, level, pos, hit.m_82434_())) {
            // Reached only when the held item moved fluid; the entity's handler is fill-only, so
            // containers can pour lava in but never take any out.
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer
                && level.m_7702_(pos) instanceof MachineBlockEntity machine) {
            // The menu is built with the machine and its data object.
            NetworkHooks.openScreen(serverPlayer,
                new SimpleMenuProvider((id, inv, p) -> new MachineMenu(id, inv, machine, machine.data),
                    Component.m_237115_(machine.titleKey())),
                buf -> buf.m_130064_(pos));
        }
        // Also reached after a menu is opened or a missing-parts report is sent without a menu.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Changes that keep the same block, such as toggling the formed flag, skip all cleanup and
        // drops here.
        if (!state.m_60713_(newState.m_60734_())
                && level.m_7702_(pos) instanceof MultiblockControllerBlockEntity multi) {
            multi.showParts(false);
        }
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof MachineBlockEntity machine) {
            // Every item slot is dropped at the block position, empty or not.
            for (int i = 0; i < machine.getItems().getSlots(); i++) {
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                    machine.getItems().getStackInSlot(i));
            }
            // The totem forge also drops what its mould still holds.
            if (machine instanceof TotemForgeBlockEntity forge) {
                // onBroken runs before the mould contents are read and dropped.
                forge.onBroken();
                forge.mouldContents().forEach(stack ->
                    Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack));
            }
        }
        // super is called last because the entity lookups above need the block entity still in
        // place.
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Clients get no ticker, so no machine logic runs on the client.
        if (level.f_46443_) return null;
        return (lvl, pos, st, be) -> {
            // The instanceof check skips any entity of another kind, and the cast holds because
            // this ticker is only created on the server.
            if (be instanceof MachineBlockEntity machine) machine.serverTick((ServerLevel) lvl);
        };
    }
}
