package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Plasma drawn as glowing, see-through boxes of the still plasma texture (tank fills, jets, columns). */
public final class PlasmaRender {

    private static final ResourceLocation STILL = new ResourceLocation("bsp_core", "block/plasma_still");
    /** How opaque a tank's fill is. */
    private static final int FILL_ALPHA = 200;

    private PlasmaRender() {}

    /** The still plasma sprite on the block atlas. */
    public static TextureAtlasSprite sprite() {
        return Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(STILL);
    }

    /** The see-through, full-bright layer plasma is drawn on (MeshDraw's glow layer). */
    public static VertexConsumer buffer(MultiBufferSource buffers) {
        return buffers.m_6299_(RenderType.m_110460_(InventoryMenu.f_39692_, false));
    }

    /** A tank's contents: the box from its floor up to {@code fill} (0..1) of its height. */
    public static void tank(VertexConsumer vc, PoseStack pose, TextureAtlasSprite sprite,
                            float x0, float y0, float z0, float x1, float y1, float z1, float fill) {
        if (fill <= 0f) return;
        box(vc, pose, sprite, x0, y0, z0, x1, y0 + (y1 - y0) * Math.min(1f, fill), z1, FILL_ALPHA, 255);
    }

    /**
     * A plasma box: six faces, each showing the sprite once, at {@code alpha} (0..255) and shaded
     * by {@code shade} (255 = the texture's own colour).
     */
    public static void box(VertexConsumer vc, PoseStack pose, TextureAtlasSprite sprite,
                           float x0, float y0, float z0, float x1, float y1, float z1, int alpha, int shade) {
        if (alpha <= 0) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        float u0 = sprite.m_118367_(0), u1 = sprite.m_118367_(16), v0 = sprite.m_118393_(0), v1 = sprite.m_118393_(16);
        float[] us = {u0, u0, u1, u1}, vs = {v1, v0, v0, v1};
        int a = Math.min(255, alpha), c = Math.min(255, Math.max(0, shade));
        for (float[] f : MeshDraw.faces(x0, y0, z0, x1, y1, z1)) for (int i = 0; i < 4; i++) {
            vc.m_252986_(m, f[i * 3], f[i * 3 + 1], f[i * 3 + 2]).m_6122_(c, c, c, a).m_7421_(us[i], vs[i])
                .m_85969_(0xF000F0).m_252939_(nm, f[12], f[13], f[14]).m_5752_();
        }
    }
}
