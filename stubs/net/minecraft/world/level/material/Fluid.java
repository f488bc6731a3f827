// Stand-in for Minecraft's Fluid: only the members bsp_core calls.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.fluids.FluidType;

public abstract class Fluid {

    /** isSame: the same fluid (a source and its flowing form count as one where a subclass says so). */
    public boolean m_6212_(Fluid other) { return other == this; }

    /** getBucket: the filled bucket of this fluid, air when there is none. */
    public Item m_6859_() { return Items.f_41852_; }

    /** defaultFluidState. */
    public FluidState m_76145_() { return new FluidState(this, true); }

    /** getTickDelay: ticks between flow steps. */
    public int m_6718_(net.minecraft.world.level.LevelReader level) { return 5; }

    // How the fluid behaves in the world; the stand-in places no loose fluids, so nothing asks.
    /** canBeReplacedWith. */
    protected boolean m_5486_(FluidState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                              Fluid other, net.minecraft.core.Direction dir) { return true; }

    /** getFlow. */
    protected net.minecraft.world.phys.Vec3 m_7000_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                                                     FluidState state) { return net.minecraft.world.phys.Vec3.f_82478_; }

    /** getExplosionResistance. */
    protected float m_6752_() { return 100F; }

    /** getHeight. */
    public float m_6098_(FluidState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return 0F; }

    /** getOwnHeight. */
    public float m_7427_(FluidState state) { return 0F; }

    /** createLegacyBlock: the block state it sits in. */
    protected net.minecraft.world.level.block.state.BlockState m_5804_(FluidState state) {
        return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    }

    /** isSource. */
    public boolean m_7444_(FluidState state) { return true; }

    /** getAmount. */
    public int m_7430_(FluidState state) { return 8; }

    /** getShape. */
    public net.minecraft.world.phys.shapes.VoxelShape m_7999_(FluidState state, net.minecraft.world.level.BlockGetter level,
                                                              net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.phys.shapes.Shapes.m_83040_();
    }

    /** Forge's getFluidType. */
    public abstract FluidType getFluidType();
}
