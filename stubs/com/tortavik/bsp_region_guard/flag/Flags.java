// Stand-in for Region Guard's Flags (the flags it defines): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.flag;

public final class Flags {

    private Flags() {}

    /** Placing a Shatter Totem. */
    public static final StateFlag TOTEM_PLACE = new StateFlag("totem-place", true);
    /** Dropping a Shatter Totem. */
    public static final StateFlag TOTEM_DROP = new StateFlag("totem-drop", true);
    /** Opening chests. */
    public static final StateFlag CHEST_ACCESS = new StateFlag("chest-access", true);
}
