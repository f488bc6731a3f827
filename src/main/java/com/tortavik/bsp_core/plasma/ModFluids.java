/*
 * Registers the wave_plasma fluid type and its fluid under the bsp_core namespace via two Forge
 * deferred registers, whose entries exist only once those registers are attached to the mod event
 * bus.
 */
package com.tortavik.bsp_core.plasma;

import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The plasma fluid: Wave Plasma, an inert source with no bucket, and its fluid type. */
public final class ModFluids {

    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "bsp_core");
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(ForgeRegistries.FLUIDS, "bsp_core");

    /**
     * Light level 10 and the description key set here belong to the type, not to the fluid itself.
     */
    public static final RegistryObject<FluidType> WAVE_PLASMA_TYPE = FLUID_TYPES.register("wave_plasma",
            () -> new FluidType(FluidType.Properties.create().descriptionId("fluid_type.bsp_core.wave_plasma").lightLevel(10)));
    /**
     * WavePlasmaFluid is built lazily at registration, so calling get() before then fails.
     */
    public static final RegistryObject<Fluid> WAVE_PLASMA = FLUIDS.register("wave_plasma", WavePlasmaFluid::new);

    private ModFluids() {}
}
