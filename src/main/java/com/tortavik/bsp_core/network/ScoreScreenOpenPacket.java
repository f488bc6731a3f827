/*
 * Carries one block position from server to client and, on a client, opens the score screen wall
 * editor at that position.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.ScoreScreenEditScreen;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: open the editor of the score screen wall whose bottom-left panel is at {@code origin}. */
public record ScoreScreenOpenPacket(BlockPos origin) {

    public static void encode(ScoreScreenOpenPacket msg, FriendlyByteBuf buf) {
        // Writes the position in the form decode reads back.
        buf.m_130064_(msg.origin);
    }

    public static ScoreScreenOpenPacket decode(FriendlyByteBuf buf) {
        return new ScoreScreenOpenPacket(buf.m_130135_());
    }

    public static void handle(ScoreScreenOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs this only on the physical client, so a dedicated server never loads
        // the client screen class.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ScoreScreenEditScreen.open(msg.origin));
        ctx.get().setPacketHandled(true);
    }
}
