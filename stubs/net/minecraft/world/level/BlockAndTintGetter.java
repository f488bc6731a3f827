// Stand-in for Minecraft's BlockAndTintGetter (blocks with their light and tint, as models read them): only what bsp_core calls.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
