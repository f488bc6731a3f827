package com.tortavik.bsp_core.client;

/** The player's deposit box state as the server last sent it (BankStatePacket). Client only. */
public final class ClientBank {

    public static int boxSlots;
    public static long boxUntilMs;

    private ClientBank() {}

    public static void set(int boxSlots, long boxUntilMs, boolean remoteShops) {
        ClientBank.boxSlots = boxSlots;
        ClientBank.boxUntilMs = boxUntilMs;
    }
}
