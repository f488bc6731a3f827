// Stand-in for Minecraft's DamageTypes (the keys of the built-in damage types): only the keys bsp_core names.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {

    private DamageTypes() {}

    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.registryKey(new ResourceLocation("damage_type"));

    /** fall, lava, in_fire, on_fire: damage no entity causes. */
    public static final ResourceKey<DamageType> f_268671_ = key("fall");
    public static final ResourceKey<DamageType> f_268546_ = key("lava");
    public static final ResourceKey<DamageType> f_268631_ = key("in_fire");
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire");
    /** One more type with no causing entity; the stand-in names it by its field, as no caller reads its id. */
    public static final ResourceKey<DamageType> f_268724_ = key("f_268724_");

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.m_135785_(REGISTRY, new ResourceLocation(id));
    }
}
