// Stand-in for Minecraft's ColorResolver (a biome's tint of grass, foliage or water): only what bsp_core calls.
package net.minecraft.world.level;

@FunctionalInterface
public interface ColorResolver {

    /** getColor: the tint at a block, given as its position's x and z. */
    int m_130045_(double x, double z);
}
