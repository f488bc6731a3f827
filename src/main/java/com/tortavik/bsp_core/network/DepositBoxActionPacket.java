/*
 * Handles a client request from the deposit box menu on the server. The handler acts only when the
 * sender's f_36096_ is a DepositBoxMenu, and then queues the work for the server thread. There it
 * either adds slots or rents the box for the requested days. Either way, the result goes back to
 * the client through DepositBoxMenu.sync as a key plus string arguments. A successful rent on a
 * box that was not open opens it instead.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.DepositBox;
import com.tortavik.bsp_core.bank.DepositBoxMenu;
import com.tortavik.bsp_core.coin.CoinTier;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/**
 * C->S: a deposit box menu action, either adding slots or renting for a number
 * of days, optionally paid out in coins of the given tier.
 */
public record DepositBoxActionPacket(boolean slots, int days, int tier) {

    public static void encode(DepositBoxActionPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.slots);
        buf.m_130130_(msg.days);
        // Decode subtracts the same 1, so the shift keeps -1 from going out as a negative number.
        // For example, tier 2 travels as 3 and is read back as 2.
        buf.m_130130_(msg.tier + 1); // tier -1 encodes as 0
    }

    public static DepositBoxActionPacket decode(FriendlyByteBuf buf) {
        return new DepositBoxActionPacket(buf.readBoolean(), buf.m_130242_(), buf.m_130242_() - 1);
    }

    public static void handle(DepositBoxActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Requests from a sender without a deposit box menu are marked handled and dropped without
        // any reply.
        if (player == null || !(player.f_36096_ instanceof DepositBoxMenu menu)) {
            ctx.get().setPacketHandled(true);
            return;
        }
        ctx.get().enqueueWork(() -> {
            MinecraftServer server = player.f_8924_;
            // This is read before the action runs, so the callback sees whether the box was open
            // when the request arrived.
            boolean wasOpen = menu.open;
            if (msg.slots) {
                // The first argument is the pieces charged, or 0 on failure. The second is the
                // price of one slot step, sent so the client can show it whatever the outcome.
                DepositBox.addSlots(server, player, msg.tier, r -> DepositBoxMenu.sync(player,
                        r.ok() ? "slots_added" : r.key(),
                        new String[] {String.valueOf(r.ok() ? r.pieces() : 0L),
                                Bank.format(DepositBox.slotStepPieces())}));
            } else {
                // The quote uses the current account and clock, and it is taken before rent runs.
                // Every message reports this figure, not anything returned by rent.
                long cost = DepositBox.rentCost(Bank.account(server, player.m_20148_()),
                        System.currentTimeMillis(), msg.days);
                DepositBox.rent(server, player, msg.days, msg.tier, r -> {
                    if (r.ok()) {
                        player.m_9236_().m_5594_(null, menu.pos, SoundEvents.f_11668_,
                                SoundSource.BLOCKS, 0.3F, 1.6F);
                        // On a successful first rent the box is opened, and the return skips the
                        // sync entirely.
                        if (!wasOpen) {
                            DepositBox.open(player, menu.pos);
                            return;
                        }
                    }
                    String[] args = {String.valueOf(msg.days), Bank.format(cost)};
                    String okKey = "rented";
                    // A tier of -1 or one outside CoinTier keeps the plain "rented" message.
                    if (r.ok() && msg.tier >= 0 && msg.tier < CoinTier.values().length) {
                        // Paid out as whole coins; the remainder rides along in pieces.
                        CoinTier tier = CoinTier.values()[msg.tier];
                        int n = DepositBox.coinsFor(cost, tier);
                        okKey = "rented_coins";
                        args = new String[] {String.valueOf(msg.days), String.valueOf(n),
                                Bank.tierName(tier),
                                Bank.format(n * Bank.piecesPerCoin(tier) - cost)};
                    }
                    // On failure the result's own key is sent with the days and cost arguments.
                    DepositBoxMenu.sync(player, r.ok() ? okKey : r.key(), args);
                });
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
