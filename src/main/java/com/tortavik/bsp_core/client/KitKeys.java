package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.KitActionPacket;

/** Opens the kit browser from the client. */
public final class KitKeys {
    private KitKeys() {}

    /** Asks the server for the kit browser; its answer opens {@link KitScreen}. */
    public static void open() {
        BSPNetwork.CHANNEL.sendToServer(KitActionPacket.of(KitActionPacket.Action.OPEN));
    }
}
