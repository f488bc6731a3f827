package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.RecallOfferPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The quick-recall bar: while the server offers a recall of the player's totem, a strip above the
 * status bars says where it stands, how far, and the seconds left. A cleared offer hides it.
 */
public final class RecallHud implements IGuiOverlay {

    public static final RecallHud INSTANCE = new RecallHud();

    /** The bar's height, and how far its bottom sits above the screen's bottom. */
    static final int H = 14;
    static final int ABOVE = 68;

    private static RecallOfferPacket offer;
    /** When the offer came, to count its seconds down. */
    private static long since;

    private RecallHud() {}

    public static void receive(RecallOfferPacket packet) {
        offer = packet.seconds() > 0 ? packet : null;
        since = System.currentTimeMillis();
    }

    /** Seconds the offer still runs; 0 when there is none. */
    static int secondsLeft() {
        return offer == null ? 0 : Math.max(0, offer.seconds() - (int) ((System.currentTimeMillis() - since) / 1000));
    }

    public static boolean showing() {
        return secondsLeft() > 0;
    }

    /** The bar's top edge on a screen this high. */
    public static int top(int height) {
        return height - ABOVE - H;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        int left = secondsLeft();
        if (left <= 0) return;
        Font font = Minecraft.m_91087_().f_91062_;
        // A distance of -1 is another dimension: the bar names it instead.
        Component text = offer.distance() < 0
                ? Component.m_237110_("hud.bsp_core.recall.elsewhere", offer.dimension(), left)
                : Component.m_237110_("hud.bsp_core.recall.offer", offer.pos().m_123341_(), offer.pos().m_123342_(),
                        offer.pos().m_123343_(), offer.distance(), left);
        int w = font.m_92852_(text) + 12;
        int x = width / 2 - w / 2, y = top(height);
        g.m_280509_(x, y, x + w, y + H, 0xC0101018);
        g.m_280509_(x, y + H - 1, x + (int) ((long) w * left / Math.max(1, offer.seconds())), y + H, 0xFF19D3B0);
        g.m_280614_(font, text, x + 6, y + 3, 0xFFFFFF, false);
    }
}
