package com.tortavik.bsp_core.looks;

import java.util.List;

/**
 * Every hat a totem can wear.
 */
public final class TotemHats {

    private TotemHats() {}

    /** The known hat ids. */
    public static final List<String> IDS = List.of(
            "top_hat", "halo", "flat_cap", "beer_cap", "sports_cap",
            "beanie", "wizard", "devil", "cowboy", "viking", "party", "chef", "propeller");

    /**
     * Exact, case-sensitive match against IDS.
     */
    public static boolean known(String id) { return IDS.contains(id); }

    /** The permission node that grants a hat. */
    public static String permission(String id) { return "bsp_core.looks.hat." + id; }
}
