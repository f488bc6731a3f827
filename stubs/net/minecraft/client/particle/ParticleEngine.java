// Stand-in for Minecraft's ParticleEngine (makes and keeps the client's particles): makes them from the registered providers.
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    @Nullable
    private ClientLevel level;

    /** Stand-in only: a provider for a type, its sprites the sheet's whole texture. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.m_107419_(random -> new TextureAtlasSprite()));
    }

    /** createParticle: a particle of that type made by its provider, or null when it has none. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends ParticleOptions> Particle m_107370_(T options, double x, double y, double z, double vx, double vy, double vz) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options);
        return provider == null ? null : provider.m_6966_(options, level, x, y, z, vx, vy, vz);
    }

    /** Makes a provider from the type's sprites. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }
}
