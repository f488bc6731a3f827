// Stand-in for Minecraft's EntityRendererProvider (makes an entity renderer): called once, at the client's start.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/** Makes an entity renderer. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {

    /** create. */
    EntityRenderer<T> m_174009_(Context context);

    /** What a renderer is made with. */
    class Context {

        /** getItemRenderer. */
        public ItemRenderer m_174025_() {
            return Minecraft.m_91087_().m_91291_();
        }
    }
}
