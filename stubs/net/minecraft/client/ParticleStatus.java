// Stand-in for Minecraft's ParticleStatus (the particle setting): only the value bsp_core compares with.
package net.minecraft.client;

/** How many particles are shown. */
public enum ParticleStatus {
    ALL,
    MINIMAL
}
