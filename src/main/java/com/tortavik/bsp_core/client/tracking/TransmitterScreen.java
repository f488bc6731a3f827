/*
 * Draws the transmitter panel and turns a click on its Link key into a menu button press. The
 * background pass draws the frame and header, then the map, the right-hand column, the slot frames
 * and the Link panel. All figures come from the menu's synced data: index 0 is the range, 1 the
 * card count, 6 the drawing flag, 7 the draw amount, 8 the linked flag and 9 the Link price. The
 * people list is also read from the menu, with its first entry treated as the owner. The map dots
 * come from the client tracking view.
 */
package com.tortavik.bsp_core.client.tracking;

import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.tracking.TransmitterMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Transmitter screen. Left is the map around the transmitter; right is range,
 * cards, power and the team; under it the card slots, the inventory and the
 * Link panel. The Link panel reads the linked state from synced data index 8.
 */
public class TransmitterScreen extends AbstractContainerScreen<TransmitterMenu> {
    /**
     * Offsets are from the panel's top-left corner; the key's KX/KY are absolute too, so drawing
     * and hit testing both derive the key rectangle from them.
     */
    private static final int MX = 8, MY = 21, MW = 150, MH = 118; // the map
    private static final int LX = 176, LY = 159, LW = 136, LH = 76; // Link panel
    private static final int KX = 183, KY = 203, KW = 122, KH = 22; // the Link key

    public TransmitterScreen(TransmitterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The background uses these two values as the panel's width and height, 320 by 244.
        f_97726_ = 320;
        f_97727_ = 244;
        f_97731_ = 10000;
        f_97729_ = 10000;
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
        int x = f_97735_, y = f_97736_;
        Hud.rect(g, x, y, f_97726_, f_97727_, -267381476);
        Hud.outline(g, x, y, f_97726_, f_97727_, -16447734);
        Hud.outline(g, x + 1, y + 1, f_97726_ - 2, f_97727_ - 2, -14012614);
        Hud.rect(g, x, y, 6, 1, -15084624);
        Hud.rect(g, x, y, 1, 6, -15084624);
        Hud.rect(g, x + f_97726_ - 6, y, 6, 1, -15084624);
        Hud.rect(g, x + f_97726_ - 1, y, 1, 6, -15084624);

        Hud.text(g, Hud.tr("gui.bsp_core.transmitter.title").getString(), x + MX, y + 6, -15084624);
        // The header's right side shows the first person's name, or nothing when the list is
        // empty.
        String tail = f_97732_.people.isEmpty() ? "" : f_97732_.people.get(0).name();
        // The right edge is fixed at 8 px from the border, so the text's left edge moves with its
        // clipped width of at most 140 px.
        Hud.small(g, Hud.fitSmall(tail, 140), x + f_97726_ - 8 - Math.min(Hud.smallWidth(tail), 140), y + 7, -6642763);
        Hud.rect(g, x + 4, y + 17, f_97726_ - 8, 1, -15084624);

        map(g, x + MX, y + MY);
        right(g, x + MX + MW + 6, y);
        // Three card slot frames sit 22 px apart; the -1 makes each 18 px frame surround a 16 px
        // slot.
        for (int i = 0; i < 3; i++) slotFrame(g, x + MX + MW + 8 - 1 + i * 22, y + 61 - 1);
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) slotFrame(g, x + 8 - 1 + c * 18, y + 160 - 1 + r * 18);
        // The hotbar row starts 4 px below the end of the third inventory row (159 + 2*18 + 18 =
        // 213, then 217).
        for (int c = 0; c < 9; c++) slotFrame(g, x + 8 - 1 + c * 18, y + 160 + 57);

        link(g, x + LX, y + LY, mouseX, mouseY);
    }

    private boolean linked() {
        return f_97732_.data(8) == 1;
    }

    /**
     * True only when a local player exists and the first listed person is flagged owner and has
     * the player's UUID.
     */
    private boolean viewerOwns() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && !f_97732_.people.isEmpty()
                && f_97732_.people.get(0).owner() && f_97732_.people.get(0).id().equals(p.m_20148_());
    }

    private void link(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        Hud.rect(g, x, y, LW, LH, -15394012);
        Hud.outline(g, x, y, LW, LH, -16447734);
        Hud.outline(g, x + 1, y + 1, LW - 2, LH - 2, -14012614);
        Hud.corners(g, x, y, LW, LH, -15084624, 5);
        Hud.text(g, Hud.tr("gui.bsp_core.transmitter.link").getString(), x + 7, y + 6, -15084624);
        Hud.lamp(g, x + LW - 10, y + 10, 3, -15084624, linked());

        Hud.small(g, Hud.fitSmall(Hud.tr("gui.bsp_core.transmitter.link_what1").getString(), KW), x + 7, y + 20, -1512720);
        Hud.small(g, Hud.fitSmall(Hud.tr("gui.bsp_core.transmitter.link_what2").getString(), KW), x + 7, y + 29, -1512720);

        // Converts the absolute key offsets into panel-relative ones, placing the key 7 px right
        // and 44 px down inside the panel.
        int kx = x + KX - LX, ky = y + KY - LY;
        // Three states: already linked shows a status box, the owner gets a clickable buy key, and
        // anyone else gets a greyed note.
        if (linked()) {
            Hud.rect(g, kx, ky, KW, KH, -16045272);
            Hud.outline(g, kx, ky, KW, KH, -15084624);
            String t = Hud.tr("gui.bsp_core.transmitter.link_installed").getString();
            Hud.text(g, t, kx + KW / 2 - Hud.font().m_92895_(t) / 2, ky + 4, -15084624);
            String k = Hud.fitSmall(Hud.tr("gui.bsp_core.transmitter.link_kept").getString(), KW - 6);
            Hud.small(g, k, kx + KW / 2f - Hud.smallWidth(k) / 2f, ky + 14, -6642763);
        } else if (viewerOwns()) {
            boolean hover = mouseX >= kx && mouseX < kx + KW && mouseY >= ky && mouseY < ky + KH;
            Hud.key(g, kx, ky, KW, KH, "", false, hover, -11718);
            String t = Hud.tr("gui.bsp_core.transmitter.link_buy", f_97732_.data(9)).getString();
            int tw = Hud.font().m_92895_(t);
            // Centres the text plus a 16 px coin and a 2 px gap; for a 80 px label, sx = kx + 61 -
            // 49 = kx + 12 and the coin lands at sx + 82.
            int sx = kx + KW / 2 - (tw + 18) / 2;
            Hud.text(g, t, sx, ky + 7, -11718);
            g.m_280480_(new ItemStack(CoinTier.ILLYRIUM.coin()), sx + tw + 2, ky + 3);
        } else {
            Hud.key(g, kx, ky, KW, KH, "", false, false, -11117461);
            String t = Hud.tr("gui.bsp_core.transmitter.link_owner_only").getString();
            Hud.text(g, t, kx + KW / 2 - Hud.font().m_92895_(t) / 2, ky + 7, -11117461);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Rebuilds the same key rectangle as the drawing code from the screen origin, so the
        // clickable area matches what is drawn.
        int kx = f_97735_ + KX, ky = f_97736_ + KY;
        // Only a left click on an unlinked transmitter by its owner is taken; every other click
        // falls through to the container's default handling.
        if (button == 0 && !linked() && viewerOwns()
                && mouseX >= kx && mouseX < kx + KW && mouseY >= ky && mouseY < ky + KH
                && Minecraft.m_91087_().f_91072_ != null) {
            // Sends button id 0 for this menu; returning true stops the click from also reaching
            // the slots.
            Minecraft.m_91087_().f_91072_.m_105208_(f_97732_.f_38840_, 0);
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Three stacked fills give an 18 px outer edge, a 17 px bevel and a 16 px inner well.
     */
    private static void slotFrame(GuiGraphics g, int x, int y) {
        Hud.rect(g, x, y, 18, 18, -12959925);
        Hud.rect(g, x + 1, y + 1, 17, 17, -13946821);
        Hud.rect(g, x + 1, y + 1, 16, 16, -15987182);
    }

    /** The map around the transmitter — range square, tag dots coloured by range, pulse while drawing power. */
    private void map(GuiGraphics g, int x, int y) {
        // Positions on the map are relative to the transmitter block; only X and Z are plotted.
        net.minecraft.core.BlockPos at = f_97732_.transmitter.m_58899_();
        int range = f_97732_.data(0);
        // Picks the smallest whole zoom that fits the range square in the map's shorter side;
        // range 32 gives 73.6 / 118 rounded up to 1, range 100 gives 230 / 118 rounded up to 2 and
        // a 101 px square. Range 0 would round to 0, so it is clamped to 1.
        int zoom = Math.max(1, (int) Math.ceil(range * 2.3 / Math.min(MW, MH))); // keeps the range square inside the map
        MapView.drawCentred(g, x, y, MW, MH, at.m_123341_() + 0.5, at.m_123343_() + 0.5, zoom);
        Hud.rect(g, x, y, MW, MH, 772279312);
        // The range in pixels; integer division can shrink the square slightly below the true
        // range.
        int rr = range / zoom;
        int cx = x + MW / 2, cy = y + MH / 2;
        // Bounds span the map rectangle for the square and dots, and the call after the dot loop
        // ends that region before the centre marker and border are drawn.
        g.m_280588_(x, y, x + MW, y + MH);
        Hud.rect(g, cx - rr, cy - rr, rr * 2 + 1, rr * 2 + 1, 605672368);
        Hud.outline(g, cx - rr, cy - rr, rr * 2 + 1, rr * 2 + 1, -15084624);
        if (f_97732_.data(6) == 1) {
            // The pulse grows one pixel every 30 ms and wraps at rr; the max keeps the modulus
            // nonzero when rr is 0.
            int p = (int) ((System.currentTimeMillis() / 30L) % Math.max(1, rr));
            Hud.outline(g, cx - p, cy - p, p * 2 + 1, p * 2 + 1, 1712968624);
        }
        ListTag tags = ClientTracking.view().m_128437_("tags", 10);
        String dim = Minecraft.m_91087_().f_91073_ == null ? ""
                : Minecraft.m_91087_().f_91073_.m_46472_().m_135782_().toString();
        for (int i = 0; i < tags.size(); i++) {
            CompoundTag t = tags.m_128728_(i);
            // Skips tags without a position and tags reported from another dimension than the
            // current level.
            if (!t.m_128441_("pos") || !dim.equals(t.m_128461_("dim"))) continue;
            net.minecraft.core.BlockPos p = NbtUtils.m_129239_(t.m_128469_("pos"));
            int px = cx + (p.m_123341_() - at.m_123341_()) / zoom;
            int py = cy + (p.m_123343_() - at.m_123343_()) / zoom;
            // The in-range test is a full cube including height, so a dot drawn inside the square
            // can still be coloured as out of range.
            boolean in = Math.abs(p.m_123341_() - at.m_123341_()) <= range
                    && Math.abs(p.m_123342_() - at.m_123342_()) <= range
                    && Math.abs(p.m_123343_() - at.m_123343_()) <= range;
            Hud.rect(g, px - 2, py - 2, 5, 5, -16447734);
            Hud.rect(g, px - 1, py - 1, 3, 3, in ? -15084624 : -11117461);
        }
        g.m_280618_();
        Hud.rect(g, cx - 2, cy - 2, 5, 5, -16447734);
        Hud.rect(g, cx - 1, cy - 1, 3, 3, -11718);
        Hud.outline(g, x - 1, y - 1, MW + 2, MH + 2, -14012614);
        Hud.small(g, Hud.fitSmall(Hud.tr("gui.bsp_core.transmitter.legend").getString(), MW), x, y + MH + 3, -11117461);
    }

    private void right(GuiGraphics g, int x, int y) {
        int range = f_97732_.data(0);
        Hud.small(g, Hud.tr("gui.bsp_core.transmitter.range").getString(), x, y + 22, -6642763);
        Hud.text(g, Hud.tr("gui.bsp_core.transmitter.blocks", range).getString(), x, y + 31, -15084624);
        Hud.small(g, Hud.tr("gui.bsp_core.transmitter.cube", range * 2 + 1).getString(), x, y + 41, -11117461);

        Hud.small(g, Hud.tr("gui.bsp_core.transmitter.cards").getString(), x, y + 52, -6642763);
        Hud.small(g, Hud.tr("gui.bsp_core.transmitter.cards_count", f_97732_.data(1)).getString(), x + 70, y + 66, -1512720);

        Hud.small(g, Hud.tr("gui.bsp_core.transmitter.power").getString(), x, y + 84, -6642763);
        // Clamping the maximum to 1 keeps the bar fraction from dividing by zero when no capacity
        // is reported.
        int fe = f_97732_.fe(), max = Math.max(1, f_97732_.feMax());
        Hud.bar(g, x, y + 93, MW - 2, 7, (float) fe / max, -11718);
        Hud.small(g, Hud.compact(fe) + " / " + Hud.compact(max) + " FE", x, y + 102, -11718);
        String draw = f_97732_.data(6) == 1
                ? Hud.tr("gui.bsp_core.transmitter.drawing", f_97732_.data(7)).getString()
                : Hud.tr("gui.bsp_core.transmitter.idle").getString();
        Hud.small(g, draw, x + MW - 2 - Hud.smallWidth(draw), y + 102, -6642763);

        Hud.small(g, Hud.tr("gui.bsp_core.transmitter.team").getString(), x, y + 113, -6642763);
        // At most four tiles, 37 px apart, fit under the map's width; the count of the rest is
        // shown at the top right.
        for (int i = 0; i < Math.min(4, f_97732_.people.size()); i++) {
            TransmitterMenu.Person p = f_97732_.people.get(i);
            int sx = x + i * 37, sy = y + 120;
            Hud.rect(g, sx, sy, 34, 34, -16447734);
            Hud.rect(g, sx + 1, sy + 1, 32, 32, -13946564);
            Hud.well(g, sx + 8, sy + 3, 18, 18, -16118253);
            net.minecraft.client.gui.components.PlayerFaceRenderer
                    .m_280354_(g, skin(p), sx + 9, sy + 4, 16);
            // The owner gets a small crown drawn from four rects instead of the online lamp.
            if (p.owner()) {
                Hud.rect(g, sx + 26, sy + 5, 6, 3, -11718);
                Hud.rect(g, sx + 26, sy + 3, 1, 2, -11718);
                Hud.rect(g, sx + 28, sy + 3, 2, 2, -11718);
                Hud.rect(g, sx + 31, sy + 3, 1, 2, -11718);
            } else {
                Hud.lamp(g, sx + 29, sy + 5, 2, -15084624, p.online());
            }
            // The name is clipped to 31 px and centred on the tile's middle at sx + 17.
            Hud.small(g, Hud.fitSmall(p.name(), 31),
                    sx + 17 - Math.min(Hud.smallWidth(p.name()), 31) / 2f, sy + 24,
                    p.online() ? -1512720 : -6642763);
        }
        if (f_97732_.people.size() > 4) {
            Hud.small(g, "+" + (f_97732_.people.size() - 4),
                    x + MW - 2 - Hud.smallWidth("+" + (f_97732_.people.size() - 4)), y + 113, -6642763);
        }
    }

    /**
     * Uses the connection's skin for the UUID when the player has an entry, otherwise the default
     * skin derived from that UUID.
     */
    private static ResourceLocation skin(TransmitterMenu.Person p) {
        var conn = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = conn == null ? null : conn.m_104949_(p.id());
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(p.id());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The call before super draws behind the panel; the call after draws over everything once
        // the slots are done.
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partial);
        m_280072_(g, mouseX, mouseY);
    }
}
