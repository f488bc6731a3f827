/*
 * Declares a deferred registry of particle types under the bsp_core namespace and registers one
 * simple particle through it.
 */
package com.tortavik.bsp_core.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "bsp_core");

    /**
     * The false argument keeps this particle subject to the client's particle settings limit; its
     * registered id is bsp_core:leader_spark.
     */
    public static final RegistryObject<SimpleParticleType> LEADER_SPARK =
            PARTICLES.register("leader_spark",
                    () -> new SimpleParticleType(false));

    private ModParticles() {}
}
