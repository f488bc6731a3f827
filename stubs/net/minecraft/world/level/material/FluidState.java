// Stand-in for Minecraft's FluidState (the fluid at a position; the stand-in world holds none): only the members bsp_core calls.
package net.minecraft.world.level.material;

import javax.annotation.Nullable;

public final class FluidState {

    /** Stand-in-only: no fluid. */
    public static final FluidState EMPTY = new FluidState(null, false);

    @Nullable
    private final Fluid fluid;
    private final boolean source;

    FluidState(@Nullable Fluid fluid, boolean source) {
        this.fluid = fluid;
        this.source = source;
    }

    /** getType. */
    public Fluid m_76152_() { return fluid == null ? Fluids.f_76191_ : fluid; }

    /** isSource. */
    public boolean m_76170_() { return source; }

    /** isEmpty. */
    public boolean m_76178_() { return fluid == null || fluid == Fluids.f_76191_; }
}
