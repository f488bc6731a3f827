/*
 * Emits textured, tinted and lit quads into three vertex consumers obtained from a
 * MultiBufferSource: one solid, one emissive and one called skin, all built on the same atlas
 * location. The public shape methods (boxes, bar polygons, sockets, glowing lines and rings, and a
 * shaded sphere with a spinning shell) break their shapes into quads. Those quads pass through
 * skinned, box or glow, which take UVs from tu and tv, and every vertex is written by vertex().
 * The consumers and the two sprites are fixed at construction, while the PoseStack comes from the
 * caller and its current matrices are read at each call. Methods that push the pose also pop it,
 * and the static helpers scale, onPolygon and edges only compute values.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * An instance is bound to one MultiBufferSource, so a renderer makes a new MeshDraw for each
 * buffer source it is handed.
 */
public class MeshDraw {

    /**
     * Resolved once in the constructor through the block atlas into the atlas sprite that tu and
     * tv map into.
     */
    private static final ResourceLocation ATLAS =
            new ResourceLocation("bsp_core", "block/machine_atlas");

    /** Sixteen-pixel cell offsets in the machine atlas, each with a base tint. */
    public enum Mat {
        /**
         * ox and oy are pixel offsets, so each cell starts a multiple of sixteen pixels into the
         * sprite.
         */
        HULL(0, 0, 0xFFFFFF),
        HULL2(16, 0, 0xFFFFFF),
        PANEL(32, 0, 0xFFFFFF),
        MID(48, 0, 0xFFFFFF),
        TRIM(0, 16, 0xFFFFFF),
        STEEL(0, 32, 0xFFFFFF),
        GOLD(0, 48, 0xFFFFFF),
        /**
         * GOLD, COPPER, BRASS and COPPER_HOT share the cell at (0, 48) and differ only in tint.
         */
        COPPER(0, 48, 0xCEA0B0),
        BRASS(0, 48, 0xCEBEC8),
        COPPER_HOT(0, 48, 0xFFC8C0);

        /**
         * Read by tu and tv for the cell and by quad and box as the colour that wear scales.
         */
        final int ox, oy, tint;
        Mat(int ox, int oy, int tint) { this.ox = ox; this.oy = oy; this.tint = tint; }
    }

    /**
     * Three consumers, all from the same atlas location; emissive and skin differ only in the
     * boolean passed to the render type.
     */
    private final VertexConsumer solid, emissive;
    /**
     * Protected so that subclasses can hand it to skinned.
     */
    protected final VertexConsumer skin;
    /**
     * atlas supplies the machine cells; plasma supplies the shell texture used by blackHole.
     */
    private final TextureAtlasSprite atlas, plasma;

    public MeshDraw(MultiBufferSource buffers) {
        this.solid = buffers.m_6299_(RenderType.m_110452_(InventoryMenu.f_39692_));
        this.emissive = buffers.m_6299_(RenderType.m_110460_(InventoryMenu.f_39692_, false));
        this.skin = buffers.m_6299_(RenderType.m_110460_(InventoryMenu.f_39692_, true));
        this.atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(ATLAS);
        // The plasma sprite is fetched once here, so the same sprite serves every later blackHole
        // call.
        this.plasma = PlasmaRender.sprite();
    }

    /** A copy of {@code rgb} scaled by a factor, clamped per channel. */
    public static int scale(int rgb, float k) {
        // Each channel is pulled out, scaled and capped at 255. For example, 0x808080 scaled by
        // 1.5 gives 192 per channel, or 0xC0C0C0, and scaling by 2.5 caps each channel at 255.
        int r = Math.min(255, Math.round(((rgb >> 16) & 255) * k));
        int g = Math.min(255, Math.round(((rgb >> 8) & 255) * k));
        int b = Math.min(255, Math.round((rgb & 255) * k));
        // The top byte is left at zero, so any alpha in rgb is dropped; callers pass alpha
        // separately to vertex.
        return (r << 16) | (g << 8) | b;
    }

    /**
     * A weathering factor from a hash of a position, so the shade varies
     * across a surface.
     */
    private static float wear(float x, float y, float z) {
        // The position is folded into a single value h by the two Mth calls; the same point always
        // gives the same h.
        float h = Mth.m_14187_(Mth.m_14031_(x * 127.1f + y * 311.7f + z * 74.7f) * 43758.5453f);
        // If h is above 0.86 the base drops to 0.86, otherwise it is 0.94, and 0.12h is added. So
        // h = 0.5 gives 1.0, while h = 0.9 gives 0.968.
        return (h > 0.86f ? 0.86f : 0.94f) + h * 0.12f;
    }

    private void vertex(VertexConsumer vc, Matrix4f m, Matrix3f nm, float x, float y, float z,
                        int rgb, int alpha, float u, float v, int light, float nx, float ny, float nz) {
        // The buffers are told apart by reference, so the overlay branch is taken only for the
        // exact consumer held in solid.
        if (vc == solid) {
            // Only the solid buffer takes an overlay term.
            vc.m_252986_(m, x, y, z)
                    .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha)
                    .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                    .m_252939_(nm, nx, ny, nz).m_5752_();
            return;
        }
        // The emissive and skin buffers get the same colour, UV, light and normal, but no overlay.
        vc.m_252986_(m, x, y, z)
                .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha)
                .m_7421_(u, v).m_85969_(light).m_252939_(nm, nx, ny, nz).m_5752_();
    }

    /** An atlas coordinate within a material's cell. */
    private float tu(Mat mat, float fx) {
        // The cell offset is divided by 4 and the clamped fraction times 4 is added. For PANEL (ox
        // 32), fx = 0.5 gives 8 + 2 = 10; a fraction outside 0 to 1 stays on the cell's edge.
        return atlas.m_118367_(mat.ox / 4f + 4f * Mth.m_14036_(fx, 0f, 1f));
    }
    /**
     * Same mapping as tu but on the vertical offset, so TRIM (oy 16) with fy = 1 gives 4 + 4 = 8.
     */
    private float tv(Mat mat, float fy) {
        return atlas.m_118393_(mat.oy / 4f + 4f * Mth.m_14036_(fy, 0f, 1f));
    }

    /** The unit face normal of a, b, d; straight up when degenerate. */
    private static float[] normal(float[] a, float[] b, float[] d) {
        // The edges run from a to b and from a to d; c never enters, so the normal follows the
        // corner triangle a, b, d.
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = d[0] - a[0], vy = d[1] - a[1], vz = d[2] - a[2];
        // Cross product u × v. With a = origin, b = (0,1,0) and d = (1,0,0) it gives (0, 0, -1).
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A length of 1e-6 or less means coincident or collinear corners, which would divide by
        // near zero.
        return len > 1e-6f ? new float[]{nx / len, ny / len, nz / len} : new float[]{0, 1, 0};
    }

    public void quad(PoseStack pose, float[] a, float[] b, float[] c, float[] d, Mat mat, int light) {
        // a + c is twice the quad's centre, so the weathering shade is keyed to the centre rather
        // than to a single corner.
        int tint = scale(mat.tint, wear(a[0] + c[0], a[1] + c[1], a[2] + c[2]));
        skinned(solid, pose, a, b, c, d, mat, tint, 255, light);
    }

    /**
     * Corner UVs are fixed: a gets (u0, v0), b (u0, v1), c (u1, v1) and d (u1, v0), so the whole
     * material cell is stretched over the quad.
     */
    protected void skinned(VertexConsumer vc, PoseStack pose, float[] a, float[] b, float[] c, float[] d,
                         Mat mat, int tint, int alpha, int light) {
        // The pose's current matrices are read here, so any translate or rotate the caller applied
        // beforehand moves the quad.
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        float[] n = normal(a, b, d);
        // All four UVs come from the same cell, so every skinned quad shows one full cell whatever
        // its size.
        float u0 = tu(mat, 0), u1 = tu(mat, 1), v0 = tv(mat, 0), v1 = tv(mat, 1);
        // Both windings: a one-sided quad vanishes when viewed the other way.
        vertex(vc, m, nm, a[0], a[1], a[2], tint, alpha, u0, v0, light, n[0], n[1], n[2]);
        vertex(vc, m, nm, b[0], b[1], b[2], tint, alpha, u0, v1, light, n[0], n[1], n[2]);
        vertex(vc, m, nm, c[0], c[1], c[2], tint, alpha, u1, v1, light, n[0], n[1], n[2]);
        vertex(vc, m, nm, d[0], d[1], d[2], tint, alpha, u1, v0, light, n[0], n[1], n[2]);
        vertex(vc, m, nm, d[0], d[1], d[2], tint, alpha, u1, v0, light, -n[0], -n[1], -n[2]);
        vertex(vc, m, nm, c[0], c[1], c[2], tint, alpha, u1, v1, light, -n[0], -n[1], -n[2]);
        vertex(vc, m, nm, b[0], b[1], b[2], tint, alpha, u0, v1, light, -n[0], -n[1], -n[2]);
        vertex(vc, m, nm, a[0], a[1], a[2], tint, alpha, u0, v0, light, -n[0], -n[1], -n[2]);
    }

    /** A double-sided emissive quad at full brightness. */
    public void glowQuad(PoseStack pose, float[] a, float[] b, float[] c, float[] d, int rgb, int alpha) {
        // Light 0xF000F0 is passed to every vertex. With the 1.2 boost, a channel of 200 becomes
        // 240 and anything above 212 caps at 255.
        skinned(emissive, pose, a, b, c, d, Mat.PANEL, scale(rgb, 1.2f), alpha, 0xF000F0);
    }

    /**
     * An axis-aligned box, each face split into cells of at most half a block
     * so the weathering tint varies across it.
     */
    public void box(PoseStack pose, float x0, float y0, float z0,
                    float x1, float y1, float z1, Mat mat, int light) {
        // Unlike skinned, each face is emitted with one winding only, facing along the listed
        // normal.
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        // Per face: origin, first axis, second axis, extents along them, normal.
        float[][] faces = {
            {x0, y0, z0, 0, 1, 0, 1, 0, 0, y1 - y0, x1 - x0, 0, 0, -1},
            {x1, y0, z1, 0, 1, 0, -1, 0, 0, y1 - y0, x1 - x0, 0, 0, 1},
            {x0, y0, z1, 0, 1, 0, 0, 0, -1, y1 - y0, z1 - z0, -1, 0, 0},
            {x1, y0, z0, 0, 1, 0, 0, 0, 1, y1 - y0, z1 - z0, 1, 0, 0},
            {x0, y1, z0, 0, 0, 1, 1, 0, 0, z1 - z0, x1 - x0, 0, 1, 0},
            {x0, y0, z1, 0, 0, -1, 1, 0, 0, z1 - z0, x1 - x0, 0, -1, 0},
        };
        for (float[] f : faces) {
            // Each count is at least one, so a zero-thickness extent still yields one row or
            // column.
            int rows = Math.max(1, Mth.m_14167_(f[9] / 0.5f));
            int cols = Math.max(1, Mth.m_14167_(f[10] / 0.5f));
            for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) {
                // The cell bounds are even fractions of the extent; with an extent of 1.2 and 3
                // rows, row 1 runs from a0 = 0.4 to a1 = 0.8.
                float a0 = f[9] * r / rows;
                float a1 = f[9] * (r + 1) / rows;
                float b0 = f[10] * c / cols;
                float b1 = f[10] * (c + 1) / cols;
                // Each corner is origin + first axis × its a offset + second axis × its b offset,
                // indices 0–8 of the face row.
                float[] p00 = {f[0] + f[3] * a0 + f[6] * b0, f[1] + f[4] * a0 + f[7] * b0, f[2] + f[5] * a0 + f[8] * b0};
                float[] p10 = {f[0] + f[3] * a1 + f[6] * b0, f[1] + f[4] * a1 + f[7] * b0, f[2] + f[5] * a1 + f[8] * b0};
                float[] p11 = {f[0] + f[3] * a1 + f[6] * b1, f[1] + f[4] * a1 + f[7] * b1, f[2] + f[5] * a1 + f[8] * b1};
                float[] p01 = {f[0] + f[3] * a0 + f[6] * b1, f[1] + f[4] * a0 + f[7] * b1, f[2] + f[5] * a0 + f[8] * b1};
                // Tint is recomputed per cell from the cell's corner sum, which is what lets
                // shading vary across a large face.
                int tint = scale(mat.tint, wear(p00[0] + p11[0], p00[1] + p11[1], p00[2] + p11[2]));
                // Each cell gets the full material cell, so the texture repeats once per cell
                // rather than once per face.
                float u0 = tu(mat, 0), u1 = tu(mat, 1), v0 = tv(mat, 0), v1 = tv(mat, 1);
                vertex(solid, m, nm, p00[0], p00[1], p00[2], tint, 255, u0, v0, light, f[11], f[12], f[13]);
                vertex(solid, m, nm, p10[0], p10[1], p10[2], tint, 255, u0, v1, light, f[11], f[12], f[13]);
                vertex(solid, m, nm, p11[0], p11[1], p11[2], tint, 255, u1, v1, light, f[11], f[12], f[13]);
                vertex(solid, m, nm, p01[0], p01[1], p01[2], tint, 255, u1, v0, light, f[11], f[12], f[13]);
            }
        }
    }

    /**
     * A regular n-gon of bars around the z axis, each bar at distance
     * {@code a} from the centre, rotated by {@code offset}.
     */
    public void polygon(PoseStack pose, int n, float a, float thick,
                        float depth, float offset, Mat mat, int light) {
        // 2a·tan(π/n) is the side length of a regular n-gon with apothem a. For n = 4, a = 1 and
        // thick = 0.1 this is 2 + 0.08 = 2.08, and the extra 0.8·thick lets neighbouring bars
        // overlap at the corners.
        float len = (float) (2f * a * Math.tan(Math.PI / n)) + thick * 0.8f;
        for (int i = 0; i < n; i++) {
            // Pushing and popping around each bar keeps the rotations from adding up from one bar
            // to the next.
            pose.m_85836_();
            pose.m_252781_(Axis.f_252403_.m_252961_((float) (i * 2 * Math.PI / n + offset)));
            // In the rotated frame each bar is centred at x = a, thick along x, len along y and
            // depth along z.
            centred(pose, a, 0f, 0f, thick, len, depth, mat, light);
            pose.m_85849_();
        }
    }

    /**
     * The point at angle {@code th} on the outline of a regular n-gon with
     * apothem {@code a}, rotated by {@code offset}.
     */
    public static float[] onPolygon(int n, float a, float th, float offset) {
        // k is the angle spanned by one side.
        double k = 2 * Math.PI / n;
        // Java's % keeps the sign of its left operand, so adding k and taking % k again gives a
        // value in [0, k). Subtracting k/2 then centres it, so local is 0 at offset + k/2 plus any
        // multiple of k.
        double local = ((th - offset) % k + k) % k - k / 2.0;
        // Dividing the apothem by the cosine of the angle from that centre reaches the side. For n
        // = 4, a = 1, offset = 0 and th = 0, local is -π/4 and r = √2, giving the point (√2, 0).
        double r = a / Math.cos(local);
        return new float[]{(float) (Math.cos(th) * r), (float) (Math.sin(th) * r)};
    }

    public void centred(PoseStack pose, float x, float y, float z, float w, float h, float d,
                        Mat mat, int light) {
        // Half of each size is taken off and added to the centre; a centre of (1, 0, 0) with sizes
        // 0.2, 2, 1 gives the box from (0.9, -1, -0.5) to (1.1, 1, 0.5).
        box(pose, x - w / 2, y - h / 2, z - d / 2, x + w / 2, y + h / 2, z + d / 2, mat, light);
    }

    public void glowCentred(PoseStack pose, float x, float y, float z, float w, float h, float d,
                            int rgb, float brightness) {
        // Same halving as centred, but the box is drawn through glow instead of box.
        glow(pose, x - w / 2, y - h / 2, z - d / 2, x + w / 2, y + h / 2, z + d / 2, rgb, brightness);
    }

    // ---- Phenomena --------------------------------------------------------

    /** Point on a sphere of radius r at latitude phi in [-pi/2, pi/2] and azimuth theta. */
    private static float[] sp(float r, double phi, double theta) {
        // phi = -π/2 lands on (0, -r, 0) and phi = π/2 on (0, r, 0) for any theta.
        return new float[]{
                (float) (r * Math.cos(phi) * Math.cos(theta)),
                (float) (r * Math.sin(phi)),
                (float) (r * Math.cos(phi) * Math.sin(theta))};
    }

    /**
     * A black sphere whose rim brightens where it is seen edge-on, wrapped in
     * a slightly larger rotating plasma shell.
     */
    public void blackHole(PoseStack pose, float r, Vec3 toCamera,
                          float heat, float t) {
        // 10 latitude bands times 16 longitude slices gives 160 quads per surface, for both the
        // sphere and the shell.
        int lat = 10, lon = 16;
        // When the check on toCamera is below 1e-6, the fixed direction (0, 0, -1) is used instead
        // of the normalised vector.
        Vec3 eye = toCamera.m_82556_() < 1e-6
                ? new Vec3(0, 0, -1) : toCamera.m_82541_();
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        // Every sphere vertex samples the single centre texel of the PANEL cell, so colour comes
        // from the vertex colour alone.
        float uc = tu(Mat.PANEL, 0.5f), vc = tv(Mat.PANEL, 0.5f);
        for (int i = 0; i < lat; i++) {
            // Bands run from the bottom pole to the top one, and each quad's corners are emitted
            // in the order (phi0,t0), (phi1,t0), (phi1,t1), (phi0,t1), in one winding only.
            double phi0 = Math.PI * i / lat - Math.PI / 2;
            double phi1 = Math.PI * (i + 1) / lat - Math.PI / 2;
            for (int j = 0; j < lon; j++) {
                double t0 = 2 * Math.PI * j / lon;
                double t1 = 2 * Math.PI * (j + 1) / lon;
                float[][] c = {sp(r, phi0, t0), sp(r, phi1, t0), sp(r, phi1, t1), sp(r, phi0, t1)};
                for (float[] p : c) {
                    double nx = p[0] / r, ny = p[1] / r, nz = p[2] / r;
                    // The absolute value makes the far side shade the same as the near side.
                    double facing = Math.abs(nx * eye.f_82479_ + ny * eye.f_82480_ + nz * eye.f_82481_);
                    // The cube keeps the centre dark; at facing 0.5, rim = 0.125 and 1.4 × rim =
                    // 0.175, while at the silhouette (facing 0) it reaches 1 and the colour is
                    // 0x3A1E8C.
                    float rim = (float) Math.pow(1 - facing, 3);
                    // Colour depends on the viewing angle: black facing the
                    // camera, brighter towards the silhouette.
                    int colour = lerp(0x000000, 0x3A1E8C, Math.min(1f, rim * 1.4f));
                    // The ninth power confines this tint to a thin band: facing 0.5 gives about
                    // 0.002, facing 0 gives 1.
                    float grazing = (float) Math.pow(1 - facing, 9);
                    // At the silhouette, heat 0 moves halfway to 0x4FB8FF and heat 1 moves all the
                    // way.
                    colour = lerp(colour, 0x4FB8FF, grazing * (0.5f + 0.5f * heat));
                    vertex(emissive, m, nm, p[0], p[1], p[2], colour, 255, uc, vc, 0xF000F0,
                            (float) nx, (float) ny, (float) nz);
                }
            }
        }

        // The plasma shell, slightly larger and spinning with time.
        pose.m_85836_();
        // m and nm are re-read after these rotations; the values captured before them would draw
        // the shell without the spin.
        pose.m_252781_(Axis.f_252436_.m_252961_(t * 0.6f));
        pose.m_252781_(Axis.f_252403_.m_252961_(0.5f));
        m = pose.m_85850_().m_252922_();
        nm = pose.m_85850_().m_252943_();
        // Hotter: a brighter colour and higher opacity.
        int skinColour = heat > 0.5f ? 0x9A7CFF : 0x5A3FB0;
        // heat 0 gives alpha 70, 0.5 gives 115 and 1 gives 160.
        int alpha = Math.round(70 + 90 * heat);
        // A 7% larger radius keeps the shell outside the sphere's surface.
        float rs = r * 1.07f;
        for (int i = 0; i < lat; i++) {
            double phi0 = Math.PI * i / lat - Math.PI / 2;
            double phi1 = Math.PI * (i + 1) / lat - Math.PI / 2;
            for (int j = 0; j < lon; j++) {
                double t0 = 2 * Math.PI * j / lon;
                double t1 = 2 * Math.PI * (j + 1) / lon;
                float[][] c = {sp(rs, phi0, t0), sp(rs, phi1, t0), sp(rs, phi1, t1), sp(rs, phi0, t1)};
                // The plasma sprite is sampled from 0 to 16 around the longitudes and likewise
                // from 0 to 16 over the latitudes, in step with the quad's corner order.
                float[] us = {plasma.m_118367_(16f * j / lon), plasma.m_118367_(16f * j / lon),
                        plasma.m_118367_(16f * (j + 1) / lon), plasma.m_118367_(16f * (j + 1) / lon)};
                float[] vs = {plasma.m_118393_(16f * i / lat), plasma.m_118393_(16f * (i + 1) / lat),
                        plasma.m_118393_(16f * (i + 1) / lat), plasma.m_118393_(16f * i / lat)};
                for (int k = 0; k < 4; k++) {
                    float[] p = c[k];
                    vertex(skin, m, nm, p[0], p[1], p[2], skinColour,
                            alpha, us[k], vs[k], 0xF000F0, p[0] / rs, p[1] / rs, p[2] / rs);
                }
            }
        }
        // Matches the push above, so the caller's pose comes back without the shell's rotations.
        pose.m_85849_();
    }

    /**
     * Blends each channel on its own and returns a colour with zero alpha bits, like scale.
     */
    private static int lerp(int a, int b, float k) {
        k = Mth.m_14036_(k, 0f, 1f);
        // Example: lerp(0x000000, 0x3A1E8C, 0.5) gives channels 29, 15 and 70, or 0x1D0F46.
        int r = java.lang.Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * k);
        int g = java.lang.Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * k);
        int bl = java.lang.Math.round((a & 255) + ((b & 255) - (a & 255)) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /** A flat emissive ring in the xy plane, built from quad segments. */
    public void glowAnnulus(PoseStack pose, float r0, float r1, int segments, int rgb) {
        // Each segment spans 2π/segments; segment i runs from angle t0 to t1 and its last edge
        // meets the next segment's first.
        for (int i = 0; i < segments; i++) {
            double t0 = 2 * Math.PI * i / segments;
            double t1 = 2 * Math.PI * (i + 1) / segments;
            // Corners go inner, outer, outer, inner, so glowQuad's double winding shows the ring
            // from both faces of the xy plane.
            glowQuad(pose,
                    new float[]{(float) (r0 * Math.cos(t0)), (float) (r0 * Math.sin(t0)), 0},
                    new float[]{(float) (r1 * Math.cos(t0)), (float) (r1 * Math.sin(t0)), 0},
                    new float[]{(float) (r1 * Math.cos(t1)), (float) (r1 * Math.sin(t1)), 0},
                    new float[]{(float) (r0 * Math.cos(t1)), (float) (r0 * Math.sin(t1)), 0},
                    rgb, 255);
        }
    }

    /** A line of width {@code t} between two points, drawn as two crossed emissive quads. */
    public void glowLine(PoseStack pose, float[] p, float[] q, float t, int rgb) {
        float dx = q[0] - p[0], dy = q[1] - p[1], dz = q[2] - p[2];
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero length would make every perpendicular zero, so nothing is drawn.
        if (len < 1e-5f) return;
        // Two perpendiculars: cross the direction with an axis not along it,
        // then cross the direction with that result.
        float ax = Math.abs(dx) < 0.9f * len ? 1 : 0;
        float ay = ax == 0 ? 1 : 0;
        // c = d × (ax, ay, 0), written out with the zero component dropped.
        float cx = -dz * ay, cy = dz * ax, cz = dx * ay - dy * ax;
        float cl = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        // c is rescaled to half the width, so the first quad is t wide.
        cx = cx / cl * t / 2;
        cy = cy / cl * t / 2;
        cz = cz / cl * t / 2;
        // e = d × c / |d| is perpendicular to both, and its length is also t/2, giving the second
        // quad the same width.
        float ex = (dy * cz - dz * cy) / len;
        float ey = (dz * cx - dx * cz) / len;
        float ez = (dx * cy - dy * cx) / len;
        // The two quads cross along the line, so it keeps a visible width from more viewing
        // angles.
        glowQuad(pose, new float[]{p[0] - cx, p[1] - cy, p[2] - cz},
                new float[]{p[0] + cx, p[1] + cy, p[2] + cz},
                new float[]{q[0] + cx, q[1] + cy, q[2] + cz},
                new float[]{q[0] - cx, q[1] - cy, q[2] - cz}, rgb, 255);
        glowQuad(pose, new float[]{p[0] - ex, p[1] - ey, p[2] - ez},
                new float[]{p[0] + ex, p[1] + ey, p[2] + ez},
                new float[]{q[0] + ex, q[1] + ey, q[2] + ez},
                new float[]{q[0] - ex, q[1] - ey, q[2] - ez}, rgb, 255);
    }

    /**
     * The edges of a regular dodecahedron or icosahedron scaled onto the unit
     * sphere, found as the vertex pairs separated by exactly the edge length.
     * {@code dodecahedron} picks which of the two.
     */
    public static List<float[][]> edges(boolean dodecahedron) {
        List<float[]> v = new ArrayList<>();
        // phi is the golden ratio, which appears in both solids' vertex coordinates.
        double phi = (1 + Math.sqrt(5)) / 2;
        if (dodecahedron) {
            // The 8 cube corners plus 12 golden-ratio points give the dodecahedron's 20 vertices;
            // the icosahedron branch adds 12.
            for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2)
                    for (int sz = -1; sz <= 1; sz += 2) v.add(new float[]{sx, sy, sz});
            for (int s1 = -1; s1 <= 1; s1 += 2) for (int s2 = -1; s2 <= 1; s2 += 2) {
                v.add(new float[]{0, (float) (s1 / phi), (float) (s2 * phi)});
                v.add(new float[]{(float) (s1 / phi), (float) (s2 * phi), 0});
                v.add(new float[]{(float) (s1 * phi), 0, (float) (s2 / phi)});
            }
        } else {
            for (int s1 = -1; s1 <= 1; s1 += 2) for (int s2 = -1; s2 <= 1; s2 += 2) {
                v.add(new float[]{0, s1, (float) (s2 * phi)});
                v.add(new float[]{s1, (float) (s2 * phi), 0});
                v.add(new float[]{(float) (s1 * phi), 0, s2});
            }
        }
        // The edge lengths for these coordinates: 2/phi for the dodecahedron and 2 for the
        // icosahedron.
        double edge = dodecahedron ? 2 / phi : 2.0;
        // The circumradius: √3 for the cube corners, √(1 + phi²) for the icosahedron points;
        // scaling by its inverse puts every vertex on the unit sphere.
        double circ = dodecahedron ? Math.sqrt(3) : Math.sqrt(1 + phi * phi);
        List<float[][]> out = new ArrayList<>();
        // Since j starts above i, each vertex pair is tested once, so no edge is returned twice.
        for (int i = 0; i < v.size(); i++) for (int j = i + 1; j < v.size(); j++) {
            float[] a = v.get(i), b = v.get(j);
            double d = Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1])
                    + (a[2] - b[2]) * (a[2] - b[2]));
            // The 1e-3 tolerance absorbs float rounding of the coordinates; longer diagonals fall
            // outside it and are skipped.
            if (Math.abs(d - edge) < 1e-3) {
                float k = (float) (1 / circ);
                out.add(new float[][]{{a[0] * k, a[1] * k, a[2] * k}, {b[0] * k, b[1] * k, b[2] * k}});
            }
        }
        return out;
    }

    public void glow(PoseStack pose, float x0, float y0, float z0, float x1, float y1, float z1,
                     int rgb, float brightness) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        // Brightness and the fixed 1.2 multiply before clamping, so brightness 0.5 with rgb
        // channel 200 yields 120.
        int c = scale(rgb, brightness * 1.2f);
        // Sample only the middle of the panel cell.
        float u0 = tu(Mat.PANEL, 0.2f), u1 = tu(Mat.PANEL, 0.8f);
        float v0 = tv(Mat.PANEL, 0.2f), v1 = tv(Mat.PANEL, 0.8f);
        // The UV order matches the corner order in each faces() row: (u0,v0), (u0,v1), (u1,v1),
        // (u1,v0).
        float[] us = {u0, u0, u1, u1}, vs = {v0, v1, v1, v0};
        // Each row holds corners at indices 0–11 and the normal at 12–14; faces are emitted
        // one-sided and unsubdivided.
        for (float[] q : faces(x0, y0, z0, x1, y1, z1)) for (int k = 0; k < 4; k++)
            vertex(emissive, m, nm, q[k * 3], q[k * 3 + 1], q[k * 3 + 2], c, 255,
                    us[k], vs[k], 0xF000F0, q[12], q[13], q[14]);
    }

    /** The six faces of a box, each as its four corners (x, y, z in turn) and its outward normal. */
    static float[][] faces(float x0, float y0, float z0, float x1, float y1, float z1) {
        // The corners of each face run around its edge, so consumers can use them as one quad in
        // order.
        return new float[][] {
            {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1},
            {x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1},
            {x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0},
            {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0},
            {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0},
            {x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0},
        };
    }

    /**
     * A square socket facing along the given axis and sign: a trim frame, a
     * recessed hull backing plate and a glowing centre.
     */
    public void socket(PoseStack pose, float cx, float cy, float cz, int axis, int sign,
                       float size, int glowRgb, float brightness, int light) {
        // The pose is pushed, translated to the centre and turned so that local +z points along
        // the requested direction; it is popped before returning.
        pose.m_85836_();
        pose.m_252880_(cx, cy, cz);
        // Axis 0 and 1 each take a ±90° turn chosen by sign; any other axis keeps the frame and
        // turns 180° only when sign is negative.
        if (axis == 0) pose.m_252781_(Axis.f_252436_.m_252977_(sign > 0 ? 90f : -90f));
        else if (axis == 1) pose.m_252781_(Axis.f_252529_.m_252977_(sign > 0 ? -90f : 90f));
        else if (sign < 0) pose.m_252781_(Axis.f_252436_.m_252977_(180f));
        // With size 1: h = 0.5, w = 0.1 and the frame is p = 0.075 deep along local z.
        float h = size / 2, w = size / 10, p = 0.075f;
        // Top and bottom bars span the full width; the side bars run only between them, from -h +
        // w to h - w, so the corners are not drawn twice.
        box(pose, -h, -h, 0, h, -h + w, p, Mat.TRIM, light);   // bottom
        box(pose, -h, h - w, 0, h, h, p, Mat.TRIM, light);     // top
        box(pose, -h, -h + w, 0, -h + w, h - w, p, Mat.TRIM, light);
        box(pose, h - w, -h + w, 0, h, h - w, p, Mat.TRIM, light);
        // Backing plate, thinner than the frame.
        box(pose, -h + w, -h + w, 0, h - w, h - w, 0.025f, Mat.HULL, light);
        // The glow covers the central 60% and spans z from 0.03125 to 0.0625, in front of the
        // 0.025 backing plate and behind the frame's 0.075 face.
        glow(pose, -0.3f * size, -0.3f * size, 0.03125f, 0.3f * size, 0.3f * size, 0.0625f, glowRgb, brightness);
        // Restores the caller's pose.
        pose.m_85849_();
    }
}
