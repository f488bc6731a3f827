package com.tortavik.bsp_core.market;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/** The shared order store. An {@link Answer}'s {@code key} is "ok" when the
 *  call went through; otherwise the database's refusal word, or
 *  "unreachable"/"unsure" when the database never answered. */
public interface OrderStore {
        record Answer(String key, @Nullable BuyOrder order, int sent, int back, long paid, long tax,
                        long refund, boolean closed) {

                public static Answer no(String key) {
                        // A refusal carries no order and all amounts zero.
                        return new Answer(key, null, 0, 0, 0, 0, 0, false);
                }

                public boolean ok() {
                        return key.equals("ok");
                }
        }

        /** Open a buy order, with maxOrders as the cap. */
        void place(MinecraftServer server, BuyOrder order, int maxOrders, Consumer<Answer> then);

        List<BuyOrder> open(MinecraftServer server);

        /** When the order snapshot was read; by default, now. */
        default long readMs() {
                // A store without reads of its own always looks freshly read.
                return Market.now();
        }

        /** Runs once the snapshot is fresh - at once when it already is. */
        default void refresh(MinecraftServer server, Runnable then) {
                // By default, then runs at once on the calling thread.
                then.run();
        }

        /** Fill count units of an order for the seller. */
        void fill(MinecraftServer server, BuyOrder seen, UUID seller, String sellerName, int count, Consumer<Answer> then);

        /** Close an order by its id. */
        void close(MinecraftServer server, String id, Consumer<Answer> then);
}
