// Stand-in for Forge's IGuiOverlay (a HUD layer): never drawn by the no-op client.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

/** Draws a HUD layer. */
@FunctionalInterface
public interface IGuiOverlay {

    void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight);
}
