// Stand-in for Minecraft's TransientCraftingContainer: a crafting grid of width x height slots, owned by a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
    }
}
