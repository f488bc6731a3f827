/*
 * Turns kit packets from a player into calls on Kits and sends a fresh KitViewPacket back to that
 * player alone. REDEEM and TAKE pass failure messages to m_5661_ before resending the view.
 */
package com.tortavik.bsp_core.kit;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.KitActionPacket;
import com.tortavik.bsp_core.network.KitViewPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Player-facing kit adapters: snapshots out and intents in. The rules
 * live in {@link Kits}.
 */
public final class KitActions {

    private KitActions() {}

    /**
     * The open flag is true only for OPEN; REFRESH and the post-action resends pass false.
     */
    public static void send(ServerPlayer p, boolean open) {
        BSPNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), KitViewPacket.of(p, open));
    }

    public static void apply(ServerPlayer p, KitActionPacket msg) {
        switch (msg.action()) {
            case OPEN -> send(p, true);
            case REFRESH -> send(p, false);
            // Redeem reports through a callback, so the resend sits inside it and uses the
            // completed result.
            case REDEEM -> Kits.redeem(p, msg.kitId(), result -> {
                if (!result.ok() && result.message() != null) {
                    p.m_5661_(result.message(), false);
                }
                // Refresh the view once the redemption has completed.
                send(p, false);
            });
            case TAKE -> {
                // Take returns its outcome directly, so the resend follows at once.
                Kits.Outcome out = Kits.take(p, msg.kitId());
                if (!out.ok() && out.message() != null) {
                    p.m_5661_(out.message(), false);
                }
                send(p, false);
            }
            // Any other action sends nothing back.
            default -> {
            }
        }
    }
}
