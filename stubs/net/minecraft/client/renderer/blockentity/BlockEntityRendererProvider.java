// Stand-in for Minecraft's BlockEntityRendererProvider (makes a block entity renderer): never called by the no-op client.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes a block entity renderer. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {

    /** create. */
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What a renderer is made with. */
    class Context {

        /** getFont. */
        public Font m_173586_() {
            return Minecraft.m_91087_().f_91062_;
        }
    }
}
