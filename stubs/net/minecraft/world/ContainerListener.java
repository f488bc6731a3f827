// Stand-in for Minecraft's ContainerListener (told when a SimpleContainer changes): only the members bsp_core calls.
package net.minecraft.world;

public interface ContainerListener {

    /** containerChanged. */
    void m_5757_(Container container);
}
