// Stand-in for Minecraft's BlockRenderDispatcher (draws block models): a plain no-op.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Draws nothing. */
public class BlockRenderDispatcher {

    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    /** getModelRenderer. */
    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }

    /** Forge's renderBatched: the block's model into a buffer; no models are baked here, so nothing. */
    public void renderBatched(BlockState state, net.minecraft.core.BlockPos pos, net.minecraft.world.level.BlockAndTintGetter level,
                              PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer out, boolean checkSides,
                              net.minecraft.util.RandomSource random, ModelData data, RenderType type) {
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  ModelData data, RenderType type) {
    }
}
