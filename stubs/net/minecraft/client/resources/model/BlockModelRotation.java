// Stand-in for Minecraft's BlockModelRotation (the rotations a block model can have): only the one bsp_core uses.
package net.minecraft.client.resources.model;

/** Model rotations. */
public enum BlockModelRotation {
    X0_Y0
}
