/*
 * Shows which parts of a multiblock structure are still missing, using the controller's
 * missingParts list. Each missing part is drawn one of two ways, depending on the world block at
 * its position. A free spot gets a small pulsing translucent copy of the required block. An
 * obstructed spot gets a red double outline with a bobbing miniature above it. All offsets are
 * taken relative to the controller's own position, and every motion is driven by AnimTime, so all
 * ghosts pulse in step.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tortavik.bsp_core.machine.MultiblockControllerBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.model.data.ModelData;

public class MultiblockGhostRenderer<T extends MultiblockControllerBlockEntity> implements BlockEntityRenderer<T> {

    public MultiblockGhostRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(T controller, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int packedLight, int packedOverlay) {
        if (controller.m_58904_() == null) return;
        List<MultiblockControllerBlockEntity.Part> missing = controller.missingParts();
        // An empty list ends the frame with nothing drawn.
        if (missing.isEmpty()) return;

        float time = AnimTime.ticks(partialTick);
        // A 0.42 base plus a 0.06-weighted time term, computed once and shared by every free-spot
        // ghost this frame.
        float ghostScale = 0.42f + 0.06f * Mth.m_14031_(time * 0.15f);
        BlockPos origin = controller.m_58899_();
        BlockRenderDispatcher brd = Minecraft.m_91087_().m_91289_();

        for (MultiblockControllerBlockEntity.Part part : missing) {
            if (controller.m_58904_().m_8055_(part.pos()).m_247087_()) {
                // Free spot: show a small pulsing ghost of the required block.
                pose.m_85836_();
                // Part position minus controller position, plus 0.5 to reach the cell centre; e.g.
                // part (10,64,5) with origin (8,64,5) gives (2.5,0.5,0.5).
                pose.m_85837_(
                        part.pos().m_123341_() - origin.m_123341_() + 0.5,
                        part.pos().m_123342_() - origin.m_123342_() + 0.5,
                        part.pos().m_123343_() - origin.m_123343_() + 0.5);
                pose.m_85841_(ghostScale, ghostScale, ghostScale);
                // Shifting back by half after scaling keeps the shrunken model centred in the cell
                // instead of hanging from its corner.
                pose.m_85837_(-0.5, -0.5, -0.5);
                brd.renderSingleBlock(
                        part.block().m_49966_(),
                        pose, buffers, 15728880, OverlayTexture.f_118083_,
                        ModelData.EMPTY, RenderType.m_110466_());
                pose.m_85849_();
            } else {
                // Obstructed spot: red outline plus the required block floating above it.
                double x = part.pos().m_123341_() - origin.m_123341_();
                double y = part.pos().m_123342_() - origin.m_123342_();
                double z = part.pos().m_123343_() - origin.m_123343_();
                // This pulse uses twice the ghost's rate (time*0.3 against 0.15), so obstructed
                // spots flash faster than free ones.
                float a = 0.6f + 0.4f * Mth.m_14031_(time * 0.3f);
                // The same one-block cell box is drawn twice with grow amounts 0.02 and 0.06 in
                // red (1, 0.15, 0.1), giving a thicker frame just outside the obstructing block.
                LevelRenderer.m_109646_(pose, buffers.m_6299_(RenderType.m_110504_()),
                        new AABB(x, y, z, x + 1, y + 1, z + 1).m_82400_(0.02), 1f, 0.15f, 0.1f, a);
                LevelRenderer.m_109646_(pose, buffers.m_6299_(RenderType.m_110504_()),
                        new AABB(x, y, z, x + 1, y + 1, z + 1).m_82400_(0.06), 1f, 0.15f, 0.1f, a);
                pose.m_85836_();
                // The miniature's centre sits about 1.35 blocks above the cell's base, with a
                // 0.05-weighted bob, and is scaled to 0.3 so it clearly reads as a marker.
                pose.m_85837_(x + 0.5, y + 1.35 + 0.05 * Mth.m_14031_(time * 0.15f), z + 0.5);
                pose.m_85841_(0.3f, 0.3f, 0.3f);
                pose.m_85837_(-0.5, -0.5, -0.5);
                brd.renderSingleBlock(
                        part.block().m_49966_(),
                        pose, buffers, 15728880, OverlayTexture.f_118083_,
                        ModelData.EMPTY, RenderType.m_110466_());
                pose.m_85849_();
            }
        }
    }

    @Override
    public boolean m_5932_(T controller) {
        return true;
    }
}
