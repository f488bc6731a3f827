// Stand-in for Minecraft's FlowingFluid (a fluid with a source and a flowing form): only the members bsp_core calls.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {

    /** getSource. */
    public abstract Fluid m_5615_();

    /** getFlowing. */
    public abstract Fluid m_5613_();

    /** getSource: the state of a source block. */
    public FluidState m_76068_(boolean falling) { return new FluidState(m_5615_(), true); }

    /** A source and its flowing form are the same fluid. */
    @Override
    public boolean m_6212_(Fluid other) { return other == m_5615_() || other == m_5613_(); }
}
