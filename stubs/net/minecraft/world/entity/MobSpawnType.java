// Stand-in for Minecraft's MobSpawnType (why a mob spawned): only the members bsp_core calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    BREEDING,
    MOB_SUMMONED,
    PATROL,
    COMMAND,
    SPAWN_EGG
}
