package com.tortavik.bsp_core.market;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/** The database's answers to the order-side calls, like {@link MarketDb} but
 *  for buy orders. Each call throws when the database cannot be reached or
 *  cannot say. */
public interface OrderDb {
        /** A verdict and what it moved. {@code key} is "ok" or the database's
         *  refusal word (such as "gone"). {@code order} is present when key is
         *  "ok". */
        record Done(String key, @Nullable BuyOrder order, int sent, long paid, long tax,
                        long refund, boolean closed, long pieces, long potPieces) {

                public static Done no(String key) {
                        // A refusal carries zero amounts, with pieces and potPieces set to -1.
                        return new Done(key, null, 0, 0, 0, 0, false, -1L, -1L);
                }

                public boolean ok() {
                        // key must not be null. The match is exact and case-sensitive, so only
                        // "ok" counts.
                        return key.equals("ok");
                }
        }

        /** Open a buy order, with maxOrders as the cap. */
        Done place(BuyOrder order, int maxOrders) throws Exception;

        /** The open orders - the snapshot. */
        List<BuyOrder> orders() throws Exception;

        /** Fill up to count units of the order for the seller. {@code attempt}
         *  marks this fill so a lost answer can be settled later. */
        Done fill(String id, UUID seller, int count, String attempt, long now) throws Exception;

        /** Close the order; the unfilled remainder is refunded. "gone" when it
         *  is no longer open. */
        Done close(String id) throws Exception;

        /** Whether the order with this id went in. Throws when the database
         *  cannot say. */
        boolean committed(String id) throws Exception;

        /** Settle a fill whose answer never reached the server, by its attempt
         *  id. Throws when the database cannot say. */
        void settleFill(String attempt, UUID seller, List<ItemStack> items) throws Exception;
}
