package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tortavik.bsp_core.looks.TotemLook;
import com.tortavik.bsp_core.totem.TotemOwner;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Dresses a totem figure with its body look and hat.
 */
public final class TotemDress {
    private TotemDress() {}

    /**
     * Draws the body look (if any) and the hat (if not empty) at the current pose.
     *
     * @param skinOf the player whose skin a player-head look uses; may be null
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, @Nullable TotemLook body,
            String hat, Direction facing, int light, float time,
            @Nullable TotemOwner skinOf) {
        if (body != null) {
            // A player skin is looked up only for a PLAYER head with a known owner. Otherwise a
            // null skin is passed.
            ResourceLocation skin = body.head()
                       == TotemLook.Head.PLAYER && skinOf != null
                    ? PlayerSkins.get(skinOf) : null;
            LookBodyDraw.draw(pose, buffers, body, facing, light, 0.0f, skin);
            // The band is drawn only along with a body look.
            ShatterTotemRenderer.band(pose, buffers, 0.0f);
        }
        // The hat must not be null. An empty string means no hat.
        if (!hat.isEmpty()) {
            // Hat is tinted with the body's main colour when the look asks for it.
            HatDraw.draw(pose, buffers, hat, facing,
                    body != null && body.hatTint() ? Integer.valueOf(body.mainColour()) : null, light, time);
        }
    }
}
