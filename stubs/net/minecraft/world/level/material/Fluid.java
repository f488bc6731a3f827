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
    public int m_6718_(net.minecraft.world.level.LevelAccessor level) { return 5; }

    /** Forge's getFluidType. */
    public abstract FluidType getFluidType();
}
