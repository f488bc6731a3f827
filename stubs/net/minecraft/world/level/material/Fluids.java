// Stand-in for Minecraft's Fluids (the vanilla fluids): only the members bsp_core calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

/** Each fluid is registered in the fluid registry under "minecraft:...", with its bucket. */
public final class Fluids {

    private Fluids() {}

    /** Empty. */
    public static final Fluid f_76191_ = register("empty", ForgeMod.EMPTY_TYPE_VALUE, null);
    /** Water. */
    public static final FlowingFluid f_76193_ = register("water", ForgeMod.WATER_TYPE_VALUE, "water_bucket");
    /** Lava. */
    public static final FlowingFluid f_76195_ = register("lava", ForgeMod.LAVA_TYPE_VALUE, "lava_bucket");

    /** A vanilla fluid; its flowing form is not told apart from its source here. */
    private static FlowingFluid register(String path, FluidType type, String bucket) {
        FlowingFluid fluid = new FlowingFluid() {
            @Override
            public FluidType getFluidType() { return type; }

            @Override
            public Fluid m_5615_() { return this; }

            @Override
            public Fluid m_5613_() { return this; }

            @Override
            public Item m_6859_() {
                return bucket == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", bucket));
            }
        };
        BuiltInRegistries.f_257020_.register(new ResourceLocation("minecraft", path), fluid);
        return fluid;
    }
}
