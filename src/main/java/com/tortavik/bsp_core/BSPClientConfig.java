/*
 * Declares this player's client settings as ForgeConfigSpec values, builds them into SPEC in a
 * static block, and reads each one through BSPConfig.getOr so that an unloaded file gives the
 * default the spec itself defines. Keys sit in three sections, screens, effects and holoGrid,
 * opened and closed by matching push and pop calls, and SPEC is built only after the last pop. The
 * two Holo Grid switches are public so in-game toggles can hand them to set, which writes the new
 * value and saves the file at once.
 */
package com.tortavik.bsp_core;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The client config, {@code bsp_core-client.toml}: how this player's screens and effects look.
 *
 * <p>The accessors give the default while the file is not loaded.</p>
 */
public final class BSPClientConfig {

    /**
     * Built in the static block only after every value is defined.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * These values are read only through the accessors below, whose fallbacks repeat the defaults
     * given in the static block, so a changed default has to be changed in both places to stay
     * consistent.
     */
    private static final ForgeConfigSpec.DoubleValue SHOP_SCREEN_SCALE;
    private static final ForgeConfigSpec.BooleanValue TEAM_BUTTON;
    private static final ForgeConfigSpec.BooleanValue KITS_BUTTON;
    private static final ForgeConfigSpec.BooleanValue HOLO_BUTTON;
    private static final ForgeConfigSpec.BooleanValue SHOW_AURAS;
    private static final ForgeConfigSpec.BooleanValue LEADER_SPARKS;

    // Holo Grid; the two switches are also toggled in game, through set().
    public static final ForgeConfigSpec.BooleanValue HOLO_MAP_CONTROLS;
    public static final ForgeConfigSpec.BooleanValue PIN_SHOWN;
    private static final ForgeConfigSpec.IntValue POPOUT_FPS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("screens");
        SHOP_SCREEN_SCALE = b.comment("How far shop, vendor and sell screens may grow on a large window; 1 keeps them.")
                .defineInRange("shopScreenScale", 1.0, 1.0, 4.0);
        TEAM_BUTTON = b.comment("Buttons on the inventory screen.").define("teamButton", true);
        KITS_BUTTON = b.define("kitsButton", true);
        HOLO_BUTTON = b.define("holoButton", true);
        b.pop();

        b.push("effects");
        SHOW_AURAS = b.comment("Draw the auras around totem projectors.").define("showAuras", true);
        LEADER_SPARKS = b.comment("Spark particles around a leader's totem.").define("leaderSparks", true);
        b.pop();

        b.push("holoGrid");
        HOLO_MAP_CONTROLS = b.comment("Show JourneyMap's buttons on the Holo Grid map.").define("mapControls", true);
        PIN_SHOWN = b.comment("Draw the pinned tracked block over the game.").define("pinShown", true);
        // The upper bound is Integer.MAX_VALUE, so only values below 1 are rejected; the default
        // 30 matches popoutFps's fallback.
        POPOUT_FPS = b.comment("Frames per second of the pop-out window.")
                .defineInRange("popoutFps", 30, 1, Integer.MAX_VALUE);
        b.pop();

        SPEC = b.build();
    }

    private BSPClientConfig() {}

    public static float shopScreenScale() {
        // getOr returns a boxed Double clamped to 1.0 through 4.0; the inner cast unboxes it and
        // the outer narrows it to float, so 2.5 comes back as 2.5f.
        return (float) (double) BSPConfig.getOr(SHOP_SCREEN_SCALE, 1.0);
    }

    public static boolean teamButton() {
        return BSPConfig.getOr(TEAM_BUTTON, true);
    }

    public static boolean kitsButton() {
        return BSPConfig.getOr(KITS_BUTTON, true);
    }

    public static boolean holoButton() {
        return BSPConfig.getOr(HOLO_BUTTON, true);
    }

    public static boolean showAuras() {
        return BSPConfig.getOr(SHOW_AURAS, true);
    }

    public static boolean leaderSparks() {
        return BSPConfig.getOr(LEADER_SPARKS, true);
    }

    public static boolean holoMapControls() {
        return BSPConfig.getOr(HOLO_MAP_CONTROLS, true);
    }

    public static boolean pinShown() {
        return BSPConfig.getOr(PIN_SHOWN, true);
    }

    public static int popoutFps() {
        return BSPConfig.getOr(POPOUT_FPS, 30);
    }

    /** Stores a switch the player toggled in game, so it holds after a restart. */
    public static void set(ForgeConfigSpec.BooleanValue key, boolean value) {
        // set changes the value in memory only; save then writes the file, and without it the
        // toggle would be lost at the next restart.
        key.set(value);
        key.save();
    }
}
