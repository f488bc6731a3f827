// Stand-in for Minecraft's DimensionType (how a dimension behaves): only the members bsp_core calls.
package net.minecraft.world.level.dimension;

/** The stand-in's levels are all open to the sky. */
public record DimensionType(boolean f_63856_) {
}
