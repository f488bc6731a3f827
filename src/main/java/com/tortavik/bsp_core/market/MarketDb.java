package com.tortavik.bsp_core.market;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/** Storage behind the market board: its lots and the players' Collect boxes. */
public interface MarketDb {
    /** An SQL failure known to have left the database untouched. */
    final class Untouched extends SQLException {
        /**
         * Carries over the message, SQL state, error code and cause so handlers keep the full
         * detail.
         */
        public Untouched(SQLException cause) {
            super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
        }

        public Untouched(String message) {
            super(message);
        }
    }

    Done list(MarketLot lot, long endsMs, int maxStacks) throws Exception;

    boolean committed(String batchId) throws Exception;

    /** One write-behind batch: lots, unsure lots, and Collect boxes. */
    void flush(String batchId, List<MarketLot> lots, List<MarketLot> unsure,
               Map<UUID, List<ItemStack>> boxes) throws Exception;

    List<String> openIds() throws Exception;

    List<MarketLot> lots(List<String> ids) throws Exception;

    Done buy(String lotId, UUID buyer, long keep, long winnings) throws Exception;

    Done close(String lotId) throws Exception;

    void addCollect(UUID seller, List<ItemStack> items) throws Exception;

    List<ItemStack> takeCollect(UUID seller, String attempt) throws Exception;

    void taken(String attempt) throws Exception;

    void untake(String attempt) throws Exception;

    /** Read a box without taking it. */
    List<ItemStack> peekCollect(UUID seller) throws Exception;

    void sweep(long now) throws Exception;

    /**
     * ok() means the key is "ok". Done.no leaves the lot null and all amounts at -1, so read them
     * only after ok().
     */
    record Done(String key, @Nullable MarketLot lot, long pieces, long otherPieces, long potPieces) {
        public static Done no(String key) {
            return new Done(key, null, -1, -1, -1);
        }

        public boolean ok() {
            return key.equals("ok");
        }
    }
}
