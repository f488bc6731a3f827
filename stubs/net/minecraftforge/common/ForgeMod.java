// Stand-in for Forge's ForgeMod: the vanilla fluid types Forge registers.
package net.minecraftforge.common;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeMod {

    private ForgeMod() {}

    /** Stand-in-only: the types themselves, registered as this class loads. */
    public static final FluidType EMPTY_TYPE_VALUE = type("empty", 300);
    public static final FluidType WATER_TYPE_VALUE = type("water", 300);
    public static final FluidType LAVA_TYPE_VALUE = type("lava", 1300);

    public static final RegistryObject<FluidType> WATER_TYPE =
            RegistryObject.create(new ResourceLocation("water"), ForgeRegistries.Keys.FLUID_TYPES, "minecraft");
    public static final RegistryObject<FluidType> LAVA_TYPE =
            RegistryObject.create(new ResourceLocation("lava"), ForgeRegistries.Keys.FLUID_TYPES, "minecraft");

    private static FluidType type(String path, int temperature) {
        // Sets only the description id and temperature, unlike Forge, whose water and lava types
        // also set sounds, and lava light, density and viscosity.
        return BuiltInRegistries.FLUID_TYPE.register(new ResourceLocation("minecraft", path),
                new FluidType(FluidType.Properties.create().descriptionId("block.minecraft." + path).temperature(temperature)));
    }
}
