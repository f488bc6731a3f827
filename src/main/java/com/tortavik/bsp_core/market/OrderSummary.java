package com.tortavik.bsp_core.market;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.OrderSummaryPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Builds and broadcasts the open-order digest the Wanted board draws from.
 *  It is only re-sent when the orders it shows have changed. */
public final class OrderSummary {
        /** The digest holds at most this many orders. */
        public static final int CAP = 60;

        /** The key of the last digest sent; the next is skipped when it
         *  matches. */
        @Nullable private static String sent;

        /** One open order as the board shows it. */
        public record Entry(ItemStack item, int toGo, int wanted, long each, String buyer) {}

        private OrderSummary() {}

        /** The orders that belong on the board: not ended, with units still to
         *  go, highest price first, then newest. */
        static List<BuyOrder> shown(MinecraftServer server) {
                // One now is used for the whole filter, so every order is judged against the same
                // instant.
                long now = Market.now();
                List<BuyOrder> out = new ArrayList<>(BuyOrders.open(server).stream()
                                .filter(o -> !o.endedBy(now) && o.toGo() > 0).toList());
                // Highest each comes first, then newest placedMs, then id, so ties have a fixed
                // order and the key stays stable.
                out.sort(Comparator.comparingLong((BuyOrder o) -> o.each).reversed()
                                .thenComparing(Comparator.comparingLong((BuyOrder o) -> o.placedMs).reversed())
                                .thenComparing(o -> o.id));
                // Orders beyond CAP are cut off; subList is a view of out.
                return out.size() > CAP ? out.subList(0, CAP) : out;
        }

        public static List<Entry> build(MinecraftServer server) {
                List<Entry> out = new ArrayList<>();
                for (BuyOrder o : shown(server))
                        out.add(new Entry(o.item(), o.toGo(), o.wanted, o.each, o.buyerName));
                return out;
        }

        /** The ids and filled counts of the shown orders, so an order's expiry
         *  passing is noticed even when nothing was filled or placed. */
        private static String key(List<BuyOrder> orders) {
                StringBuilder b = new StringBuilder();
                // Only id and filled go in, e.g. "a:3,b:0,". An order leaving the list through
                // expiry or the cap changes the key, but a change in other fields alone is not
                // noticed.
                for (BuyOrder o : orders) b.append(o.id).append(':').append(o.filled).append(',');
                return b.toString();
        }

        /** Sends the digest to everyone if it has changed. True when it
         *  changed; a digest too large to send is logged instead of sent. */
        public static boolean tick(MinecraftServer server) {
                String now = key(shown(server));
                if (now.equals(sent)) return false;
                // sent is set before the size check, so an oversized digest is not tried again
                // until the key changes or forget() runs.
                sent = now;
                OrderSummaryPacket packet = new OrderSummaryPacket(build(server));
                // The method returns true even when the digest is too big and nothing is sent.
                if (BSPNetwork.sizeOf(packet, OrderSummaryPacket::encode) >= 1000000) {
                        BSPCore.LOGGER.error(
                                        "BSP-Core orders: the Wanted board summary is too big to send; not sent");
                        return true;
                }
                for (ServerPlayer p : server.m_6846_().m_11314_())
                        BSPNetwork.sendTo(p, packet);
                return true;
        }

        /** The whole digest to one player. */
        public static void sendTo(ServerPlayer player) {
                BSPNetwork.sendChecked(player, new OrderSummaryPacket(build(player.f_8924_)),
                                OrderSummaryPacket::encode, "the Wanted board summary");
        }

        /** The next tick sends no matter what. */
        public static void forget() {
                // sent is static, so it outlives any one server in the same process until this
                // runs.
                sent = null;
        }
}
