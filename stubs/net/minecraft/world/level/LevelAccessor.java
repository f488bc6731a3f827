// Stand-in for Minecraft's LevelAccessor (a level as block updates see it): only the members bsp_core calls.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
}
