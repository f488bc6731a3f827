package com.tortavik.bsp_core.client.tracking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared palette and drawing helpers for the tracking HUD.
 */
public final class Hud {

    // ── Palette ────────────────────────────────────────────────────────────────
    public static final int BG       = 0xf010151c;   // the HUD backdrop behind cards
    public static final int GLASS    = 0xff0c0e12;   // a dial's glass face
    public static final int TQ       = 0xff19d3b0;   // accent
    public static final int TQ_D     = 0xff0e7a66;
    public static final int DIM      = 0xff2a2f3a;
    public static final int FG       = 0xffe8eaf0;
    public static final int MUTED    = 0xff9aa3b5;
    public static final int OFF      = 0xff565c6b;
    public static final int GOLD     = 0xffffd23a;
    public static final int BAD      = 0xffd63b2f;
    public static final int VIO      = 0xffb58cff;

    // ── Hardware ───────────────────────────────────────────────────────────────
    public static final int STEEL    = 0xff2b313c;   // faceplate
    public static final int STEEL_L  = 0xff596273;   // faceplate bevel, top
    public static final int STEEL_D  = 0xff151a21;   // faceplate bevel, bottom
    public static final int BLACK    = 0xff050a0a;   // recesses and the outline of anything raised
    public static final int GREEN    = 0xff3dff6e;
    public static final int COPPER   = 0xffd27d46;
    public static final int DIAMOND  = 0xff5fe3e3;

    private Hud() {}

    public static Font font() { return Minecraft.m_91087_().f_91062_; }

    /**
     * Takes a width and height, but the underlying call wants the far corner, which is exclusive.
     * A zero or negative w or h draws nothing.
     */
    public static void rect(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.m_280509_(x, y, x + w, y + h, c);
    }

    /** A 1-pixel line around a box. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int c) {
        // The four corner pixels are drawn twice, so a translucent colour looks darker at the
        // corners.
        g.m_280509_(x, y, x + w, y + 1, c);
        g.m_280509_(x, y + h - 1, x + w, y + h, c);
        g.m_280509_(x, y, x + 1, y + h, c);
        g.m_280509_(x + w - 1, y, x + w, y + h, c);
    }

    /** A little well that has been milled out of the faceplate. */
    public static void well(GuiGraphics g, int x, int y, int w, int h, int inside) {
        rect(g, x, y, w, h, inside);
        // Dark top and left edges with a lighter bottom and right make the box read as sunk in,
        // lit from the top left.
        rect(g, x, y, w, 1, 0xff000000);
        rect(g, x, y, 1, h, 0xff000000);
        rect(g, x, y + h - 1, w, 1, 0xff2b3240);
        rect(g, x + w - 1, y, 1, h, 0xff2b3240);
    }

    /** A rocker switch, pressed when {@code on}. */
    public static void key(GuiGraphics g, int x, int y, int w, int h, String label, boolean on, boolean hover, int col) {
        rect(g, x, y, w, h, BLACK);
        // A pressed key takes a dark tint of its own colour. Hover only changes an unpressed key.
        int face = on ? darken(col, 0.28f) : (hover ? 0xff26303b : 0xff1c222c);
        rect(g, x + 1, y + 1, w - 2, h - 2, face);
        rect(g, x + 1, y + 1, w - 2, 1, on ? darken(col, 0.18f) : 0xff39414f);   // catching light
        rect(g, x + 1, y + 1, 1, h - 2, on ? darken(col, 0.18f) : 0xff39414f);
        rect(g, x + 1, y + h - 2, w - 2, 1, 0xff0e1117);                          // and its shadow
        rect(g, x + w - 2, y + 1, 1, h - 2, 0xff0e1117);
        if (on) outline(g, x, y, w, h, col);
        // The label is centred vertically as 6 px tall text, and horizontally by its small-text
        // width.
        if (!label.isEmpty())
            small(g, label, x + w / 2f - smallWidth(label) / 2f, y + (h - 6) / 2f, on ? col : FG);
    }

    /** A 9x11 padlock in {@code col}. */
    public static void padlock(GuiGraphics g, int x, int y, int col) {
        int d = darken(col, 0.55f);
        rect(g, x + 2, y, 5, 1, col);
        rect(g, x + 1, y + 1, 1, 4, col);
        rect(g, x + 7, y + 1, 1, 4, col);
        rect(g, x, y + 4, 9, 7, col);
        // The bottom row and right column use the darkened colour for shading. The keyhole is cut
        // in BLACK over the body.
        rect(g, x, y + 10, 9, 1, d);
        rect(g, x + 8, y + 4, 1, 7, d);
        rect(g, x + 4, y + 6, 1, 3, BLACK);
        rect(g, x + 3, y + 6, 3, 1, BLACK);
    }

    /** Four L-brackets at the corners of a box. {@code k} arm length. */
    public static void corners(GuiGraphics g, int x, int y, int w, int h, int col, int k) {
        // Each corner gets a horizontal and a vertical arm. If k is more than half of w or h, the
        // arms overlap.
        rect(g, x, y, k, 1, col);                 rect(g, x, y, 1, k, col);
        rect(g, x + w - k, y, k, 1, col);         rect(g, x + w - 1, y, 1, k, col);
        rect(g, x, y + h - 1, k, 1, col);         rect(g, x, y + h - k, 1, k, col);
        rect(g, x + w - k, y + h - 1, k, 1, col); rect(g, x + w - 1, y + h - k, 1, k, col);
    }

    /** A filled disc, scanned line by line. */
    public static void disc(GuiGraphics g, int cx, int cy, int r, int c) {
        for (int dy = -r; dy <= r; dy++) {
            // The +0.5 widens the rim rows. With r = 2 the rows are 1, 3, 5, 3 and 1 px wide, so a
            // disc spans 2r+1 pixels each way.
            int half = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.5));
            g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, c);
        }
    }

    /** A little round indicator, lit or not. */
    public static void lamp(GuiGraphics g, int cx, int cy, int r, int col, boolean on) {
        // The black disc, one pixel larger, is left showing only as a rim once the lit face is
        // drawn over it.
        disc(g, cx, cy, r + 1, BLACK);
        disc(g, cx, cy, r, on ? col : darken(col, 0.25f));
        // The glint needs r of 2 or more. Below that, r / 2 is 0 and the glint would land on the
        // centre pixel.
        if (on && r >= 2) rect(g, cx - r / 2, cy - r / 2, 1, 1, 0x8cffffff);   // the tiny glint
    }

    /**
     * A small round keycap with its label centred on it: lit when {@code on}, dimmed when
     * not {@code present}.
     */
    public static void roundKey(GuiGraphics g, int cx, int cy, int r, String label, boolean on, boolean present) {
        disc(g, cx, cy, r + 1, BLACK);
        disc(g, cx, cy, r, on ? TQ : (present ? 0xff39414f : 0xff1a1f27));
        // A short highlight strip one row below the top of the cap.
        rect(g, cx - r / 2, cy - r + 1, r / 2 + 1, 1, on ? 0xffb8fff0 : (present ? 0xff4a5262 : 0xff1a1f27));
        small(g, label, cx - smallWidth(label) / 2f + 0.5f, cy - 2.5f, on ? BLACK : (present ? FG : OFF));
    }

    /** A round machine screw with its slot. */
    public static void screw(GuiGraphics g, int x, int y) {
        disc(g, x, y, 2, 0xff4a505c);
        disc(g, x, y, 1, 0xff8a909c);
        rect(g, x - 1, y, 3, 1, 0xff2a2f3a);
    }

    /** A knob with sixteen studs around its rim and {@code value} in the middle. */
    public static void knob(GuiGraphics g, int cx, int cy, String value) {
        disc(g, cx, cy, 10, BLACK);
        for (int i = 0; i < 16; i++) {            // 16 studs around the rim
            // PI * i / 8 steps 22.5 degrees, giving 16 studs on a radius of 9. Each 2x2 stud is
            // shifted by one pixel to sit centred.
            double a = Math.PI * i / 8d;
            rect(g, (int) Math.round(cx + Math.cos(a) * 9) - 1, (int) Math.round(cy + Math.sin(a) * 9) - 1, 2, 2, STEEL_L);
        }
        disc(g, cx, cy, 7, 0xff3a414e);
        // Shifted up and left by one so the darker ring shows more on the bottom right.
        disc(g, cx - 1, cy - 1, 5, 0xff4a5262);
        small(g, value, cx - smallWidth(value) / 2f, cy - 2.5f, TQ);
    }

    /** A steel faceplate with a bevelled lip and a screw in each corner. */
    public static void plate(GuiGraphics g, int x, int y, int w, int h) {
        rect(g, x, y, w, h, STEEL);
        rect(g, x, y, w, 1, STEEL_L);
        rect(g, x, y + h - 1, w, 1, STEEL_D);
        // x + w - 6 mirrors x + 5, because the last column is x + w - 1.
        screw(g, x + 5, y + 5);
        screw(g, x + w - 6, y + 5);
        screw(g, x + 5, y + h - 6);
        screw(g, x + w - 6, y + h - 6);
    }

    /** A fuel gauge: a glass tube that fills up. */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float f, int col) {
        well(g, x, y, w, h, GLASS);
        // Clamping keeps an out-of-range fraction from overflowing the tube or giving a negative
        // size.
        f = Math.max(0f, Math.min(1f, f));
        // A tube taller than it is wide fills from the bottom; otherwise it fills from the left.
        if (h > w) {
            // Only the inside of the 1 px border fills. With h = 34 and f = 0.5, that is 16 px.
            int fh = Math.round((h - 2) * f);
            rect(g, x + 1, y + h - 1 - fh, w - 2, fh, col);
            // Translucent tick lines over the fill: every 3 px upright, every 4 px lying down.
            for (int i = y + h - 4; i > y; i -= 3) rect(g, x + 1, i, w - 2, 1, 0x73000000);
        } else {
            int fw = Math.round((w - 2) * f);
            rect(g, x + 1, y + 1, fw, h - 2, col);
            for (int i = x + 3; i < x + w - 1; i += 4) rect(g, i, y + 1, 1, h - 2, 0x73000000);
        }
    }

    /** Full-size text, no shadow. */
    public static void text(GuiGraphics g, String s, int x, int y, int col) {
        // The alpha byte is masked off before drawing.
        g.m_280056_(font(), s, x, y, col & 0xffffff, false);
    }

    /**
     * Small text, no shadow. Draws at 0.75 scale from (x,y), which is then the top-left corner.
     */
    public static void small(GuiGraphics g, String s, float x, float y, int col) {
        // Translating before scaling keeps x and y in screen units. The push and pop keep the
        // scale from reaching later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(font(), s, 0, 0, col & 0xffffff, false);
        g.m_280168_().m_85849_();
    }

    public static float smallWidth(String s) { return font().m_92895_(s) * 0.75f; }

    /** Cuts a small string to at most {@code max} px, with an ellipsis. */
    public static String fitSmall(String s, float max) {
        // Trims one character at a time until the text plus the ellipsis fits. It stops at one
        // character, so the result can still be wider than max.
        if (smallWidth(s) <= max) return s;
        while (s.length() > 1 && smallWidth(s + "\u2026") > max) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    /** Cuts a full-size string to at most {@code max} px, with an ellipsis. */
    public static String fit(String s, int max) {
        // Same rule as fitSmall, at full size.
        if (font().m_92895_(s) <= max) return s;
        while (s.length() > 1 && font().m_92895_(s + "\u2026") > max) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    /** 12.3k, 38.3M, 1.0T — for meters and readouts. */
    public static String compact(double v) {
        double a = Math.abs(v);
        // Thousands start only at 1e4, so 9999.7 prints "9999" and 12300 prints "12.3k".
        // String.format uses the default locale, so the decimal mark may be a comma.
        if (a >= 1e12) return String.format("%.1fT", v / 1e12);
        if (a >= 1e9)  return String.format("%.1fG", v / 1e9);
        if (a >= 1e6)  return String.format("%.1fM", v / 1e6);
        if (a >= 1e4)  return String.format("%.1fk", v / 1e3);
        return String.valueOf((long) v);
    }

    /** Scales the RGB channels by {@code k}, keeping alpha. */
    public static int darken(int argb, float k) {
        // Alpha is read with >>> so it is not sign-extended. A k above 1 brightens, capped at 255
        // per channel. For example, 0xff19d3b0 at 0.28 gives channels 7, 59 and 49.
        int a = argb >>> 24, r = (argb >> 16) & 0xff, gr = (argb >> 8) & 0xff, b = argb & 0xff;
        return (a << 24)
                | (Math.min(255, (int) (r * k)) << 16)
                | (Math.min(255, (int) (gr * k)) << 8)
                | Math.min(255, (int) (b * k));
    }

    /** A tag's display name: the name it carried, else the block's. */
    public static String tagName(CompoundTag tag) {
        String n = tag.m_128461_("name");
        // Only a non-empty "name" wins. Otherwise the name comes from the stored block id.
        if (!n.isEmpty()) return n;
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("block"));
        Block block = id != null && ForgeRegistries.BLOCKS.containsKey(id) ? ForgeRegistries.BLOCKS.getValue(id) : null;
        // A block id that is not in the registry is shown as the raw id string.
        return block == null ? tag.m_128461_("block") : blockName(block);
    }

    public static String blockName(Block block) {
        Item item = block.m_5456_();
        // A block whose item is the Items placeholder uses its own name. Otherwise the name comes
        // from an ItemStack of its item.
        return item == Items.f_41852_ ? block.m_49954_().getString() : new ItemStack(item).m_41786_().getString();
    }

    /** "Survival · The Nether". */
    public static String where(CompoundTag tag) {
        String dim = tag.m_128461_("dim");
        String world = switch (dim) {
            case "minecraft:overworld"  -> "Overworld";
            case "minecraft:the_nether" -> "The Nether";
            case "minecraft:the_end"    -> "The End";
            // Other dimensions show the text after the first colon, so "a:b" becomes "b".
            default ->
                    dim.contains(":") ? dim.substring(dim.indexOf(':') + 1) : dim;
        };
        String server = tag.m_128461_("server");
        // With no server name, only the world is shown, with no separator.
        return server.isEmpty() ? world : server + " \u00b7 " + world;
    }

    public static Component tr(String key, Object... args) {
        return Component.m_237110_(key, args);
    }
}
