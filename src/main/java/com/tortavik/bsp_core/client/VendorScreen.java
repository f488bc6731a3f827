/*
 * Client screen for configuring a vendor post or stall, drawn as a machine with a screen area on
 * the left and a column of keys on the right. Local state (chosen shop id, hours mode, mob,
 * profession and skin indices) starts from the menu and changes only on this screen until "done"
 * sends it all to the server in one packet. The key lists are rebuilt from that state before every
 * click and every frame, so their enabled flags and positions always match what was last drawn.
 * Hours are edited in two text boxes whose text format depends on the current mode, and switching
 * modes converts the typed values.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.VendorConfigPacket;
import com.tortavik.bsp_core.shop.OpenHours;
import com.tortavik.bsp_core.shop.StallSkin;
import com.tortavik.bsp_core.shop.VendorMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;

/**
 * Configuration screen for a vendor post or stall: shop list, opening hours and
 * figure or skin on the screen to the left, keys down the right.
 */
public class VendorScreen extends AbstractContainerScreen<VendorMenu> implements ScreenFit.Fitted {
    /**
     * Panel size in pixels, and below it the colours as packed ARGB; the PHOS, AMBER and KEY_TEXT
     * text colours carry no alpha byte.
     */
    private static final int W = 300, H = 216;
    private static final int BEZEL = 0xFFCFC8B8, BEZEL_DARK = 0xFF8F877A, BEZEL_LIGHT = 0xFFECE6D8;
    private static final int SCREEN = 0xFF061008, SCREEN_EDGE = 0xFF0D3B22, PHOS = 0x58F29A;
    private static final int PHOS_DIM = 0x3FB97A;
    private static final int AMBER = 0xF2B544;
    private static final int KEY = 0xFFEAE4D5, KEY_EDGE = 0xFF9A9183, KEY_TEXT = 0x2B2823;
    private static final int KEY_LOCKED = 0x8F877A;

    /**
     * Screen rectangle and key-column geometry relative to the panel's top-left corner; keys are
     * KW by KH with KGAP between them.
     */
    private static final int SX = 10, SY = 10, SW = 206, SH = 176;
    private static final int KX = 226, KW = 64, KH = 20, KGAP = 4;
    /**
     * Shops shown per page of the list.
     */
    private static final int LIST_ROWS = 7;

    // A key in the right column: its label, whether it works, and what it does.
    private record Key(String label, boolean enabled, Runnable action) {}

    /**
     * Keys stacked down from the top of the column and up from the bottom edge; both are refilled
     * by keys().
     */
    private final List<Key> top = new ArrayList<>();
    private final List<Key> bottom = new ArrayList<>();
    private EditBox openBox, closeBox;
    /**
     * listPage selects which LIST_ROWS shops are shown; the other indices select entries in
     * VendorMenu.MOBS, VendorMenu.PROFESSIONS and StallSkin.values().
     */
    private int listPage, mobIndex, profIndex, skinIndex;
    private OpenHours.Mode mode;
    private String shopId;

    /**
     * The menu's skin is negative for a post and a skin index for a stall, so skinIndex is clamped
     * to at least 0 here while the menu's sign decides which figure keys appear. An unmatched mob
     * or profession leaves its index at 0.
     */
    public VendorScreen(VendorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = W;
        this.f_97727_ = H;
        this.shopId = menu.shopId;
        this.mode = menu.hours.mode();
        this.skinIndex = Math.max(0, menu.skin);
        for (int i = 0; i < VendorMenu.MOBS.length; i++)
            if (VendorMenu.MOBS[i].equals(menu.mob)) mobIndex = i;
        for (int i = 0; i < VendorMenu.PROFESSIONS.length; i++)
            if (menu.mobNbt.contains("minecraft:" + VendorMenu.PROFESSIONS[i] + "\"")) profIndex = i;
    }

    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.vendor." + key, args);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Boxes are filled through fmt, so they show ticks or HH:MM depending on the mode read in
        // the constructor.
        openBox = box(SX + 70, SY + 108, fmt(f_97732_.hours.openMin()));
        closeBox = box(SX + 154, SY + 108, fmt(f_97732_.hours.closeMin()));
    }

    private EditBox box(int x, int y, String value) {
        // Each box is 50 by 10 pixels, at most 6 characters, and is only editable when the menu
        // allows editing.
        EditBox b = new EditBox(this.f_96547_, f_97735_ + x, f_97736_ + y, 50, 10, Component.m_237119_());
        b.m_94182_(false);
        b.m_94202_(PHOS);
        b.m_94199_(6);
        b.m_94144_(value);
        b.m_94186_(f_97732_.editable);
        m_142416_(b);
        return b;
    }

    /**
     * GAME mode shows the raw tick count; other modes show minutes as HH:MM, so 485 becomes
     * "08:05".
     */
    private String fmt(int v) {
        return mode == OpenHours.Mode.GAME ? String.valueOf(v)
                : String.format(java.util.Locale.ROOT, "%02d:%02d", v / 60, v % 60);
    }

    /**
     * Parses a box's text in the current mode, clamping to 0..23999 ticks or 0..1439 minutes. "8"
     * reads as 480 minutes and "25:00" clamps to 1439; empty or non-numeric text returns the
     * fallback.
     */
    private int parse(String s, int fallback) {
        try {
            if (mode == OpenHours.Mode.GAME) return Math.max(0, Math.min(23999, Integer.parseInt(s.trim())));
            String[] p = s.trim().split(":");
            return Math.max(0, Math.min(1439, Integer.parseInt(p[0]) * 60
                    + (p.length > 1 ? Integer.parseInt(p[1]) : 0)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Rebuilds both key stacks from the current local state; callers run it before hit-testing or
     * drawing.
     */
    private void keys() {
        top.clear();
        bottom.clear();
        boolean ed = f_97732_.editable;
        // prev/next are disabled rather than hidden at the ends of the list
        top.add(new Key("prev", listPage > 0, () -> listPage--));
        // With 15 shops, page 1 has (1 + 1) * 7 = 14 < 15 and enables next; page 2 has 21, which
        // disables it.
        top.add(new Key("next", (listPage + 1) * LIST_ROWS < f_97732_.shops.size(), () -> listPage++));
        // Stalls cycle a skin; posts cycle a mob, and the profession key only works for mob ids
        // ending in "villager".
        if (f_97732_.skin >= 0) {
            top.add(new Key("skin", ed, () -> skinIndex = (skinIndex + 1) % StallSkin.values().length));
        } else {
            top.add(new Key("mob", ed, () -> mobIndex = (mobIndex + 1) % VendorMenu.MOBS.length));
            top.add(new Key("profession", ed && VendorMenu.MOBS[mobIndex].endsWith("villager"),
                    () -> profIndex = (profIndex + 1) % VendorMenu.PROFESSIONS.length));
        }
        bottom.add(new Key("hours_" + mode.name().toLowerCase(java.util.Locale.ROOT), ed, () -> {
            // Both boxes are parsed before mode changes, because parse reads the mode field and
            // must use the format the text was typed in.
            int o = parse(openBox.m_94155_(), 0), c = parse(closeBox.m_94155_(), 0);
            boolean wasGame = mode == OpenHours.Mode.GAME;
            // Steps to the next mode by ordinal, wrapping after the third.
            mode = OpenHours.Mode.values()[(mode.ordinal() + 1) % 3];
            // Ticks are scaled back to minutes on leaving game mode: 8000 becomes 08:00 (480).
            if (wasGame) { o = Math.min(1439, o * 60 / 1000); c = Math.min(1439, c * 60 / 1000); }
            // Entering GAME mode scales minutes to ticks: 480 becomes 480 * 1000 / 60 = 8000;
            // between the other modes minutes carry over unchanged.
            openBox.m_94144_(fmt(mode == OpenHours.Mode.GAME ? Math.min(23999, o * 1000 / 60) : o));
            closeBox.m_94144_(fmt(mode == OpenHours.Mode.GAME ? Math.min(23999, c * 1000 / 60) : c));
        }));
        // Unassigning only clears the local shop id; nothing reaches the server until done.
        bottom.add(new Key("unassign", ed && !shopId.isEmpty(), () -> shopId = ""));
        bottom.add(new Key("done", ed, this::done));
    }

    /**
     * Sends the whole local configuration in one packet; unparsable hours go out as 0.
     */
    private void done() {
        OpenHours hours = new OpenHours(mode, parse(openBox.m_94155_(), 0), parse(closeBox.m_94155_(), 0));
        String mob = VendorMenu.MOBS[mobIndex];
        // Profession index 0 sends empty NBT; otherwise villager data is built with the chosen
        // profession.
        String nbt = mob.endsWith("villager") && profIndex > 0
                ? "{VillagerData:{profession:\"minecraft:" + VendorMenu.PROFESSIONS[profIndex]
                        + "\",level:2,type:\"minecraft:plains\"}}"
                : "";
        BSPNetwork.CHANNEL.sendToServer(new VendorConfigPacket(shopId, hours, mob, nbt,
                f_97732_.skin >= 0 ? skinIndex : -1));
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Rebuilding first makes the hit-test use the same keys and enabled flags the last frame
        // drew.
        keys();
        int x = f_97735_, y = f_97736_;
        int ky = y + SY;
        for (Key k : top) {
            if (over(mx, my, x + KX, ky, KW, KH)) {
                // A click on a disabled key is still consumed so it does not fall through to the
                // list or the container.
                if (k.enabled) k.action.run();
                return true;
            }
            ky += KH + KGAP;
        }
        // bottom stack is anchored to the bottom edge
        ky = y + SY + SH - KH;
        for (int i = bottom.size() - 1; i >= 0; i--) {
            Key k = bottom.get(i);
            if (over(mx, my, x + KX, ky, KW, KH)) {
                if (k.enabled) k.action.run();
                return true;
            }
            ky -= KH + KGAP;
        }
        // clicking a row of the shop list picks that shop
        if (f_97732_.editable) {
            for (int i = listPage * LIST_ROWS; i < Math.min(f_97732_.shops.size(), (listPage + 1) * LIST_ROWS); i++) {
                // Rows start at SY + 22 with an 11-pixel pitch, matching where m_280003_ draws
                // them at sy + 16.
                if (over(mx, my, x + SX + 6, y + SY + 22 + (i - listPage * LIST_ROWS) * 11, SW - 12, 10)) {
                    shopId = f_97732_.shops.get(i)[0];
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    /**
     * Half-open bounds, so a point on the right or bottom edge misses.
     */
    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While either box has focus, every key except code 256 goes to the boxes and is reported
        // handled, so the superclass's own key handling does not run while typing.
        if ((openBox.m_93696_() || closeBox.m_93696_()) && key != 256)
            return openBox.m_7933_(key, scan, mods) || closeBox.m_7933_(key, scan, mods) || true;
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Keys are rebuilt each frame so the background draws current enabled states.
        keys();
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int x = f_97735_, y = f_97736_;

        // Machine body.
        g.m_280509_(x - 2, y - 2, x + W + 2, y + H + 2, BEZEL_DARK);
        g.m_280509_(x, y, x + W, y + H, BEZEL);
        g.m_280509_(x, y, x + W, y + 2, BEZEL_LIGHT);

        // Screen.
        g.m_280509_(x + SX - 2, y + SY - 2, x + SX + SW + 2, y + SY + SH + 2, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY, x + SX + SW, y + SY + SH, SCREEN);

        // Right column keys; disabled keys are still drawn.
        int ky = y + SY;
        for (Key k : top) {
            key(g, x + KX, ky, k, mx, my);
            ky += KH + KGAP;
        }
        // Bottom keys are laid out exactly as in the click handler so drawn and clickable
        // positions agree.
        ky = y + SY + SH - KH;
        for (int i = bottom.size() - 1; i >= 0; i--) {
            key(g, x + KX, ky, bottom.get(i), mx, my);
            ky -= KH + KGAP;
        }

        // Hour underlines.
        g.m_280509_(x + SX + 66, y + SY + 118, x + SX + 122, y + SY + 119, SCREEN_EDGE);
        g.m_280509_(x + SX + 152, y + SY + 118, x + SX + 204, y + SY + 119, SCREEN_EDGE);
    }

    private void key(GuiGraphics g, int x, int y, Key k, int mx, int my) {
        // Hover highlighting only applies to enabled keys.
        CashMachine.key(g, f_96547_, x, y, KW, KH, tr(k.label).getString(),
                k.enabled, k.enabled && over(mx, my, x, y, KW, KH));
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // Coordinates here are relative to the panel, and sx, sy are inset 6 pixels into the
        // screen area.
        int sx = SX + 6, sy = SY + 6, w = SW - 12;
        CashMachine.fit(g, f_96547_, "> " + f_96539_.getString().toUpperCase(java.util.Locale.ROOT),
                sx, sy, w, PHOS);
        g.m_280509_(sx - 2, sy + 10, sx + w + 2, sy + 11, SCREEN_EDGE);

        // Shop list.
        if (f_97732_.shops.isEmpty())
            CashMachine.wrap(g, f_96547_, tr("no_shops"), sx + 2, sy + 16, w - 4, PHOS_DIM);
        for (int i = listPage * LIST_ROWS; i < Math.min(f_97732_.shops.size(), (listPage + 1) * LIST_ROWS); i++) {
            String[] s = f_97732_.shops.get(i);
            boolean cur = s[0].equals(shopId);
            // Each entry holds the shop id at index 0 and a display name at index 1; the current
            // one is marked and brightened, and each line is cut to fit the width.
            g.m_280056_(f_96547_, f_96547_.m_92834_((cur ? "> " : "  ") + s[1] + "  (" + s[0] + ")", w - 2),
                    sx, sy + 16 + (i - listPage * LIST_ROWS) * 11, cur ? PHOS : PHOS_DIM, false);
        }

        // Hours.
        g.m_280509_(sx - 2, sy + 96, sx + w + 2, sy + 97, SCREEN_EDGE);
        g.m_280614_(f_96547_, tr("open"), sx + 2, sy + 102, PHOS_DIM, false);
        CashMachine.fit(g, f_96547_, tr("close").getString(), sx + 106, sy + 102, 38, PHOS_DIM);
        CashMachine.wrap(g, f_96547_, tr("mode_" + mode.name().toLowerCase(java.util.Locale.ROOT)),
                sx + 2, sy + 116, w - 4, AMBER);

        // Figure.
        if (f_97732_.skin >= 0) {
            StallSkin skin = StallSkin.values()[skinIndex];
            CashMachine.fit(g, f_96547_, tr("skin_line",
                    Component.m_237115_("gui.bsp_core.stall.skin." + skin.id)).getString(), sx + 2, sy + 136, w - 4, PHOS);
        } else {
            // "minecraft:wandering_trader" is shown as "wandering trader", with the profession
            // appended when a villager has one.
            String mob = VendorMenu.MOBS[mobIndex].replace("minecraft:", "").replace('_', ' ');
            CashMachine.fit(g, f_96547_, tr("figure", mob + (VendorMenu.MOBS[mobIndex].endsWith("villager")
                    && profIndex > 0 ? ", " + VendorMenu.PROFESSIONS[profIndex] : "")).getString(), sx + 2, sy + 136, w - 4, PHOS);
        }
        // The status line picks a stall or post wording when no shop is chosen and is coloured
        // 0xFF6B5C in that case.
        CashMachine.wrap(g, f_96547_, tr(shopId.isEmpty()
                ? f_97732_.skin >= 0 ? "unassigned_stall" : "unassigned" : "assigned", shopId),
                sx + 2, sy + 146, w - 4, shopId.isEmpty() ? 0xFF6B5C : PHOS_DIM);
    }

    @Override
    public int panelWidth() {
        return f_97726_;
    }

    @Override
    public int panelHeight() {
        return f_97727_;
    }

    @Override
    public float grow() {
        // Scale factor for this screen, read from the client config.
        return BSPClientConfig.shopScreenScale();
    }
}
