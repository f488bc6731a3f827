// Stand-in for Minecraft's CraftingContainer (a crafting grid): only the members bsp_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public interface CraftingContainer extends Container {
}
