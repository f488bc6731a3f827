/*
 * Draws a formed decelerator block entity's model from code each frame, turned to match
 * be.facing(). The model has rays, collars, a centre singularity, a spinning wireframe core and a
 * casing with output sockets. be.clientState() sets the look: a value of 1 or more counts as rf,
 * and 2 or more as on. Together these pick materials, glow strength and spin speed. All geometry
 * goes through one MeshDraw built on the frame's buffers, measured in sixteenths of a block (U),
 * inside a single pose push that moves to the block centre and applies the facing yaw.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.link.DeceleratorBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class DeceleratorRenderer implements BlockEntityRenderer<DeceleratorBlockEntity> {

    private static final int BRASS = 0xB8893A, PLASMA = 0x4FB8FF;
    private static final MeshDraw.Mat HULL2 = MeshDraw.Mat.HULL2, TRIM = MeshDraw.Mat.TRIM;
    private static final float U = 1 / 16f;

    /**
     * The edge lists are built once and shared by every frame. Each entry is a pair of points that
     * mul scales to the wireframe's radius.
     */
    private static final List<float[][]> DODECA = MeshDraw.edges(true);
    private static final List<float[][]> ICOSA = MeshDraw.edges(false);

    public DeceleratorRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public boolean m_5932_(DeceleratorBlockEntity be) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 96;
    }

    @Override
    public void m_6922_(DeceleratorBlockEntity be, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        // Nothing is drawn without a level or before the structure is formed.
        if (be.m_58904_() == null || !be.isFormed()) {
            return;
        }
        int state = be.clientState();
        boolean rf = state >= 1, on = state >= 2;
        BlockPos p = be.m_58899_();
        // The light is the larger of the two values sampled at p offset by be.facing() and at
        // p.m_7494_().
        light = Math.max(LevelRenderer.m_109541_(be.m_58904_(), p.m_121945_(be.facing())),
                LevelRenderer.m_109541_(be.m_58904_(), p.m_7494_()));

        // time is the animation tick count divided by 20, and it drives both the spin and the
        // singularity.
        float time = AnimTime.ticks(partial) / 20f;
        MeshDraw mesh = new MeshDraw(buffers);

        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        // Everything below is drawn in a frame turned by the negated AcceleratorRenderer.yRot yaw
        // for the facing.
        pose.m_252781_(Axis.f_252436_.m_252977_(-AcceleratorRenderer.yRot(be.facing())));

        // eight rays around the axis
        for (int i = 0; i < 8; i++) {
            pose.m_85836_();
            // The rays sit at π/8, 3π/8 and onward to 15π/8, which is 45° apart with a 22.5°
            // offset.
            pose.m_252781_(Axis.f_252403_.m_252961_((float) (i * Math.PI / 4 + Math.PI / 8)));
            mesh.centred(pose, 7 * U, 0, 0, 0.1f, 0.3875f, 0.9375f, HULL2, light);
            pose.m_85849_();
        }
        // three copper collars, glowing once powered
        for (float z : new float[]{-5.5f * U, 0, 5.5f * U}) {
            pose.m_85836_();
            pose.m_252880_(0, 0, z);
            // The eight-sided collars use the same π/8 offset as the rays, and switch to the hot
            // copper material once rf.
            mesh.polygon(pose, 8, 0.5125f, 0.075f, 0.0875f, (float) (Math.PI / 8),
                    rf ? MeshDraw.Mat.COPPER_HOT : MeshDraw.Mat.COPPER, light);
            pose.m_85849_();
        }
        // the camera-facing singularity at the centre
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
                .m_82546_(Vec3.m_82512_(be.m_58899_()))
                .m_82524_((float) Math.toRadians(AcceleratorRenderer.yRot(be.facing())));
        // The singularity's strength steps through 0.15, 0.4 and 1 for unpowered, rf and on.
        mesh.blackHole(pose, 0.15f, cam, on ? 1f : rf ? 0.4f : 0.15f, time);

        // wireframe core, outer: a brass dodecahedron
        float spin = on ? time * 0.9f : rf ? time * 0.15f : 0;
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252961_(spin));
        pose.m_252781_(Axis.f_252529_.m_252961_(spin * 0.44f));
        for (float[][] e : DODECA) {
            // The dodecahedron has a radius of 4.6/16; unless on, its brass is dimmed to 70%
            // through MeshDraw.scale.
            mesh.glowLine(pose, mul(e[0], 4.6f * U), mul(e[1], 4.6f * U), 0.35f * U,
                    on ? BRASS : MeshDraw.scale(BRASS, 0.7f));
        }
        pose.m_85849_();
        // wireframe core, inner: an icosahedron, once charged
        if (on) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252961_(-time * 1.2f));
            for (float[][] e : ICOSA) {
                mesh.glowLine(pose, mul(e[0], 3.3f * U), mul(e[1], 3.3f * U), 0.25f * U, PLASMA);
            }
            pose.m_85849_();
        }

        // hull casing behind the ring
        mesh.box(pose, -7.5f * U, -7.5f * U, 8.5f * U, 7.5f * U, 7.5f * U, 23.5f * U, HULL2, light);
        // trim bands around the casing
        mesh.box(pose, -7.9f * U, -7.9f * U, 9.6f * U, 7.9f * U, 7.9f * U, 10.8f * U, TRIM, light);
        mesh.box(pose, -7.9f * U, -7.9f * U, 21.2f * U, 7.9f * U, 7.9f * U, 22.4f * U, TRIM, light);
        // output sockets on the casing faces, bright while energy flows out
        float out = be.outRate() > 0 ? 1 : on ? 0.4f : 0.12f;
        // One socket caps the casing's far end at z 23.5, and four sit on its side faces at z 16,
        // each with its own pair of integer arguments.
        mesh.socket(pose, 0, 0, 23.5f * U, 2, 1, 0.625f, PLASMA, out, light);
        mesh.socket(pose, 7.5f * U, 0, 16 * U, 0, 1, 0.625f, PLASMA, out, light);
        mesh.socket(pose, -7.5f * U, 0, 16 * U, 0, -1, 0.625f, PLASMA, out, light);
        mesh.socket(pose, 0, 7.5f * U, 16 * U, 1, 1, 0.625f, PLASMA, out, light);
        mesh.socket(pose, 0, -7.5f * U, 16 * U, 1, -1, 0.625f, PLASMA, out, light);
        // Every inner push has been popped by now, so this pop returns the pose to the caller's
        // state.
        pose.m_85849_();
    }

    /**
     * A new array is returned, so the shared DODECA and ICOSA lists are never modified.
     */
    private static float[] mul(float[] v, float s) {
        return new float[]{v[0] * s, v[1] * s, v[2] * s};
    }
}
