package com.tortavik.bsp_core.compass;

import com.tortavik.bsp_core.BSPConfig;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Compass Tuner's item form. Placement is capped per player by the tuner-max config,
 * counted by {@link TunerLedger}.
 */
public class CompassTunerBlockItem extends BlockItem {

    public CompassTunerBlockItem(Block block) {
        super(block, new Item.Properties());
    }

    /** Checked before the state is set, so hitting the cap refuses the placement itself
     *  instead of letting the block form first. */
    @Override
    protected boolean m_40610_(BlockPlaceContext ctx, BlockState state) {
        // The cap is checked only for server players. The client's placement is not checked here
        // and is corrected by the resync below.
        if (ctx.m_43723_() instanceof ServerPlayer sp) {
            // With no configured value the cap is 1 tuner per player.
            int max = BSPConfig.getOr(BSPConfig.TUNER_MAX, 1);
            // The count is server-wide, so with max 1 a player who already has one tuner anywhere
            // is refused.
            if (TunerLedger.get(sp.f_8924_).count(sp.f_8924_, sp.m_20148_()) >= max) {
                sp.m_5661_(Component.m_237110_("message.bsp_core.compass_tuner.limit", new Object[]{max})
                        .m_130940_(ChatFormatting.RED), true);
                // resync the client, which may already have predicted the placement
                sp.f_36095_.m_150429_();
                // Returning false means the block is never set, so the ledger never counts a tuner
                // that was refused.
                return false;
            }
        }
        return super.m_40610_(ctx, state);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.bsp_core.compass_tuner")
                .m_130940_(ChatFormatting.GRAY));
        CompoundTag be = stack.m_41737_("BlockEntityTag");
        // show the stored tier levels of a tuner carried as an item
        if (be != null) {
            int a = be.m_128451_("Across"), d = be.m_128451_("Depth"),
                    c = be.m_128451_("Cooldown"), s = be.m_128451_("Speed");
            // A fresh tuner with every level at 0 gets no levels line.
            if (a + d + c + s > 0) {
                tooltip.add(Component.m_237110_("tooltip.bsp_core.compass_tuner.levels", new Object[]{a, d, c, s})
                        .m_130940_(ChatFormatting.AQUA));
            }
        }
    }
}
