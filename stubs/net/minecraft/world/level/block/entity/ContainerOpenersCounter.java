// Stand-in for Minecraft's ContainerOpenersCounter: counts who has a container open (chests, barrels); only named by bsp_core.
package net.minecraft.world.level.block.entity;

public abstract class ContainerOpenersCounter {
}
