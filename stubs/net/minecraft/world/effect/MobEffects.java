// Stand-in for Minecraft's MobEffects (the vanilla effects): only the members bsp_core calls.
package net.minecraft.world.effect;

public final class MobEffects {

    private MobEffects() {}

    /** MOVEMENT_SLOWDOWN, DIG_SPEED, FIRE_RESISTANCE, WATER_BREATHING, WITHER. */
    public static final MobEffect f_19597_ = new MobEffect("slowness");
    public static final MobEffect f_19598_ = new MobEffect("haste");
    public static final MobEffect f_19607_ = new MobEffect("fire_resistance");
    public static final MobEffect f_19608_ = new MobEffect("water_breathing");
    public static final MobEffect f_19615_ = new MobEffect("wither");
    /** MOVEMENT_SPEED. */
    public static final MobEffect f_19596_ = new MobEffect("speed");
}
