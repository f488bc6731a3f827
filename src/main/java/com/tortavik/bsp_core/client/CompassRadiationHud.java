package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.compass.TotemCompassItem;
import com.tortavik.bsp_core.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The compass's radiation cue: while a totem compass that has detected
 * radiation is held in either hand, a small gold "radiation detected" line
 * shows on a dark tile above the status bars, and above the quick-recall bar
 * when that is on screen.
 */
public final class CompassRadiationHud implements IGuiOverlay {

    public static final CompassRadiationHud INSTANCE = new CompassRadiationHud();

    public static final int TURN_TICKS = 80; // 4s

    private CompassRadiationHud() {}

    private static final int GOLD = 0xFFFFD23A;
    private static final int BG = 0xD90B0D11;
    private static final int H = 15;

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91074_.m_5833_()) return;
        ItemStack compass = held(mc.f_91074_.m_21120_(InteractionHand.MAIN_HAND));
        // The main hand takes precedence; the off hand counts only when the main-hand stack is not
        // a compass with radiation detected.
        if (compass == null) compass = held(mc.f_91074_.m_21120_(InteractionHand.OFF_HAND));
        if (compass == null) return;

        Font font = mc.f_91062_;
        String text = Component.m_237115_("hud.bsp_core.compass.radiation_detected").getString();
        // The extra 30 px cover the text's 22 px inset, which holds the item icon, plus 8 px on
        // the right for the pulse.
        int w = font.m_92895_(text) + 30;
        int x = width / 2 - w / 2;
        // Ride just above the status stack; the quick-recall bar sits above that,
        // so the line stays clear of it too.
        int base = Math.max(gui.leftHeight, gui.rightHeight) + 9;
        // The tile's bottom lands at height - max(base, 68) - 6, so it never sits lower than 74 px
        // above the screen's bottom.
        int y = height - Math.max(base, 68) - 4 - 2 - H;
        // The smaller y is the higher position, leaving the tile's bottom 4 px above the recall
        // bar's top.
        if (RecallHud.showing()) y = Math.min(y, RecallHud.top(height) - 1 - 3 - H);

        g.m_280509_(x, y, x + w, y + H, BG);
        g.m_280509_(x, y, x + w, y + 1, GOLD);
        g.m_280509_(x, y + H - 1, x + w, y + H, GOLD);
        g.m_280480_(compass, x + 3, y - 1);
        // (15 - 8) / 2 + 1 = 4 centres 8 px text in the tile, one px low.
        g.m_280056_(font, text, x + 22, y + (H - 8) / 2 + 1, GOLD, false);

        // A steady amber pulse on the tile's right edge — just enough motion to
        // read as live rather than as a button.
        float pulse = 0.5f + 0.5f * Mth.m_14031_((System.currentTimeMillis() % 2000L) / 2000f * (float) Math.PI * 2f);
        int alpha = Math.round((0.35f + 0.65f * pulse) * 255f);
        g.m_280509_(x + w - 7, y + 6, x + w - 4, y + 9, (alpha << 24) | 0xFFD23A);
    }

    private static ItemStack held(ItemStack s) {
        return s.m_150930_(ModItems.TOTEM_COMPASS.get())
            && TotemCompassItem.radiationDetected(s) ? s : null;
    }
}
