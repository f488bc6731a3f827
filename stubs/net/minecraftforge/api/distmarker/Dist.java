// Stand-in for Forge's Dist (which side a class or subscriber belongs to): only the members bsp_core calls.
package net.minecraftforge.api.distmarker;

/** The two physical sides. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
