/*
 * Renders a demo totem block entity by picking one of three paths from its state and stored data.
 * When the state's LOOKS flag is false, only the plain hat is drawn. When the flag is true but no
 * look is stored, the shatter totem block's model is drawn. Otherwise the stored look is drawn
 * dressed, with its own hat and the demo's skin owner. Dressed drawing lights itself with the
 * brighter of the packed light and the light one block above.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tortavik.bsp_core.demo.DemoTotemBlock;
import com.tortavik.bsp_core.demo.DemoTotemBlockEntity;
import com.tortavik.bsp_core.looks.TotemLook;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Draws a demo totem: its look and hat, or a plain totem when no look is stored. */
public class DemoTotemRenderer implements BlockEntityRenderer<DemoTotemBlockEntity> {

    public DemoTotemRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void m_6922_(DemoTotemBlockEntity demo, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = demo.m_58904_();
        BlockState state = demo.m_58900_();
        // Nothing is drawn before the entity has a level, or when the block state has no LOOKS
        // property to read.
        if (level == null || !state.m_61138_(DemoTotemBlock.LOOKS)) return;

        // Without looks, only the plain hat is drawn, if there is one.
        if (!state.m_61143_(DemoTotemBlock.LOOKS)) {
            String hat = demo.getPlainHat();
            if (!hat.isEmpty()) {
                // The brighter of the two light values is used, so a dark block position alone
                // doesn't darken the hat.
                int light = Math.max(packedLight, LevelRenderer.m_109541_(level, demo.m_58899_().m_7494_()));
                TotemDress.draw(pose, buffers, null, hat, state.m_61143_(DemoTotemBlock.FACING),
                        light, AnimTime.ticks(partialTick), null);
            }
            return;
        }
        TotemLook look = demo.getLook();
        if (look == null) {                             // no look stored: draw the plain totem
            // The shatter totem's default state is turned to the demo's facing and set to the
            // OWNED glow, so the model points the same way as the demo.
            BlockState proto = ModBlocks.SHATTER_TOTEM.get().m_49966_()
                    .m_61124_(ShatterTotemBlock.FACING, state.m_61143_(DemoTotemBlock.FACING))
                    .m_61124_(ShatterTotemBlock.GLOW, ShatterTotemBlock.Glow.OWNED);
            Minecraft.m_91087_().m_91289_().renderSingleBlock(proto, pose, buffers, packedLight,
                    packedOverlay, ModelData.EMPTY, null);
            return;
        }
        int light = Math.max(packedLight, LevelRenderer.m_109541_(level, demo.m_58899_().m_7494_()));
        // The hat comes from the look itself here, not from the plain hat used when looks are off.
        TotemDress.draw(pose, buffers, look, look.hat(), state.m_61143_(DemoTotemBlock.FACING),
                light, AnimTime.ticks(partialTick), demo.skinOwner());
    }

    @Override
    public int m_142163_() {
        return 64;      // view distance in blocks
    }
}
