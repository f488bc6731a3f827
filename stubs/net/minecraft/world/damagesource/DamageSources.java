// Stand-in for Minecraft's DamageSources (the level's kinds of damage): only the members bsp_core calls.
package net.minecraft.world.damagesource;

public class DamageSources {

    private final DamageSource lava = new DamageSource(DamageTypes.f_268546_, null, null);

    /** lava. */
    public DamageSource m_269233_() { return lava; }
}
