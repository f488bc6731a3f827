package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.zone.ZoneLedger;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Answers from BSP-Core about zones and No-Totem Servers, for other plugins. */
public final class BspZones {

    /** Zone rule key: placing a totem. */
    public static final String TOTEM_PLACE = "totem_place";
    /** Zone rule key: dropping a totem. */
    public static final String TOTEM_DROP = "totem_drop";
    /** Zone rule key: teleporting in. */
    public static final String TELEPORT_IN = "teleport_in";
    /** Zone rule key: teleporting out. */
    public static final String TELEPORT_OUT = "teleport_out";
    /** Zone rule key: setting a home. */
    public static final String SET_HOME = "set_home";

    private BspZones() {}

    /** Whether this server is a No-Totem Server. */
    public static boolean isNoTotemServer() {
        return BSPConfig.isNoTotemServer();
    }

    /** Whether a named server is a No-Totem Server. */
    public static boolean isNoTotemServer(String serverId) {
        return BSPConfig.isNoTotemServer(serverId);
    }

    /** Every configured No-Totem Server id. */
    public static List<String> noTotemServers() {
        // Returns a copy, so callers cannot change the configured list.
        return List.copyOf(BSPConfig.NO_TOTEM_SERVERS.get());
    }

    /** Whether the zone rule {@code key} is blocked at {@code pos}. */
    public static boolean isBlocked(ServerLevel level, BlockPos pos, String key) {
        return ZoneLedger.isBlocked(level, pos, key);
    }
}
