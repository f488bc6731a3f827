package com.tortavik.bsp_core.tracking;

import net.minecraft.server.level.ServerPlayer;

/**
 * The server side of opening the tracking screens.
 */
public final class TrackerScreens {

    private TrackerScreens() {}

    /** Opens the tagger by syncing the player's tracking state. */
    public static void openTagger(ServerPlayer player) {
        // No screen is opened here; sending the tracking state is the whole server step.
        TrackerSync.send(player);
    }
}
