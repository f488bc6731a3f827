package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.DecoyFakeScreen;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S->C: opens the fake decoy menu on the client for the block at {@code pos}. */
public record DecoyFakeOpenPacket(BlockPos pos, String ownerName) {

    /**
     * Writes pos then ownerName. Decode reads them in the same order with the same 32 limit, so
     * change both together.
     */
    public static void encode(DecoyFakeOpenPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130072_(msg.ownerName, 32);
    }

    public static DecoyFakeOpenPacket decode(FriendlyByteBuf buf) {
        return new DecoyFakeOpenPacket(buf.m_130135_(), buf.m_130136_(32));
    }

    public static void handle(DecoyFakeOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Client-only class lives in the client package; unsafeRunWhenOn keeps
        // the dedicated server from ever classloading it.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DecoyFakeScreen.open(msg.pos, msg.ownerName));
        // Marked handled on every side, even where the screen is never opened.
        ctx.get().setPacketHandled(true);
    }
}
