// Stand-in for Minecraft's BucketItem (a bucket of one fluid): only the members bsp_core calls.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {

    private final Supplier<? extends Fluid> fluid;

    public BucketItem(Supplier<? extends Fluid> fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /** Forge's getFluid: what the bucket holds. */
    public Fluid getFluid() { return fluid.get(); }
}
