package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * {@link MeshDraw} bound to one pose and light, for the machine renderers that build a machine from
 * boxes in model pixels: plain and glowing boxes, and the composite pieces (corner rails, side plates,
 * hollow walls, see-through shells) made of them.
 */
public class MachineKit extends MeshDraw {

    /** Width of a corner rail, in model pixels. */
    private static final float RAIL = 1f;
    /** How far rails and plates stand out from the box they trim. */
    private static final float PROUD = 0.1f;

    private final PoseStack pose;
    private final int light;

    public MachineKit(PoseStack pose, MultiBufferSource buffers, int light) {
        super(buffers);
        this.pose = pose;
        this.light = light;
    }

    /** A solid box of a material. */
    public void box(float x0, float y0, float z0, float x1, float y1, float z1, Mat mat) {
        box(pose, x0, y0, z0, x1, y1, z1, mat, light);
    }

    /** A glowing box at full brightness, its colour scaled by {@code brightness}. */
    public void glow(float x0, float y0, float z0, float x1, float y1, float z1, int rgb, float brightness) {
        glow(pose, x0, y0, z0, x1, y1, z1, rgb, brightness);
    }

    /** Glowing rails up the four vertical edges of a box. */
    public void corners(float x0, float y0, float z0, float x1, float y1, float z1, int rgb, float brightness) {
        for (float x : new float[]{x0 - PROUD, x1 + PROUD - RAIL}) {
            for (float z : new float[]{z0 - PROUD, z1 + PROUD - RAIL}) {
                glow(x, y0, z, x + RAIL, y1, z + RAIL, rgb, brightness);
            }
        }
    }

    /** Plates over the four sides of a box, stopping {@code inset} short of each corner. */
    public void plates(float x0, float y0, float z0, float x1, float y1, float z1, float inset, Mat mat) {
        box(x0 + inset, y0, z0 - PROUD, x1 - inset, y1, z0, mat);
        box(x0 + inset, y0, z1, x1 - inset, y1, z1 + PROUD, mat);
        box(x0 - PROUD, y0, z0 + inset, x0, y1, z1 - inset, mat);
        box(x1, y0, z0 + inset, x1 + PROUD, y1, z1 - inset, mat);
    }

    /** The four side walls of a hollow box, {@code thick} deep, open at top and bottom. */
    public void walls(float x0, float y0, float z0, float x1, float y1, float z1, float thick, Mat mat) {
        box(x0, y0, z0, x1, y1, z0 + thick, mat);
        box(x0, y0, z1 - thick, x1, y1, z1, mat);
        box(x0, y0, z0 + thick, x0 + thick, y1, z1 - thick, mat);
        box(x1 - thick, y0, z0 + thick, x1, y1, z1 - thick, mat);
    }

    /** The same walls, glowing: a lit ring round a box. */
    public void glowWalls(float x0, float y0, float z0, float x1, float y1, float z1, float thick,
                          int rgb, float brightness) {
        glow(x0, y0, z0, x1, y1, z0 + thick, rgb, brightness);
        glow(x0, y0, z1 - thick, x1, y1, z1, rgb, brightness);
        glow(x0, y0, z0 + thick, x0 + thick, y1, z1 - thick, rgb, brightness);
        glow(x1 - thick, y0, z0 + thick, x1, y1, z1 - thick, rgb, brightness);
    }

    /** A see-through box (steam, mould shells, sweeps) of a colour at {@code alpha} (0..1), lit as the kit is. */
    public void translucent(MultiBufferSource buffers, float x0, float y0, float z0, float x1, float y1, float z1,
                            int rgb, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        if (a == 0) return;
        for (float[] f : faces(x0, y0, z0, x1, y1, z1)) {
            skinned(skin, pose, new float[]{f[0], f[1], f[2]}, new float[]{f[3], f[4], f[5]},
                    new float[]{f[6], f[7], f[8]}, new float[]{f[9], f[10], f[11]}, Mat.PANEL, rgb, a, light);
        }
    }
}
