// Stand-in for Minecraft's Particle (a short-lived client-side effect): it moves and ages as it ticks, and draws nothing.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** A particle: where it is, how it moves, how long it lives, its colour. */
public abstract class Particle {

    protected final ClientLevel f_107208_;
    /** x, y, z. */
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    /** xd, yd, zd: the motion a tick. */
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    /** friction: the share of motion kept each tick. */
    protected float f_172258_ = 0.98F;
    /** gravity. */
    protected float f_107226_;
    /** hasPhysics. */
    protected boolean f_107219_ = true;
    /** age, lifetime (ticks). */
    protected int f_107224_;
    protected int f_107225_;
    /** random. */
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    /** rCol, gCol, bCol, alpha. */
    protected float f_107227_ = 1F;
    protected float f_107228_ = 1F;
    protected float f_107229_ = 1F;
    protected float f_107230_ = 1F;
    /** removed. */
    protected boolean f_107220_;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        this.f_107225_ = 20;
    }

    /** tick: ages the particle, moves it by its motion, slows it by friction; it dies at its lifetime. */
    public void m_5989_() {
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04D * f_107226_;
        f_107212_ += f_107215_;
        f_107213_ += f_107216_;
        f_107214_ += f_107217_;
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
    }

    /** setColor. */
    public void m_107253_(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    /** remove. */
    public void m_107274_() {
        f_107220_ = true;
    }

    /** getRenderType. */
    public abstract ParticleRenderType m_7556_();

    /** getLightColor: the light where it is; the stand-in has none. */
    protected int m_6355_(float partialTick) {
        return 0;
    }
}
