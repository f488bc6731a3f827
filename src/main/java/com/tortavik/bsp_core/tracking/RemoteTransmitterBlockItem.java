package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.BSPConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/** The placeable transmitter block item. The one guard here is the per-player cap (config) on how
 *  many may be placed. */
public class RemoteTransmitterBlockItem extends BlockItem {

    public RemoteTransmitterBlockItem(Block block) {
        super(block, new Item.Properties());
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext ctx) {
        // Only a ServerPlayer is checked against the cap. Any other placer skips it.
        if (ctx.m_43723_() instanceof ServerPlayer p && overLimit(p)) {
            p.m_5661_(Component.m_237110_(
                            "message.bsp_core.transmitter.limit",
                            BSPConfig.getOr(BSPConfig.TRANSMITTER_MAX_PER_PLAYER, 4))
                    .m_130940_(ChatFormatting.RED), true);
            // Placement is refused with a red message that carries the configured maximum.
            return InteractionResult.FAIL;
        }
        return super.m_40576_(ctx);
    }

    /** Would placing now exceed the configured cap? (0 = unlimited.) */
    public static boolean overLimit(ServerPlayer p) {
        int max = BSPConfig.getOr(BSPConfig.TRANSMITTER_MAX_PER_PLAYER, 4);
        // A max of 0 or less disables the cap. With max 4, placing fails once the ledger already
        // lists 4 for this player's UUID.
        return max > 0 && TransmitterLedger.get(p.f_8924_).of(p.f_8924_, p.m_20148_()).size() >= max;
    }
}
