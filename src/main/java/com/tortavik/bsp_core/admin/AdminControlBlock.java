/*
 * A block that opens the admin panel for players who pass the moderator check and shows everyone
 * else a red denial. Both the check and the panel run only on the server.
 */
package com.tortavik.bsp_core.admin;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Admin Control Block: used by staff it opens the admin panel; anyone else is told they may
 * not. Its item, {@link AdminBlockItem}, lets only admins place it.
 */
public class AdminControlBlock extends Block {

    public AdminControlBlock() {
        // A destroy time of -1 makes it unbreakable by mining, the huge resistance survives
        // explosions, and PushReaction.BLOCK stops pistons from moving it.
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283818_).m_60913_(-1.0F, 3_600_000.0F)
                .m_60918_(SoundType.f_56743_).m_278166_(PushReaction.BLOCK));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) {
            if (Admins.isModerator(sp)) {
                AdminService.openPanel(sp);
            } else {
                // The true flag shows the denial above the hotbar rather than in chat.
                sp.m_5661_(Component.m_237115_("message.bsp_core.admin.denied").m_130940_(ChatFormatting.RED), true);
            }
        }
        // Returns SUCCESS on the client, so the arm swings, and CONSUME on the server, whether or
        // not access was granted.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
