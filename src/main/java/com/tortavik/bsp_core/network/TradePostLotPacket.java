package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.TradePostScreen;
import com.tortavik.bsp_core.market.ItemPicture;
import com.tortavik.bsp_core.market.MarketLot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the full stacks of one lot, sent on request and tagged with the lot id so the
 * client can match it to the lot it asked for.
 *
 * <p>Once the stacks would run over {@link #BUDGET} bytes, each further stack is replaced by its
 * {@link ItemPicture}, so every slot of the lot still arrives.
 */
public record TradePostLotPacket(String id, boolean found, List<ItemStack> items) {

    /** Encoded bytes the stacks may use before further stacks are sent as pictures. */
    public static final int BUDGET = 800000;

    /**
     * An unknown lot gives found = false with no items. The client can then tell a missing lot
     * from an empty one.
     */
    public static TradePostLotPacket of(String id, @Nullable MarketLot lot) {
        if (lot == null) return new TradePostLotPacket(id, false, List.of());
        var out = new ArrayList<ItemStack>();
        int total = 0;
        // Each stack is checked against the running total, pictures included. With stacks of
        // 500000, 400000 and 100000 bytes, the second becomes a picture. The third may still go
        // whole if the picture is small enough to keep the total at or under 800000.
        for (var s : lot.items()) {
            int size = BSPNetwork.sizeOf(s, (x, buf) -> buf.m_130055_(x));
            if (total + size > BUDGET) { s = ItemPicture.of(s); size = BSPNetwork.sizeOf(s, (x, buf) -> buf.m_130055_(x)); } // over budget: send a picture instead
            total += size;
            out.add(s);
        }
        return new TradePostLotPacket(id, true, out);
    }

    public static void encode(TradePostLotPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.id, 16); buf.writeBoolean(msg.found);
        buf.m_130130_(msg.items.size());
        msg.items.forEach(buf::m_130055_);
    }

    public static TradePostLotPacket decode(FriendlyByteBuf buf) {
        String id = buf.m_130136_(16); boolean found = buf.readBoolean();
        // At most 64 stacks are read, whatever count was sent.
        int n = Math.min(buf.m_130242_(), 64);
        var items = new ArrayList<ItemStack>(n);
        for (int i = 0; i < n; i++) items.add(buf.m_130267_());
        return new TradePostLotPacket(id, found, items);
    }

    public static void handle(TradePostLotPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.tortavik.bsp_core.client.TradePostScreen.receiveLot(msg)));
        ctx.get().setPacketHandled(true);
    }
}
