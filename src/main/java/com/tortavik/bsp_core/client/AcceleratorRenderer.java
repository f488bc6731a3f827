/*
 * Draws a formed accelerator each frame: moves to the block centre, turns to its facing, rises 1.5
 * blocks, then builds the stanchions, the coil ring, the frame and sockets, and the black hole
 * with its spinning wireframes through MeshDraw. The client state sets the look: 1 or more is
 * charged, 2 or more is active, and active adds the plasma wireframe, ring, motes and arcs. All
 * motion is computed from the animation time t in seconds, so nothing is stored between frames,
 * and each pose push is matched by a pop.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.client.MeshDraw.Mat;
import com.tortavik.bsp_core.link.AcceleratorBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The Accelerator: an octagonal coil ring and a turning wireframe around a black hole. Charged faint,
 * active bright, the input sockets light by demand. */
public class AcceleratorRenderer implements BlockEntityRenderer<AcceleratorBlockEntity> {
    private static final int BRASS = 0xB8893A, PLASMA = 0x4FB8FF, PLASMAL = 0xD8F1FF, AMBER = 0xFFB347;
    private static final Mat HULL = Mat.HULL, HULL2 = Mat.HULL2, TRIM = Mat.TRIM, MID = Mat.MID, COPPER = Mat.COPPER;
    /**
     * One sixteenth of a block, so sizes read in pixels: 21 * U is 21 pixels, about 1.31 blocks.
     */
    private static final float U = 1f / 16f;
    /**
     * Built once when the class loads and reused each frame; each entry holds two 3D endpoints,
     * which mul scales to the drawn radius.
     */
    private static final List<float[][]> DODECA = MeshDraw.edges(true);
    private static final List<float[][]> ICOSA = MeshDraw.edges(false);

    public AcceleratorRenderer(BlockEntityRendererProvider.Context ctx) { }

    /**
     * Yaw in degrees for the facing; NORTH and the vertical facings all fall to 0, and WEST gives
     * 270.
     */
    static float yRot(Direction facing) {
        return switch (facing) { case EAST -> 90f; case SOUTH -> 180f; case WEST -> 270f; default -> 0f; };
    }

    @Override public boolean m_5932_(AcceleratorBlockEntity be) { return true; }
    @Override public int m_142163_() { return 96; }

    @Override
    public void m_6922_(AcceleratorBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (be.m_58904_() == null || !be.isFormed()) return;
        int cs = be.clientState();
        boolean charged = cs >= 1, active = cs >= 2;
        // The passed light is replaced with the light sampled at the hole position, so the whole
        // model is lit from the block holding the hole.
        light = LevelRenderer.m_109541_(be.m_58904_(), be.hole());
        float t = AnimTime.ticks(partial) / 20f;
        MeshDraw d = new MeshDraw(buffers);

        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);
        // The model is turned by minus the facing yaw; the camera offset further down is turned by
        // plus the same angle to land in this frame.
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot(be.facing())));
        pose.m_85837_(0, 1.5, 0);

        // ---- the octagonal gantry stanchions ----
        d.polygon(pose, 8, 21 * U, 5.5f * U, 12 * U, 0, HULL2, light);
        for (float z : new float[]{-7f * U, 7f * U}) {
            pose.m_85836_(); pose.m_252880_(0, 0, z);
            d.polygon(pose, 8, 23.6f * U, 0.8f * U, 1.6f * U, 0, TRIM, light);
            pose.m_85849_();
        }

        // ---- oct-lattice ring, 8 coils chasing each other ----
        d.polygon(pose, 8, 13.5f * U, 1.4f * U, 1.4f * U, 0, active ? Mat.COPPER_HOT : COPPER, light);
        for (int i = 0; i < 8; i++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252403_.m_252961_((float) (i * Math.PI / 4)));
            d.centred(pose, 16 * U, 0, 0, 4 * U, 6 * U, 6 * U, HULL, light);
            for (float x : new float[]{15 * U, 17 * U}) {
                d.centred(pose, x, 0, 0, 1 * U, 7.2f * U, 7.2f * U, charged ? Mat.COPPER_HOT : COPPER, light);
            }
            // Each coil's phase lags by a further π/4, so the peak travels round the ring; with i
            // = 2 at t = 0, sin(-π/2) = -1 is clamped up to 0.15 while charged.
            float chase = charged ? Math.max(0.15f, Mth.m_14031_(t * 3f - i * (float) Math.PI / 4)) : 0.08f;
            // When active, the chase is replaced by a flicker between 0.6 and 1.0.
            float bright = active ? 0.8f + 0.2f * Mth.m_14031_(t * 6f + i) : chase;
            d.glow(pose, 13 * U, -0.125f, -0.125f, 13.8f * U, 0.125f, 0.125f, AMBER, bright);
            pose.m_85849_();
        }

        // ---- frame + emitter sockets (demand-lit) ----
        d.box(pose, -7 * U, -24 * U, -7 * U, 7 * U, -8.2f * U, 7 * U, HULL2, light);
        d.box(pose, -7.4f * U, -10 * U, -7.4f * U, 7.4f * U, -8.2f * U, 7.4f * U, MID, light);
        // Any positive input rate lights the sockets fully, whatever the state; otherwise 0.35
        // when charged and 0.12 when not.
        float sock = be.inRate() > 0 ? 1f : (charged ? 0.35f : 0.12f);
        d.socket(pose, 7 * U, -16 * U, 0, 0, 1, 10 * U, PLASMAL, sock, light);
        d.socket(pose, -7 * U, -16 * U, 0, 0, -1, 10 * U, PLASMAL, sock, light);
        d.socket(pose, 0, -16 * U, 7 * U, 2, 1, 10 * U, PLASMAL, sock, light);
        d.socket(pose, 0, -16 * U, -7 * U, 2, -1, 10 * U, PLASMAL, sock, light);
        d.socket(pose, 0, -24 * U, 0, 1, -1, 10 * U, PLASMAL, sock, light);

        // ---- the black hole + turning wireframes ----
        float spin = active ? t * 0.9f : (charged ? t * 0.15f : 0f);
        // camera offset from the hole, in the block's rotated frame, for the lensing
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Camera minus hole centre, rotated by the facing yaw in radians, so the black hole's
        // lensing sees the camera in the model's own frame.
        Vec3 local = cam.m_82546_(Vec3.m_82512_(be.hole())).m_82524_((float) Math.toRadians(yRot(be.facing())));
        d.blackHole(pose, 5.6f * U, local, active ? 1f : (charged ? 0.4f : 0.15f), t);
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252961_(spin));
        // The second axis turns at 0.44 of the first, so the two rotations drift apart instead of
        // repeating together.
        pose.m_252781_(Axis.f_252529_.m_252961_(spin * 0.44f));
        int bris = active ? MeshDraw.scale(BRASS, 1f) : MeshDraw.scale(BRASS, 0.7f);
        for (float[][] e : DODECA) d.glowLine(pose, mul(e[0], 10.5f * U), mul(e[1], 10.5f * U), 0.5f * U, bris);
        pose.m_85849_();
        if (active) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252961_(-t * 1.2f));
            for (float[][] e : ICOSA) d.glowLine(pose, mul(e[0], 7f * U), mul(e[1], 7f * U), 0.35f * U, PLASMA);
            pose.m_85849_();
            // a tilted spinning ring with 4 motes on it
            pose.m_85836_();
            pose.m_252781_(Axis.f_252529_.m_252961_(1.25f));
            pose.m_252781_(Axis.f_252403_.m_252961_(t * 1.6f));
            d.glowAnnulus(pose, 7.6f * U, 8.4f * U, 24, MeshDraw.scale(PLASMA, 0.9f + 0.1f * Mth.m_14031_(t * 5)));
            for (int i = 0; i < 4; i++) {
                double a = i * Math.PI / 2;
                d.glowCentred(pose, (float) (8 * U * Math.cos(a)), (float) (8 * U * Math.sin(a)), 0, 1.2f * U, 1.2f * U, 0.6f * U, PLASMAL, 1f);
            }
            pose.m_85849_();
            // six hot motes running around the coil ring
            for (int i = 0; i < 6; i++) {
                float a = t * 2.2f + i * (float) Math.PI / 3;
                // Six motes, π/3 apart, advance 2.2 radians per second around the same 13.5 pixel
                // octagon as the copper coil ring.
                float[] p = MeshDraw.onPolygon(8, 13.5f * U, a, 0);
                d.glowCentred(pose, p[0], p[1], 0, 1.6f * U, 1.6f * U, 1.6f * U, PLASMAL, 1f);
            }
            // flickering arcs from the frame inward
            for (int i = 0; i < 8; i++) {
                // A sine above 0.55 holds for about 31 percent of each cycle, so each arc is drawn
                // roughly a third of the time.
                if (Mth.m_14031_(t * 7 + i * 1.7f) <= 0.55f) continue; // arcs show only near the sine peaks
                double a = i * Math.PI / 4;
                float[] p0 = {(float) (13 * U * Math.cos(a)), (float) (13 * U * Math.sin(a)), 0};
                // The inner end wanders about the 7 pixel circle through separate sine and cosine
                // angle offsets, and lifts by up to 2 pixels either side in z.
                float[] p1 = {(float) (7 * U * Math.cos(a + Mth.m_14031_(t * 9 + i))), (float) (7 * U * Math.sin(a + Mth.m_14089_(t * 8 + i))), Mth.m_14031_(t * 11 + i) * 2 * U};
                d.glowLine(pose, p0, p1, 0.4f * U, PLASMAL);
            }
        }
        pose.m_85849_();
    }

    /**
     * Returns a new array and leaves the input alone, so the shared edge lists keep their unit
     * values across frames.
     */
    private static float[] mul(float[] p, float s) { return new float[]{p[0] * s, p[1] * s, p[2] * s}; }
}
