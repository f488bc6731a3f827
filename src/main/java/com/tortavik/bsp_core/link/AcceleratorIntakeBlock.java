/*
 * The controlling block of the accelerator structure, which owns the AcceleratorBlockEntity that
 * the frame parts report to. Its state holds a facing, the shared FORMED flag that hides the
 * model, and a glow stage that sets the light level. Right-clicks are routed by the held item: a
 * link card gets this intake's location written onto it, a link expander is fitted, an empty hand
 * while sneaking takes an expander out, and a plain empty hand sends the intake's view packet to
 * the player. Breaking the block drops every fitted expander and then unforms the structure.
 */
package com.tortavik.bsp_core.link;

import com.tortavik.bsp_core.machine.StructurePartBlock;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/** The accelerator's intake, the controller of its structure. It renders invisibly once formed,
 *  takes link cards and link expanders by right-click, and drops its expanders when broken. */
public class AcceleratorIntakeBlock extends BaseEntityBlock {

    /**
     * Horizontal facing, set once at placement.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /** Glow stage 0-2, giving the block a light level of 0, 3 or 7. */
    public static final IntegerProperty GLOW = IntegerProperty.m_61631_("glow", 0, 2);

    public AcceleratorIntakeBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283750_).m_60999_()
                .m_60913_(3.5f, 6.0f).m_60918_(SoundType.f_154663_).m_60955_()
                .m_60953_(s -> switch (s.m_61143_(GLOW)) { case 1 -> 3; case 2 -> 7; default -> 0; }));
        // Starts facing north, unformed and dark, until placement and the block entity change it.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(StructurePartBlock.FORMED, false)
                .m_61124_(GLOW, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, StructurePartBlock.FORMED, GLOW);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces back toward the placer: a player looking north places an intake facing south.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return state.m_61143_(StructurePartBlock.FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new AcceleratorBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The block entity is ticked on the server only; the client gets no ticker at all.
        return level.f_46443_ ? null
                : m_152132_(type, ModBlockEntities.ACCELERATOR.get(),
                        (lvl, pos, st, be) -> be.serverTick((ServerLevel) lvl));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Without the intake's block entity there is nothing to act on, so the click passes to
        // other handlers.
        if (!(level.m_7702_(pos) instanceof AcceleratorBlockEntity intake))
            return InteractionResult.PASS;
        ItemStack held = player.m_21120_(hand);
        // Link card in hand: write this intake's location onto a single blank card.
        if (held.m_41720_() instanceof LinkCardItem) {
            // The client only reports success so the hand swings; the card is written on the
            // server alone.
            if (level.f_46443_) return InteractionResult.SUCCESS;
            // A card that already holds a target is never overwritten; the player is shown where
            // it points.
            if (LinkCardItem.isWritten(held)) {
                say(player, Component.m_237110_("message.bsp_core.link.card_written_already",
                        Links.describe(LinkCardItem.target(held))), ChatFormatting.RED);
                return InteractionResult.CONSUME;
            }
            if (!intake.mayLink(player)) {
                say(player, Component.m_237115_("message.bsp_core.link.no_access"), ChatFormatting.RED);
                return InteractionResult.CONSUME;
            }
            // From a stack of five blank cards one is split off and written, leaving four blank in
            // the hand; a single card is written in place.
            ItemStack card = held.m_41613_() == 1 ? held : held.m_41620_(1);
            LinkCardItem.write(card, intake.here());
            // Only a split-off card needs a new home, and it is dropped at the player when the
            // inventory has no room.
            if (card != held && !player.m_150109_().m_36054_(card)) player.m_36176_(card, false);
            say(player, Component.m_237110_("message.bsp_core.link.card_written",
                    Links.describe(intake.here())), ChatFormatting.AQUA);
            return InteractionResult.CONSUME;
        }
        // Link expander in hand: fit it if there is room left.
        if (held.m_41720_() instanceof LinkExpanderItem) {
            if (level.f_46443_) return InteractionResult.SUCCESS;
            if (intake.fitExpander()) {
                // Players whose abilities let them build instantly keep the expander in hand.
                if (!player.m_150110_().f_35937_) held.m_41774_(1);
                say(player, Component.m_237110_("message.bsp_core.link.expander_fitted",
                        intake.expanders(), AcceleratorBlockEntity.expanderMax(), intake.maxLinks()),
                        ChatFormatting.AQUA);
            } else {
                say(player, Component.m_237110_("message.bsp_core.link.expander_full",
                        AcceleratorBlockEntity.expanderMax()), ChatFormatting.RED);
            }
            return InteractionResult.CONSUME;
        }
        // Sneaking with an empty hand takes an expander back out.
        if (held.m_41619_() && player.m_6144_()) {
            if (level.f_46443_) return InteractionResult.SUCCESS;
            if (intake.takeExpander()) {
                // A fresh expander item is handed back rather than a stored stack; the intake only
                // tracks how many are fitted.
                ItemStack out = new ItemStack(ModItems.LINK_EXPANDER.get());
                if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
                say(player, Component.m_237110_("message.bsp_core.link.expander_taken",
                        intake.expanders(), intake.maxLinks()), ChatFormatting.AQUA);
            } else {
                // A refused removal with expanders still fitted means they are in use; with none
                // fitted, there is nothing to take.
                say(player, Component.m_237115_(intake.expanders() > 0
                        ? "message.bsp_core.link.expander_in_use"
                        : "message.bsp_core.link.expander_none"), ChatFormatting.RED);
            }
            return InteractionResult.CONSUME;
        }
        // Empty hand: send the intake's view to the player.
        if (held.m_41619_()) {
            if (player instanceof ServerPlayer sp) BSPNetwork.sendTo(sp, intake.view());
            // Only the server sends the view; each side then returns the success result that
            // matches it.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Any other held item falls through so its own use can run.
        return InteractionResult.PASS;
    }

    /** Shows the text on the player's action bar in the given colour. */
    static void say(Player player, MutableComponent text, ChatFormatting colour) {
        player.m_5661_(text.m_130940_(colour), true);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Runs only on the server and only when the block is truly replaced. Expanders are taken
        // out and dropped first so they are not lost, then the structure is unformed.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_
                && level.m_7702_(pos) instanceof AcceleratorBlockEntity intake) {
            for (ItemStack drop : intake.takeAllExpanders()) m_49840_(level, pos, drop);
            intake.unform();
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip is the same fixed grey line for every stack.
        tooltip.add(Component.m_237115_("tooltip.bsp_core.accelerator_intake").m_130940_(ChatFormatting.GRAY));
    }
}
