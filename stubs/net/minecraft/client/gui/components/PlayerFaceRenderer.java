// Stand-in for Minecraft's PlayerFaceRenderer (draws a skin's face): a plain no-op.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws nothing. */
public final class PlayerFaceRenderer {

    private PlayerFaceRenderer() {}

    /** draw. */
    public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
    }
}
