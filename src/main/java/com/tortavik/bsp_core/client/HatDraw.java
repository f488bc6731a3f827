package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.looks.HatModels;
import com.tortavik.bsp_core.looks.LookLayout;
import com.tortavik.bsp_core.looks.LookPixels;
import com.tortavik.bsp_core.totem.TotemOrbLayout;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a hat's coloured 3D quads on the head, colouring them through a
 * single texel of the block atlas.
 */
public final class HatDraw {
    private HatDraw() {}

    private static final ResourceLocation ATLAS_TEX =
            new ResourceLocation("bsp_core", "block/shatter_totem_owned");
    /**
     * Unsorted render type on the block atlas for the glowing quads, which skip the overlay.
     */
    private static final RenderType GLOW =
            RenderType.m_110460_(InventoryMenu.f_39692_, false);

    /** The face colour of a role: the baked one, or one derived from the dye
     *  the crafted hat carries. */
    private static int colour(HatModels.Hat hat, String role, @Nullable Integer tint) {
        if (tint != null) {
            return switch (role) {
                case "main"  -> tint;
                // The other roles are derived from the one dye: main2 is the tint mixed with white
                // at 0.65, the trims are shades of it.
                case "main2" -> LookPixels.mix(tint, 0xFFFFFF, 0.65f);
                case "trim"  -> LookPixels.shade(tint, 0.6f);
                case "trim2" -> LookPixels.shade(tint, 0.45f);
                // Roles without a dye rule keep the baked colour; magenta stands out for a role
                // the hat lacks.
                default -> (int) hat.colours().getOrDefault(role, 0xFF00FF);
            };
        }
        return (int) hat.colours().getOrDefault(role, 0xFF00FF);
    }

    /** Draws the hat with the given id; nothing for an unknown or empty hat. */
    public static void draw(PoseStack pose, MultiBufferSource buffers, String hatId,
            Direction facing, @Nullable Integer tint, int light, float time) {
        HatModels.Hat hat = HatModels.get(hatId);
        if (hat == null || hat.quads().isEmpty()) return;

        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_).apply(ATLAS_TEX);
        // One texel of the texture serves as a flat colour source.
        float u = sprite.m_118367_(14.5); // of 16 px
        // Sampling half a pixel in keeps u and v on the centre of one texel, so neighbouring
        // texels never tint the quads.
        float v = sprite.m_118393_(0.5);

        // Every push here is matched by the pop at the end, so the caller's pose is left as it
        // was.
        pose.m_85836_();
        // Turn about the block centre, then put the origin back.
        pose.m_85837_(0.5, 0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-TotemOrbLayout.modelTurn(facing)));
        pose.m_85837_(-0.5, 0, -0.5);
        // From here on, units are model pixels, 16 to a block.
        pose.m_85841_(1/16f, 1/16f, 1/16f);

        // Head pivot and cap tilt, then the hat's own tilt about a point 8 px up.
        pose.m_252880_(LookLayout.HEAD_PIVOT[0], LookLayout.HEAD_PIVOT[1], LookLayout.HEAD_PIVOT[2]);
        pose.m_252781_(Axis.f_252529_.m_252977_(-22.5f));
        pose.m_252880_(0, 8, 0);
        pose.m_252781_(Axis.f_252529_.m_252961_(hat.tiltX()));
        pose.m_252781_(Axis.f_252403_.m_252961_(hat.tiltZ()));
        pose.m_252880_(0, -8, 0);

        // The moving parts; time is in ticks, 20 per second.
        float seconds = time / 20f;
        // Bob swings ±0.35 px with a period of π seconds; spin is 7 rad per second, unbounded.
        float bob = (float) Math.sin(seconds * 2f) * 0.35f;
        float spin = seconds * 7f;

        var m = pose.m_85850_().m_252922_();
        var nm = pose.m_85850_().m_252943_();
        // Solid quads first, then the glowing ones at full brightness.
        VertexConsumer solid = buffers.m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_));
        for (HatModels.Quad q : hat.quads()) {
            if (!q.glow()) quad(solid, m, nm, q, colour(hat, q.role(), tint), u, v, light, bob, spin, false);
        }
        VertexConsumer glow = buffers.m_6299_(GLOW);
        for (HatModels.Quad q : hat.quads()) {
            // 15728880 is the packed full block and sky light, so glowing quads ignore the light
            // passed in.
            if (q.glow()) quad(glow, m, nm, q, colour(hat, q.role(), tint), u, v, 15728880, bob, spin, true);
        }
        pose.m_85849_();
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f nm,
            HatModels.Quad q, int rgb, float u, float v, int light, float bob, float spin, boolean glow) {
        // Copied so the animation never moves the model's stored vertices.
        float[] p = q.v().clone();
        // Four vertices, each an x, y, z triple; SPIN turns about the model's vertical axis
        // through the hat's origin.
        for (int k = 0; k < 4; k++) {
            if (q.motion() == HatModels.Motion.BOB) {
                p[k * 3 + 1] += bob;
            } else if (q.motion() == HatModels.Motion.SPIN) {
                float x = p[k * 3], z = p[k * 3 + 2];
                float c = (float) Math.cos(spin), s = (float) Math.sin(spin);
                p[k * 3] = x * c - z * s;
                p[k * 3 + 2] = x * s + z * c;
            }
        }
        Vector3f e1 = new Vector3f(p[3] - p[0], p[4] - p[1], p[5] - p[2]);
        Vector3f e2 = new Vector3f(p[6] - p[0], p[7] - p[1], p[8] - p[2]);
        // The normal comes from the first two edges, so it assumes a flat quad and follows its
        // winding; a degenerate quad gets straight up.
        Vector3f n = e1.cross(e2);
        if (n.lengthSquared() < 1e-12f) n.set(0, 1, 0);
        n.normalize();

        // The top byte of rgb is ignored; every vertex is fully opaque.
        int r = (rgb >> 16) & 0xFF, gC = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        for (int k = 0; k < 4; k++) {
            vc.m_252986_(m, p[k * 3], p[k * 3 + 1], p[k * 3 + 2])
                    .m_6122_(r, gC, b, 255).m_7421_(u, v);
            // The glow render type takes no overlay coordinates.
            if (!glow) vc.m_86008_(OverlayTexture.f_118083_);
            vc.m_85969_(light).m_252939_(nm, n.x, n.y, n.z).m_5752_();
        }
    }
}
