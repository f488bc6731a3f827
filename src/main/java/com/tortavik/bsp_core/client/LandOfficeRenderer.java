package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.land.LandOfficeBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

import org.joml.Matrix4f;

/**
 * Land cards pinned to the Land Office's front face, rotating with the
 * block. While the office is in use the cards sway gently, a shaded
 * highlight steps between survey plots and a glow pulses above them.
 */
public class LandOfficeRenderer implements BlockEntityRenderer<LandOfficeBlockEntity> {

    public LandOfficeRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    /* legend: card parchment, ink, plot shading */
    private static final int AMBER = 0xFFF2B544;  /* card parchment  */
    private static final int INK = 0xFF061008;    /* survey lines    */
    private static final int SHADE = 0xA0061008;  /* plot highlight  */

    /* cards on the face; each sways about its own tilt while in use */
    private static final float[][] CARDS = {        // { x, y, local z tilt }
            {4f, 11.6f, -0.08f},
            {11f, 12.6f, 0.10f},
            {7.5f, 8.7f, 0.05f},
    };
    /* survey plots drawn on the visible face, the highlight steps among them */
    private static final float[][] PLOTS = {        // { x0, y0, x1, y1, /16 }
            {3.1f, 12.2f, 6.9f, 14.1f},
            {8.6f, 11.9f, 12.4f, 13.5f},
            {4.2f, 8.3f, 7.4f, 10.1f},
            {9.0f, 8.0f, 12.8f, 10.2f},
    };

    /** Facing → Y rotation. */
    private static float yRot(Direction facing) {
        // NORTH, and any non-horizontal value, gets no rotation.
        return switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
    }

    /** Emits a full-bright coloured quad with both windings, so it
     *  shows from either side. */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0,
                             float x1, float y1, float z, int argb) {
        // Using >>> keeps alpha in 0..255 even though AMBER, INK and SHADE all have the top bit
        // set; >> would sign-extend and give a negative alpha.
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        float[][] q = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
        // The second pass emits the corners in reverse order, so the quad shows from behind too.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                float[] p = q[pass == 0 ? i : 3 - i];
                vc.m_252986_(m, p[0], p[1], z).m_6122_(r, g, b, a)
                        .m_85969_(0x00F000F0).m_5752_();
            }
        }
    }

    @Override
    public void m_6922_(LandOfficeBlockEntity office, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Both checks guard the reads below: the level, and the facing value read on line 84.
        if (office.m_58904_() == null
                || !office.m_58900_().m_61138_(HorizontalDirectionalBlock.f_54117_)) return;
        boolean busy = office.inUse();
        float t = AnimTime.ticks(partialTick);

        pose.m_85836_();

        // Rotating between the two translations pivots about the block's centre, so the drawing
        // turns in place within its own cell.
        pose.m_85837_(0.5, 0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot(office.m_58900_().m_61143_(HorizontalDirectionalBlock.f_54117_))));
        pose.m_85837_(-0.5, 0, -0.5);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());

        // Cards sit at this z, in block units, after the facing rotation. The plot highlight at
        // 0.57125 sits 0.00375 in front of it.
        float face = 0.5675f;
        for (int i = 0; i < CARDS.length; i++) {
            float[] c = CARDS[i];
            // Sway adds up to ±0.04 to the base tilt. Adding the card index shifts each card's
            // phase, so the three cards don't move in step.
            float tilt = c[2] + (busy ? 0.04f * Mth.m_14031_(t * 0.09f + i) : 0f);
            pose.m_85836_();
            // Card positions are stored in 1/16 block and scaled here. Each card gets its own
            // pushed pose, so its tilt doesn't carry to the next card.
            pose.m_252880_(c[0] / 16f, c[1] / 16f, face);
            pose.m_252781_(Axis.f_252403_.m_252961_(tilt));
            Matrix4f m = pose.m_85850_().m_252922_();
            // The card is 3 × 2.2 sixteenths, centred on its pivot, so it tilts about its middle.
            quad(vc, m, -1.5f / 16f, -1.1f / 16f, 1.5f / 16f, 1.1f / 16f, 0f, AMBER);
            // card face: two ink lines and a red mark
            quad(vc, m, -1.1f / 16f, 0.25f / 16f, 1.1f / 16f, 0.45f / 16f, -0.004f, INK);
            // Ink at -0.004 and the red mark at -0.006 stay off the card plane so coplanar layers
            // don't flicker.
            quad(vc, m, -1.1f / 16f, -0.3f / 16f, 0.4f / 16f, -0.1f / 16f, -0.004f, INK);
            quad(vc, m, -0.2f / 16f, 0.9f / 16f, 0.2f / 16f, 1.3f / 16f, -0.006f, 0xFFE24B3B);
            pose.m_85849_();
        }

        // while in use: a highlight stepping between plots and a pulsing glow
        Matrix4f m = pose.m_85850_().m_252922_();
        if (busy) {
            // Each plot is held for 10 ticks, and the cycle repeats every 40. For example, t = 25
            // gives (int) 2.5 = 2, so the third plot.
            int off = (int) (t / 10f) % PLOTS.length;
            float[] p = PLOTS[off];
            quad(vc, m, p[0] / 16f, p[1] / 16f, p[2] / 16f, p[3] / 16f, 0.57125f, SHADE);
            float pulse = 0.5f + 0.5f * Mth.m_14031_(t * 0.3f);
            // Alpha runs 0..0x80 as the pulse goes 0..1. At pulse 1, 0x80 << 24 is a negative int,
            // but quad reads it back as 128 through >>>.
            int glow = ((int) (pulse * 0x80) << 24) | 0x00F2B544;
            quad(vc, m, 6.8f / 16f, 14.5f / 16f, 9.2f / 16f, 15.5f / 16f, 0.35250002f, glow);
        }

        pose.m_85849_();
    }
}
