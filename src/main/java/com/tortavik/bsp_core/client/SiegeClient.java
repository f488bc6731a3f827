package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.SiegeStatePacket;

/** The client's copy of the player's Siege timers, as the server last sent them. */
public final class SiegeClient {

    /** The last state received; null before any. */
    private static volatile SiegeStatePacket state;
    /** When it arrived, so the timers keep counting down after it. */
    private static volatile long receivedAt;

    private SiegeClient() {}

    public static void receive(SiegeStatePacket msg) {
        state = msg;
        receivedAt = System.currentTimeMillis();
    }
}
