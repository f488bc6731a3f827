package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.AdminBankDataPacket;

import javax.annotation.Nullable;

/**
 * The last Bank & Market page the server sent (AdminBankDataPacket), and the admin bank screen
 * that waits for the next one. Client only.
 */
public final class AdminBankClient {

    @Nullable
    private static AdminBankDataPacket latest;
    @Nullable
    private static Runnable listener;

    private AdminBankClient() {}

    /** A page arrived: it is kept, and the listening screen is told. */
    public static void receive(AdminBankDataPacket page) {
        latest = page;
        Runnable l = listener;
        if (l != null) l.run();
    }

    @Nullable
    public static AdminBankDataPacket latest() {
        return latest;
    }

    /** The screen to tell of each page; null when none listens. */
    public static void listen(@Nullable Runnable run) {
        listener = run;
    }

    public static void clear() {
        latest = null;
    }
}
