package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_region_guard.api.client.BannedListView;
import com.tortavik.bsp_region_guard.api.client.OfficePlotsView;

import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraftforge.fml.ModList;

/**
 * The Land Office's window into Region Guard's client views, in ONE place.
 *
 * <p>A Region Guard too old to carry a view is a Region Guard without that
 * view, not a broken Land Office: the first failed link marks the view broken,
 * every later question answers "no", and the rest of the office runs the same.
 */
public final class RegionGuardViews {

    private static final String MOD_ID = "bsp_region_guard";

    /**
     * Null until first asked; the loaded-mod list is read once and then reused.
     */
    private static Boolean present;
    /**
     * Each view fails on its own, so a Region Guard missing one view keeps the other; once set, a
     * flag is never cleared.
     */
    private static boolean bannedBroken;
    private static boolean officeBroken;

    private RegionGuardViews() {}

    /** Whether Region Guard is loaded at all, remembered. */
    private static boolean present() {
        if (present == null) present = ModList.get().isLoaded(MOD_ID);
        return present;
    }

    /** Whether this city has a BANNED HERE view to offer. */
    public static boolean bannedAvailable() {
        return present() && !bannedBroken;
    }

    /** Whether this city has an OFFICE PLOTS view to offer. */
    public static boolean officePlotsAvailable() {
        return present() && !officeBroken;
    }

    // ===== BANNED HERE =========================================================

    /** How many players a region has banned, or nothing at all. */
    public static void bannedCount(String regionId, IntConsumer answer) {
        // When the view is unavailable or fails, answer is never called, so callers must treat
        // silence as no count.
        if (!bannedAvailable()) return;
        // Region Guard classes are only named inside Api, so a missing class or method shows up
        // here as a LinkageError instead of breaking this class.
        try {
            Api.count(regionId, answer);
        } catch (LinkageError e) {
            // Logged once per view, since every later call returns before reaching Api.
            bannedBroken = true;
            BSPCore.LOGGER.warn(
                "Region Guard has no BANNED HERE list for the Land Office ({}); it needs Region Guard API 7.",
                e.toString());
        }
    }

    /** Open one region's BANNED HERE list. */
    public static void openBanned(String regionId) {
        if (!bannedAvailable()) return;
        try {
            Api.openBanned(regionId);
        } catch (LinkageError e) {
            bannedBroken = true;
            BSPCore.LOGGER.warn(
                "Region Guard could not open BANNED HERE ({}); it needs Region Guard API 7.",
                e.toString());
        }
    }

    // ===== OFFICE PLOTS ========================================================

    /** Open one office's OFFICE PLOTS list. */
    public static void openOfficePlots(BlockPos office) {
        if (!officePlotsAvailable()) return;
        try {
            Api.openOfficePlots(office);
        } catch (LinkageError e) {
            officeBroken = true;
            BSPCore.LOGGER.warn(
                "Region Guard could not open OFFICE PLOTS ({}); it needs Region Guard API 8.",
                e.toString());
        }
    }

    /** Holds the Region Guard references, so they are only linked after an availability check. */
    private static final class Api {
        static void count(String regionId, IntConsumer answer) {
            BannedListView.count(regionId, answer);
        }

        static void openBanned(String regionId) {
            BannedListView.open(regionId);
        }

        static void openOfficePlots(BlockPos office) {
            OfficePlotsView.open(office);
        }
    }
}
