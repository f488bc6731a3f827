// Stand-in for Region Guard's OfficePlotsView (its client screen of an office's plots; nothing is drawn): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.api.client;

import net.minecraft.core.BlockPos;

public final class OfficePlotsView {

    private OfficePlotsView() {}

    /** Opens the screen (nothing to open without a client window). */
    public static void open(BlockPos office) {}
}
