// Stand-in for Minecraft's ShaderInstance (a compiled shader program): never made by the no-op client.
package net.minecraft.client.renderer;

/** A shader. */
public class ShaderInstance {

    private ShaderInstance() {}
}
