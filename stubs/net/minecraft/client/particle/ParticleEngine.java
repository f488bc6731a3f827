// Stand-in for Minecraft's ParticleEngine (makes and keeps the client's particles): keeps the registered providers; no particle is made.
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    /** Stand-in only: a provider for a type, its sprites the sheet's whole texture. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.m_107419_(random -> new TextureAtlasSprite()));
    }

    /** Makes a provider from the type's sprites. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }
}
