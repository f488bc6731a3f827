/*
 * Flips a player's wants-credits flag on the server, then resyncs whichever supported screen the
 * player has open. The only payload is a shop page number, and it is used only when the open menu
 * is a shop.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.credit.CreditSpend;
import com.tortavik.bsp_core.land.LandOfficeMenu;
import com.tortavik.bsp_core.shop.ShopMenu;
import com.tortavik.bsp_core.shop.ShopOpener;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Player-to-server: flip the wants-credits flag from the shop or the land office, then
 *  resync the open screen. */
public record CreditTogglePacket(int page) {

    public static void encode(CreditTogglePacket m, FriendlyByteBuf buf) {
        buf.m_130130_(m.page);
    }

    public static CreditTogglePacket decode(FriendlyByteBuf buf) {
        return new CreditTogglePacket(buf.m_130242_());
    }

    public static void handle(CreditTogglePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            // The sender is read before the work is queued, and a null sender means nothing
            // happens.
            if (p == null) return;
            // The flag is flipped only while a ShopMenu or LandOfficeMenu is open; any other menu
            // leaves it unchanged. For the shop, the page is clamped to at least 0, so -3 resyncs
            // page 0.
            if (p.f_36096_ instanceof ShopMenu shop) {
                CreditSpend.setWants(p.m_20148_(), !CreditSpend.wants(p.m_20148_()));
                ShopOpener.sync(p, shop, Math.max(0, msg.page), "", null);
            } else if (p.f_36096_ instanceof LandOfficeMenu) {
                CreditSpend.setWants(p.m_20148_(), !CreditSpend.wants(p.m_20148_()));
                LandOfficeMenu.sync(p, "", true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
