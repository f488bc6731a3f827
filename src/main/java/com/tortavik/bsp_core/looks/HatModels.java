package com.tortavik.bsp_core.looks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * HatModels: the 3D shapes for the decorative hats.
 *
 * Each id known to {@code TotemHats} has a matching builder in {@link #build},
 * turned into quads once (cached by id). Each shape part carries a colour role;
 * a hat's {@code colours} maps those roles to rgb values.
 *
 * Every quad carries a motion style, set by {@link HatBuilder#motion} around the calls that make it:
 * <ul>
 *   <li>static parts (default {@link Motion#NONE})</li>
 *   <li>{@link Motion#SPIN}: a spinning part, turned about {@link HatBuilder#pivotY}
 *       (the propeller blades)</li>
 *   <li>{@link Motion#BOB}: a part that floats up and down (the halo)</li>
 * </ul>
 *
 * <p>Adding a hat: append a {@code case} to {@link #build} and make its id known to
 * {@code TotemHats}.</p>
 */
public final class HatModels {

    private HatModels() {}

    /** The animation style of a piece of geometry (see the class doc). */
    public enum Motion { NONE, SPIN, BOB }

    /**
     * One quad (4 verts, 12 floats) carrying a colour {@code role}, a glow flag,
     * a {@link Motion} style, and {@code pivotY} (for {@link Motion#SPIN}: the height it turns about).
     */
    public record Quad(float[] v, String role, boolean glow, Motion motion, float pivotY) {}

    /**
     * A built hat: its quads, a role→rgb map, and optional {@code tiltX}/{@code tiltZ}
     * (radians) to lean the whole hat.
     */
    public record Hat(List<Quad> quads, Map<String, Integer> colours,
                      float tiltX, float tiltZ) {}

    private static final Map<String, Hat> BUILT = new HashMap<>();

    /** {@code id} → a {@link Hat}, built on first use; null for an id {@code TotemHats} doesn't know. */
    public static synchronized Hat get(String id) {
        // Unknown ids return null and are never cached. A known id is built once, and every later
        // call gets that same Hat. The lock guards the plain HashMap BUILT, which only this method
        // touches.
        return TotemHats.known(id) ? BUILT.computeIfAbsent(id, HatModels::build) : null;
    }

    /**
     * One full turn in radians, as a float, so angle arithmetic stays in float.
     */
    private static final float TAU = (float) (Math.PI * 2);

    /**
     * Builds a hat's quads under a transform stack. Each quad's winding is flipped when needed
     * so that its normal points away from a given reference point.
     */
    private static final class HatBuilder {
        final List<Quad> quads = new ArrayList<>();
        final Map<String, Integer> colours = new HashMap<>();
        final Deque<Matrix4f> stack = new ArrayDeque<>();
        Matrix4f transform = new Matrix4f();
        boolean glow;
        Motion motion = Motion.NONE;
        float pivotY;
        float tiltX, tiltZ;

        HatBuilder col(String role, int rgb) { this.colours.put(role, rgb); return this; }
        /**
         * Saves a copy of the current transform. Every push needs a matching pop, and pop on an
         * empty stack throws NoSuchElementException.
         */
        void push() { stack.push(new Matrix4f(transform)); }
        void pop() { transform = stack.pop(); }
        /**
         * Changes transform in place: it translates first, then rotates about X, Y and Z, so each
         * rotation turns about the new origin.
         */
        void at(float tx, float ty, float tz, float rx, float ry, float rz) {
            transform.translate(tx, ty, tz).rotateX(rx).rotateY(ry).rotateZ(rz);
        }

        /**
         * Normal is e1×e2, with edges a→b and a→c. It is compared with the direction from inside
         * to the quad's centroid. A negative dot means the normal faces inside, so b and d swap to
         * reverse the winding. A zero dot, from a degenerate quad or a centroid in the plane of
         * inside, keeps the given order.
         */
        void quad(String role, float[] a, float[] b, float[] c, float[] d, float[] inside) {
            float[] e1 = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
            float[] e2 = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
            float[] n = {e1[1] * e2[2] - e1[2] * e2[1],
                    e1[2] * e2[0] - e1[0] * e2[2],
                    e1[0] * e2[1] - e1[1] * e2[0]};
            float[] ctr = {(a[0] + b[0] + c[0] + d[0]) / 4 - inside[0],
                    (a[1] + b[1] + c[1] + d[1]) / 4 - inside[1],
                    (a[2] + b[2] + c[2] + d[2]) / 4 - inside[2]};
            // Winding is decided on the local, untransformed points. The scales used in build are
            // all positive, so the outward choice still holds after the transform.
            if (n[0] * ctr[0] + n[1] * ctr[1] + n[2] * ctr[2] < 0) {
                float[] t = b; b = d; d = t;
            }
            // Triangles come in as quads with a repeated last vertex (fan caps, the dome disc,
            // star faces). A b/d swap turns them into triangles with a repeated middle vertex.
            float[] v = new float[12]; float[][] in = {a, b, c, d};
            for (int i = 0; i < 4; i++) {
                Vector3f p = transform.transformPosition(new Vector3f(in[i][0], in[i][1], in[i][2]));
                v[i * 3] = p.x; v[i * 3 + 1] = p.y; v[i * 3 + 2] = p.z;
            }
            // glow, motion and pivotY are read at this point, so callers set them before a part
            // and reset them after it.
            quads.add(new Quad(v, role, glow, motion, pivotY));
        }

        void box(String role, float w, float h, float d, float tx, float ty, float tz,
                    float rx, float ry, float rz) {
            push(); at(tx, ty, tz, rx, ry, rz);
            float wx = w / 2, wy = h / 2, wz = d / 2;
            // The box centre is the inside reference for all six faces, so every face ends up
            // pointing outward whatever corner order is listed.
            float[] c = point(0, 0, 0);
            quad(role, point(-wx, -wy, wz), point(wx, -wy, wz), point(wx, wy, wz), point(-wx, wy, wz), c);
            quad(role, point(wx, -wy, -wz), point(-wx, -wy, -wz), point(-wx, wy, -wz), point(wx, wy, -wz), c);
            quad(role, point(wx, -wy, wz), point(wx, -wy, -wz), point(wx, wy, -wz), point(wx, wy, wz), c);
            quad(role, point(-wx, -wy, -wz), point(-wx, -wy, wz), point(-wx, wy, wz), point(-wx, wy, -wz), c);
            quad(role, point(-wx, wy, wz), point(wx, wy, wz), point(wx, wy, -wz), point(-wx, wy, -wz), c);
            quad(role, point(-wx, -wy, -wz), point(wx, -wy, -wz), point(wx, -wy, wz), point(-wx, -wy, wz), c);
            pop();
        }
        void box(String role, float w, float h, float d, float tx, float ty, float tz) {
            box(role, w, h, d, tx, ty, tz, 0, 0, 0);
        }

        /** Cylinder, frustum or cone (rb != rt) over an arc, with a role per segment from roleOf. */
        void cyl(java.util.function.IntFunction<String> roleOf, float rb, float rt, float h,
                 int seg, float tx, float ty, float tz, float rx, float rz, float arcFrom, float arc) {
            // Only X and Z rotations are exposed. A Y turn would only shift where the arc starts,
            // and arcFrom already covers that.
            push(); at(tx, ty, tz, rx, 0, rz);
            for (int i = 0; i < seg; i++) {
                // Angle 0 points along +z and grows towards +x. With arcFrom = PI/2 and arc = PI
                // the segments run from +x through -z to -x, which is the front half (the brims).
                // seg must be above 0, otherwise nothing is drawn.
                float a0 = arcFrom + arc * i / seg, a1 = arcFrom + arc * (i + 1) / seg;
                String role = roleOf.apply(i);
                float[] b0 = point(rb * HatModels.sin(a0), -h / 2, rb * HatModels.cos(a0));
                float[] b1 = point(rb * HatModels.sin(a1), -h / 2, rb * HatModels.cos(a1));
                float[] t0 = point(rt * HatModels.sin(a0), h / 2, rt * HatModels.cos(a0));
                float[] t1 = point(rt * HatModels.sin(a1), h / 2, rt * HatModels.cos(a1));
                quad(role, b0, b1, t1, t0, point(0, 0, 0));
                // The top cap is skipped when rt is 0, because a cone tip has no area to close.
                // The bottom cap is always drawn.
                if (rt > 0) quad(role, point(0, h / 2, 0), t0, t1, t1, point(0, 0, 0));
                quad(role, point(0, -h / 2, 0), b1, b0, b0, point(0, 0, 0));
            }
            pop();
        }
        void cyl(String role, float rb, float rt, float h, int seg, float tx, float ty, float tz) {
            cyl(i -> role, rb, rt, h, seg, tx, ty, tz, 0, 0, 0, TAU);
        }
        void cyl(String role, float rb, float rt, float h, int seg, float tx, float ty, float tz, float rx, float rz) {
            cyl(i -> role, rb, rt, h, seg, tx, ty, tz, rx, rz, 0, TAU);
        }

        /** UV sphere (a closed dome when not full), with a role per quad from RoleAt(ring, segment). */
        void sphere(RoleAt roleAt, float r, float tx, float ty, float tz, float sx, float sy, float sz, boolean full) {
            // Scaling is applied after the translate, so sx/sy/sz stretch the shape about its own
            // centre and leave its position unchanged.
            push(); at(tx, ty, tz, 0, 0, 0); transform.scale(sx, sy, sz);
            int seg = 16, rings = full ? 10 : 6;
            // theta is measured from +y. It runs over 10 rings to the bottom pole for a full
            // sphere, or over 6 rings down to the equator for a dome.
            float top = full ? (float) Math.PI : (float) Math.PI / 2;
            for (int i = 0; i < rings; i++) {
                float t0 = top * i / rings, t1 = top * (i + 1) / rings;
                for (int j = 0; j < seg; j++) {
                    float a0 = TAU * j / seg, a1 = TAU * (j + 1) / seg;
                    quad(roleAt.at(i, j), spherePoint(r, t0, a0), spherePoint(r, t1, a0),
                            spherePoint(r, t1, a1), spherePoint(r, t0, a1), point(0, r * 0.3f, 0));
                }
            }
            if (!full) {
                for (int j = 0; j < seg; j++) {
                    float a0 = TAU * j / seg, a1 = TAU * (j + 1) / seg;
                    // The closing disc is a fan of triangles at the dome's open edge and uses the
                    // roles of the last ring.
                    quad(roleAt.at(rings - 1, j), point(0, 0, 0),
                            spherePoint(r, top, a1), spherePoint(r, top, a0), spherePoint(r, top, a0),
                            point(0, r * 0.3f, 0));
                }
            }
            pop();
        }
        void sphere(String role, float r, float tx, float ty, float tz, float sx, float sy, float sz, boolean full) {
            sphere((i, j) -> role, r, tx, ty, tz, sx, sy, sz, full);
        }

        /** A torus arc around the local z axis (a halo or ring). */
        void torus(String role, float big, float small, float arc, int seg, float tx, float ty, float tz,
                   float rx, float ry, float rz) {
            push(); at(tx, ty, tz, rx, ry, rz);
            // Each tube cross-section has 6 sides.
            int tube = 6;
            for (int i = 0; i < seg; i++) {
                float u0 = arc * i / seg, u1 = arc * (i + 1) / seg;
                for (int j = 0; j < tube; j++) {
                    float v0 = TAU * j / tube, v1 = TAU * (j + 1) / tube;
                    quad(role, torusPoint(big, small, u0, v0), torusPoint(big, small, u1, v0),
                            torusPoint(big, small, u1, v1), torusPoint(big, small, u0, v1),
                            torusPoint(big, 0, (u0 + u1) / 2, 0));
                }
            }
            pop();
        }

        /** A low-poly tube between two local-space points. */
        void between(String role, float[] from, float[] to, float rf, float rt) {
            // from and to must differ, because a zero-length direction cannot be normalised into
            // an axis.
            Vector3f dir = new Vector3f(to[0] - from[0], to[1] - from[1], to[2] - from[2]);
            float len = dir.length();
            dir.normalize();
            push();
            // cyl is centred on its origin with height len, so the tube is placed at the midpoint
            // and turned so that +y lies along from→to.
            transform.translate((from[0] + to[0]) / 2, (from[1] + to[1]) / 2, (from[2] + to[2]) / 2);
            transform.rotate(new Quaternionf().rotationTo(new Vector3f(0, 1, 0), dir));
            cyl(i -> role, rf, rt, len, 8, 0, 0, 0, 0, 0, 0, TAU);
            pop();
        }

        /** A tapering tube through the points, roles spread along its segments, with ball joints at the knots and tip. */
        void horn(String[] roles, float[][] pts, float rf, float rt) {
            // pts needs at least two points to make a band, and roles must not be empty. Radii
            // step linearly from rf to rt across the bands.
            int bands = pts.length - 1;
            for (int b = 0; b < bands; b++) {
                float rFrom = rf + (rt - rf) * b / bands, rTo = rf + (rt - rf) * (b + 1) / bands;
                // Roles spread evenly over the bands. With 4 roles and 5 bands the indices are 0,
                // 0, 1, 2, 3.
                String role = roles[Math.min(roles.length - 1, b * roles.length / bands)];
                between(role, pts[b], pts[b + 1], rFrom, rTo);
                // A ball at each inner knot fills the gap where two straight tubes meet at an
                // angle. Its radius rFrom equals the previous band's end radius.
                if (b > 0) sphere(role, rFrom, pts[b][0], pts[b][1], pts[b][2], 1, 1, 1, true);
            }
            sphere(roles[roles.length - 1], rt, pts[bands][0], pts[bands][1], pts[bands][2], 1, 1, 1, true);
        }

        /**
         * A flat 5-point star in the local z=0 plane, one point towards +y:
         * fan from the centre, both faces and the side walls.
         */
        void star(String role, float rOuter, float thick, float tx, float ty, float tz) {
            push(); at(tx, ty, tz, 0, 0, 0);
            float[] c = point(0, 0, 0);
            float[][] ring = new float[10][];
            for (int i = 0; i < 10; i++) {
                // Starts at +y (PI/2) and steps 36° at a time. Even indices are the outer tips and
                // odd ones the inner notches at 0.45·rOuter.
                float ang = (float) Math.PI / 2 + i * (float) Math.PI / 5;
                float r = i % 2 == 1 ? rOuter * 0.45f : rOuter;
                ring[i] = new float[]{(float) Math.cos(ang) * r, (float) Math.sin(ang) * r};
            }
            for (int i = 0; i < 10; i++) {
                float[] a = ring[i], b = ring[(i + 1) % 10];
                // Back face, front face, then the side wall of each of the 10 edges. The centre
                // reference makes the faces point -z and +z and the walls point outward.
                quad(role, point(0, 0, -thick / 2), point(b[0], b[1], -thick / 2), point(a[0], a[1], -thick / 2), point(a[0], a[1], -thick / 2), c);
                quad(role, point(0, 0, thick / 2), point(a[0], a[1], thick / 2), point(b[0], b[1], thick / 2), point(b[0], b[1], thick / 2), c);
                quad(role, point(a[0], a[1], -thick / 2), point(b[0], b[1], -thick / 2), point(b[0], b[1], thick / 2), point(a[0], a[1], thick / 2), c);
            }
            pop();
        }

        static float[] point(float x, float y, float z) { return new float[]{x, y, z}; }

        static float[] spherePoint(float r, float theta, float phi) {
            // phi = 0 points along +z, the same as cyl, so sphere segments and cylinder segments
            // line up.
            return point(r * (float) Math.sin(theta) * HatModels.sin(phi), r * (float) Math.cos(theta),
                    r * (float) Math.sin(theta) * HatModels.cos(phi));
        }

        static float[] torusPoint(float big, float small, float u, float v) {
            // u goes around the local z axis in the x-y plane, and v goes around the tube. rx =
            // PI/2 in build lays the ring flat.
            float c = big + small * (float) Math.cos(v);
            return point(c * (float) Math.cos(u), c * (float) Math.sin(u), small * (float) Math.sin(v));
        }

        /**
         * Quads added with the same role keep it, and a repeated col call for a role keeps only
         * the last rgb.
         */
        Hat done() { return new Hat(List.copyOf(quads), Map.copyOf(colours), tiltX, tiltZ); }
    }

    /** Picks a sphere quad's role from its ring and segment. */
    interface RoleAt { String at(int row, int col); }

    private static float sin(float a) { return (float) Math.sin(a); }
    private static float cos(float a) { return (float) Math.cos(a); }

    /**
     * Catmull-Rom spline through {@code pts}: {@code perSegment} samples per span
     * (starting at each point), plus the last point.
     */
    static float[][] curve(float[][] pts, int perSegment) {
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < pts.length - 1; i++) {
            // Neighbours are clamped at both ends, so the first and last spans reuse their end
            // point as the missing control point.
            float[] p0 = pts[Math.max(0, i - 1)], p1 = pts[i], p2 = pts[i + 1], p3 = pts[Math.min(pts.length - 1, i + 2)];
            // Result length is (pts.length - 1) · perSegment + 1. The straws use 5 points and 5
            // samples, which gives 21 points and 20 tubes. At t = 0 each sample equals p1 exactly.
            for (int k = 0; k < perSegment; k++) {
                float t = k / (float) perSegment, t2 = t * t, t3 = t2 * t;
                float[] p = new float[3];
                for (int d = 0; d < 3; d++)
                    p[d] = 0.5f * ((2 * p1[d]) + (-p0[d] + p2[d]) * t
                            + (2 * p0[d] - 5 * p1[d] + 4 * p2[d] - p3[d]) * t2
                            + (-p0[d] + 3 * p1[d] - 3 * p2[d] + p3[d]) * t3);
                out.add(p);
            }
        }
        // The final point is the caller's own array, not a new one.
        out.add(pts[pts.length - 1]);
        return out.toArray(new float[0][]);
    }

    /** The shape definitions, one per hat id. */
    private static Hat build(String id) {
        HatBuilder b = new HatBuilder();
        float PI = (float) Math.PI, PI2 = PI / 2;
        switch (id) {
            case "top_hat" -> {
                b.col("main", 0x1d1e24).col("under", 0x101116).col("lid", 0x2c2e36)
                        .col("trim", 0xb0203a).col("gold", 0xffd23a).col("hole", 0x1d1e24);
                b.cyl("main", 6.2f, 6.2f, 0.7f, 28, 0, 8.55f, 0);     // brim: band + underside
                b.cyl("under", 6.25f, 6.25f, 0.2f, 28, 0, 8.12f, 0);
                b.cyl("main", 3.6f, 3.9f, 6.9f, 20, 0, 12.25f, 0);    // crown + lid
                b.cyl("lid", 3.95f, 3.95f, 0.35f, 20, 0, 15.75f, 0);
                b.cyl("trim", 3.66f, 3.72f, 1.4f, 20, 0, 9.65f, 0);   // ribbon band
                b.box("gold", 1.7f, 1.2f, 0.35f, 0, 9.65f, -3.8f);    // buckle + pin hole
                b.box("hole", 0.9f, 0.55f, 0.4f, 0, 9.65f, -3.83f);
                b.tiltZ = -0.07f;                                     // tilted jaunty (~4°)
            }
            case "halo" -> {
                b.col("glow", 0xffd23a).col("mote", 0xfff3c4);
                b.glow = true;
                b.motion = Motion.BOB;
                b.torus("glow", 4.3f, 0.55f, TAU, 32, 0, 12.6f, 0, PI2, 0, 0); // hangs high
                for (int i = 0; i < 3; i++) {                         // tiny glints on the rim
                    float m = i * TAU / 3;
                    b.box("mote", 0.5f, 0.5f, 0.5f, HatModels.cos(m) * 4.3f, 13.5f, HatModels.sin(m) * 4.3f, 0, m, 0);
                }
            }
            case "flat_cap" -> {
                b.col("main", 0x6b5a44).col("trim", 0x4a3d2e).col("stitch", 0x3a3024);
                b.push();                                             // crown, stretched slightly front to back
                b.transform.scale(1, 1, 1.06f);
                b.cyl("main", 4.8f, 4.75f, 1.6f, 20, 0, 8.8f, 0.2f);
                b.pop();
                b.cyl("main", 4.75f, 4.4f, 1.1f, 20, 0, 10.0f, 0.55f, 0.16f, 0);   // tilted, tapered top
                b.push();                                             // brim: squashed half-disc at the front
                b.transform.translate(0, 8.45f, -3.7f).rotateX(0.12f).scale(1, 1, 0.62f);
                b.cyl(i -> "trim", 4.5f, 4.5f, 0.45f, 20, 0, 0, 0, 0, 0, PI2, PI);
                b.pop();
                b.cyl("trim", 0.65f, 0.65f, 0.4f, 10, 0, 10.75f, 0.9f);   // off-centre button
                b.box("stitch", 7.6f, 0.1f, 0.18f, 0, 8.05f, -4.2f);  // brim stitching
            }
            case "beer_cap" -> {
                b.col("main", 0xeceef2).col("trim", 0xc8283c).col("metal", 0x9aa3b5)
                        .col("can", 0xb0203a).col("label", 0xffd23a).col("lid", 0xc9ced8)
                        .col("straw", 0xf0c060).col("badge", 0xffffff);
                b.sphere("main", 4.9f, 0, 7.7f, 0, 1, 0.86f, 1, false);   // dome
                b.cyl("trim", 5.1f, 5.05f, 0.9f, 24, 0, 8.0f, 0);     // band
                b.box("trim", 2.6f, 1.3f, 0.3f, 0, 10.2f, -4.2f, 0.62f, 0, 0);
                b.box("badge", 1.8f, 0.7f, 0.32f, 0, 10.2f, -4.22f, 0.62f, 0, 0);
                for (int side = -1; side <= 1; side += 2) { // one can on each side
                    float x = side * 5.75f;
                    b.box("metal", 1.0f, 3.4f, 0.6f, side * 4.95f, 10.4f, 0);   // clip
                    b.cyl("trim", 1.75f, 1.75f, 0.6f, 14, x, 9.1f, 0);    // holder rings
                    b.cyl("trim", 1.75f, 1.75f, 0.6f, 14, x, 11.9f, 0);
                    b.cyl("can", 1.5f, 1.5f, 3.8f, 16, x, 10.5f, 0);      // can
                    b.cyl("label", 1.52f, 1.52f, 0.25f, 16, x, 9.6f, 0);  // label bands
                    b.cyl("label", 1.52f, 1.52f, 0.25f, 16, x, 11.4f, 0);
                    b.cyl("lid", 1.32f, 1.32f, 0.25f, 16, x, 12.5f, 0);   // flat top
                    float[][] straw = curve(new float[][]{                // straw from the can down to the front
                            {x, 12.5f, 0}, {x * 0.95f, 14.3f, -0.6f}, {side * 4.0f, 13.8f, -3.6f},
                            {side * 2.6f, 8.6f, -5.6f}, {side * 0.9f, 2.7f, -4.7f}}, 5);
                    // Joins each pair of curve samples with a straight tube of the same radius, so
                    // the joints show no steps.
                    for (int i = 0; i < straw.length - 1; i++)
                        b.between("straw", straw[i], straw[i + 1], 0.3f, 0.3f);
                }
            }
            case "sports_cap" -> {
                b.col("main", 0x2a62c8).col("trim", 0xffffff).col("under", 0x2a6a3a)
                        .col("metal", 0xc9ced8).col("logo", 0xffffff).col("seam", 0x1f4a96);
                // On the 6-ring dome, segments 0, 3, 6, 9, 12 and 15 get seams, except on the
                // lowest ring (i = 5) and the closing disc.
                b.sphere((i, j) -> j % 3 == 0 && i < 5 ? "seam" : "main", 4.75f, 0, 7.5f, 0, 1, 0.8f, 1, false); // dome panels w/ seams
                b.sphere("trim", 0.6f, 0, 11.3f, 0, 1, 1, 1, true);   // button on the top
                b.push();
                b.transform.translate(0, 8.0f, -3.4f).rotateX(-0.1f).scale(1, 1, 0.95f);
                b.cyl(i -> "main", 4.6f, 4.6f, 0.4f, 20, 0, 0, 0, 0, 0, PI2, PI);   // brim
                b.cyl(i -> "under", 4.5f, 4.5f, 0.12f, 20, 0, -0.24f, 0, 0, 0, PI2, PI);
                b.pop();
                b.box("logo", 2.3f, 2.3f, 0.2f, 0, 9.7f, -3.98f, 0.58f, 0, 0);
                b.box("main", 0.5f, 1.4f, 0.22f, -0.3f, 9.7f, -4.06f, 0.58f, 0, 0);   // mark on the logo
                b.box("trim", 3.2f, 0.7f, 0.35f, 0, 8.1f, 4.72f);     // adjuster band at the back
                b.box("metal", 0.7f, 0.7f, 0.45f, 0, 8.1f, 4.78f);    // buckle
            }
            case "beanie" -> {
                b.col("main", 0xc8283c).col("main2", 0xe9ecf2).col("trim", 0xa81f30)
                        .col("trim2", 0x86182a).col("pom", 0xe9ecf2).col("tag", 0xffd23a);
                b.sphere((i, j) -> i % 2 == 0 ? "main" : "main2", 4.8f, 0, 7.4f, 0, 1, 1.08f, 1, false); // striped crown
                b.cyl(j -> j % 2 == 0 ? "trim" : "trim2", 4.95f, 4.95f, 2.3f, 28, 0, 8.45f, 0, 0, 0, 0, TAU); // ribbed cuff
                float py = 13.684001f;                                // pom centre, just above the crown
                b.sphere("pom", 1.7f, 0, py, 0, 1, 1, 1, true);
                for (int i = 0; i < 7; i++) { // fluff lumps around the pom
                    float a = i * TAU / 7;
                    b.sphere("pom", 0.75f, HatModels.cos(a) * 1.3f, py + HatModels.sin(i * 2.3f) * 0.8f, HatModels.sin(a) * 1.3f, 1, 1, 1, true);
                }
                b.box("tag", 1.4f, 0.9f, 0.2f, 2.3f, 8.3f, -4.98f);   // cuff tag
            }
            case "wizard" -> {
                b.col("main", 0x3a2a8a).col("trim", 0xffd23a).col("glow", 0xffd23a);
                b.cyl("main", 6.3f, 6.3f, 0.5f, 28, 0, 8.45f, 0);     // brim
                b.cyl("trim", 3.95f, 3.95f, 0.9f, 22, 0, 9.2f, 0);    // band
                float[][] tiers = {{3.85f, 3.2f, 3.2f, 0}, {3.2f, 2.4f, 3.0f, 0.16f},
                        {2.4f, 1.5f, 2.8f, 0.24f}, {1.5f, 0.45f, 2.6f, 0.36f}};
                b.push();
                // The transform is never popped inside the loop. Each tier's rotateX adds to the
                // earlier bends, and translate(h) moves the origin to its top, so the next tier
                // starts there.
                b.transform.translate(0, 9.6f, 0); // each tier starts on the last one's top and bends further
                for (int i = 0; i < tiers.length; i++) {
                    float rb = tiers[i][0], rt = tiers[i][1], h = tiers[i][2];
                    b.transform.rotateX(tiers[i][3]);
                    // The offset is h/2 because cyl is centred: the tier then starts on the
                    // current origin.
                    b.cyl("main", rb, rt, h, 18, 0, h / 2, 0);
                    if (i < 3) { // glowing stars on the front of the lower tiers
                        b.glow = true;
                        // z sits 0.12 in front of the tier's mean radius, and x is -1.1, 0 or 1.1,
                        // so the three stars are spread across the tiers.
                        b.star("glow", 0.75f, 0.15f, (i - 1) * 1.1f, h * 0.5f, -(rb + rt) / 2 - 0.12f);
                        b.glow = false;
                    }
                    b.transform.translate(0, h, 0);
                }
                b.glow = true;
                // This ball sits at the origin left after the last tier's translate, which is the
                // top of the final tier.
                b.sphere("glow", 0.55f, 0, 0, 0, 1, 1, 1, true); // glowing ball at the tip
                b.glow = false;
                b.pop();
                b.glow = true;                                        // glowing arc on the front of the band
                b.torus("glow", 0.7f, 0.22f, 4.08407f, 12, 1.9f, 10.9f, -3.65f, 0, 0, 0.8f);
                b.glow = false;
            }
            case "devil" -> {
                b.col("band", 0x16181d).col("main", 0xb0141c).col("mid", 0x7a0e14).col("trim", 0x3a0a0e);
                // No rotation is applied, so the half torus (u from 0 to PI) stands in the x-y
                // plane as an arch over the head, from +x to -x.
                b.torus("band", 4.35f, 0.38f, PI, 28, 0, 4.4f, 0.6f, 0, 0, 0); // band
                for (int side = -1; side <= 1; side += 2) {
                    b.horn(new String[]{"main", "main", "mid", "trim"}, new float[][]{ // curled horn
                            {2.7f * side, 8.0f, -0.3f}, {3.6f * side, 9.6f, -0.6f},
                            {4.5f * side, 11.1f, -1.0f}, {4.9f * side, 12.6f, -1.5f},
                            {4.6f * side, 13.9f, -2.0f}, {3.9f * side, 14.6f, -2.4f}}, 1.3f, 0.14f);
                }
            }
            case "cowboy" -> {
                b.col("main", 0x8a5a32).col("trim", 0x4e3420).col("metal", 0xc9ced8);
                b.box("main", 9.2f, 0.5f, 13.4f, 0, 8.4f, 0);               // wide brim
                b.box("main", 9.0f, 0.5f, 1.8f, 0, 8.22f, -7.3f, 0.2f, 0, 0);  // tipped front and back ends
                b.box("main", 9.0f, 0.5f, 1.8f, 0, 8.22f, 7.3f, -0.2f, 0, 0);
                for (int side = -1; side <= 1; side += 2) b.box("main", 2.8f, 0.5f, 12.4f, side * 5.95f, 8.97f, 0, 0, 0, side * 0.42f); // rolled edges curled up
                b.box("main", 6.4f, 4.0f, 7.4f, 0, 10.9f, 0.2f);      // crown
                b.box("main", 2.4f, 0.9f, 6.8f, -1.75f, 13.3f, 0.3f); // ridges on top of the crown
                b.box("main", 2.4f, 0.9f, 6.8f, 1.75f, 13.3f, 0.3f);
                b.box("trim", 1.1f, 1.8f, 0.9f, -1.4f, 12.2f, -3.25f); // dark pinch marks at the front
                b.box("trim", 1.1f, 1.8f, 0.9f, 1.4f, 12.2f, -3.25f);
                b.box("trim", 6.6f, 1.0f, 7.6f, 0, 9.4f, 0.2f);       // leather hat-band
                b.cyl("metal", 0.75f, 0.75f, 0.3f, 12, 0, 9.4f, -3.6f, PI2, 0); // buckle on the band
            }
            case "viking" -> {
                b.col("main", 0x8a909c).col("trim", 0xb07a3a).col("rivet", 0xe0b070).col("horn", 0xefe6cc)
                        .col("tip", 0xc9b88a);
                b.sphere("main", 4.75f, 0, 7.6f, 0, 1, 0.92f, 1, false); // dome
                b.cyl("trim", 4.9f, 4.9f, 1.3f, 24, 0, 8.3f, 0);      // studded rim band
                for (int i = 0; i < 12; i++) {
                    float a = i * TAU / 12;
                    b.sphere("rivet", 0.32f, HatModels.sin(a) * 4.98f, 8.3f, HatModels.cos(a) * 4.98f, 1, 1, 1, true);
                }
                b.torus("trim", 4.55f, 0.42f, PI, 24, 0, 7.6f, 0, 0, PI2, 0); // crest from front to back
                b.box("trim", 1.1f, 3.4f, 0.5f, 0, 6.9f, -4.95f);     // nose guard
                for (int side = -1; side <= 1; side += 2) {
                    b.cyl("trim", 1.3f, 1.3f, 0.8f, 12, side * 4.95f, 9.6f, 0, 0, PI2); // mount boss
                    b.horn(new String[]{"horn", "horn", "horn", "tip"}, new float[][]{  // horn
                            {4.9f * side, 9.6f, 0}, {6.1f * side, 10.2f, -0.3f},
                            {7.1f * side, 11.4f, -0.6f}, {7.6f * side, 13.0f, -0.9f},
                            {7.4f * side, 14.6f, -1.2f}, {6.8f * side, 15.6f, -1.4f}}, 1.15f, 0.15f);
                }
            }
            case "party" -> {
                b.col("main", 0xf27bbd).col("main2", 0x4aa3f0).col("ruffle", 0xffd23a).col("pom", 0xffd23a);
                b.cyl(j -> j % 2 == 0 ? "main" : "main2", 3.1f, 0.12f, 7.6f, 20, 0, 11.95f, 0, 0, 0, 0, TAU); // striped cone
                b.torus("ruffle", 3.15f, 0.42f, TAU, 20, 0, 8.25f, 0, PI2, 0, 0); // puffed ruffle
                b.sphere("pom", 1.15f, 0, 15.9f, 0, 1, 1, 1, true); // top pompom
                b.tiltZ = -0.22f; // the whole hat leans (~13°)
            }
            case "chef" -> {
                b.col("main", 0xf4f4f6).col("main2", 0xe2e3e8);
                b.cyl(j -> j % 3 == 0 ? "main2" : "main", 4.2f, 4.25f, 2.8f, 24, 0, 9.45f, 0, 0, 0, 0, TAU); // pleated band
                b.sphere("main", 3.3f, 0, 13.3f, 0, 1, 0.85f, 1, true); // big central bun
                for (int i = 0; i < 5; i++) { // smaller satellite lobes
                    float a = i * TAU / 5 + 0.3f;
                    b.sphere("main", 2.4f, HatModels.cos(a) * 1.9f, 12.6f, HatModels.sin(a) * 1.9f, 1, 0.85f, 1, true);
                }
            }
            case "propeller" -> {
                b.col("main", 0xc8283c).col("q2", 0xffd23a).col("q3", 0x2a62c8).col("q4", 0x2fa860)
                        .col("trim", 0xffd23a).col("metal", 0xc9ced8).col("hub", 0xc8283c).col("blade", 0x2a62c8);
                String[] quads = {"main", "q2", "q3", "q4"};
                // 16 segments split into pairs, so the four colours repeat twice around the dome:
                // segments 0–1 main, 2–3 q2, 4–5 q3, 6–7 q4, then main again.
                b.sphere((i, j) -> quads[(j / 2) % 4], 4.8f, 0, 7.5f, 0, 1, 0.95f, 1, false); // four colours in panels
                b.cyl("trim", 4.95f, 4.95f, 0.9f, 24, 0, 8.0f, 0);    // rim band
                b.cyl("metal", 0.28f, 0.28f, 1.8f, 8, 0, 12.9f, 0);   // metal shaft
                b.sphere("hub", 0.6f, 0, 13.8f, 0, 1, 1, 1, true);    // hub knob
                b.motion = Motion.SPIN;
                // pivotY matches the hub and blade height (13.8), so the blades turn in their own
                // plane. motion goes back to NONE afterwards so later parts stay static.
                b.pivotY = 13.8f;
                for (int side = -1; side <= 1; side += 2)             // two long blades
                    b.box("blade", 4.4f, 0.16f, 1.2f, side * 2.5f, 13.8f, 0, side * 0.3f, 0, 0);
                b.motion = Motion.NONE;
            }
            default -> { /* no shape: an empty hat */ }
        }
        return b.done();
    }
}
