package com.tortavik.bsp_core.zone;

import com.tortavik.bsp_core.api.BspZones;

import java.util.List;
import java.util.Set;

/** The rules an Anti-Totem zone can block, by key, and those a new one blocks. */
public final class ZoneRules {

    private ZoneRules() {}

    /** Every rule, in the order a screen lists them. */
    public static final List<String> ALL = List.of(BspZones.TOTEM_PLACE, BspZones.TOTEM_DROP,
            BspZones.TELEPORT_IN, BspZones.TELEPORT_OUT, BspZones.SET_HOME);

    public static boolean known(String key) {
        return ALL.contains(key);
    }

    /** What an Anti-Totem blocks before anyone configures it: the totem rules. */
    public static Set<String> defaults() {
        return Set.of(BspZones.TOTEM_PLACE, BspZones.TOTEM_DROP);
    }
}
