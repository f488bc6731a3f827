/*
 * Places the decelerator core facing the player and gives it a server-only ticker that runs the
 * block entity's periodic structure check. Right-clicks go to the block entity. A held link card
 * is plugged in, an empty hand while sneaking takes the card back, and a plain empty hand reports
 * link and buffer status. When the block is replaced by another block, the card is dropped and the
 * formed look is cleared before the block entity goes away.
 */
package com.tortavik.bsp_core.link;

import com.tortavik.bsp_core.machine.StructurePartBlock;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/**
 * THE RECEIVING END — the mirror of the Accelerator's intake.  It takes a link
 * card to pair with the Accelerator at the other end, and lights while formed.
 */
public class DeceleratorCoreBlock extends BaseEntityBlock {
    /**
     * The core's facing; the port is expected one block behind it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public DeceleratorCoreBlock() {
        // Gives light level 5 only while the FORMED property is true.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283750_)
                .m_60999_()
                .m_60913_(3.5f, 6f)
                .m_60918_(SoundType.f_154663_)
                .m_60955_()
                .m_60953_(state -> state.m_61143_(StructurePartBlock.FORMED) ? 5 : 0));
        // The default state faces NORTH and starts unformed; the block entity sets FORMED once the
        // port is found.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(StructurePartBlock.FORMED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, StructurePartBlock.FORMED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces opposite the player's horizontal look, toward the placer. A player looking north
        // gets a core facing south, with its port on the north side.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // While formed, the block's model is not drawn.
        return state.m_61143_(StructurePartBlock.FORMED)
                ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DeceleratorBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // The client gets no ticker. On the server, the helper gives a ticker only when the type
        // matches the decelerator core type.
        return level.f_46443_ ? null
                : m_152132_(type, ModBlockEntities.DECELERATOR_CORE.get(),
                (lvl, pos, st, be) -> be.serverTick(
                        (ServerLevel) lvl));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                 Player player, InteractionHand hand, BlockHitResult hit) {
        // Does nothing unless a decelerator block entity is present.
        if (!(level.m_7702_(pos) instanceof DeceleratorBlockEntity core))
            return InteractionResult.PASS;

        ItemStack held = player.m_21120_(hand);
        // The card check comes first, so a sneaking player holding a card plugs it in rather than
        // unplugging.
        if (held.m_41720_() instanceof LinkCardItem) {
            // The client answers SUCCESS without acting; the server does the work and returns
            // CONSUME.
            if (level.f_46443_) return InteractionResult.SUCCESS;
            Links.Plug result = core.plug(held);
            // Only a successful link names the accelerator; every other result shows its own
            // message key in red.
            if (result == Links.Plug.LINKED) {
                AcceleratorIntakeBlock.say(player, Component.m_237110_(result.key(),
                        new Object[]{Links.describe(core.accelerator())}), ChatFormatting.AQUA);
            } else {
                AcceleratorIntakeBlock.say(player,
                        Component.m_237115_(result.key()), ChatFormatting.RED);
            }
            return InteractionResult.CONSUME;
        }
        if (held.m_41619_() && player.m_6144_()) {
            if (level.f_46443_) return InteractionResult.SUCCESS;
            // unplug may load the far chunk so the accelerator can drop this link.
            ItemStack card = core.unplug();
            if (card.m_41619_()) {
                AcceleratorIntakeBlock.say(player,
                        Component.m_237115_("message.bsp_core.link.no_card"),
                        ChatFormatting.RED);
            } else {
                // The card goes into the inventory, or drops at the player when there is no room.
                if (!player.m_150109_().m_36054_(card)) player.m_36176_(card, false);
                AcceleratorIntakeBlock.say(player,
                        Component.m_237115_("message.bsp_core.link.unlinked"),
                        ChatFormatting.AQUA);
            }
            return InteractionResult.CONSUME;
        }
        // A server-only status report. Formed and linked cores show the in and out rates, plus
        // stored against maximum RF with thousands separators.
        if (held.m_41619_()) {
            if (!level.f_46443_) {
                if (core.isLinked()) {
                    AcceleratorIntakeBlock.say(player, core.isFormed()
                            ? Component.m_237110_("message.bsp_core.link.core_status",
                                    new Object[]{Links.describe(core.accelerator()),
                                    core.inRate(), core.outRate(),
                                    String.format("%,d", core.energy().getEnergyStored()),
                                    String.format("%,d", LinkEnergy.capacity())})
                            : Component.m_237110_("message.bsp_core.link.core_status_unformed",
                                    new Object[]{Links.describe(core.accelerator())}),
                            ChatFormatting.AQUA);
                } else {
                    AcceleratorIntakeBlock.say(player, Component.m_237115_(core.isFormed()
                                    ? "message.bsp_core.link.core_unlinked"
                                    : "message.bsp_core.link.core_unformed"),
                            ChatFormatting.AQUA);
                }
            }
            // Gives SUCCESS on the client and CONSUME on the server.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Acts only on the server, and only when the block is replaced by a different block. A
        // change of its own state, such as the FORMED flip, does not count.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_
                && level.m_7702_(pos) instanceof DeceleratorBlockEntity core) {
            // Unplugs without loading the far chunk, then drops any returned card as an item at
            // the core.
            ItemStack card = core.unplug(false);
            if (!card.m_41619_()) m_49840_(level, pos, card);
            // Clears FORMED on the parts before super removes the block entity, while the core can
            // still be found.
            core.unform();
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level,
                                List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.bsp_core.decelerator_core")
                .m_130940_(ChatFormatting.GRAY));
    }
}
