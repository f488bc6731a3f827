// Stand-in for Minecraft's LevelAccessor (a level as block updates see it): only the members bsp_core calls.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {

    /** isClientSide. */
    boolean m_5776_();

    /** ServerLevelAccessor.getLevel: the server level it is. */
    default net.minecraft.server.level.ServerLevel m_6018_() { return (net.minecraft.server.level.ServerLevel) this; }

    /** scheduleTick: a fluid's flow later; fluids do not flow here. */
    default void m_186469_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {}
}
