// Stand-in for Minecraft's LevelReader (a level read for blocks and fluids): only the members bsp_core calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
