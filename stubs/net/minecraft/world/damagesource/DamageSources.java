// Stand-in for Minecraft's DamageSources (the level's kinds of damage): only the members bsp_core calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageSources {

    private final DamageSource lava = new DamageSource(DamageTypes.f_268546_, null, null);
    private final DamageSource generic = new DamageSource(key("generic"), null, null);

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(id));
    }

    /** lava. */
    public DamageSource m_269233_() { return lava; }

    /** generic. */
    public DamageSource m_269264_() { return generic; }
}
