package com.tortavik.bsp_core.shop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/** Storage for a {@link ShopLedger}'s trade counts and draws. */
public interface CountStore {

    /** Runs {@code action} on the shared and the player's count of one card while they are locked. */
    <T> T locked(String shop, int card, boolean selling, UUID player,
            BiFunction<ShopLedger.Count, ShopLedger.Count, T> action) throws Exception;

    /** All counts of one shop, keyed by {@link #key}. */
    Map<String, ShopLedger.Count> read(String shop) throws Exception;

    void reset(String shop, int limit, int idx) throws Exception;

    void dropIf(String shop, int card, boolean selling, UUID player, int axis, long buy) throws Exception;

    boolean moveOnce(String shop, Map<String, Map<String, ShopLedger.Count>> pending) throws Exception;

    /** Applies {@code mutate} to the shop's draw while it is locked and returns the result. */
    ShopLedger.Draw drawLocked(String shop, UnaryOperator<ShopLedger.Draw> mutate) throws Exception;

    void dropDraw(String shop) throws Exception;

    /** The counts of one card: the shared row and the player's own row, where present. */
    default Map<String, ShopLedger.Count> readCard(String shop, int card, boolean selling, UUID player) throws Exception {
        Map<String, ShopLedger.Count> all = read(shop);
        Map<String, ShopLedger.Count> out = new HashMap<>();
        // The shared row comes first. When player is null both keys are equal, so the map holds at
        // most one entry.
        for (String k : List.of(key(card, selling, null), key(card, selling, player))) {
            if (all.containsKey(k)) out.put(k, all.get(k));
        }
        return out;
    }

    /**
     * The draw is read through drawLocked with an unchanged result, so a read takes the same lock
     * as a write.
     */
    default ShopLedger.Draw readDraw(String shop) throws Exception {
        return drawLocked(shop, d -> d);
    }

    /** Row key: card, S for selling or B for buying, then the player (empty for the shared row). */
    static String key(int card, boolean selling, @Nullable UUID player) {
        // Example: card 12, selling, no player gives "12:S:". With a player, the UUID text follows
        // the last colon, so a player row never shares a key with the shared row.
        return card + ":" + (selling ? "S" : "B") + ":" + (player == null ? "" : player.toString());
    }
}
