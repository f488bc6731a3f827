/*
 * Draws a totem's Looks tab and turns clicks on it into requests through ClientLooks. open sets
 * the block the requests name and asks the server for its state. renderBg draws from ClientLooks'
 * copy, or from a Demo Totem's block entity when one is given. mouseClicked hit-tests the same
 * rectangles renderBg draws, using the shared layout constants. A hue pick spans calls:
 * mouseClicked starts the drag, mouseDragged moves it, and mouseReleased sends it, with dragging
 * as the state they share.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.demo.DemoTotemBlockEntity;
import com.tortavik.bsp_core.looks.LookActions;
import com.tortavik.bsp_core.looks.LookOwner;
import com.tortavik.bsp_core.looks.TotemHats;
import com.tortavik.bsp_core.looks.TotemLook;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The Looks tab: what the totem wears, a colour to dress it in (a swatch or the hue strip), taking the look
 * off, the player's saved looks (click: put on, right-click: delete) and the hats. Every change is a
 * {@link LookActions} request through {@link ClientLooks}; the server's answer redraws it. Writes wait out
 * the cooldown the server sends; a read-only tab only shows.
 */
public final class LooksTab {

    /**
     * Fill colours carry a full 0xFF alpha byte; TEXT and MUTED are plain RGB for text.
     */
    private static final int TQ = 0xFF19D3B0, SLOT = 0xFF0C0E12, DIM = 0xFF2A2F3A;
    private static final int TEXT = 0xE6EAF2, MUTED = 0x9AA3B5;
    /**
     * Plain RGB, given alpha when drawn. The twelve swatches at SW + 4 = 20 px each span 240 px,
     * as wide as the hue strip.
     */
    private static final int[] SWATCHES = {
        0xB0203A, 0xFF7A3C, 0xFFD23A, 0x2FA860, 0x19D3B0, 0x2F6BD6, 0x7A4FD6, 0xD64FA8, 0xF2F2F2, 0x6B7385, 0x2B3038, 0x5C3A1E
    };
    private static final int PAD = 12, SW = 16, ROW = 18;
    /**
     * Row offsets from the tab's top. Drawing and hit-testing both use them, so moving a row moves
     * its click area too.
     */
    private static final int SWATCH_Y = 44, HUE_Y = 66, HUE_W = 240, KEYS_Y = 84, SAVED_Y = 122, HATS_Y = 162;
    private static final int KEY_W = 70, SAVED_W = 56, HAT_W = 74, HATS_PER_ROW = 4;

    private final Font font;
    private boolean demo;
    private boolean readOnly;
    /**
     * The origin until open names a real totem.
     */
    private BlockPos pos = BlockPos.f_121853_;
    /** The hue strip is being dragged; its colour goes on when it is let go. */
    private boolean dragging;
    /**
     * The last hue picked on the strip, held until the mouse is let go.
     */
    private int hueColour = 0xFF0000;

    public LooksTab(Font font) {
        this.font = font;
    }

    /** At a Demo Totem: hat picks go to its plain body. */
    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** Shows the totem at {@code pos}, asking the server what it wears. */
    public void open(BlockPos pos) {
        this.pos = pos;
        ClientLooks.request(pos);
    }

    /** The hats offered: none, then every hat. */
    private static List<String> hatChoices() {
        List<String> all = new ArrayList<>();
        all.add(LookOwner.NO_HAT);
        all.addAll(TotemHats.IDS);
        return all;
    }

    public void renderBg(GuiGraphics g, int x, int y, int mx, int my, float partialTick, @Nullable DemoTotemBlockEntity at) {
        LookOwner record = ClientLooks.record();
        // At a Demo Totem the tab shows what that block entity shows. The hat falls back from the
        // look's hat to the record's plain hat.
        TotemLook look = at != null ? at.shownBody() : ClientLooks.look();
        String hat = at != null ? at.shownHat() : look != null ? look.hat() : record.plainHat();
        String wears = look == null ? Component.m_237115_("gui.bsp_core.looks.plain").getString() : look.toString();
        g.m_280056_(font, wears, x + PAD, y + 24, TEXT, false);
        g.m_280056_(font, hat.isEmpty() ? "-" : hat, x + PAD, y + 32, MUTED, false);
        long wait = ClientLooks.waitMs();
        if (wait > 0) {
            // Milliseconds rounded up to whole seconds: 1 ms shows 1, 1000 shows 1, 1001 shows 2.
            g.m_280614_(font, Component.m_237110_("message.bsp_core.looks.too_soon", (wait + 999) / 1000),
                    x + 200, y + 24, MUTED, false);
        }
        for (int i = 0; i < SWATCHES.length; i++) {
            int sx = x + PAD + i * (SW + 4);
            g.m_280509_(sx, y + SWATCH_Y, sx + SW, y + SWATCH_Y + SW, 0xFF000000 | SWATCHES[i]);
        }
        // One pixel column per hue step of i / 240: column 0 is red, column 120 is hue 0.5.
        for (int i = 0; i < HUE_W; i++) {
            g.m_280509_(x + PAD + i, y + HUE_Y, x + PAD + i + 1, y + HUE_Y + 10, 0xFF000000 | hue(i / (float) HUE_W));
        }
        key(g, x + PAD, y + KEYS_Y, KEY_W, Component.m_237115_("gui.bsp_core.looks.take_off"));
        key(g, x + PAD + KEY_W + 6, y + KEYS_Y, KEY_W, Component.m_237115_("gui.bsp_core.looks.save"));
        g.m_280614_(font, Component.m_237115_("gui.bsp_core.looks.saved"), x + PAD, y + SAVED_Y - 10, MUTED, false);
        // Every one of the MAX_SAVED slots is drawn; only filled ones get the darker fill and a
        // chip of the look's main colour.
        for (int i = 0; i < LookOwner.MAX_SAVED; i++) {
            int sx = x + PAD + i * (SAVED_W + 4);
            g.m_280509_(sx, y + SAVED_Y, sx + SAVED_W, y + SAVED_Y + ROW, i < record.saved.size() ? DIM : SLOT);
            if (i < record.saved.size()) {
                g.m_280509_(sx + 2, y + SAVED_Y + 2, sx + 14, y + SAVED_Y + ROW - 2, 0xFF000000 | record.saved.get(i).mainColour());
            }
        }
        g.m_280614_(font, Component.m_237115_("gui.bsp_core.looks.hats"), x + PAD, y + HATS_Y - 10, MUTED, false);
        List<String> hats = hatChoices();
        for (int i = 0; i < hats.size(); i++) {
            String h = hats.get(i);
            // Four hats per row. For example, i = 5 falls in column 1, row 1: 78 px right and 20
            // px down from the first hat.
            int hx = x + PAD + (i % HATS_PER_ROW) * (HAT_W + 4), hy = y + HATS_Y + (i / HATS_PER_ROW) * (ROW + 2);
            // The "no hat" entry counts as worn when the hat string is empty.
            boolean worn = h.equals(LookOwner.NO_HAT) ? hat.isEmpty() : h.equals(hat);
            // Hats not in the record's owned set are greyed; "no hat" is always shown as the
            // player's.
            boolean mine = h.equals(LookOwner.NO_HAT) || record.owned.contains(h);
            g.m_280509_(hx, hy, hx + HAT_W, hy + ROW, worn ? TQ : SLOT);
            g.m_280056_(font, h, hx + 4, hy + 5, mine ? TEXT : MUTED, false);
        }
    }

    private void key(GuiGraphics g, int kx, int ky, int w, Component label) {
        // Read-only keys lose their turquoise border and dim their label.
        g.m_280509_(kx, ky, kx + w, ky + ROW, readOnly ? SLOT : TQ);
        g.m_280509_(kx + 1, ky + 1, kx + w - 1, ky + ROW - 1, SLOT);
        g.m_280614_(font, label, kx + 6, ky + 5, readOnly ? MUTED : TEXT, false);
    }

    public void renderTooltips(GuiGraphics g, int mx, int my, int x, int y) {
        int slot = savedAt(mx, my, x, y);
        if (slot >= 0 && slot < ClientLooks.record().saved.size()) {
            g.m_280666_(font, List.of(Component.m_237113_(ClientLooks.record().saved.get(slot).toString())), mx, my);
        }
    }

    public boolean mouseClicked(double mx, double my, int button, int x, int y, @Nullable DemoTotemBlockEntity at) {
        // Returning false leaves the click to the caller.
        if (readOnly) return false;
        // The cooldown holds back swatch picks, saving and putting on a saved look. Take-off,
        // delete and hat picks still send. Clicks on held-back controls are still consumed.
        boolean writeLocked = ClientLooks.waitMs() > 0;
        for (int i = 0; i < SWATCHES.length; i++) {
            int sx = x + PAD + i * (SW + 4);
            if (in(mx, my, sx, y + SWATCH_Y, SW, SW)) {
                if (!writeLocked) putColour(SWATCHES[i]);
                return true;
            }
        }
        // Pressing the strip only starts a drag; nothing is sent until mouseReleased.
        if (in(mx, my, x + PAD, y + HUE_Y, HUE_W, 10)) {
            dragging = true;
            // The click lies inside the strip, so the fraction is already between 0 and just under
            // 1.
            hueColour = hue((float) (mx - x - PAD) / HUE_W);
            return true;
        }
        if (in(mx, my, x + PAD, y + KEYS_Y, KEY_W, ROW)) {
            ClientLooks.send(pos, LookActions.Action.TAKE_OFF, 0, "", null);
            return true;
        }
        if (in(mx, my, x + PAD + KEY_W + 6, y + KEYS_Y, KEY_W, ROW)) {
            // At a Demo Totem, Save stores the look that block entity holds.
            TotemLook look = at != null ? at.getLook() : ClientLooks.look();
            if (look != null && !writeLocked) ClientLooks.send(pos, LookActions.Action.SAVE, -1, "", look);
            return true;
        }
        int slot = savedAt(mx, my, x, y);
        if (slot >= 0) {
            if (slot < ClientLooks.record().saved.size()) {
                // A right-click deletes the slot; any other button puts it on.
                if (button == 1) ClientLooks.send(pos, LookActions.Action.DELETE, slot, "", null);
                else if (!writeLocked) ClientLooks.send(pos, LookActions.Action.PUT_SAVED, slot, "", null);
            }
            // Clicks on empty saved slots are swallowed too.
            return true;
        }
        List<String> hats = hatChoices();
        for (int i = 0; i < hats.size(); i++) {
            int hx = x + PAD + (i % HATS_PER_ROW) * (HAT_W + 4), hy = y + HATS_Y + (i / HATS_PER_ROW) * (ROW + 2);
            if (in(mx, my, hx, hy, HAT_W, ROW)) {
                // At a Demo Totem, the pick names DEMO_SLOT so it reaches that totem's plain body.
                ClientLooks.send(pos, LookActions.Action.CHOOSE_HAT, demo ? LookActions.DEMO_SLOT : 0, hats.get(i), null);
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(double mx, double my, double dx, int x, int y) {
        if (!dragging) return false;
        // Clamped because the drag can leave the strip. A mouse past the right end gives 1, which
        // is red again.
        hueColour = hue((float) Math.max(0, Math.min(1, (mx - x - PAD) / HUE_W)));
        return true;
    }

    /** Letting go of the hue strip dresses the totem in the colour picked. */
    public boolean mouseReleased() {
        if (!dragging) return false;
        dragging = false;
        // A release during the cooldown drops the picked colour, though the drag still ends.
        if (ClientLooks.waitMs() == 0) putColour(hueColour);
        return true;
    }

    /** A one-colour look made for this player, wearing the hat now chosen. */
    private void putColour(int rgb) {
        // The look is built for the local player's UUID; with no player, nothing is sent.
        var me = Minecraft.m_91087_().f_91074_;
        if (me == null) return;
        TotemLook look = ClientLooks.look();
        // Keeps whatever hat is worn now, or the record's plain hat when no look is on.
        String hat = look != null ? look.hat() : ClientLooks.record().plainHat();
        ClientLooks.send(pos, LookActions.Action.PUT, 0, "", TotemLook.solid(me.m_20148_(), rgb).withHat(hat));
    }

    /**
     * Returns -1 outside every slot. An index past the saved list's size can still come back, so
     * callers check it against saved.size().
     */
    private static int savedAt(double mx, double my, int x, int y) {
        for (int i = 0; i < LookOwner.MAX_SAVED; i++) {
            if (in(mx, my, x + PAD + i * (SAVED_W + 4), y + SAVED_Y, SAVED_W, ROW)) return i;
        }
        return -1;
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds, so neighbouring rectangles never share an edge pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** The fully bright colour of hue {@code h} (0..1). */
    private static int hue(float h) {
        // HSBtoRGB sets the alpha byte; masking leaves plain RGB for callers to add alpha as they
        // draw.
        return java.awt.Color.HSBtoRGB(h, 1f, 1f) & 0xFFFFFF;
    }
}
