// Stand-in for Minecraft's RegistryAccess (the world's registries, handed to recipes): only the members bsp_core calls.
package net.minecraft.core;

public interface RegistryAccess {

    /** Stand-in-only: the built-in registries are all there is. */
    RegistryAccess BUILT_IN = new RegistryAccess() {};
}
