/*
 * Renders look bodies relative to their block. Each draw call rotates by the facing about the
 * block centre and scales to model pixels (1/16 block). It then emits every layout part as six
 * textured quads with a red steal tint. When a player skin is given, the head part is skipped in
 * that loop. skinHead redraws it from the skin texture as a base cube plus a half-pixel larger
 * outer cube, under the same tilt, tint and light. Each push on the pose stack is matched by a pop
 * before returning.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.looks.LookLayout;
import com.tortavik.bsp_core.looks.TotemLook;
import com.tortavik.bsp_core.totem.TotemOrbLayout;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws look bodies from their 64x64 texture, optionally with a player skin for the head. */
public final class LookBodyDraw {
    private LookBodyDraw() {
    }

    /** Steal pulse in [0, 1] with a period of 16 time units. */
    public static float stealPulse(float time) {
        // Cosine pulse: time 0 gives 0, time 4 gives 0.5, time 8 gives 1, and time 16 is back to
        // 0.
        return 0.5F - 0.5F * (float) Math.cos(time * Math.PI * 2.0 / 16.0);
    }

    /** Draws a look body at a facing with the given steal tint (0..1); a non-null {@code skin} replaces the
     *  head with the player's skinned head. */
    public static void draw(PoseStack pose, MultiBufferSource buffers, TotemLook look, Direction facing,
                            int light, float steal, @Nullable ResourceLocation skin) {
        // Resolves the look to its cached 64x64 texture, then draws through the texture overload
        // below.
        draw(pose, buffers, LookTextures.get(look), facing, light, steal, skin);
    }

    /** Draws a look body from the given texture at a facing with the given steal tint (0..1). */
    public static void draw(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                            Direction facing, int light, float steal, @Nullable ResourceLocation skin) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(texture));
        // Steal tints toward red: green and blue drop, red stays at full.
        int r = 255;
        // At full steal (1.0), green is round(114.75) = 115 and blue is 102; at 0 both stay 255,
        // giving no tint.
        int g = Math.round(255 * (1.0F - 0.55F * steal));
        int b = Math.round(255 * (1.0F - 0.60F * steal));
        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);
        // Turns about the block's vertical centre line rather than its corner, so the body stays
        // over the same block for every facing.
        pose.m_252781_(Axis.f_252436_.m_252977_(-TotemOrbLayout.modelTurn(facing)));
        pose.m_85837_(-0.5, 0.0, -0.5);
        pose.m_85841_(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);
        for (LookLayout.Part p : LookLayout.PARTS) {
            boolean headPiece = p.name().equals("head");
            // With a skin, the head is left out here and drawn once afterwards by skinHead, so it
            // is never drawn twice.
            boolean cubes = headPiece && skin != null;
            if (!cubes) {
                if (headPiece) { // tilt the head about its pivot
                    // The tilt is pushed only for the head, so it does not carry over to parts
                    // drawn later.
                    pose.m_85836_();
                    pose.m_252880_(LookLayout.HEAD_PIVOT[0], LookLayout.HEAD_PIVOT[1], LookLayout.HEAD_PIVOT[2]);
                    pose.m_252781_(Axis.f_252529_.m_252977_(-22.5F));
                    pose.m_252880_(-LookLayout.HEAD_PIVOT[0], -LookLayout.HEAD_PIVOT[1], -LookLayout.HEAD_PIVOT[2]);
                }
                // These are read after the optional tilt, so head quads use the tilted matrices.
                Matrix4f m = pose.m_85850_().m_252922_();
                Matrix3f nm = pose.m_85850_().m_252943_();
                for (LookLayout.Face f : LookLayout.Face.values()) {
                    int[] d = LookLayout.dims(p, f);
                    int[] at = LookLayout.at(p, f);
                    float[] o = LookLayout.origin(p, f);
                    float[] u = LookLayout.uDir(f);
                    float[] v = LookLayout.vDir(f);
                    // Texture coordinates are pixel rectangles divided by the 64-pixel texture
                    // size. For example, a face at (8, 8) with size 8x8 gives u from 0.125 to
                    // 0.25.
                    float u0 = at[0] / 64f;
                    float v0 = at[1] / 64f;
                    float u1 = (at[0] + d[0]) / 64f;
                    float v1 = (at[1] + d[1]) / 64f;
                    // Corners go origin, then along v, then along both, then along u, matching the
                    // UV corners passed with them.
                    vertex(vc, m, nm, o, u, v, 0, 0, u0, v0, r, g, b, light, f);
                    vertex(vc, m, nm, o, u, v, 0, d[1], u0, v1, r, g, b, light, f);
                    vertex(vc, m, nm, o, u, v, d[0], d[1], u1, v1, r, g, b, light, f);
                    vertex(vc, m, nm, o, u, v, d[0], 0, u1, v0, r, g, b, light, f);
                }
                if (headPiece) {
                    pose.m_85849_();
                }
            }
        }
        if (skin != null) {
            skinHead(pose, buffers, LookLayout.PARTS[0], skin, r, g, b, light);
        }
        pose.m_85849_();
    }

    /** The 8x8 skin face for a head face as [x, y, flip]: flip 1 swaps both u and v, flip 2 swaps u only. */
    private static int[] skinRect(LookLayout.Face f) {
        return switch (f) {
            case NORTH -> new int[]{8, 8, 0};
            case EAST -> new int[]{0, 8, 0};
            case SOUTH -> new int[]{24, 8, 0};
            case WEST -> new int[]{16, 8, 0};
            case UP -> new int[]{8, 0, 1};
            case DOWN -> new int[]{16, 0, 2};
        };
    }

    /** Draws the head from a player skin: the base layer, then the outer layer slightly enlarged. */
    private static void skinHead(PoseStack pose, MultiBufferSource buffers, LookLayout.Part p,
                                 ResourceLocation skin, int r, int g, int b, int light) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(skin));
        pose.m_85836_();
        pose.m_252880_(LookLayout.HEAD_PIVOT[0], LookLayout.HEAD_PIVOT[1], LookLayout.HEAD_PIVOT[2]);
        pose.m_252781_(Axis.f_252529_.m_252977_(-22.5F));
        pose.m_252880_(-LookLayout.HEAD_PIVOT[0], -LookLayout.HEAD_PIVOT[1], -LookLayout.HEAD_PIVOT[2]);
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        for (int layer = 0; layer < 2; layer++) { // base layer, then outer layer
            float grow = layer * 0.5f; // the outer layer sits outside the base box
            for (LookLayout.Face f : LookLayout.Face.values()) {
                int[] d = LookLayout.dims(p, f);
                int[] rect = skinRect(f);
                // Cloned because the origin is shifted in place below for the outer layer.
                float[] o = LookLayout.origin(p, f).clone();
                float[] u = LookLayout.uDir(f);
                float[] v = LookLayout.vDir(f);
                float[] n = {f.nx, f.ny, f.nz};
                for (int k = 0; k < 3; k++) {
                    o[k] += grow * (n[k] - u[k] - v[k]); // push outward and widen symmetrically
                }
                // This scale spreads the d[0] steps over d[0] + 2·grow pixels. On the outer layer
                // an 8-pixel face gets s = 9/8, spanning 9 pixels from -0.5 to 8.5 relative to the
                // base face.
                float s = (d[0] + 2 * grow) / d[0];
                float[] us = {u[0] * s, u[1] * s, u[2] * s};
                float[] vs = {v[0] * s, v[1] * s, v[2] * s};
                // The outer layer reads the same skin rectangle shifted 32 pixels right. For
                // example, the east face reads u 0 to 8 on the base layer and 32 to 40 on the
                // outer one, before dividing by 64.
                float ua = (rect[0] + layer * 32) / 64f;
                float va = rect[1] / 64f;
                float ub = (rect[0] + layer * 32 + 8) / 64f;
                float vb = (rect[1] + 8) / 64f;
                if (rect[2] >= 1) {
                    float t = ua;
                    ua = ub;
                    ub = t;
                }
                if (rect[2] == 1) {
                    float t = va;
                    va = vb;
                    vb = t;
                }
                vertex(vc, m, nm, o, us, vs, 0, 0, ua, va, r, g, b, light, f);
                vertex(vc, m, nm, o, us, vs, 0, d[1], ua, vb, r, g, b, light, f);
                vertex(vc, m, nm, o, us, vs, d[0], d[1], ub, vb, r, g, b, light, f);
                vertex(vc, m, nm, o, us, vs, d[0], 0, ub, va, r, g, b, light, f);
            }
        }
        pose.m_85849_();
    }

    /**
     * Emits one corner at origin + i·u + j·v in model pixels, fully opaque. Its normal is the
     * face's normal passed through the normal matrix, and its light is the value given by the
     * caller.
     */
    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f nm, float[] o, float[] u, float[] v,
                               int i, int j, float tu, float tv, int r, int g, int b, int light,
                               LookLayout.Face f) {
        vc.m_252986_(m, o[0] + i * u[0] + j * v[0], o[1] + i * u[1] + j * v[1], o[2] + i * u[2] + j * v[2])
                .m_6122_(r, g, b, 255)
                .m_7421_(tu, tv)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(nm, f.nx, f.ny, f.nz)
                .m_5752_();
    }
}
