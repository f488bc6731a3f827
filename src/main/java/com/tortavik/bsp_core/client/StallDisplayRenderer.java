package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.shop.StallDisplayBlock;
import com.tortavik.bsp_core.shop.StallDisplayBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The stall display's item on show ({@link StallDisplayBlockEntity#shown}), turning slowly over its
 * skin's spot, at the display's {@code height()} and {@code scale()}. An empty shelf draws nothing.
 */
public class StallDisplayRenderer implements BlockEntityRenderer<StallDisplayBlockEntity> {

    public StallDisplayRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(StallDisplayBlockEntity be, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = be.m_58900_();
        if (be.m_58904_() == null || be.shown.m_41619_() || !state.m_61138_(StallDisplayBlock.FACING)) return;
        // The skin's spot is in model pixels of the block facing north, turned as the market stall's is.
        float[] spot = be.skin().displayItem;
        float scale = be.scale();
        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-MarketStallRenderer.yRot(state.m_61143_(StallDisplayBlock.FACING))));
        pose.m_252880_(spot[0] / 16f - 0.5f, be.height(), spot[2] / 16f - 0.5f);
        pose.m_252781_(Axis.f_252436_.m_252977_((AnimTime.ticks(partialTick) * 1.5f) % 360f));
        pose.m_85841_(scale, scale, scale);
        Minecraft.m_91087_().m_91291_().m_269128_(be.shown, ItemDisplayContext.NONE,
                packedLight, packedOverlay, pose, buffers, be.m_58904_(), 0);
        pose.m_85849_();
    }
}
