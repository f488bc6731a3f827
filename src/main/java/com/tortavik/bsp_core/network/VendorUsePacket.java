package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.shop.VendorPostBlock;
import com.tortavik.bsp_core.shop.VendorPostBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: the player used the vendor figure standing on the post at pos, which uses the post. */
public record VendorUsePacket(BlockPos pos) {

    public static void encode(VendorUsePacket m, FriendlyByteBuf buf) {
        buf.m_130064_(m.pos);
    }

    public static VendorUsePacket decode(FriendlyByteBuf buf) {
        return new VendorUsePacket(buf.m_130135_());
    }

    public static void handle(VendorUsePacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // Only a vendor post within 8 blocks, the reach its shop screen stays open at, is used.
        if (sp != null && sp.m_9236_().m_46749_(m.pos)
                && sp.m_20275_(m.pos.m_123341_() + 0.5, m.pos.m_123342_() + 0.5, m.pos.m_123343_() + 0.5) < 64
                && sp.m_9236_().m_7702_(m.pos) instanceof VendorPostBlockEntity post) {
            VendorPostBlock.use(sp, post);
        }
        ctx.get().setPacketHandled(true);
    }
}
