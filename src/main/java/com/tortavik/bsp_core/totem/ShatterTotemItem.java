package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspZones;
import com.tortavik.bsp_core.menu.TotemUpgradeMenu;
import com.tortavik.bsp_core.zone.ZoneLedger;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkHooks;

/**
 * The Shatter Totem as an item: the totem block's item. Used in the air it opens the upgrade screen
 * of the totem held; placed, it stands where totems may stand and takes on what the item carries.
 */
public class ShatterTotemItem extends BlockItem {

    public ShatterTotemItem(Block block) {
        super(block, new Item.Properties().m_41487_(1));
    }

    /** Opens the upgrade screen of the totem in that hand. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (player instanceof ServerPlayer sp && TotemInventories.isTotem(held)) {
            NetworkHooks.openScreen(sp, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return Component.m_237110_("container.bsp_core.totem_upgrades",
                            TotemOwner.fromStack(held).map(TotemOwner::name).orElse(""));
                }

                @Override
                public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                    return new TotemUpgradeMenu(id, inv, hand);
                }
            }, buf -> buf.m_130068_(hand));
        }
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    /**
     * Refuses a spent or dead totem, a server or dimension without totems, and a spot a zone (or
     * Region Guard) keeps totems out of; the refusal is shown on the action bar.
     */
    @Override
    protected boolean m_40610_(BlockPlaceContext ctx, BlockState state) {
        if (ctx.m_43725_() instanceof ServerLevel level && ctx.m_43723_() instanceof ServerPlayer player) {
            ResourceLocation dimension = level.m_46472_().m_135782_();
            String refused = NoTotemServers.here() || !BSPConfig.isDimensionAllowed(dimension)
                    ? TotemDimensions.refusalKey(dimension)
                    : ZoneLedger.isBlocked(level, ctx.m_8083_(), BspZones.TOTEM_PLACE)
                    ? "message.bsp_core.zone.totem_place"
                    : !TotemPlacer.adopt(level.m_7654_(), ctx.m_43722_()) ? "message.bsp_core.shatter_totem.dead" : null;
            if (refused != null) {
                player.m_5661_(Component.m_237115_(refused).m_130940_(ChatFormatting.RED), true);
                player.f_36095_.m_150429_();
                return false;
            }
        }
        return super.m_40610_(ctx, state);
    }

    /**
     * How a player's mining speed is scaled by the totems they carry: no totem power changes it, so
     * it stays as it is.
     */
    public static float miningSpeedMultiplier(Player player) {
        return 1F;
    }
}
