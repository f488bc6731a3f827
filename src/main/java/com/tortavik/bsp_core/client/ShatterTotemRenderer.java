package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The placed Shatter Totem: its model as its state has it (the bare one while a body look is shown) and
 * what it wears. Also the shared pieces other totem figures draw: the waist band and aura cubes.
 */
public class ShatterTotemRenderer implements BlockEntityRenderer<ShatterTotemBlockEntity> {

    private static final ResourceLocation OWNED = new ResourceLocation("bsp_core", "block/shatter_totem_owned");
    /** The band's gold. */
    private static final int GOLD = 0xE8B83A;
    /** Segments of the band's ring. */
    private static final int SEGMENTS = 16;

    public ShatterTotemRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void m_6922_(ShatterTotemBlockEntity totem, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int light, int overlay) {
        Level level = totem.m_58904_();
        if (level == null) return;
        BlockState state = totem.m_58900_();
        // The block has no baked layer of its own: it is drawn here.
        Minecraft.m_91087_().m_91289_().renderSingleBlock(state, pose, buffers, light, overlay, ModelData.EMPTY, null);
        // What it wears takes the brighter of its own light and the light above, so it is not drawn dark.
        int lit = Math.max(light, LevelRenderer.m_109541_(level, totem.m_58899_().m_7494_()));
        TotemDress.draw(pose, buffers, totem.shownBody(), totem.shownHat(), state.m_61143_(ShatterTotemBlock.FACING),
                lit, level.m_46467_() + partialTick, totem.skinOwner());
    }

    /**
     * The gold band round the figure's waist, which the bare model leaves to the look: a ring about the
     * block's upright axis, so it needs no facing. {@code steal} (0..1) tints it red as a body is tinted.
     */
    public static void band(PoseStack pose, MultiBufferSource buffers, float steal) {
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(OWNED);
        // One texel of the totem's texture is a flat colour source, as the hats use it.
        float u = sprite.m_118367_(14.5), v = sprite.m_118393_(0.5);
        int r = GOLD >> 16 & 0xFF;
        int g = Math.round((GOLD >> 8 & 0xFF) * (1.0F - 0.55F * steal));
        int b = Math.round((GOLD & 0xFF) * (1.0F - 0.60F * steal));
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_));
        pose.m_85836_();
        // In model pixels: a ring of radius 4.8 about x = z = 8, from y 6 to 7.5, round the torso's foot.
        pose.m_85841_(1 / 16f, 1 / 16f, 1 / 16f);
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = 2 * Math.PI * i / SEGMENTS, a1 = 2 * Math.PI * (i + 1) / SEGMENTS;
            float x0 = 8 + 4.8f * (float) Math.cos(a0), z0 = 8 + 4.8f * (float) Math.sin(a0);
            float x1 = 8 + 4.8f * (float) Math.cos(a1), z1 = 8 + 4.8f * (float) Math.sin(a1);
            float nx = (float) Math.cos((a0 + a1) / 2), nz = (float) Math.sin((a0 + a1) / 2);
            bandVertex(vc, m, nm, x0, 6.0f, z0, r, g, b, u, v, nx, nz);
            bandVertex(vc, m, nm, x0, 7.5f, z0, r, g, b, u, v, nx, nz);
            bandVertex(vc, m, nm, x1, 7.5f, z1, r, g, b, u, v, nx, nz);
            bandVertex(vc, m, nm, x1, 6.0f, z1, r, g, b, u, v, nx, nz);
        }
        pose.m_85849_();
    }

    private static void bandVertex(VertexConsumer vc, Matrix4f m, Matrix3f nm, float x, float y, float z,
                                   int r, int g, int b, float u, float v, float nx, float nz) {
        // Full brightness: the band is polished gold.
        vc.m_252986_(m, x, y, z).m_6122_(r, g, b, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0x00F000F0).m_252939_(nm, nx, 0, nz).m_5752_();
    }

    /**
     * A see-through cube of half-width {@code radius} (blocks) about the current origin, in {@code rgb} at
     * {@code alpha} (0..1), seen from inside and out. A brighter line climbs its walls as {@code t}
     * (seconds) runs, once every two seconds.
     */
    public static void auraCube(MultiBufferSource buffers, PoseStack pose, float radius, int rgb, float alpha, float t) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
        Matrix4f m = pose.m_85850_().m_252922_();
        int a = Math.max(0, Math.min(255, Math.round(alpha * 64)));
        float s = radius;
        // The six faces, each as four corners.
        float[][][] faces = {
            {{-s, -s, -s}, {s, -s, -s}, {s, s, -s}, {-s, s, -s}},
            {{-s, -s, s}, {-s, s, s}, {s, s, s}, {s, -s, s}},
            {{-s, -s, -s}, {-s, s, -s}, {-s, s, s}, {-s, -s, s}},
            {{s, -s, -s}, {s, -s, s}, {s, s, s}, {s, s, -s}},
            {{-s, s, -s}, {s, s, -s}, {s, s, s}, {-s, s, s}},
            {{-s, -s, -s}, {-s, -s, s}, {s, -s, s}, {s, -s, -s}},
        };
        for (float[][] f : faces) cubeQuad(vc, m, f, rgb, a);
        // The climbing line: a thin ring round the four walls.
        float phase = ((t / 2f) % 1f + 1f) % 1f;
        float y = -s + 2 * s * phase;
        float h = Math.min(0.1f, s / 8);
        int bright = Math.max(0, Math.min(255, Math.round(alpha * 192)));
        float[][] walls = {{-s, -s, s, -s}, {s, -s, s, s}, {s, s, -s, s}, {-s, s, -s, -s}};
        for (float[] w : walls) {
            cubeQuad(vc, m, new float[][]{{w[0], y, w[1]}, {w[2], y, w[3]}, {w[2], y + h, w[3]}, {w[0], y + h, w[1]}},
                    rgb, bright);
        }
    }

    /** A flat-coloured quad, wound both ways so it shows from both sides. */
    private static void cubeQuad(VertexConsumer vc, Matrix4f m, float[][] q, int rgb, int a) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                float[] p = q[pass == 0 ? i : 3 - i];
                vc.m_252986_(m, p[0], p[1], p[2]).m_6122_(r, g, b, a).m_85969_(0x00F000F0).m_5752_();
            }
        }
    }
}
