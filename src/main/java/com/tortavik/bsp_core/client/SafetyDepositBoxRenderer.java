package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.bank.DepositBox;
import com.tortavik.bsp_core.bank.SafetyDepositBoxBlock;
import com.tortavik.bsp_core.bank.SafetyDepositBoxBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;

/**
 * Draws the lights of a {@code SAFETY DEPOSIT BOX} once this player has rented
 * one: amber while the rent runs, red after it has run out, plus an extra red
 * mark while expired.
 *
 * <p>The mesh is authored facing NORTH, so the pose is translate-to-centre,
 * rotate Y by {@code -yRot}, translate back.
 */
public class SafetyDepositBoxRenderer implements BlockEntityRenderer<SafetyDepositBoxBlockEntity> {

    /** the light while the rent is paid */
    private static final int AMBER = 0xFFF2B544;
    /** the light once the rent has run out */
    private static final int RED = 0xFFE24B3B;

    public SafetyDepositBoxRenderer(BlockEntityRendererProvider.Context ctx) {}

    private static float yRot(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180f;
            case WEST -> 270f;
            case EAST -> 90f;
            // NORTH, the mesh's own facing, needs no turn.
            default -> 0f;
        };
    }

    /** Four corners of a plate, as an ARGB light of our own rather than a baked field's. */
    private static void quad(VertexConsumer vc, Matrix4f matrix,
                             float x0, float y0, float x1, float y1, float z, int argb) {
        // The unsigned shift keeps alpha in 0..255; AMBER gives a=255, r=242, g=181, b=68.
        int a = argb >>> 24;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // a plane the camera can come to either side of has a front and a back,
        // and the wrong one is culled - fill it from both directions
        float[][] corner = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 4; i++) {
                // The second pass walks the corners backwards, 3-2-1-0, reversing the winding so
                // one of the two faces survives culling.
                float[] q = corner[side == 0 ? i : 3 - i];
                // A fixed full-bright packed light rather than the block's own, so the plates look
                // the same in the dark.
                vc.m_252986_(matrix, q[0], q[1], z).m_6122_(r, g, b, a).m_85969_(0xF000F0).m_5752_();
            }
        }
    }

    @Override
    public void m_6922_(SafetyDepositBoxBlockEntity be, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (be.m_58904_() == null || !be.m_58900_().m_61138_(SafetyDepositBoxBlock.FACING)) return;

        // the clock is read here, per frame, against the rent end the client holds
        DepositBox.State state = ClientBank.boxSlots <= 0 ? DepositBox.State.NONE
                : ClientBank.boxUntilMs > System.currentTimeMillis() ? DepositBox.State.OPEN : DepositBox.State.EXPIRED;
        if (state == DepositBox.State.NONE) return;
        int colour = state == DepositBox.State.OPEN ? AMBER : RED;

        // Every return sits before this push, so push and pop always pair.
        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);
        // Turning about the block centre keeps the plates on the block; EAST gives a -90 degree
        // turn.
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot(be.m_58900_().m_61143_(SafetyDepositBoxBlock.FACING))));
        pose.m_85837_(-0.5, 0.0, -0.5);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
        Matrix4f m = pose.m_85850_().m_252922_();

        // The front is -Z, so each plate sits just in front of the block's face.
        float y = 0.36874998f;
        quad(vc, m, 0.14375f, y + 0.178125f, 0.35625f, y + 0.23125f, -0.0075f, colour);
        quad(vc, m, 0.95625f, 0.0625f, 0.9875f, 0.9375f, -0.02f, colour);
        if (state == DepositBox.State.EXPIRED) {
            quad(vc, m, 0.3875f, y + 0.01875f, 0.4625f, y + 0.1f, -0.05625f, RED);
        }

        pose.m_85849_();
    }
}
