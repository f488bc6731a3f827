// Stand-in for Minecraft's ServerLevelAccessor (a level as the server's spawning sees it): only the members bsp_core calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
