/*
 * Carries the configurator state from the server to the client and hands it to
 * ShopConfigScreen.receive. encode and decode must keep the same field order and string limits:
 * the shop summaries with a count in front, the selected shop's tag, the two per-card arrays, then
 * the message key and a counted list of arguments. A missing shop is sent as an empty tag, and
 * decode turns any empty tag back into null.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ShopConfigScreen;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopConfigMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Everything the configurator screen draws, pushed whole on every sync. */
public record ShopConfigDataPacket(List<ShopConfigMenu.Summary> list, @Nullable CompoundTag shop,
                                   int[] stockLeft, int[] sellLeft,
                                   String messageKey, String[] messageArgs) {

    /**
     * The summary count goes first so decode knows how many entries to read.
     */
    public static void encode(ShopConfigDataPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.list.size());
        for (ShopConfigMenu.Summary s : p.list) {
            // Ids and parents are capped at 32 characters and names at 64, and decode reads them
            // with the same limits in the same order.
            buf.m_130072_(s.id(), 32);
            buf.m_130072_(s.name(), 64);
            buf.m_130068_(s.kind());
            buf.m_130130_(s.items());
            buf.writeBoolean(s.remote());
            buf.m_130072_(s.parent(), 32);
            buf.writeBoolean(s.on());
        }
        // A null shop is written as an empty tag, since the tag is always present on the wire.
        buf.m_130079_(p.shop == null ? new CompoundTag() : p.shop);
        buf.m_130089_(p.stockLeft);
        buf.m_130089_(p.sellLeft);
        buf.m_130072_(p.messageKey, 64);
        buf.m_130130_(p.messageArgs.length);
        // Each argument is limited to 64 characters, matching decode.
        for (String a : p.messageArgs) buf.m_130072_(a, 64);
    }

    public static ShopConfigDataPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<ShopConfigMenu.Summary> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(new ShopConfigMenu.Summary(buf.m_130136_(32), buf.m_130136_(64),
                buf.m_130066_(Shop.Kind.class), buf.m_130242_(), buf.readBoolean(), buf.m_130136_(32),
                buf.readBoolean()));
        CompoundTag shop = buf.m_130260_();
        int[] stockLeft = buf.m_130100_();
        int[] sellLeft = buf.m_130100_();
        String key = buf.m_130136_(64);
        // The argument count is read first to size the array.
        String[] args = new String[buf.m_130242_()];
        for (int i = 0; i < args.length; i++) args[i] = buf.m_130136_(64);
        // A null tag and an empty tag both become no shop, so a selected shop whose tag is empty
        // also arrives as null.
        return new ShopConfigDataPacket(list, shop == null || shop.m_128456_() ? null : shop, stockLeft, sellLeft, key, args);
    }

    public static void handle(ShopConfigDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The screen is only reached on the client dist, and only on the main thread through
        // enqueueWork.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ShopConfigScreen.receive(msg)));
        ctx.get().setPacketHandled(true);
    }
}
