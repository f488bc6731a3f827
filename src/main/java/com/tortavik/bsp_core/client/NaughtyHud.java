/*
 * Shows a full-screen warning: show() starts a five-second dark red flash with a sound, and render
 * draws a tinted backdrop and a centred message. The message pops in large and shakes at first.
 * The static timestamp since links the two methods. show ignores calls made within SHOW_MS of the
 * last accepted one, and render clears since once SHOW_MS has passed. Opacity for both backdrop
 * and text comes from alpha applied to the elapsed milliseconds.
 */
package com.tortavik.bsp_core.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class NaughtyHud implements IGuiOverlay {

    public static final NaughtyHud INSTANCE = new NaughtyHud();

    static final long SHOW_MS = 5000;
    static final long FADE_MS = 1000;
    static final long IN_MS = 150;
    static final long POP_MS = 250;
    static final long SHAKE_MS = 800;

    /**
     * Millisecond time of the last accepted show(); 0 means no display is running. It is static,
     * so the whole client shares it.
     */
    private static long since;

    private NaughtyHud() {}

    public static void show() {
        long now = Util.m_137550_();
        if (since != 0 && now - since < SHOW_MS) return;
        since = now;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_12507_, 1.0f, 1.0f));
    }

    // Quick fade-in, hold, then fade out over the last FADE_MS.
    static float alpha(long t) {
        // For example, t=75 gives 0.5, t=2000 gives 1, t=4500 gives 0.5, and a negative t or one
        // of SHOW_MS or more gives 0.
        if (t < 0 || t >= SHOW_MS) return 0f;
        if (t < IN_MS) return t / (float) IN_MS;
        return t > SHOW_MS - FADE_MS ? (SHOW_MS - t) / (float) FADE_MS : 1f;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        if (since == 0) return;
        long t = Util.m_137550_() - since;
        if (t >= SHOW_MS) {
            since = 0;
            return;
        }
        float a = alpha(t);
        if (a <= 0f) return;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        // The backdrop alpha is 158.1*a, so even at full strength the dark red tint is at most
        // 158/255 opaque.
        g.m_280509_(0, 0, width, height, ((int) (158.1f * a) << 24) | 0x6e0000);
        g.m_280168_().m_85849_();
        // Below 0.03 the text alpha would be at most 7, so only the backdrop is drawn.
        if (a < 0.03f) return;

        Font font = Minecraft.m_91087_().f_91062_;
        Component words = Component.m_237115_("gui.bsp_core.naughty");
        int w = font.m_92852_(words);

        // The text fits the width less an 8-pixel margin on each side, clamped to 0.5 to 4; e.g.
        // width 400 and w 96 give fit 4.0, so k is 4. Math.max guards against an empty message.
        float fit = (float) (width - 16) / Math.max(1, w);
        float k = Math.max(0.5f, Math.min(4.0f, fit));
        if (t < POP_MS) {
            float u = (POP_MS - t) / (float) POP_MS;
            // Over the first POP_MS the scale starts up to 1.5 times k and eases down to k, capped
            // at the larger of k and the margin-free fit.
            k = Math.min(k + k * 0.5f * u, Math.max(k, width / (float) Math.max(1, w)));
        }
        // The horizontal shake shrinks linearly from 4 pixels to 0 over SHAKE_MS.
        float shake = t < SHAKE_MS
                ? (float) Math.sin(t * 0.06) * 4.0f * ((SHAKE_MS - t) / (float) SHAKE_MS) : 0f;

        int alpha = (int) (255 * a) << 24;
        g.m_280168_().m_85836_();
        // The text is lifted by 4k+10 above centre, and z 400 keeps it in front of the backdrop at
        // 300.
        g.m_280168_().m_252880_(width / 2f + shake, height / 2f - 4f * k - 10f, 400);
        g.m_280168_().m_85841_(k, k, 1);
        // A dark red copy one pixel right and down serves as a drop shadow under the white text.
        g.m_280614_(font, words, -w / 2 + 1, 1, 0x5a0000 | alpha, false);
        g.m_280614_(font, words, -w / 2, 0, 0xffffff | alpha, false);
        g.m_280168_().m_85849_();
    }
}
