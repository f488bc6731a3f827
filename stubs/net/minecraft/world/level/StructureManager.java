// Stand-in for Minecraft's StructureManager (the structures a level holds); the stand-in's world has none.
package net.minecraft.world.level;

public class StructureManager {
}
