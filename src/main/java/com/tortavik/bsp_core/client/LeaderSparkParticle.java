/*
 * Defines a rising spark particle. The constructor fixes its drift velocity, lifetime, size, tint
 * and a random sway phase. Each tick then nudges the sideways velocity with a sine wave and
 * recomputes alpha from age over lifetime. The nested provider builds one such particle per spawn
 * request.
 */
package com.tortavik.bsp_core.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A rising, gently swaying gold spark that fades in and back out over its lifetime; some sparks are paler.
 */
public class LeaderSparkParticle extends TextureSheetParticle {
    private final float sway;

    protected LeaderSparkParticle(ClientLevel level, double x, double y, double z,
                                  double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z);
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_172258_ = 0.995F; // very light friction
        this.f_107226_ = 0.0F; // no gravity
        this.f_107219_ = false;
        // Lifetime is 60 to 84 ticks and size is 0.045 to 0.075, so sparks spawned together do not
        // vanish in step.
        this.f_107225_ = 60 + this.f_107223_.m_188503_(25);
        this.f_107663_ = 0.045F + this.f_107223_.m_188501_() * 0.03F;
        // Most sparks are gold; about 30% are paler.
        boolean hot = this.f_107223_.m_188501_() < 0.3F;
        this.m_107253_(1.0F, hot ? 0.95F : 0.8F, hot ? 0.7F : 0.3F);
        // Alpha starts at zero, which matches the tick's fade curve at age zero.
        this.f_107230_ = 0.0F;
        // A random phase in 0..2π keeps neighbouring sparks from swaying in step.
        this.sway = this.f_107223_.m_188501_() * 6.28F;
        this.m_108335_(sprites);
    }

    /**
     * Runs the base tick first, then applies sway and fade. For example, at age 36 of a 72-tick
     * life the fade is sin(π/2) = 1, which is fully opaque, and at age 72 it is back to 0.
     */
    @Override
    public void m_5989_() {
        super.m_5989_();
        // Sideways drift: the x velocity changes by at most 0.0006 per tick, following a sine of
        // age offset by this spark's sway phase.
        this.f_107215_ += Mth.m_14031_(this.f_107224_ * 0.15F + this.sway) * 0.0006;
        // Alpha rises from zero, peaks mid-life and falls back to zero.
        this.f_107230_ = Mth.m_14031_(
                (float) Math.PI * Math.min(1.0F, (float) this.f_107224_ / this.f_107225_));
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    protected int m_6355_(float partialTick) { // always full brightness
        return 0xF000F0;
    }

    /**
     * Creates one particle per spawn call, handing each the sprite set given at construction.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z, double vx, double vy, double vz) {
            return new LeaderSparkParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
