package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.shield.LeadLinedChestMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Lead-lined chest screen: a bevelled plate with corner rivets, recessed
 * slots, and a green trefoil "shielded" tag at the inventory label's
 * right that shows a tooltip on hover.
 */
public class LeadLinedChestScreen extends AbstractContainerScreen<LeadLinedChestMenu> {

    static final int EDGE = 0xFF15181C;      /* outer ring    */
    static final int PANEL = 0xFF5D6573;     /* panel         */
    static final int HI = 0xFF8A93A2;        /* bevel hi      */
    static final int LO = 0xFF2E333B;        /* bevel lo      */
    static final int SLOT = 0xFF3A404A;      /* slot face     */
    static final int SLOT_LO = 0xFF1F2328;
    static final int SLOT_HI = 0xFF737C8A;
    static final int RIVET = 0xFF9AA3B0;     /* rivet         */
    static final int TITLE = 0xFFE6EAF2;     /* label text    */
    static final int SHADOW = 0xFF262A30;    /* label shadow  */
    static final int TAG = 0xFF173A26;       /* tag field     */
    static final int TAG_EDGE = 0xFF2F7A4C;  /* tag top edge  */

    static final int GREEN = 0xFF58F29A;     /* trefoil and tag text */

    /* trefoil: three lobes and a stem (7x7 glyph) */
    private static final String[] TREFOIL = {
            "##...##",
            "###.###",
            ".##.##.",
            "...#...",
            "..###..",
            ".#####.",
            "..###..",
    };

    private static final Component SHIELDED = Component.m_237115_("gui.bsp_core.lead_chest.shielded");
    private static final Component SHIELDED_TIP = Component.m_237115_("gui.bsp_core.lead_chest.shielded_tip");

    private final int rows;

    public LeadLinedChestScreen(LeadLinedChestMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.rows = menu.rows();
        // Height and label position scale with the row count, so both are set here from rows.
        this.f_97727_ = LeadLinedChestMenu.imageHeight(rows);
        this.f_97731_ = LeadLinedChestMenu.inventoryLabelY(rows);
    }

    int tagWidth() {
        // 13 covers the 3 px margin, the 7 px glyph, the 2 px gap before the text and 1 px after
        // it. For example, 40 px of text gives a 53 px tag.
        return f_96547_.m_92852_(SHIELDED) + 13;
    }

    int tagX() {
        // This right-aligns the tag 8 px inside the panel's right edge.
        return f_97726_ - 8 - tagWidth();
    }

    int tagY() {
        // The tag starts 2 px above the label row. With text at ty + 2, it lines up with the
        // inventory label.
        return f_97731_ - 2;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // the tag's tooltip replaces the usual one while hovering it with an empty cursor
        int tx = f_97735_ + tagX(), ty = f_97736_ + tagY();
        // The hover box uses the same 11 px height as the tag drawn in the background.
        if (mouseX >= tx && mouseX < tx + tagWidth() && mouseY >= ty && mouseY < ty + 11
                && f_97732_.m_142621_().m_41619_()) {
            // The tooltip wraps at 200 px.
            g.m_280245_(f_96547_, f_96547_.m_92923_(SHIELDED_TIP, 200), mouseX, mouseY);
        } else {
            m_280072_(g, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_, y = f_97736_, w = f_97726_, h = f_97727_;
        // plate: dark ring, panel, light top/left, shadow bottom/right
        g.m_280509_(x, y, x + w, y + h, EDGE);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        g.m_280509_(x + 1, y + 1, x + w - 2, y + 2, HI);
        g.m_280509_(x + 1, y + 1, x + 2, y + h - 2, HI);
        g.m_280509_(x + 2, y + h - 2, x + w - 1, y + h - 1, LO);
        g.m_280509_(x + w - 2, y + 2, x + w - 1, y + h - 1, LO);
        // rivets at the four corners
        for (int[] r : new int[][]{{3, 3}, {w - 5, 3}, {3, h - 5}, {w - 5, h - 5}}) {
            g.m_280509_(x + r[0], y + r[1], x + r[0] + 2, y + r[1] + 2, RIVET);
            g.m_280509_(x + r[0] + 1, y + r[1] + 1, x + r[0] + 2, y + r[1] + 2, LO);
        }
        // slot faces: dark top/left, light bottom/right
        for (Slot s : f_97732_.f_38839_) {
            // Slot coordinates mark the 16 px item area, so the 18 px frame starts 1 px up and
            // left of it.
            int sx = x + s.f_40220_ - 1, sy = y + s.f_40221_ - 1;
            g.m_280509_(sx, sy, sx + 18, sy + 18, SLOT);
            g.m_280509_(sx, sy, sx + 17, sy + 1, SLOT_LO);
            g.m_280509_(sx, sy, sx + 1, sy + 17, SLOT_LO);
            g.m_280509_(sx + 1, sy + 17, sx + 18, sy + 18, SLOT_HI);
            g.m_280509_(sx + 17, sy + 1, sx + 18, sy + 18, SLOT_HI);
        }
        // shielded tag at the inventory label's right, with the trefoil glyph
        int tx = x + tagX(), ty = y + tagY(), tw = tagWidth();
        g.m_280509_(tx, ty, tx + tw, ty + 11, TAG);
        g.m_280509_(tx, ty, tx + tw, ty + 1, TAG_EDGE);
        for (int r = 0; r < TREFOIL.length; r++) {
            for (int c = 0; c < TREFOIL[r].length(); c++) {
                if (TREFOIL[r].charAt(c) == '#') {
                    // Each '#' is one pixel. The glyph starts at (3, 2) in the tag and ends before
                    // x = 10.
                    g.m_280509_(tx + 3 + c, ty + 2 + r, tx + 4 + c, ty + 3 + r, GREEN);
                }
            }
        }
        // tag text beside the glyph
        g.m_280614_(f_96547_, SHIELDED, tx + 12, ty + 2, GREEN, false);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // The shadow goes 1 px down and right, then the text is drawn over it.
        g.m_280614_(f_96547_, f_96539_, f_97728_ + 1, f_97729_ + 1, SHADOW, false);
        g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, TITLE, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_ + 1, f_97731_ + 1, SHADOW, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, TITLE, false);
    }

}
