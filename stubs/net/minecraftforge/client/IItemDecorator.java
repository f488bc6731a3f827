// Stand-in for Forge's IItemDecorator (draws extra marks on an item in a slot): never called by the no-op client.
package net.minecraftforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Draws over an item icon. */
@FunctionalInterface
public interface IItemDecorator {

    /** Returns whether it drew anything. */
    boolean render(GuiGraphics graphics, Font font, ItemStack stack, int x, int y);
}
