// Stand-in for Minecraft's LevelLightEngine (block and sky light of a level): the stand-in lights nothing.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
