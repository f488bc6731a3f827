/*
 * Tells the client to show the naughty HUD. The packet carries no data, so encode writes nothing
 * and decode builds an empty record.
 */
package com.tortavik.bsp_core.network;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: shows the naughty HUD. */
public record NaughtyPacket() {
  public static void encode(NaughtyPacket p, net.minecraft.network.FriendlyByteBuf buf) {}

  public static NaughtyPacket decode(net.minecraft.network.FriendlyByteBuf buf) {
    return new NaughtyPacket();
  }

  public static void handle(NaughtyPacket p, java.util.function.Supplier<NetworkEvent.Context> ctx) {
    // The supplier returns the NaughtyHud::show reference, which DistExecutor runs only on the
    // client dist.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> com.tortavik.bsp_core.client.NaughtyHud::show);
    ctx.get().setPacketHandled(true);
  }
}
