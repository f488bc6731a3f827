// Stand-in for Minecraft's LidBlockEntity: a block entity with a lid that opens (chests); none is in the stand-in.
package net.minecraft.world.level.block.entity;

public interface LidBlockEntity {
}
