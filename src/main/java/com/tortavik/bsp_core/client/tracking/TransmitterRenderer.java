/*
 * Draws a remote transmitter's top: an eight-panel dish on a short mast with a glowing tip,
 * turning at a steady rate from the shared animation clock. A separate status light is drawn in a
 * fixed spot, so it does not spin. It blinks red while the transmitter reports inUse(), and is
 * plain copper otherwise.
 */
package com.tortavik.bsp_core.client.tracking;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.client.AnimTime;
import com.tortavik.bsp_core.client.MeshDraw;
import com.tortavik.bsp_core.tracking.RemoteTransmitterBlockEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.Level;

/** The transmitter's spinning dish, and a light that blinks red while the transmitter is in use. */
public class TransmitterRenderer implements BlockEntityRenderer<RemoteTransmitterBlockEntity> {

    private static final float PX = 1f / 16f;

    public TransmitterRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(RemoteTransmitterBlockEntity tx, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = tx.m_58904_();
        if (level == null) {
            return;
        }

        // Light is sampled at the block above, because the dish is drawn on top of the block.
        int lit = LevelRenderer.m_109541_(level, tx.m_58899_().m_7494_());
        // Ticks divided by 20 give seconds, so the dish turns 0.8 radians per second about the
        // vertical axis.
        float t = AnimTime.ticks(partialTick) / 20f;
        MeshDraw mesh = new MeshDraw(buffers);

        pose.m_85836_();
        pose.m_85837_(0.5, 1.0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252961_(t * 0.8f));
        mesh.centred(pose, 0f, 1f * PX, 0f, 2f * PX, 2f * PX, 2f * PX, MeshDraw.Mat.STEEL, lit);
        // Eight panels, 45 degrees apart, are each pushed 2.2 px out from the hub and tilted 35
        // degrees, which forms the dish shape.
        for (int i = 0; i < 8; i++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(45f * i));
            pose.m_252880_(0f, 2.6f * PX, 2.2f * PX);
            pose.m_252781_(Axis.f_252529_.m_252977_(-35f));
            mesh.centred(pose, 0f, 0f, 0f, 2.4f * PX, 0.4f * PX, 3.4f * PX, MeshDraw.Mat.TRIM, lit);
            pose.m_85849_();
        }
        mesh.centred(pose, 0f, 4.5f * PX, 0f, 0.5f * PX, 4f * PX, 0.5f * PX, MeshDraw.Mat.STEEL, lit);
        mesh.glowCentred(pose, 0f, 6.8f * PX, 0f, 1.2f * PX, 1.2f * PX, 1.2f * PX, 0x19D3B0, 1f);
        // Popping here leaves the status light out of the spin.
        pose.m_85849_();

        // t * 2 counts half seconds, and even counts mean on, so the light shows for half a second
        // and then hides for half a second. Example: t = 1.3 gives 2, so on; t = 1.6 gives 3, so
        // off.
        boolean blink = tx.inUse() && (long) (t * 2f) % 2 == 0;
        if (blink) {
            mesh.glowCentred(pose, 8f * PX, 13.5f * PX, 9.5f * PX, 1.2f * PX, 1.2f * PX, 1.2f * PX, 0xD63B2F, 1f);
        } else {
            mesh.centred(pose, 8f * PX, 13.5f * PX, 9.5f * PX, 1.2f * PX, 1.2f * PX, 1.2f * PX, MeshDraw.Mat.COPPER, lit);
        }
    }

    @Override
    public boolean m_5932_(RemoteTransmitterBlockEntity tx) {
        return true;
    }
}
