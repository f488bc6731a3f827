// Stand-in for Minecraft's FluidState (the fluid at a position; the stand-in world holds none): only the members bsp_core calls.
package net.minecraft.world.level.material;

public final class FluidState {

    /** Stand-in-only: no fluid. */
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}
}
