// Stand-in for Forge's IClientFluidTypeExtensions (a fluid's textures on the client): only the members bsp_core calls.
package net.minecraftforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;

public interface IClientFluidTypeExtensions {

    default ResourceLocation getStillTexture() { return null; }

    default ResourceLocation getFlowingTexture() { return null; }
}
