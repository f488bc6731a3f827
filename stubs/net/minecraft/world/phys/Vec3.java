// Stand-in for Minecraft's Vec3 (a point or vector in doubles): only the members bsp_core calls.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {

    /** x, y, z. */
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    /** ZERO. */
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    /** atCenterOf: the middle of a block. */
    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    /** yRot: turned about the vertical axis by {@code radians}. */
    public Vec3 m_82524_(float radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s);
    }

    /** subtract. */
    public Vec3 m_82546_(Vec3 o) { return new Vec3(f_82479_ - o.f_82479_, f_82480_ - o.f_82480_, f_82481_ - o.f_82481_); }

    /** add. */
    public Vec3 m_82549_(Vec3 o) { return new Vec3(f_82479_ + o.f_82479_, f_82480_ + o.f_82480_, f_82481_ + o.f_82481_); }

    /** add: this moved by (x, y, z). */
    public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }

    /** scale. */
    public Vec3 m_82490_(double k) { return new Vec3(f_82479_ * k, f_82480_ * k, f_82481_ * k); }

    /** distanceToSqr. */
    public double m_82557_(Vec3 o) {
        double dx = o.f_82479_ - f_82479_, dy = o.f_82480_ - f_82480_, dz = o.f_82481_ - f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr: to the point (x, y, z). */
    public double m_82531_(double x, double y, double z) { return m_82557_(new Vec3(x, y, z)); }

    /** lengthSqr. */
    public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }

    /** normalize: the unit vector, or zero for a vector too short to have a direction. */
    public Vec3 m_82541_() {
        double len = Math.sqrt(m_82556_());
        return len < 1.0E-4 ? new Vec3(0, 0, 0) : new Vec3(f_82479_ / len, f_82480_ / len, f_82481_ / len);
    }

    @Override
    public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}
