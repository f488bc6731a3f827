// Stand-in for Region Guard's BannedListView (its client screen of banned players; nothing is drawn): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.api.client;

import java.util.function.IntConsumer;

public final class BannedListView {

    private BannedListView() {}

    /** Answers how many players are banned from the region: none here. */
    public static void count(String regionId, IntConsumer answer) { answer.accept(0); }

    /** Opens the screen (nothing to open without a client window). */
    public static void open(String regionId) {}
}
