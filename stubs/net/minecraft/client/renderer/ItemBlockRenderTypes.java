// Stand-in for Minecraft's ItemBlockRenderTypes (the layers a block is drawn on): every block is solid.
package net.minecraft.client.renderer;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

public final class ItemBlockRenderTypes {

    private ItemBlockRenderTypes() {}

    /** Forge's getRenderLayers. */
    public static List<RenderType> getRenderLayers(BlockState state) {
        return List.of(RenderType.m_110451_());
    }
}
