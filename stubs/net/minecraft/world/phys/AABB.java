// Stand-in for Minecraft's AABB (an axis-aligned box): only the members bsp_core calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {

    /** minX, minY, minZ, maxX, maxY, maxZ. */
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    /** The box of one block. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** The box between two corners. */
    public AABB(BlockPos a, BlockPos b) {
        this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    /** expandTowards: stretches the box by (dx, dy, dz) on the side that sign points to. */
    public AABB m_82363_(double dx, double dy, double dz) {
        return new AABB(
                dx < 0 ? f_82288_ + dx : f_82288_, dy < 0 ? f_82289_ + dy : f_82289_, dz < 0 ? f_82290_ + dz : f_82290_,
                dx > 0 ? f_82291_ + dx : f_82291_, dy > 0 ? f_82292_ + dy : f_82292_, dz > 0 ? f_82293_ + dz : f_82293_);
    }

    /** inflate: grows the box by {@code dx}, {@code dy}, {@code dz} on both sides of each axis. */
    public AABB m_82377_(double dx, double dy, double dz) {
        return new AABB(f_82288_ - dx, f_82289_ - dy, f_82290_ - dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz);
    }

    /** inflate: grows the box by {@code d} on every side. */
    public AABB m_82400_(double d) { return m_82377_(d, d, d); }

    /** getCenter. */
    public Vec3 m_82399_() { return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2); }

    /** contains: whether the point lies inside (min inclusive, max exclusive). */
    public boolean m_82390_(Vec3 v) {
        return v.f_82479_ >= f_82288_ && v.f_82479_ < f_82291_ && v.f_82480_ >= f_82289_ && v.f_82480_ < f_82292_
                && v.f_82481_ >= f_82290_ && v.f_82481_ < f_82293_;
    }

    /** clip: where the segment from {@code from} to {@code to} first enters the box, if it does. */
    public java.util.Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double[] a = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {to.f_82479_ - a[0], to.f_82480_ - a[1], to.f_82481_ - a[2]};
        double[] min = {f_82288_, f_82289_, f_82290_};
        double[] max = {f_82291_, f_82292_, f_82293_};
        double enter = 0, leave = 1;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (a[i] < min[i] || a[i] > max[i]) return java.util.Optional.empty();
                continue;
            }
            double t1 = (min[i] - a[i]) / d[i], t2 = (max[i] - a[i]) / d[i];
            enter = Math.max(enter, Math.min(t1, t2));
            leave = Math.min(leave, Math.max(t1, t2));
        }
        if (enter > leave) return java.util.Optional.empty();
        return java.util.Optional.of(new Vec3(a[0] + d[0] * enter, a[1] + d[1] * enter, a[2] + d[2] * enter));
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + " -> " + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
