package com.tortavik.bsp_core.trade;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.Container;

/**
 * One trade negotiation, whether it is held on this server or relayed to the
 * server that hosts it.
 */
public interface Trade {
    String id();

    /**
     * True for either side of the trade.
     */
    boolean has(UUID player);

    boolean finished();

    /** Something is in flight — the offer freezes until it lands. */
    boolean locked();

    /** The offer of {@code player}. */
    Container mine(UUID player);

    /** The other side's offer as seen by {@code player}. */
    Container theirs(UUID player);

    // ---------- actions: return reason keys, never exceptions ----------

    String setPieces(UUID player, long pieces);

    /**
     * Action results are reason keys. RemoteTrade answers "ok", "locked", "refused" or "short".
     */
    String ready(UUID player);

    String unready(UUID player);

    void say(UUID player, String text);

    /** Pull out as {@code player}. */
    void leave(UUID player, String reasonKey, String by);

    /**
     * The current chat lines, oldest first as received.
     */
    List<TradeSession.Line> chat();

    /** Names for the pane headers. */
    List<String> names();

    /** Everything the pane shows, as seen by {@code player}. */
    TradeMenu.State state(UUID player);

    /** Wall-clock driver: countdowns, heartbeats, the silence detector. */
    void tick(long now);
}
