// Stand-in for Minecraft's EntityRenderer (draws a kind of entity): never called by the no-op client.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws an entity. */
public abstract class EntityRenderer<T extends Entity> {

    /** shadowRadius, shadowStrength. */
    protected float f_114477_, f_114478_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** render. */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
    }

    /** getTextureLocation. */
    public abstract ResourceLocation m_5478_(T entity);
}
