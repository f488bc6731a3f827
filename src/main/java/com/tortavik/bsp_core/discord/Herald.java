package com.tortavik.bsp_core.discord;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.storage.NetworkStorage;

/**
 * Whether the Discord features are available: {@code discord.enabled} is on and the server is
 * not single-player.
 */
public final class Herald {
    private Herald() {}

    /** True when Discord is enabled in the config and this is not a single-player world. */
    public static boolean available() {
        return available(BSPConfig.getOr(BSPConfig.DISCORD_ENABLED, false),
                NetworkStorage.singlePlayer());
    }

    /** The testable core behind {@link #available()}. */
    public static boolean available(boolean discordEnabled, boolean singlePlayer) {
        // Both conditions must hold. Single-player turns Discord off even when the config enables
        // it.
        return discordEnabled && !singlePlayer;
    }
}
