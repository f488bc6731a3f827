// Stand-in for Minecraft's Options (client settings): only the members bsp_core reads, at their defaults.
package net.minecraft.client;

/** Client settings. */
public class Options {

    /** hideGui. */
    public boolean f_92062_;
}
