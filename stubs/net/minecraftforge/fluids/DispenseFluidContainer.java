// Stand-in for Forge's DispenseFluidContainer: the dispenser behaviour for fluid containers (a marker here).
package net.minecraftforge.fluids;

import net.minecraft.core.dispenser.DispenseItemBehavior;

public final class DispenseFluidContainer implements DispenseItemBehavior {

    private static final DispenseFluidContainer INSTANCE = new DispenseFluidContainer();

    private DispenseFluidContainer() {}

    public static DispenseFluidContainer getInstance() { return INSTANCE; }
}
