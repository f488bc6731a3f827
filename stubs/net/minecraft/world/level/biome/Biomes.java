// Stand-in for Minecraft's Biomes (the keys of the vanilla biomes): only those the stand-in's world has.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {

    private Biomes() {}

    /** Plains: the whole Overworld here. */
    public static final ResourceKey<Biome> f_48202_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains"));
    /** Nether wastes: the whole Nether here. */
    public static final ResourceKey<Biome> NETHER_WASTES = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("nether_wastes"));
}
