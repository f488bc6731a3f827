/*
 * Asks the server to open a named shop for the sending player: the id is written and read with a
 * 32-character limit, and handle opens the shop only after several checks pass.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopListMenu;
import com.tortavik.bsp_core.shop.ShopOpener;
import com.tortavik.bsp_core.shop.Shops;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: open a shop remotely from the shop list menu. */
public record OpenRemoteShopPacket(String shopId) {

    public static void encode(OpenRemoteShopPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.shopId, 32);
    }

    public static OpenRemoteShopPacket decode(FriendlyByteBuf buf) {
        return new OpenRemoteShopPacket(buf.m_130136_(32));
    }

    public static void handle(OpenRemoteShopPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // The sender and its f_36096_ being a ShopListMenu are checked on the network thread; the
        // lookup and opening run later on the server thread, where the shop must exist and
        // ShopListMenu.mayOpen must allow it.
        if (player != null && player.f_36096_ instanceof ShopListMenu) {
            ctx.get().enqueueWork(() -> {
                Shop shop = Shops.ledger(player.f_8924_).shop(msg.shopId);
                if (shop != null && ShopListMenu.mayOpen(player.f_8924_, player.m_20148_(), shop)) {
                    ShopOpener.open(player, shop, null, true, shop.hours);
                }
            });
        }
        ctx.get().setPacketHandled(true);
    }
}
