/*
 * Draws a market stall's two status lamps and a spinning display item, turned to match the stall's
 * facing. The renderer keeps no state: each frame it reads facing, broken flag and skin from the
 * block state, and the stocked, open and shown fields from the block entity. The skin supplies
 * pixel rectangles for the lamps and an anchor and scale for the item. Item spin follows the
 * shared AnimTime clock.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.shop.MarketStallBlock;
import com.tortavik.bsp_core.shop.MarketStallBlockEntity;
import com.tortavik.bsp_core.shop.StallSkin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Matrix4f;

public class MarketStallRenderer implements BlockEntityRenderer<MarketStallBlockEntity> {

    /**
     * Packed ARGB with alpha 0xFF; quad splits them into channels.
     */
    private static final int GREEN = 0xFF58F29A;
    private static final int RED = 0xFFE24B3B;
    private static final int AMBER = 0xFFF2B544;

    public MarketStallRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Degrees per facing; NORTH and any vertical direction fall to the default, so a north-facing
     * stall stays unrotated. The caller negates the value before turning.
     */
    static float yRot(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180f;
            case WEST -> 270f;
            case EAST -> 90f;
            default -> 0f;
        };
    }

    // Emits the quad in both windings so it is visible from either side, at full brightness.
    private static void quad(VertexConsumer vc, Matrix4f m,
                             float x0, float y0, float x1, float y1, float z, int argb) {
        // The unsigned shift needs no mask for alpha; e.g. GREEN 0xFF58F29A gives a=255, r=0x58,
        // g=0xF2, b=0x9A.
        int a = (argb >>> 24), r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
        float[][] q = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                // The second pass reads the corners as 3,2,1,0, giving the back face the opposite
                // winding.
                float[] p = q[pass == 0 ? i : (3 - i)];
                vc.m_252986_(m, p[0], p[1], z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
            }
        }
    }

    // rect is {x0, y0, x1, y1, z} in pixels; the lamp sits slightly in front of the face.
    private static void lamp(VertexConsumer vc, Matrix4f m, float[] rect, int color) {
        // Pixels become block units by dividing by 16; e.g. rect {2,4,6,8,0} spans x 0.125 to
        // 0.375 and y 0.25 to 0.5, at z -0.015.
        quad(vc, m, rect[0] / 16f, rect[1] / 16f, rect[2] / 16f, rect[3] / 16f,
                rect[4] / 16f - 0.015f, color);
    }

    @Override
    public void m_6922_(MarketStallBlockEntity be, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = be.m_58900_();
        // With no level, no FACING property, or BROKEN set, nothing at all is drawn, lamps
        // included.
        if (be.m_58904_() == null || !state.m_61138_(MarketStallBlock.FACING)
                || state.m_61143_(MarketStallBlock.BROKEN)) {
            return;
        }
        StallSkin skin = state.m_61143_(MarketStallBlock.SKIN);
        float t = AnimTime.ticks(partialTick);

        pose.m_85836_();
        // The half-block offsets on either side of the turn make it pivot on the block centre
        // instead of its corner.
        pose.m_85837_(0.5, 0.0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot(state.m_61143_(MarketStallBlock.FACING))));
        pose.m_85837_(-0.5, 0.0, -0.5);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
        Matrix4f m = pose.m_85850_().m_252922_();

        // The stock lamp is drawn in every frame that passes the checks above, green when stocked
        // and red otherwise; the open lamp appears only while open.
        lamp(vc, m, skin.stockLamp, be.stocked ? GREEN : RED);
        if (be.open) lamp(vc, m, skin.openLamp, AMBER);

        if (!be.shown.m_41619_()) {
            pose.m_85836_();
            pose.m_252880_(skin.item[0] / 16f, skin.item[1] / 16f, skin.item[2] / 16f);
            // The spin is 1.5 degrees per animation tick, wrapped at 360; e.g. t=300 gives 450 %
            // 360 = 90 degrees.
            pose.m_252781_(Axis.f_252436_.m_252977_((t * 1.5f) % 360f));
            pose.m_85841_(skin.itemScale, skin.itemScale, skin.itemScale);
            Minecraft.m_91087_().m_91291_().m_269128_(be.shown, ItemDisplayContext.NONE,
                    packedLight, packedOverlay, pose, buffers, be.m_58904_(), 0);
            pose.m_85849_();
        }

        pose.m_85849_();
    }
}
