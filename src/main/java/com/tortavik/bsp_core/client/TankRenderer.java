package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.tank.TankBlock;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.tank.TankPortBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * Renders the plasma tank: the fill inside the formed structure (drawn by the
 * master part), corner gauge posts, the assembly sweep, input jets, port
 * rings and the spawn grate glow.
 */
public class TankRenderer implements BlockEntityRenderer<TankPartBlockEntity> {
    public TankRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override public boolean m_5932_(TankPartBlockEntity part) { return part.isMaster(); }

    /** View distance in blocks. */
    public int m_142163_() { return 128; }

    private static final int TQ = 0x19D3B0;
    private static final int BLUE = 0x3AB3DA;
    private static final int ORANGE = 0xF9801D;

    @Override
    public void m_6922_(TankPartBlockEntity part, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        Level level = part.m_58904_();
        if (level == null) return;
        // Port rings render on slaves too (their visual is their own attach face).
        if (part instanceof TankPortBlockEntity port) ring(port, pose, buffers, light);
        // Formed Spawn Grate: red glow, brighter right after a spawn.
        if (part.m_58900_().m_60713_(ModBlocks.SPAWN_GRATE.get())
                && part.m_58900_().m_61143_(TankBlock.FORMED)) grate(part, partialTick, pose, buffers);
        if (!part.isMaster()) return;
        // Structures narrower than 3 draw no fill, gauge, sweep or jets.
        if (part.w() < 3) return;
        // animate the current fill height toward the target fill
        float target = part.capacity() <= 0 ? 0f
                : Mth.m_14036_((float) part.stored() / part.capacity(), 0f, 1f);
        // A negative shown value marks a fill that has not been drawn yet; it snaps straight to
        // the target so a loaded tank doesn't visibly rise from empty.
        if (part.shown < 0f) part.shown = target;
        // Moves 3% of the gap per frame, up to 6% at partialTick 1, so the speed depends on frame
        // rate. Example: shown 0.5 and target 1 at partialTick 0 gives 0.515.
        part.shown += (target - part.shown) * 0.03f * (1f + partialTick);
        float frac = Mth.m_14036_(part.shown, 0f, 1f);
        // Any nonzero contents stay visible. Example: h=3 gives a floor of 1.5/32 ≈ 0.047.
        if (part.stored() > 0) frac = Math.max(frac, minFrac(part.h()));

        TextureAtlasSprite sprite = PlasmaRender.sprite();
        VertexConsumer vc = PlasmaRender.buffer(buffers);

        // work in block pixels
        pose.m_85836_();
        // From here one block is 16 units. The matching pop is at the end of the method.
        pose.m_85841_(1f / 16f, 1f / 16f, 1f / 16f);
        // fill span: from the centre of the first cell to just short of the centre of the last one
        final float x0 = 8.05f, y0 = 8.05f, z0 = 8.05f;
        // Example: w=3 gives x1=39.95, just short of the centre of cell 2 at 40.
        final float x1 = (part.w() - 1) * 16 + 7.95f;
        final float y1 = (part.h() - 1) * 16 + 7.95f;
        final float z1 = (part.d() - 1) * 16 + 7.95f;
        PlasmaRender.tank(vc, pose, sprite, x0, y0, z0, x1, y1, z1, frac);
        // This is the fill top in pixels. Example: h=3 and frac 0.5 give 8.05 + 31.9 × 0.5 ≈ 24.
        float surface = y0 + (y1 - y0) * frac;
        float t = AnimTime.ticks(partialTick) / 20f;

        BlockPos min = part.m_58899_();
        gauge(part, pose, buffers, light, surface, t);
        // Origin sweep: once after assembly a pulse spreads out from the origin block.
        sweep(part, pose, buffers, light, partialTick);

        // Input jets: each feeding port throws a jet down to the surface.
        vc = PlasmaRender.buffer(buffers);
        for (var e : part.ports().entrySet()) {
            int[] rec = e.getValue();
            // Index 1 of the record is read as the inbound rate; ports not feeding anything are
            // skipped.
            int inRate = rec[1];
            if (inRate <= 0) continue;
            if (frac >= 0.995f) continue; // no jets once full
            BlockPos p = e.getKey();
            int rx = p.m_123341_() - min.m_123341_(), ry = p.m_123342_() - min.m_123342_(), rz = p.m_123343_() - min.m_123343_();
            float sx = rx * 16 + 8, sy = ry * 16 + 8, sz = rz * 16 + 8; // port jet origin
            boolean top = ry == part.h() - 1;
            if (!top) {
                // Wall ports start their jet 3 px inside the fill edge, not at the port cell's
                // centre.
                if (rx == 0) sx = x0 + 3; else if (rx == part.w() - 1) sx = x1 - 3;
                if (rz == 0) sz = z0 + 3; else if (rz == part.d() - 1) sz = z1 - 3;
                // Floor ports are skipped only after the wall checks, so a floor port on a wall
                // edge still gets no jet.
                if (ry == 0) continue; // floor port: no jet
            } else sy = y1;
            // No jet is drawn when its origin is within half a pixel above the surface, or below
            // it.
            if (sy <= surface + 0.5f) continue; // already submerged
            float r = 1.1f + 0.3f * Mth.m_14031_(t * 9f); // throb
            // Half-width is inRate/400 clamped to 0.6..2.2, times the 0.8..1.4 throb. Example:
            // rate 400 gives 1.0 × r.
            float half = Mth.m_14036_(inRate / 400f, 0.6f, 2.2f) * r;
            if (!top) { // wall streak: box from the port face to the jet origin
                // On boundary axes the streak end sits on the fill edge. Those axes get no
                // padding, so the streak meets the wall flush.
                float ex = rx == 0 ? x0 : rx == part.w() - 1 ? x1 : sx;
                float ez = rz == 0 ? z0 : rz == part.d() - 1 ? z1 : sz;
                PlasmaRender.box(vc, pose, sprite,
                        Math.min(ex, sx) - (rx == 0 || rx == part.w() - 1 ? 0 : half), sy - half,
                        Math.min(ez, sz) - (rz == 0 || rz == part.d() - 1 ? 0 : half),
                        Math.max(ex, sx) + (rx == 0 || rx == part.w() - 1 ? 0 : half), sy + half,
                        Math.max(ez, sz) + (rz == 0 || rz == part.d() - 1 ? 0 : half), 240, 255);
            }
            // falling column down to the surface + an expanding splash ring
            PlasmaRender.box(vc, pose, sprite, sx - half, surface, sz - half, sx + half, sy, sz + half, 230, 255);
            // k repeats twice a second. The ring radius grows from 3 to 12 px while alpha fades
            // from 170 to 0.
            float k = (t * 2f % 1f); // splash ring growth 0->1
            float rr = 3f + 9f * k;
            int ra = (int) (170 * (1f - k));
            // Four 0.7 px strips form a square outline around the jet, not a filled plate.
            PlasmaRender.box(vc, pose, sprite, sx - rr, surface + 0.1f, sz - rr, sx + rr, surface + 0.35f, sz - rr + 0.7f, ra, 255);
            PlasmaRender.box(vc, pose, sprite, sx - rr, surface + 0.1f, sz + rr - 0.7f, sx + rr, surface + 0.35f, sz + rr, ra, 255);
            PlasmaRender.box(vc, pose, sprite, sx - rr, surface + 0.1f, sz - rr, sx - rr + 0.7f, surface + 0.35f, sz + rr, ra, 255);
            PlasmaRender.box(vc, pose, sprite, sx + rr - 0.7f, surface + 0.1f, sz - rr, sx + rr, surface + 0.35f, sz + rr, ra, 255);
        }
        pose.m_85849_();
    }

    /** Smallest visible fill: 1.5 pixels of the interior height. */
    public static float minFrac(int h) { return 1.5f / Math.max(1f, (h - 1) * 16f); }

    /**
     * Gauge: four glowing TQ posts at the outer corners, rising from the
     * floor to the fill surface.
     */
    private static void gauge(TankPartBlockEntity part, PoseStack pose, MultiBufferSource buffers,
            int light, float surface, float t) {
        // Posts follow the fill but never reach closer than 4 px below the outer top.
        float top = Math.min(surface, part.h() * 16 - 4f); // post height tracks the fill
        // Posts start at y=4, so a top at or below 4.2 would give an empty or inverted box.
        if (top <= 4.2f) return; // too low: no posts
        MachineKit k = new MachineKit(pose, buffers, light);
        float pulse = 0.8f + 0.2f * Mth.m_14031_(t * 3f);
        float xe = part.w() * 16, ze = part.d() * 16;
        // Each row is {xlo, xhi, zlo, zhi}; a post sits 0.3 px outside and 0.9 px inside each
        // outer corner.
        float[][] corners = {
                {-0.3f, 0.9f, -0.3f, 0.9f}, {xe - 0.9f, xe + 0.3f, -0.3f, 0.9f},
                {-0.3f, 0.9f, ze - 0.9f, ze + 0.3f}, {xe - 0.9f, xe + 0.3f, ze - 0.9f, ze + 0.3f}};
        for (float[] c : corners)
            k.glow(c[0], 4f, c[2], c[1], top, c[3], TQ, pulse);
    }

    /**
     * Origin sweep: for 24 ticks after assembly a pulse ripples outward from
     * the origin block — boundary cells light up briefly, in order of their
     * distance from the origin.
     */
    private static void sweep(TankPartBlockEntity part, PoseStack pose, MultiBufferSource buffers,
            int light, float partialTick) {
        BlockPos origin = part.origin();
        if (origin == null) return;
        // Age is in ticks since formation, smoothed by partialTick. A negative age means formedAt
        // is ahead of the world clock, and nothing is drawn.
        float age = part.m_58904_().m_46467_() - part.formedAt() + partialTick;
        final float total = 24f; // ~1.2s
        if (age < 0 || age >= total) return;
        float p = age / total; // ripple front 0->1
        BlockPos min = part.m_58899_();
        int ox = origin.m_123341_() - min.m_123341_(), oy = origin.m_123342_() - min.m_123342_(), oz = origin.m_123343_() - min.m_123343_();
        int w = part.w(), h = part.h(), d = part.d();
        // This is the Manhattan distance to the farthest cell, at least 1 so the division below
        // never hits zero. Example: a 3×3×3 tank with the origin in a corner gives 6.
        int maxD = Math.max(1, Math.max(ox, w - 1 - ox) + Math.max(oy, h - 1 - oy) + Math.max(oz, d - 1 - oz));
        MachineKit k = new MachineKit(pose, buffers, light);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                for (int z = 0; z < d; z++) {
                    // Only shell cells light up; interior cells are skipped.
                    if (x != 0 && y != 0 && z != 0 && x != w - 1 && y != h - 1 && z != d - 1) continue;
                    // normalise so the farthest cell still finishes its pulse within the sweep
                    float at = (float) (Math.abs(x - ox) + Math.abs(y - oy) + Math.abs(z - oz)) / maxD * 0.8f;
                    // f runs 0→1 while a cell's pulse is live, and its alpha fades from 0.6 to 0.
                    float f = (p - at) / 0.3f; // pulse: present for ~0.3 of the sweep
                    if (f < 0 || f >= 1) continue;
                    // Each lit box overhangs its cell by 0.6 px on every side so it covers the
                    // block faces.
                    k.translucent(buffers, x * 16 - 0.6f, y * 16 - 0.6f, z * 16 - 0.6f,
                            x * 16 + 16.6f, y * 16 + 16.6f, z * 16 + 16.6f, TQ, (1f - f) * 0.6f);
                }
    }

    /**
     * Port faces glow in the port's mode colour (grey for ports without a
     * master) — a hollow square just off each exposed face.
     */
    private static void ring(TankPortBlockEntity port, PoseStack pose, MultiBufferSource buffers, int light) {
        int colour = port.master() == null ? 0x5A6270
                : switch (port.mode()) { case INPUT -> BLUE; case OUTPUT -> ORANGE; default -> TQ; };
        pose.m_85836_();
        pose.m_85841_(1f / 16f, 1f / 16f, 1f / 16f);
        MachineKit k = new MachineKit(pose, buffers, light);
        for (Direction d : Direction.values()) {
            // faces against another tank block are internal: skip them
            if (port.m_58904_() != null && port.m_58904_().m_8055_(port.m_58899_().m_121945_(d))
                    .m_60734_() instanceof TankBlock) continue;
            int im = d.m_122434_().ordinal();
            // These are the two axes lying in the face plane; im is the axis along the face
            // normal.
            int[] other = d.m_122434_() == Direction.Axis.X ? new int[]{ 1, 2 }
                    : d.m_122434_() == Direction.Axis.Y ? new int[]{ 0, 2 } : new int[]{ 0, 1 };
            float[] lo = new float[3], hi = new float[3];
            // The ring is a 0.35 px slab 1.25 px beyond the face, outside on both the positive and
            // negative sides.
            if (d.m_122421_() == Direction.AxisDirection.POSITIVE) { lo[im] = 17.25f; hi[im] = 17.6f; }
            else { lo[im] = -1.6f; hi[im] = -1.25f; }
            // hollow square: four edge pieces around an open centre
            float[][] edges = { {2.6f, 2.6f, 13.4f, 3.3f}, {2.6f, 12.7f, 13.4f, 13.4f},
                    {2.6f, 3.3f, 3.3f, 12.7f}, {12.7f, 3.3f, 13.4f, 12.7f} };
            // Each edge is {a lo, b lo, a hi, b hi} in face-plane pixels. The inner 3.3..12.7
            // square is left open.
            for (float[] e : edges) {
                lo[other[0]] = e[0]; lo[other[1]] = e[1];
                hi[other[0]] = e[2]; hi[other[1]] = e[3];
                k.glow(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2], colour, 1.0f);
            }
        }
        pose.m_85849_();
    }

    /** Map a point on a BlockBench wall plane (block coords 0..16) to a model-space quad corner. */
    private static float[] onFace(Direction face, float x, float y, float z) {
        // Face-plane coordinates are laid out as if on NORTH and rotated onto the given face, then
        // converted from pixels to block units.
        float[] p = switch (face) {
            case SOUTH -> new float[]{16 - x, y, 16 - z};
            case EAST -> new float[]{16 - z, y, x};
            case WEST -> new float[]{z, y, 16 - x};
            case UP -> new float[]{x, 16 - z, y};
            case DOWN -> new float[]{x, z, 16 - y};
            default -> new float[]{x, y, z}; // NORTH
        };
        return new float[]{p[0] / 16f, p[1] / 16f, p[2] / 16f};
    }

    /** One unlit double-sided quad (RenderType.text — no face culling, ignores world light). */
    private static void quad(VertexConsumer vc, Matrix4f m, float[][] c, int r, int g, int b, int a) {
        // Each quad is emitted twice, the second time in reverse order, so it shows from both
        // sides.
        for (int i = 0; i < 4; i++)
            vc.m_252986_(m, c[i][0], c[i][1], c[i][2]).m_6122_(r, g, b, a).m_5752_();
        for (int i = 3; i >= 0; i--)
            vc.m_252986_(m, c[i][0], c[i][1], c[i][2]).m_6122_(r, g, b, a).m_5752_();
    }

    /**
     * Spawn Grate: a pulsing red quad on the grate face that points into the
     * tank. After a spawn it flares, and two fading red quads appear on the
     * outer face.
     */
    private static void grate(TankPartBlockEntity part, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        TankPartBlockEntity m = part.masterEntity();
        if (m == null || m.master() == null || m.w() < 3) return;
        // The offset from the master picks the face toward the interior. X edges are tested first,
        // then Y, then Z, so edge and corner cells take the X face.
        BlockPos rel = part.m_58899_().m_121996_(m.master());
        Direction in = rel.m_123341_() == 0 ? Direction.EAST
                : rel.m_123341_() == m.w() - 1 ? Direction.WEST
                : rel.m_123342_() == 0 ? Direction.UP
                : rel.m_123342_() == m.h() - 1 ? Direction.DOWN
                : rel.m_123343_() == 0 ? Direction.SOUTH : Direction.NORTH;
        float since = part.m_58904_().m_46467_() - m.lastSpawnAt() + partialTick;
        // The flash fades linearly from 1 to 0 over 20 ticks. Example: 5 ticks after a spawn gives
        // 0.75.
        float flash = since >= 0 && since < 20f ? 1f - since / 20f : 0f;
        float t = AnimTime.ticks(partialTick) / 20f;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_()); // text: ignores world light
        Matrix4f mat = pose.m_85850_().m_252922_();
        // Idle glow swings between 22 and 58 alpha, and a fresh spawn adds up to 150 more.
        int glow = Math.round(40f + 18f * Mth.m_14031_(t * 2f) + 150f * flash);
        // These quads are in block units; the pose here is not scaled to pixels.
        float e = 1.003f, o = -0.003f; // just outside the block's faces to avoid z-fighting
        float[][] inside = switch (in) {
            case SOUTH -> new float[][]{{0, 0, e}, {1, 0, e}, {1, 1, e}, {0, 1, e}};
            case EAST -> new float[][]{{e, 0, 0}, {e, 1, 0}, {e, 1, 1}, {e, 0, 1}};
            case WEST -> new float[][]{{o, 0, 0}, {o, 0, 1}, {o, 1, 1}, {o, 1, 0}};
            case UP -> new float[][]{{0, e, 0}, {0, e, 1}, {1, e, 1}, {1, e, 0}};
            case DOWN -> new float[][]{{0, o, 0}, {1, o, 0}, {1, o, 1}, {0, o, 1}};
            default -> new float[][]{{0, 0, o}, {0, 1, o}, {1, 1, o}, {1, 0, o}}; // NORTH
        };
        quad(vc, mat, inside, 0xFF, 0x4A, 0x3A, Math.min(255, glow));
        // Spawn flash on the outer face, fading out over 20 ticks.
        if (flash > 0) {
            Direction out = in.m_122424_();
            int a = Math.round(255 * flash);
            // A negative depth in onFace's frame puts the flash quads just outside the outer face.
            float z = -1.45f;
            quad(vc, mat, new float[][]{onFace(out, 7.2f, 11.7f, z), onFace(out, 8.8f, 11.7f, z),
                    onFace(out, 8.8f, 13.1f, z), onFace(out, 7.2f, 13.1f, z)}, 0xFF, 0x5A, 0x46, a);
            // The larger halo sits 0.05 px further out than the core, at a third of its alpha.
            quad(vc, mat, new float[][]{onFace(out, 6.2f, 10.7f, z - 0.05f), onFace(out, 9.8f, 10.7f, z - 0.05f),
                    onFace(out, 9.8f, 14.1f, z - 0.05f), onFace(out, 6.2f, 14.1f, z - 0.05f)}, 0xFF, 0x3C, 0x28, a / 3);
        }
    }
}
