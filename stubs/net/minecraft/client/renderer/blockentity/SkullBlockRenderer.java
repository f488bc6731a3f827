// Stand-in for Minecraft's SkullBlockRenderer: only the render layer of a head's skin, a plain no-op value.
package net.minecraft.client.renderer.blockentity;

import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.SkullBlock;

public final class SkullBlockRenderer {

    private SkullBlockRenderer() {}

    /** getRenderType: the layer a head of that kind and profile is drawn in. */
    public static RenderType m_112523_(SkullBlock.Type type, @Nullable GameProfile profile) {
        return RenderType.m_110458_(new ResourceLocation("textures/entity/player/wide/steve.png"));
    }
}
