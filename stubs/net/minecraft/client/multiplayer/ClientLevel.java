// Stand-in for Minecraft's ClientLevel (the client's copy of a level): never made by the no-op client.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** The client's level. */
public class ClientLevel extends Level {

    private final net.minecraft.world.level.lighting.LevelLightEngine light = new net.minecraft.world.level.lighting.LevelLightEngine();
    private final net.minecraft.client.renderer.DimensionSpecialEffects effects = new net.minecraft.client.renderer.DimensionSpecialEffects();

    /** getHeight: the build height, from the bottom. */
    public int m_141928_() { return 384; }

    /** getLightEngine. */
    public net.minecraft.world.level.lighting.LevelLightEngine m_5518_() { return light; }

    /** getBlockTint: the resolver's tint at the block. */
    public int m_6171_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.ColorResolver resolver) {
        return resolver.m_130045_(pos.m_123341_(), pos.m_123343_());
    }

    /** effects: how the sky and light look; the overworld's. */
    public net.minecraft.client.renderer.DimensionSpecialEffects m_104583_() { return effects; }

    /** getEntity: by its id; the stand-in's client holds no entities. */
    @javax.annotation.Nullable
    public net.minecraft.world.entity.Entity m_6815_(int id) { return null; }

    private ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    /** dimensionType: open to the sky, without a ceiling. */
    public net.minecraft.world.level.dimension.DimensionType m_6042_() {
        return new net.minecraft.world.level.dimension.DimensionType(false);
    }

    /** entitiesForRendering: the client holds no entities. */
    public Iterable<net.minecraft.world.entity.Entity> m_104735_() {
        return java.util.List.of();
    }

    /** getBiome: the client holds no biomes; an unnamed plain one. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos pos) {
        return net.minecraft.core.Holder.direct(new net.minecraft.world.level.biome.Biome(
                new net.minecraft.world.level.biome.MobSpawnSettings(java.util.Map.of())));
    }
}
