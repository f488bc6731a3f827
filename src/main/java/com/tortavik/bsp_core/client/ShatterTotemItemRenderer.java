/*
 * Draws a dropped totem entity as its item model lifted above the ground, bobbing and turning over
 * time. The constructor fetches the item renderer from the provider context and sets two inherited
 * fields. The render method computes the motion from the entity's age plus the partial tick, then
 * hands off to the base renderer.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.totem.ShatterTotemItemEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;

/** Ground-item visual: bobbing, spinning item model. */
public class ShatterTotemItemRenderer extends EntityRenderer<ShatterTotemItemEntity> {

    /**
     * Item renderer taken from the provider context once at construction and reused for every
     * frame.
     */
    private final ItemRenderer items;

    public ShatterTotemItemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.m_174025_();
        this.f_114477_ = 0.15f;
        this.f_114478_ = 0.75f;
    }

    @Override
    public void m_7392_(ShatterTotemItemEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Age in ticks plus the fraction of the current tick, so the motion advances smoothly
        // between ticks.
        float t = entity.f_19797_ + partialTick;
        // Adding the entity id to the time offsets each entity's phase, so several totems on the
        // ground do not move in step; the result is scaled by 0.1 and raised by 0.1.
        float bob = Mth.m_14031_(t / 10f + entity.m_19879_()) * 0.1f + 0.1f;
        pose.m_252880_(0f, 0.25f + bob, 0f);
        // The turn angle grows by 1/20 per tick with the same id offset, so this input advances at
        // half the rate of the bob input.
        pose.m_252781_(Axis.f_252436_.m_252961_(t / 20f + entity.m_19879_()));
        this.items.m_269128_(entity.getItem(), ItemDisplayContext.GROUND,
                light, OverlayTexture.f_118083_, pose, buffers, entity.m_9236_(), entity.m_19879_());
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(ShatterTotemItemEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
