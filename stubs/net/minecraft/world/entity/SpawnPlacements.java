// Stand-in for Minecraft's SpawnPlacements (where each kind of mob may spawn): only the members bsp_core calls.
package net.minecraft.world.entity;

public final class SpawnPlacements {

    private SpawnPlacements() {}

    /** How a mob stands where it spawns. */
    public enum Type {
        ON_GROUND
    }
}
