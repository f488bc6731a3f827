package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.credit.StoreCredit;
import com.tortavik.bsp_core.network.CreditStripPacket;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's copy of the player's store credit per place, as synced by the
 * server, plus whether credit should be spent ({@code wants()}) and the strip
 * that draws one place's credit.
 */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class ClientCredit {
    private ClientCredit() {}

    /**
     * Keyed by place. It is refilled from scratch by every packet.
     */
    private static final Map<String, CreditStripPacket.Summary> PLACES = new HashMap<>();

    /** Forgets the synced credit when leaving a world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        PLACES.clear();
        // Back to the default of spending credit.
        wants = true;
        // Notices belong to the world they fired in.
        CreditNoticeHud.clear();
    }

    private static boolean wants = true;

    public static void receive(CreditStripPacket msg) {
        // Each packet lists every place, so a place missing from it is gone. With a duplicate key,
        // the last summary wins.
        PLACES.clear();
        msg.places().forEach(s -> PLACES.put(s.key(), s));
        wants = msg.wants();
    }

    /** The credit in one place, or {@code null} when that place holds none. */
    @Nullable
    public static CreditStripPacket.Summary get(String key) { return PLACES.get(key); }

    public static boolean wants() { return wants; }

    /** What the credit would pay right now: its total, or nothing when there is none or it is not wanted. */
    public static long paying(@Nullable CreditStripPacket.Summary s) {
        return s == null || !wants ? 0 : s.total();
    }

    /** Time left on the credit as a compact span (from {@code endsMs} if set, else {@code durationMs}), or the empty string when it has neither. */
    public static String time(CreditStripPacket.Summary s) {
        // A set end counts down against the local clock; otherwise the full duration is shown
        // unchanged.
        long ms = s.endsMs() > 0 ? s.endsMs() - System.currentTimeMillis() : s.durationMs();
        if (s.endsMs() <= 0 && s.durationMs() <= 0) return "";
        // An end already passed shows as 0 m. For example, 90,000,000 ms is 1500 m, which is 25 h
        // and shows as "1 d 1 h".
        long m = Math.max(0, ms) / 60_000;
        long h = m / 60;
        long d = h / 24;
        // The day form drops minutes, and also drops hours when they are 0.
        return d > 0 ? d + " d" + (h % 24 > 0 ? " " + (h % 24) + " h" : "")
                : h > 0 ? h + " h " + (m % 60) + " m" : m + " m";
    }

    /** A display-only credit item tagged with the place's colour and mark. */
    public static ItemStack icon(CreditStripPacket.Summary s) {
        ItemStack stack = StoreCredit.fresh("shown");
        CompoundTag shown = new CompoundTag();
        shown.m_128359_("Colour", s.colour());
        shown.m_128359_("Mark", s.mark());
        stack.m_41784_().m_128365_("Shown", shown);
        return stack;
    }

    // --- the strip ---

    private static int rgb(String colour) {
        // An unrecognised colour name falls back to purple.
        DyeColor d = DyeColor.m_41057_(colour, DyeColor.PURPLE);
        float[] c = d.m_41068_();
        // Components are 0..1 floats, packed here into 0xRRGGBB with no alpha.
        return Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
    }

    /**
     * A positive f blends toward white by f, and a negative f darkens by |f|; the result is always
     * opaque. For example, r 100 becomes 100 + round(155 * 0.35) = 154 with 0.35, and round(100 *
     * 0.38) = 38 with -0.62.
     */
    private static int shade(int rgb, float f) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        if (f >= 0) {
            r += Math.round((255 - r) * f);
            g += Math.round((255 - g) * f);
            b += Math.round((255 - b) * f);
        } else {
            r = Math.round(r * (1 + f));
            g = Math.round(g * (1 + f));
            b = Math.round(b * (1 + f));
        }
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    /**
     * Draws a place's credit as a strip in its dye colour: the credit icon, a label with name,
     * total and time left, and {@code right} right-aligned. Text is dark or light by the strip's brightness.
     */
    public static void drawStrip(GuiGraphics g, Font font, int x, int y, int w, int h, CreditStripPacket.Summary s, String right, int notch) {
        int base = rgb(s.colour());
        // border, face, top highlight, then a notch on each end
        g.m_280509_(x, y, x + w, y + h, shade(base, -0.62f));
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0xff000000 | base);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, shade(base, 0.35f));
        // Each notch is 3px wide and 6px tall, centred on the strip's height.
        g.m_280509_(x, y + h / 2 - 3, x + 3, y + h / 2 + 3, notch);
        g.m_280509_(x + w - 3, y + h / 2 - 3, x + w, y + h / 2 + 3, notch);
        g.m_280480_(icon(s), x + 5, y + (h - 16) / 2);
        int r = base >> 16 & 0xff, gg = base >> 8 & 0xff, b = base & 0xff;
        // Weighted brightness out of 255. Above 160 the strip is light enough for dark ink.
        int ink = (r * 0.30 + gg * 0.59 + b * 0.11) > 160 ? 0x1A1B20 : 0xFFFFFF;
        String time = time(s);
        String label = Component.m_237110_(time.isEmpty() ? "gui.bsp_core.credit.strip" : "gui.bsp_core.credit.strip_time", s.name(), Bank.format(s.total()), time).getString();
        int rw = font.m_92895_(right);
        g.m_280056_(font, right, x + w - 6 - rw, y + (h - 8) / 2, ink, false);
        // The label gets what remains after the icon (24px in), the right text, and 14px of
        // margins, and shrinks to fit that.
        CashMachine.fit(g, font, label, x + 24, y + (h - 8) / 2, w - 24 - rw - 14, ink);
    }
}
