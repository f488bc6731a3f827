package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.compass.TotemCompassItem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.IItemDecorator;

/**
 * Range pips burned into the compass icon: one segment per across-range level
 * along the bottom, one up the right edge per depth level (at most six each) —
 * read the bar and you know the compass's two ranges without hovering.
 */
public final class CompassPips implements IItemDecorator {

    private static final int ACROSS = 0xFF19D3B0; // teal
    private static final int UP_DOWN = 0xFFFFD23A; // gold

    @Override
    public boolean render(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
        // Clamped to six so the pips fit the 16 px icon: the sixth bottom segment ends at x + 13.
        int across = Math.min(6, TotemCompassItem.rangeLevel(stack, TotemCompassItem.Range.ACROSS));
        int upDown = Math.min(6, TotemCompassItem.rangeLevel(stack, TotemCompassItem.Range.DEPTH));
        if (across == 0 && upDown == 0) return false;
        RenderType flat = RenderType.m_286086_();
        for (int i = 0; i < across; i++) {
            g.m_285944_(flat, x + 2 + i * 2, y + 15, x + 3 + i * 2, y + 16, ACROSS);
        }
        for (int j = 0; j < upDown; j++) {
            // Depth pips climb two px apart from y + 13; the sixth spans y + 3 to y + 4, clear of
            // the bottom row.
            g.m_285944_(flat, x + 15, y + 13 - j * 2, x + 16, y + 14 - j * 2, UP_DOWN);
        }
        return true;
    }
}
