/*
 * Queues credit notices and draws each one as a timed overlay across the whole screen. show adds
 * packets to a bounded queue. render runs every frame and calls next only when no notice is
 * current or the current one has lasted SHOW_MS, and only while no screen is open. next stores the
 * start time in the shared static since and plays a sound chosen by n.end(). From the time elapsed
 * since then, render derives the alpha envelope, the dye wash, the icon's drop or (for an end
 * notice) its crumble into embers, and the scaled title and subtitle.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.credit.StoreCreditItem;
import com.tortavik.bsp_core.network.CreditNoticePacket;
import com.tortavik.bsp_core.network.CreditStripPacket;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The credit-milestone banner: a dim wash over the world in the credit's dye,
 * a big icon dropping from the top with a title and subtitle, and for an
 * expiry the icon crumbles into falling embers. Notices are queued and shown
 * one after another.
 */
public final class CreditNoticeHud implements IGuiOverlay {

    public static final CreditNoticeHud INSTANCE = new CreditNoticeHud();

    /**
     * These times are measured from since on the clock that Util.m_137550_ reads. The crumble ends
     * at 1,600 + 2,400 = 4,000, before the fade-out starts at 6,500 − 1,000 = 5,500.
     */
    static final long SHOW_MS = 6_500;
    static final long IN_MS = 200;
    static final long FADE_MS = 1_000;
    static final long DROP_MS = 350;
    static final long CRUMBLE_AT = 1_600;
    static final long CRUMBLE_MS = 2_400;

    /**
     * Notices waiting behind the one on screen, oldest first. showing is the current notice or
     * null, and since is the clock value when it started.
     */
    private static final Deque<CreditNoticePacket> WAITING = new ArrayDeque<>();
    private static CreditNoticePacket showing;
    private static long since;

    private CreditNoticeHud() {}

    /** Queue a notice; at most eight wait, later ones are dropped. */
    public static void show(CreditNoticePacket notice) {
        // When the queue is full, the new notice is dropped and nothing already queued is evicted.
        if (WAITING.size() < 8) {
            WAITING.add(notice);
        }
    }

    /**
     * With showing null and the queue empty, render draws nothing until show is called again.
     */
    public static void clear() {
        WAITING.clear();
        showing = null;
    }

    private static void next() {
        // poll returns null on an empty queue, so showing can stay null; since is reset either
        // way.
        showing = WAITING.poll();
        since = Util.m_137550_();
        if (showing != null) {
            // An end notice plays one sound event and a start notice another, each with its own
            // pair of float arguments.
            Minecraft.m_91087_().m_91106_().m_120367_(
                    showing.end()
                            ? SimpleSoundInstance.m_119755_(SoundEvents.f_12018_, 0.8f, 1.0f)
                            : SimpleSoundInstance.m_119755_(SoundEvents.f_11668_, 1.6f, 0.6f));
        }
    }

    /** 0 → 1 → 0: a quick fade-in, a long hold, a slow fade-out. */
    static float alpha(long t) {
        // Anything outside the lifetime is invisible, including a negative t if the clock ran
        // backwards.
        if (t < 0 || t >= SHOW_MS) {
            return 0;
        }
        // With IN_MS 200, FADE_MS 1,000 and SHOW_MS 6,500: t=100 gives 0.5, t=3,000 gives 1, and
        // t=6,000 gives (6,500−6,000)/1,000 = 0.5.
        return t < IN_MS ? t / (float) IN_MS
                : t > SHOW_MS - FADE_MS ? (SHOW_MS - t) / (float) FADE_MS
                : 1;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partial, int sw, int sh) {
        // A notice expires only here, so it is retired on the first frame after SHOW_MS.
        if (showing == null || Util.m_137550_() - since >= SHOW_MS) {
            showing = null;
            if (WAITING.isEmpty() || Minecraft.m_91087_().f_91080_ != null) {
                return; // wait until no screen is open
            }
            next();
        }
        long t = Util.m_137550_() - since;
        float a = alpha(t);
        // On the frame where next ran, t can be 0, which makes alpha 0, so drawing starts on a
        // later frame.
        if (a <= 0) {
            return;
        }
        var n = showing;
        // n.colour() is resolved to a dye, with DyeColor.PURPLE passed as the default.
        var dye = DyeColor.m_41057_(n.colour(), DyeColor.PURPLE);
        float[] comp = dye.m_41068_();
        // The float components are packed into 0xRRGGBB; for example, components 1, 0.5 and 0 give
        // 0xFF8000.
        int rgb = Math.round(comp[0] * 255) << 16 | Math.round(comp[1] * 255) << 8 | Math.round(comp[2] * 255);
        // the world behind dims, tinted toward the dye
        g.m_280168_().m_85836_();
        // The layers are stacked by z: the wash at 300, the icon or embers at 350 and the text at
        // 400, each in front of the one before.
        g.m_280168_().m_252880_(0, 0, 300);
        // The wash alpha peaks at 140 when a is 1, so the world stays visible behind it; at a=0.5
        // it is 70.
        g.m_280509_(0, 0, sw, sh, ((int) (140.25f * a) << 24) | rgb);
        g.m_280168_().m_85849_();
        if (a < 0.03f) {
            return; // textless tail of the fade — just the tint above
        }

        // The scale is one step per 60 pixels of height, clamped to 2..5; sh=240 gives 4 and a
        // 64-pixel icon.
        float scale = Math.max(2, Math.min(5, sh / 60f));
        int size = Math.round(16 * scale);
        int ix = sw / 2 - size / 2;
        int iy = Math.round(sh * 0.18f);
        // the drop: the banner slides in from above the screen
        if (t < DROP_MS) {
            // The lift shrinks linearly from 40% of the height to zero at DROP_MS; at t=175 with
            // sh=240 it is 0.5·96 = 48 pixels.
            iy -= Math.round((DROP_MS - t) / (float) DROP_MS * sh * 0.4f);
        }

        // Only end notices crumble, and only from CRUMBLE_AT on; before that the whole icon is
        // drawn.
        boolean crumbling = n.end() && t >= CRUMBLE_AT;
        if (crumbling) {
            // ashes: the mark disperses into embers and falls away
            float p = Math.min(1, (t - CRUMBLE_AT) / (float) CRUMBLE_MS);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 350);
            int bit = Math.max(2, Math.round(scale));
            // The 64 embers form an 8×8 grid: columns span the icon's width, and rows start a
            // quarter of the way down, spaced size/16 apart.
            for (int i = 0; i < 64; i++) {
                int bx = i % 8;
                int by = i / 8;
                // each ember starts falling after its own delay and drifts sideways
                float delay = i * 37 % 101 / 101f * 0.6f;
                float fall = Math.max(0, p - delay) * sh * 0.6f;
                // fall can reach 0.6·sh, so embers with small delays pass 55% and vanish before p
                // reaches 1.
                if (fall > sh * 0.55f) {
                    continue;
                }
                // i·13 mod 7 is 0 exactly when i is a multiple of 7, so 10 of the 64 embers use
                // the fixed gold colour.
                int col = (i * 13 % 7 == 0) ? 0xE8C13A : rgb; // a few glowing cinders
                // The sideways drift is up to 15% of the distance fallen, with its direction set
                // by sin(i·1.7).
                int px = ix + bx * size / 8 + Math.round((float) Math.sin(i * 1.7) * fall * 0.15f);
                int py = iy + size / 4 + by * size / 16 + Math.round(fall);
                g.m_280509_(px, py, px + bit, py + bit, ((int) (a * 255) << 24) | col);
            }
            g.m_280168_().m_85849_();
        } else {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(ix, iy, 350);
            g.m_280168_().m_85841_(scale, scale, 1);
            // The Summary is filled only with the notice's name, colour and mark; its other fields
            // are empty or zero.
            g.m_280480_(ClientCredit.icon(new CreditStripPacket.Summary("", 0, n.name(), n.colour(), n.mark(), 0, 0)), 0, 0);
            g.m_280168_().m_85849_();
        }

        Font font = Minecraft.m_91087_().f_91062_;
        Component title = Component.m_237115_(n.end() ? "gui.bsp_core.credit.notice.end" : "gui.bsp_core.credit.notice.start");
        // left goes negative once endsMs has passed, and it is clamped to zero before being
        // formatted as a span.
        long left = n.endsMs() - System.currentTimeMillis();
        Component sub = n.end()
                ? Component.m_237110_("gui.bsp_core.credit.notice.end_sub", n.name(), Bank.format(n.pieces()))
                : Component.m_237110_("gui.bsp_core.credit.notice.start_sub",
                        n.name(), StoreCreditItem.span(Math.max(0, left)), Bank.format(n.pieces()));
        int shade = (int) (a * 255) << 24;
        // The shadow is the dye at a quarter brightness: a two-bit shift, masked per channel so no
        // bits cross channels; 0xFF8000 becomes 0x3F2000.
        int lift = shade | (rgb >> 2 & 0x3F3F3F); // shades of the dye for the shadow

        // The title is fitted to the width minus 16 and clamped to 1..3; Math.max(1, …) avoids
        // dividing by zero on an empty title.
        float ts = Math.max(1, Math.min(3, (sw - 16f) / Math.max(1, font.m_92852_(title))));
        int ty = iy + size + 12;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sw / 2f, ty, 400);
        g.m_280168_().m_85841_(ts, ts, 1);
        // The shadow pass is drawn first, offset one pixel right and down, and the white pass goes
        // over it.
        g.m_280614_(font, title, -font.m_92852_(title) / 2 + 1, 1, lift, false);
        g.m_280614_(font, title, -font.m_92852_(title) / 2, 0, shade | 0xFFFFFF, false);
        g.m_280168_().m_85849_();

        // The subtitle uses the same fit but clamps to 0.75..1.5, so a long subtitle can shrink.
        float ss = Math.max(0.75f, Math.min(1.5f, (sw - 16f) / Math.max(1, font.m_92852_(sub))));
        g.m_280168_().m_85836_();
        // The subtitle sits 8·ts below the title's baseline position plus a 10-pixel gap.
        g.m_280168_().m_252880_(sw / 2f, ty + 8 * ts + 10, 400);
        g.m_280168_().m_85841_(ss, ss, 1);
        g.m_280614_(font, sub, -font.m_92852_(sub) / 2 + 1, 1, lift, false);
        g.m_280614_(font, sub, -font.m_92852_(sub) / 2, 0, shade | 0xFFFFFF, false);
        g.m_280168_().m_85849_();
    }
}
