/*
 * Draws and drives a full-screen editor for paged tracking dashboards: a row of page keys, a
 * build/view lever with column and row knobs, a rack of saved presets, a drawer of sources, and
 * the grid itself. Persistent layout lives in GridModel's static state (PAGES, PRESETS, the
 * current page, pin settings), while this screen holds only transient UI state such as the build
 * flag, the picked box, the drag mode, the open overlay and a typing buffer, and calls
 * GridModel.save when it commits edits. Rendering and input each recompute geometry from the same
 * constants, so every hit rectangle in the click handlers mirrors a rectangle drawn by a render
 * helper and the two must change together. Overlays and typing are checked first in the input
 * chain, so they capture clicks and keys before the panel underneath.
 */
package com.tortavik.bsp_core.client.tracking;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TrackerActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The assembled chassis. A shell frame, a paged tile grid, a brushed-edge rack of
 * preset cartridges down the right edge, and a drawer across the bottom holding
 * every module until it is assigned. The grid is its own metal, set into the shell,
 * so the instrument never blurs together.
 */
public class HoloGridScreen extends Screen {

    /**
     * Margins around the grid. Together with the 4 and 3 pixel insets below they fix the grid at x
     * 40, y 25, with width reduced by 84 and height reduced by 77 from the screen's f_96543_ by
     * f_96544_ extent.
     */
    private static final int TOP = 22;        // page-key strip
    private static final int LEFT = 36;       // mode lever
    private static final int RIGHT = 40;      // preset rack
    private static final int DRAWER = 48;     // palette drawer + label

    /**
     * True in Build mode, where boxes are drawn as editable frames; false in View mode, where
     * GridView lays out live readouts. The lever flips it.
     */
    private boolean build;
    /**
     * The box selected for moving, resizing, deleting or re-sourcing. It must belong to the
     * current page; the render pass clears it otherwise.
     */
    private GridModel.Box picked;

    /**
     * Drag mode set on mouse-down and cleared on release: 0 none, 1 rubber-band for a new box, 2
     * moving dragBox, 3 resizing dragBox from its bottom-right corner, 4 panning a map panel.
     */
    private int drag;
    /**
     * Grid cells of the rubber band: (dragX0, dragY0) is the anchor cell, (dragX1, dragY1) follows
     * the pointer. Either corner may be the smaller one, so consumers take min and abs.
     */
    private int dragX0, dragY0, dragX1, dragY1;
    /**
     * Offset in cells from the moved box's top-left to the cell first grabbed, so the box keeps
     * its position under the pointer instead of jumping its corner to it.
     */
    private int grabDX, grabDY;
    private GridModel.Box dragBox;
    /**
     * Pointer position at the previous click or drag event, so map panning in mode 4 can pass
     * MapView the movement since then.
     */
    private double lastMX, lastMY;
    /**
     * Index of the first drawer tile shown; clamped each frame against the current tile count.
     */
    private int drawerScroll;

    /** Rack paging: how many cartridges are scrolled off the top. */
    private int rackScroll;

    /** 0 none, 1 preset library, 2 pin picker, 3 load confirmation */
    private int overlay;
    /**
     * Index into GridModel.PRESETS awaiting load confirmation, or -1 when none. It is checked
     * against the list size before use because a delete can shrink the list.
     */
    private int confirmPreset = -1;
    /**
     * The box the pin picker acts on when chosen explicitly; when null the picker falls back to
     * GridModel.pinned().
     */
    private GridModel.Box pinChoice;

    /** Field being typed into: "page" or "preset". */
    private String typing;
    /**
     * Text being typed; capped at 24 characters by the character handler and trimmed when
     * committed.
     */
    private String buffer = "";

    public HoloGridScreen() {
        super(Hud.tr("gui.bsp_core.tracking.holo"));
    }

    /**
     * GridModel.refresh runs before the screen is constructed, so the first frame already sees
     * current pages.
     */
    public static void open() {
        GridModel.refresh();
        Minecraft.m_91087_().m_91152_(new HoloGridScreen());
    }

    /**
     * Refreshes the model and then updates WatchSet, in that order, so the watch set is rebuilt
     * from refreshed pages.
     */
    @Override
    protected void m_7856_() {
        GridModel.refresh();
        WatchSet.update();
    }

    /**
     * Besides the base behaviour, ends any JourneyMap drag held under the SCREEN host and defers a
     * WatchSet update rather than running it at once.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        JourneyMapView.endDrags(JourneyMapView.Host.SCREEN);
        WatchSet.updateLater();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Where the grid sits inside the shell. */
    private int gridLeft() {
        return LEFT + 4;
    }

    private int gridTop() {
        return TOP + 3;
    }

    /**
     * With a screen width of 484 this gives 484 - 36 - 40 - 8 = 400 pixels of grid.
     */
    private int gridWidth() {
        return f_96543_ - LEFT - RIGHT - 8;
    }

    private int gridHeight() {
        return f_96544_ - TOP - DRAWER - 7;
    }

    // ---------------------------------------------------------------- render

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Draw order matters: the shell and its fittings go first, the recessed grid frame after
        // them, then the grid contents, and overlays last so each layer covers the one before.
        Hud.rect(g, 0, 0, f_96543_, f_96544_, 0xFF20252E);
        Hud.rect(g, 0, 0, f_96543_, 1, 0xFF3A414E);
        Hud.screw(g, 6, 6);
        Hud.screw(g, f_96543_ - 7, 6);
        Hud.screw(g, 6, f_96544_ - 7);
        Hud.screw(g, f_96543_ - 7, f_96544_ - 7);

        pageKeys(g, mx, my);
        lever(g, mx, my);
        rack(g, mx, my);
        drawer(g, mx, my);

        // Its own metal, set into the shell.
        Hud.rect(g, gridLeft() - 4, gridTop() - 4, gridWidth() + 8, gridHeight() + 8, 0xFF05070A);
        Hud.rect(g, gridLeft() - 3, gridTop() - 3, gridWidth() + 6, gridHeight() + 6, 0xFF2B313C);
        Hud.rect(g, gridLeft() - 3, gridTop() - 3, gridWidth() + 6, 1, 0xFF596273);
        Hud.rect(g, gridLeft(), gridTop(), gridWidth(), gridHeight(), 0xFF0A0E13);

        // Drops a selection that no longer sits on the shown page, for example after a page switch
        // or a removal done elsewhere, so it is neither outlined nor assigned a source.
        if (picked != null && !GridModel.page().boxes.contains(picked)) picked = null;

        // Only one of the two grid renderers runs each frame; buildGrid shows editable frames and
        // viewGrid shows live panels.
        if (build) buildGrid(g, mx, my); else viewGrid(g, mx, my);

        // Overlays read over everything else but stay clear of the drawer and rack.
        g.m_280168_().m_85836_();
        // The 400 offset lifts overlay drawing above items and panels drawn earlier in the frame;
        // the matching call after the overlay restores the stack so nothing later is shifted.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        if (overlay == 1 || overlay == 3) presets(g, mx, my);
        else if (overlay == 2) pinPicker(g, mx, my);
        g.m_280168_().m_85849_();
    }

    // ----------------------------------------------------------- the key strip

    /**
     * Pages are padlock keycaps: a hard raised switch in a row. The one lamp on a
     * key is the page you are on; the ghost keys stand for slots not cut yet, so
     * there is always room to grow the deck.
     */
    private void pageKeys(GuiGraphics g, int mx, int my) {
        Hud.small(g, Hud.tr("gui.bsp_core.tracking.page").getString(), LEFT - 22, 9, 0xFF9AA3B5);

        // Nine key positions are always drawn, 16 pixels apart from x 44. Keys below n are real
        // pages, the key at index n shows "+", and the rest are blank ghosts. With n = 3, keys 1
        // to 3 are live, the fourth reads "+", and five stay blank; with nine pages no "+"
        // appears, so the click handler cannot add a tenth.
        int n = GridModel.PAGES.size();
        for (int i = 0; i < 9; i++) {
            int cx = LEFT + 8 + i * 16;
            boolean has = i < n;
            Hud.roundKey(g, cx, 11, 6, has ? String.valueOf(i + 1) : (i == n ? "+" : ""),
                    has && i == GridModel.current, has || i == n);
        }

        // The page name field begins just right of the ninth key, at x 188; the click handler
        // tests the same 120 by 14 rectangle to start editing.
        int nx = LEFT + 8 + 9 * 16;
        if ("page".equals(typing)) {
            Hud.well(g, nx, 4, 120, 14, 0xFF071A17);
            Hud.outline(g, nx, 4, 120, 14, 0xFF19D3B0);
            // The cursor underscore blinks by showing on even 400 ms intervals of the wall clock
            // and hiding on odd ones.
            Hud.text(g, Hud.fit(buffer + (System.currentTimeMillis() / 400 % 2 == 0 ? "_" : ""), 114),
                    nx + 3, 7, 0xFFE8EAF0);
        } else {
            // An unnamed page falls back to a translated "page n" label with a one-based number.
            String name = GridModel.page().name.isEmpty()
                    ? Hud.tr("gui.bsp_core.tracking.page_n", GridModel.current + 1).getString()
                    : GridModel.page().name;
            Hud.text(g, Hud.fit(name.toUpperCase(), f_96543_ - nx - 60), nx, 7, 0xFF19D3B0);
        }

        // The warning is right-aligned by subtracting its measured width from the right edge minus
        // a 6 pixel margin.
        if (Popout.isOpen()) {
            Hud.small(g, Hud.tr("gui.bsp_core.tracking.popout_open").getString(),
                    f_96543_ - 6 - Hud.smallWidth(Hud.tr("gui.bsp_core.tracking.popout_open").getString()), 9, 0xFFFFD23A);
        }
    }

    // --------------------------------------------------------------- the lever

    /**
     * A touch lever, not a button: a recessed slot with a spring-return handle
     * thrown to one side. Build throws it one way, View the other, like a real
     * mode switch, so the state is readable at a glance.
     */
    private void lever(GuiGraphics g, int mx, int my) {
        Hud.small(g, Hud.tr("gui.bsp_core.tracking.mode").getString(), LEFT - 28, 26, 0xFF9AA3B5);

        // switch plate
        Hud.well(g, LEFT - 28, 36, 22, 44, 0xFF0B0F14);
        // slot: the handle thrown to one end
        int ly = build ? 40 : 64;
        Hud.rect(g, LEFT - 25, ly, 16, 12, 0xFF8A909C);
        Hud.rect(g, LEFT - 25, ly, 16, 2, 0xFFC9CED8);
        Hud.rect(g, LEFT - 25, ly + 10, 16, 2, 0xFF4A505C);

        String b = Hud.tr("gui.bsp_core.tracking.build").getString();
        String v = Hud.tr("gui.bsp_core.tracking.view").getString();
        Hud.small(g, b, LEFT - 17 - Hud.smallWidth(b) / 2.0F, 83, build ? 0xFF19D3B0 : 0xFF565C6B);
        Hud.small(g, v, LEFT - 17 - Hud.smallWidth(v) / 2.0F, 90, build ? 0xFF565C6B : 0xFF19D3B0);

        // grid dimensions
        GridModel.Page p = GridModel.page();
        Hud.small(g, Hud.tr("gui.bsp_core.tracking.cols").getString(), LEFT - 28, 104, 0xFF9AA3B5);
        // The knob centres at x 19, y 122 and x 19, y 158 are the same points the click and wheel
        // handlers test within a radius of 10.
        Hud.knob(g, LEFT - 17, 122, String.valueOf(p.cols));
        Hud.small(g, Hud.tr("gui.bsp_core.tracking.rows").getString(), LEFT - 28, 140, 0xFF9AA3B5);
        Hud.knob(g, LEFT - 17, 158, String.valueOf(p.rows));
    }

    // -------------------------------------------------------- the preset rack

    /**
     * Presets are cartridges hung down the shell's right edge, the way presets
     * live beside a console. Each is its real first page in miniature, so a deck
     * is named by what it actually does.
     */
    private int rackSlots() {
        // Cartridges are stacked on a 24 pixel pitch below y 36, with 100 pixels reserved for the
        // header and the three action keys. A height of 300 gives (300 - 22 - 48 - 100) / 24 = 5
        // slots; never fewer than one, so tiny windows still show a cartridge.
        return Math.max(1, (f_96544_ - TOP - DRAWER - 100) / 24);
    }

    private void rack(GuiGraphics g, int mx, int my) {
        int x = f_96543_ - RIGHT + 4;
        Hud.small(g, Hud.tr("gui.bsp_core.tracking.presets").getString(), x, 26, 0xFF9AA3B5);
        for (int i = 0; i < rackSlots(); i++) {
            // k is the preset index after scrolling; the loop stops once the presets run out so
            // empty slots draw nothing.
            int k = i + rackScroll;
            int y = 36 + i * 24;
            if (k >= GridModel.PRESETS.size()) break;
            cartridge(g, x, y, 30, 21, GridModel.PRESETS.get(k), false);
        }
        // The actions below the visible stack: open the library, detach the deck
        // into its own window, or pin a box.
        int ky = 36 + rackSlots() * 24 + 4;
        Hud.key(g, x - 1, ky, 32, 14, Hud.tr("gui.bsp_core.tracking.save").getString(), overlay == 1,
                in(mx, my, x - 1, ky, 32, 14), 0xFF19D3B0);
        Hud.key(g, x - 1, ky + 18, 32, 14, Hud.tr("gui.bsp_core.tracking.popout").getString(), Popout.isOpen(),
                in(mx, my, x - 1, ky + 18, 32, 14), 0xFF19D3B0);
        Hud.key(g, x - 1, ky + 36, 32, 14, Hud.tr("gui.bsp_core.tracking.pin").getString(), overlay == 2,
                in(mx, my, x - 1, ky + 36, 32, 14), 0xFF19D3B0);
    }

    /** A preset cartridge: a panel showing its first page. */
    private static void cartridge(GuiGraphics g, int x, int y, int w, int h, GridModel.Preset p, boolean big) {
        Hud.rect(g, x, y, w, h, 0xFF05070A);
        Hud.rect(g, x + 1, y + 1, w - 2, h - 2, 0xFF323946);
        Hud.rect(g, x + 1, y + 1, w - 2, 3, 0xFF596273);
        if (!p.pages.isEmpty()) mini(g, x + 3, y + 6, w - 6, h - 9, p.pages.get(0), 0xFF0E7A66);
    }

    /** A deck drawn in miniature: every module block, in scaled position. */
    private static void mini(GuiGraphics g, int x, int y, int w, int h, GridModel.Page page, int col) {
        Hud.rect(g, x, y, w, h, 0xFF070A0E);
        for (GridModel.Box b : page.boxes) {
            // Positions scale cell coordinates into the panel with integer arithmetic: on a
            // 12-column page drawn 24 pixels wide, a box at x 3 starts 3 * 24 / 12 = 6 pixels in.
            // Sizes lose one pixel for a gap between neighbours but never drop below one pixel.
            int bx = x + b.x * w / page.cols;
            int by = y + b.y * h / page.rows;
            int bw = Math.max(1, b.w * w / page.cols - 1);
            int bh = Math.max(1, b.h * h / page.rows - 1);
            Hud.rect(g, bx, by, bw, bh, b.src.equals("map") ? 0xFF2C5A34 : Hud.darken(col, 0.6F));
        }
    }

    // ---------------------------------------------------------------- drawer

    private List<String> tiles() {
        // The drawer always begins with the map tile and the all-tags tile, followed by one "tag:"
        // entry per tag in the client's tracking view, taken from each entry's "id" string.
        // Callers strip the five-character prefix back off with substring(4).
        List<String> out = new ArrayList<>(List.of("map", "all"));
        ListTag tags = ClientTracking.view().m_128437_("tags", 10);
        for (int i = 0; i < tags.size(); i++) out.add("tag:" + tags.m_128728_(i).m_128461_("id"));
        return out;
    }

    private int drawerVisible() {
        // Tiles sit on a 48 pixel pitch, with 30 pixels reserved for the scroll key. For a
        // 484-wide screen: (484 - 76 - 30) / 48 = 7 tiles.
        return Math.max(1, (f_96543_ - LEFT - RIGHT - 30) / 48);
    }

    private void drawer(GuiGraphics g, int mx, int my) {
        int y = f_96544_ - DRAWER + 2;
        // The drawer is a pulled-out tray in the shell, not the grid's floor.
        Hud.rect(g, LEFT, y - 2, f_96543_ - LEFT - RIGHT, DRAWER - 2, 0xFF05070A);
        Hud.rect(g, LEFT + 1, y - 1, f_96543_ - LEFT - RIGHT - 2, DRAWER - 4, 0xFF151A21);
        Hud.rect(g, LEFT + 1, y - 1, f_96543_ - LEFT - RIGHT - 2, 1, 0xFF3A414E);
        // The drawer shows its assign prompt only while a box is picked in Build mode, matching
        // the case where a tile click re-sources that box instead of adding one.
        boolean assigning = build && picked != null;
        Hud.small(g, Hud.tr(assigning ? "gui.bsp_core.tracking.drawer_pick" : "gui.bsp_core.tracking.drawer").getString(),
                LEFT + 6, y + 1, assigning ? 0xFF19D3B0 : 0xFF9AA3B5);

        List<String> tiles = tiles();
        // Clamping here keeps the window from running past the end when the tag list shrinks: with
        // 9 tiles and 7 visible, the scroll stays within 0 to 2.
        drawerScroll = Math.max(0, Math.min(drawerScroll, Math.max(0, tiles.size() - drawerVisible())));
        for (int i = 0; i < drawerVisible() && i + drawerScroll < tiles.size(); i++) {
            String src = tiles.get(i + drawerScroll);
            int tx = LEFT + 6 + i * 48;
            int ty = y + 10;
            boolean hover = in(mx, my, tx, ty, 46, 30);
            Hud.rect(g, tx, ty, 46, 30, 0xFF05070A);
            Hud.rect(g, tx + 1, ty + 1, 44, 28, hover ? 0xFF26323A : (assigning ? 0xFF18232A : 0xFF1C222C));
            Hud.rect(g, tx + 1, ty + 1, 44, 1, 0xFF3A414E);

            String label;
            if (src.equals("map")) {
                Hud.rect(g, tx + 3, ty + 4, 14, 14, 0xFF2C5A34);
                Hud.rect(g, tx + 6, ty + 8, 6, 3, 0xFF3A6AC0);
                label = Hud.tr("gui.bsp_core.tracking.map").getString();
            } else if (src.equals("all")) {
                for (int j = 0; j < 3; j++) Hud.rect(g, tx + 3, ty + 5 + j * 5, 14, 3, 0xFF0E7A66);
                label = Hud.tr("gui.bsp_core.tracking.all_tags").getString();
            } else {
                // Tag tiles resolve their id through GridView.tag; an unknown id gets a "?" label,
                // no item icon and no server line.
                CompoundTag t = GridView.tag(src.substring(4));
                label = t == null ? "?" : Hud.tagName(t);
                Block block = t == null ? null : ForgeRegistries.BLOCKS.getValue(
                        ResourceLocation.m_135820_(t.m_128461_("block")));
                if (block != null) g.m_280480_(new ItemStack(block.m_5456_()), tx + 2, ty + 3);
                // When the tag is missing, an empty CompoundTag is used so the lamp still reads
                // "st" from a tag instead of from null. The lamp lights when "st" reads 0.
                CompoundTag r = t == null ? new CompoundTag() : ClientTracking.reading(t.m_128461_("id"));
                Hud.lamp(g, tx + 40, ty + 24, 2, r.m_128445_("st") == 0 ? 0xFF19D3B0 : 0xFF565C6B, true);
            }
            Hud.small(g, Hud.fitSmall(label, 26), tx + 19, ty + 4, 0xFFE8EAF0);
            if (!src.equals("map") && !src.equals("all")) {
                CompoundTag t = GridView.tag(src.substring(4));
                if (t != null && !t.m_128461_("server").isEmpty())
                    Hud.small(g, Hud.fitSmall(t.m_128461_("server"), 26), tx + 19, ty + 12, 0xFF565C6B);
            }
        }
        // The scroll key appears only when there are more tiles than fit; drawerClick tests the
        // same rectangle.
        if (tiles.size() > drawerVisible())
            Hud.key(g, f_96543_ - RIGHT - 14, y + 10, 10, 30, ">", false,
                    in(mx, my, f_96543_ - RIGHT - 14, y + 10, 10, 30), 0xFF19D3B0);
    }

    // ---------------------------------------------------------------- grid

    private int[] cellAt(double mx, double my) {
        // Converts a pointer position to a cell by dividing by the fractional cell size and
        // flooring. With a 400 pixel grid and 8 columns each cell is 50 wide, so a pointer 125
        // pixels into the grid lands in column 2. The result is clamped into the page, so
        // positions outside the grid map to the nearest edge cell.
        GridModel.Page p = GridModel.page();
        int cx = (int) Math.floor((mx - gridLeft()) / ((double) gridWidth() / p.cols));
        int cy = (int) Math.floor((my - gridTop()) / ((double) gridHeight() / p.rows));
        return new int[]{Math.max(0, Math.min(p.cols - 1, cx)), Math.max(0, Math.min(p.rows - 1, cy))};
    }

    /**
     * Returns x, y, width and height in pixels. Edges come from rounding the fractional cell
     * boundaries, so adjacent boxes share edges exactly, then a one-pixel inset on each side
     * leaves a gap. A box at column 1 spanning 2 columns with 50 pixel cells starts at 90 and ends
     * at 190, giving 91 and a width of 98.
     */
    private int[] cellRect(GridModel.Box b) {
        GridModel.Page p = GridModel.page();
        double cw = (double) gridWidth() / p.cols;
        double ch = (double) gridHeight() / p.rows;
        int x = gridLeft() + (int) Math.round(b.x * cw);
        int y = gridTop() + (int) Math.round(b.y * ch);
        return new int[]{x + 1, y + 1,
                gridLeft() + (int) Math.round((b.x + b.w) * cw) - x - 2,
                gridTop() + (int) Math.round((b.y + b.h) * ch) - y - 2};
    }

    private void buildGrid(GuiGraphics g, int mx, int my) {
        GridModel.Page p = GridModel.page();
        double cw = (double) gridWidth() / p.cols;
        double ch = (double) gridHeight() / p.rows;
        // Grid lines are drawn at every cell boundary, including both outer edges, hence the
        // inclusive bounds.
        for (int i = 0; i <= p.cols; i++)
            Hud.rect(g, gridLeft() + (int) Math.round(i * cw), gridTop(), 1, gridHeight(), 0x1219D3B0);
        for (int j = 0; j <= p.rows; j++)
            Hud.rect(g, gridLeft(), gridTop() + (int) Math.round(j * ch), gridWidth(), 1, 0x1219D3B0);
        // The drilled holes a module bolts to: where the snapping corners live.
        for (int i = 0; i <= p.cols; i++) {
            for (int j = 0; j <= p.rows; j++)
                Hud.rect(g, gridLeft() + (int) Math.round(i * cw),
                        gridTop() + (int) Math.round(j * ch), 1, 1, 0x8C19D3B0);
        }

        for (GridModel.Box b : p.boxes) {
            int[] r = cellRect(b);
            // Selection compares by identity, the same way picked is kept.
            boolean sel = b == picked;
            Hud.rect(g, r[0], r[1], r[2], r[3], 0xEB10151C);
            Hud.outline(g, r[0], r[1], r[2], r[3], sel ? 0xFF19D3B0 : 0xFF3D5A5A);
            String label = boxLabel(b);
            Hud.small(g, Hud.fitSmall(label, r[2] - 6),
                    r[0] + r[2] / 2.0F - Math.min(Hud.smallWidth(label), r[2] - 6) / 2.0F,
                    r[1] + r[3] / 2.0F - 3, b.src.isEmpty() ? 0xFF9AA3B5 : 0xFFE8EAF0);
            String size = b.w + " \u00D7 " + b.h;
            Hud.small(g, size, r[0] + r[2] - 3 - Hud.smallWidth(size), r[1] + r[3] - 8,
                    sel ? 0xFF19D3B0 : 0xFF565C6B);
            // The 4 pixel square marks the resize handle; buildClick accepts a slightly larger 6
            // pixel corner so it is easier to grab.
            if (sel) Hud.rect(g, r[0] + r[2] - 4, r[1] + r[3] - 4, 4, 4, 0xFF19D3B0);
        }

        // Previews the rubber band as the box the release would create, built the same way the
        // release handler builds it, and turns red when p.free rejects it, since the release adds
        // it only when free.
        if (drag == 1) {
            GridModel.Box nb = new GridModel.Box(Math.min(dragX0, dragX1), Math.min(dragY0, dragY1),
                    Math.abs(dragX1 - dragX0) + 1, Math.abs(dragY1 - dragY0) + 1, "");
            boolean ok = p.free(nb, null);
            int[] r = cellRect(nb);
            Hud.rect(g, r[0], r[1], r[2], r[3], ok ? 0x1F19D3B0 : 0x2ED63B2F);
            Hud.outline(g, r[0], r[1], r[2], r[3], ok ? 0xFF19D3B0 : 0xFFD63B2F);
            String s = ok ? (nb.w + " \u00D7 " + nb.h) : Hud.tr("gui.bsp_core.tracking.no_overlap").getString();
            Hud.small(g, s, r[0] + r[2] / 2.0F - Hud.smallWidth(s) / 2.0F, r[1] + r[3] / 2.0F - 3,
                    ok ? 0xFF19D3B0 : 0xFFD63B2F);
        }

        String hint = Hud.tr("gui.bsp_core.tracking.build_hint").getString();
        Hud.small(g, Hud.fitSmall(hint, gridWidth() - 8), gridLeft() + 4, gridTop() + gridHeight() - 9, 0xFF3D5A5A);
    }

    /**
     * Label resolution falls through in order: map, all tags, a resolved tag name, then box_empty
     * for a box with no source or tag_again when a source is set but its tag is not found.
     */
    private String boxLabel(GridModel.Box b) {
        if (b.src.equals("map")) return Hud.tr("gui.bsp_core.tracking.map").getString();
        if (b.src.equals("all")) return Hud.tr("gui.bsp_core.tracking.all_tags").getString();
        CompoundTag t = b.tagId() == null ? null : GridView.tag(b.tagId());
        if (t != null) return Hud.tagName(t);
        return Hud.tr(b.src.isEmpty() ? "gui.bsp_core.tracking.box_empty" : "gui.bsp_core.tracking.tag_again").getString();
    }

    private void viewGrid(GuiGraphics g, int mx, int my) {
        // GridView.layout is recomputed on each call here and in the input handlers rather than
        // cached, so geometry always follows the current page and screen size.
        List<GridView.Placed> placed = GridView.layout(GridModel.page(), gridLeft(), gridTop(), gridWidth(), gridHeight(), false);
        for (GridView.Placed p : placed) {
            GridView.drawBox(g, p, mx, my, overlay == 0);
            // The pin key appears only on hover, with no overlay open and on a box with a source.
            // Its 16 by 10 rectangle, 18 and 12 pixels in from the bottom-right, is the same one
            // viewClick tests.
            if (overlay == 0 && p.contains(mx, my) && !p.box().src.isEmpty()) {
                int kx = p.x() + p.w() - 18, ky = p.y() + p.h() - 12;
                Hud.key(g, kx, ky, 16, 10, "", false, in(mx, my, kx, ky, 16, 10), 0xFF19D3B0);
                Hud.rect(g, kx + 6, ky + 2, 4, 1, 0xFFE8EAF0);
                Hud.rect(g, kx + 5, ky + 3, 6, 3, 0xFFE8EAF0); // pin glyph
                Hud.rect(g, kx + 7, ky + 6, 2, 3, 0xFFE8EAF0);
            }
        }
        if (GridModel.page().boxes.isEmpty()) {
            String s = Hud.tr("gui.bsp_core.tracking.empty_page").getString();
            // Centred using the full font width rather than the small text width used elsewhere,
            // matching Hud.text.
            Hud.text(g, s, gridLeft() + gridWidth() / 2 - Hud.font().m_92895_(s) / 2,
                    gridTop() + gridHeight() / 2 - 4, 0xFF9AA3B5);
        }
    }

    // -------------------------------------------------------- overlays

    private void presets(GuiGraphics g, int mx, int my) {
        Hud.rect(g, gridLeft(), gridTop(), gridWidth(), gridHeight(), 0xEE06090C);
        Hud.text(g, Hud.tr("gui.bsp_core.tracking.preset_rack").getString(),
                gridLeft() + 8, gridTop() + 5, 0xFF19D3B0);
        // Ten is the preset cap, also enforced by the new-preset key and by commitTyping.
        String count = GridModel.PRESETS.size() + " / 10";
        Hud.small(g, count, gridLeft() + gridWidth() - 8 - Hud.smallWidth(count), gridTop() + 6, 0xFF9AA3B5);

        // Cards are 74 by 108 on an 82 by 112 pitch. A 400 pixel grid fits (400 - 16) / 82 = 4 per
        // row, and preset 5 (index 4) starts the second row.
        int per = Math.max(1, (gridWidth() - 16) / 82);
        for (int i = 0; i < GridModel.PRESETS.size(); i++) {
            int col = i % per, row = i / per;
            int x = gridLeft() + 8 + col * 82;
            int y = gridTop() + 20 + row * 112;
            // Stops before a card would reach the bottom 22 pixel strip that holds the new-preset
            // and close keys.
            if (y + 110 > gridTop() + gridHeight() - 22) break;
            GridModel.Preset p = GridModel.PRESETS.get(i);
            Hud.rect(g, x, y, 74, 108, 0xFF05070A);
            Hud.rect(g, x + 1, y + 1, 72, 106, 0xFF2B313C);
            Hud.rect(g, x + 1, y + 1, 72, 8, 0xFF596273);
            if (!p.pages.isEmpty()) mini(g, x + 6, y + 13, 62, 40, p.pages.get(0), 0xFF19D3B0);

            Hud.well(g, x + 6, y + 57, 62, 14, 0xFFECE6D6);
            Hud.small(g, Hud.fitSmall(p.name, 58.0F), x + 37 - Math.min(Hud.smallWidth(p.name), 58.0F) / 2.0F, y + 61, 0xFF26201A);
            String pages = Hud.tr("gui.bsp_core.tracking.preset_pages", p.pages.size()).getString();
            Hud.small(g, pages, x + 37 - Hud.smallWidth(pages) / 2.0F, y + 74, 0xFF9AA3B5);

            Hud.key(g, x + 6, y + 84, 30, 10, Hud.tr("gui.bsp_core.tracking.load").getString(),
                    confirmPreset == i, in(mx, my, x + 6, y + 84, 30, 10), 0xFF19D3B0);
            Hud.key(g, x + 38, y + 84, 30, 10, Hud.tr("gui.bsp_core.tracking.save_over").getString(),
                    false, in(mx, my, x + 38, y + 84, 30, 10), 0xFF19D3B0);
            Hud.key(g, x + 6, y + 96, 62, 9, Hud.tr("gui.bsp_core.tracking.delete").getString(),
                    false, in(mx, my, x + 6, y + 96, 62, 9), 0xFFD63B2F);
        }

        int by = gridTop() + gridHeight() - 18;
        // While a preset name is being typed, the field and its save key replace the new-preset
        // key; with ten presets neither is offered.
        if ("preset".equals(typing)) {
            Hud.well(g, gridLeft() + 8, by, 140, 14, 0xFF071A17);
            Hud.outline(g, gridLeft() + 8, by, 140, 14, 0xFF19D3B0);
            Hud.text(g, Hud.fit(buffer + (System.currentTimeMillis() / 400 % 2 == 0 ? "_" : ""), 134),
                    gridLeft() + 11, by + 3, 0xFFE8EAF0);
            Hud.key(g, gridLeft() + 152, by, 50, 14, Hud.tr("gui.bsp_core.tracking.save").getString(),
                    true, in(mx, my, gridLeft() + 152, by, 50, 14), 0xFF19D3B0);
        } else if (GridModel.PRESETS.size() < 10) {
            Hud.key(g, gridLeft() + 8, by, 110, 14, Hud.tr("gui.bsp_core.tracking.new_preset").getString(),
                    true, in(mx, my, gridLeft() + 8, by, 110, 14), 0xFF19D3B0);
        }
        Hud.key(g, gridLeft() + gridWidth() - 58, by, 50, 14, Hud.tr("gui.bsp_core.tracking.close").getString(),
                false, in(mx, my, gridLeft() + gridWidth() - 58, by, 50, 14), 0xFF19D3B0);

        // The dialog is a 220 by 60 box centred on the grid; presetClick recomputes the same cx
        // and cy for its two keys.
        if (overlay == 3 && confirmPreset >= 0) {
            int cx = gridLeft() + gridWidth() / 2 - 110;
            int cy = gridTop() + gridHeight() / 2 - 30;
            Hud.rect(g, cx, cy, 220, 60, 0xFF05070A);
            // A dark screened veil, so the layout below stops fighting the dialog.
            Hud.rect(g, cx + 1, cy + 1, 218, 58, 0xF010151C);
            Hud.outline(g, cx, cy, 220, 60, 0xFF19D3B0);
            String q = Hud.tr("gui.bsp_core.tracking.load_confirm").getString();
            Hud.small(g, Hud.fitSmall(q, 210.0F), cx + 110 - Math.min(Hud.smallWidth(q), 210.0F) / 2.0F, cy + 12, 0xFFE8EAF0);
            Hud.key(g, cx + 30, cy + 34, 70, 14, Hud.tr("gui.bsp_core.tracking.load").getString(),
                    true, in(mx, my, cx + 30, cy + 34, 70, 14), 0xFF19D3B0);
            Hud.key(g, cx + 120, cy + 34, 70, 14, Hud.tr("gui.bsp_core.tracking.cancel").getString(),
                    false, in(mx, my, cx + 120, cy + 34, 70, 14), 0xFF19D3B0);
        }
    }

    private void pinPicker(GuiGraphics g, int mx, int my) {
        Hud.rect(g, gridLeft(), gridTop(), gridWidth(), gridHeight(), 0xEE06090C);
        Hud.text(g, Hud.tr("gui.bsp_core.tracking.pin_title").getString(),
                gridLeft() + 8, gridTop() + 5, 0xFF19D3B0);
        // An explicit choice wins; otherwise the picker shows the box currently pinned, and with
        // neither the pin_it key is drawn unlit.
        GridModel.Box b = pinChoice != null ? pinChoice : GridModel.pinned();
        String which = b == null ? Hud.tr("gui.bsp_core.tracking.pin_none").getString() : boxLabel(b);
        Hud.small(g, Hud.fitSmall(which, gridWidth() - 16), gridLeft() + 8, gridTop() + 17, 0xFF9AA3B5);

        // Pick which corner the pinned box sits in.
        int sx = gridLeft() + 12, sy = gridTop() + 30;
        // The corner preview is a 16:9 screen at most 200 wide, leaving 120 pixels for the size
        // keys: a width of 200 gives a height of 112.
        int sw = Math.min(200, gridWidth() - 120), sh = sw * 9 / 16;
        Hud.rect(g, sx - 4, sy - 4, sw + 8, sh + 8, 0xFF05070A);
        Hud.rect(g, sx - 3, sy - 3, sw + 6, sh + 6, 0xFF2B313C);
        Hud.well(g, sx, sy, sw, sh, 0xFF203A28);
        for (int i = 0; i < 4; i++) {
            // Corner index 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right: odd
            // indices go right, indices from 2 go to the bottom. Medium size is half the preview
            // width and small is three eighths, so a 200 wide preview gives 100 by 66 or 75 by 50.
            int pw = GridModel.pinSize == 1 ? sw / 2 : sw * 3 / 8;
            int ph = pw * 2 / 3;
            int px = (i % 2 == 1) ? sx + sw - pw - 4 : sx + 4;
            int py = (i >= 2) ? sy + sh - ph - 4 : sy + 4;
            boolean on = GridModel.pinCorner == i;
            Hud.rect(g, px, py, pw, ph, on ? 0x8019D3B0 : 0x40101418);
            Hud.outline(g, px, py, pw, ph, on ? 0xFF19D3B0 : 0xFF5A6A5A);
        }

        int kx = sx + sw + 16;
        Hud.small(g, Hud.tr("gui.bsp_core.tracking.size").getString(), kx, sy, 0xFF9AA3B5);
        Hud.key(g, kx, sy + 10, 60, 14, Hud.tr("gui.bsp_core.tracking.small").getString(),
                GridModel.pinSize == 0, in(mx, my, kx, sy + 10, 60, 14), 0xFF19D3B0);
        Hud.key(g, kx, sy + 28, 60, 14, Hud.tr("gui.bsp_core.tracking.medium").getString(),
                GridModel.pinSize == 1, in(mx, my, kx, sy + 28, 60, 14), 0xFF19D3B0);
        Hud.small(g, Hud.fitSmall(Hud.tr("gui.bsp_core.tracking.pin_hidden").getString(), gridLeft() + gridWidth() - kx - 6),
                kx, sy + 50, 0xFF565C6B);

        int by = gridTop() + gridHeight() - 18;
        Hud.key(g, gridLeft() + 8, by, 60, 14, Hud.tr("gui.bsp_core.tracking.unpin").getString(),
                false, in(mx, my, gridLeft() + 8, by, 60, 14), 0xFF19D3B0);
        Hud.key(g, gridLeft() + 72, by, 60, 14, Hud.tr("gui.bsp_core.tracking.pin_it").getString(),
                b != null, in(mx, my, gridLeft() + 72, by, 60, 14), 0xFF19D3B0);
        Hud.key(g, gridLeft() + gridWidth() - 58, by, 50, 14, Hud.tr("gui.bsp_core.tracking.close").getString(),
                false, in(mx, my, gridLeft() + gridWidth() - 58, by, 50, 14), 0xFF19D3B0);
    }

    /**
     * Half-open test: x and y are inside, x + w and y + h are not, so a rectangle at x 10 of width
     * 5 covers 10 to 14.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ----------------------------------------------------------------- input

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Recording the press position lets the first drag event compute a pan delta from here.
        lastMX = mx;
        lastMY = my;
        // Any click commits a page name edit. A preset name edit survives so the library's own
        // save key can commit it.
        if (typing != null && !"preset".equals(typing)) commitTyping();

        // With an overlay open it takes the click even outside its own area, so nothing under it
        // reacts.
        if (overlay == 1 || overlay == 3) return presetClick(mx, my);
        if (overlay == 2) return pinClick(mx, my);

        // Page keys
        int n = GridModel.PAGES.size();
        for (int i = 0; i < 9; i++) {
            // Page keys are round, so the hit test is a distance of 7 from each key centre rather
            // than a rectangle.
            if (Math.hypot(mx - (LEFT + 8 + i * 16), my - 11.0) <= 7.0) {
                if (i < n) { GridModel.show(i); picked = null; }
                else if (i == n) {
                    // Only reachable while there are fewer than nine pages, because the "+" key
                    // sits at index n and the loop stops at 9.
                    GridModel.PAGES.add(new GridModel.Page(Hud.tr("gui.bsp_core.tracking.page_n", n + 1).getString()));
                    GridModel.show(n);
                    picked = null;
                    GridModel.save();
                }
                return true;
            }
        }
        if (in(mx, my, LEFT + 8 + 9 * 16, 4, 120, 14)) {
            typing = "page";
            buffer = GridModel.page().name;
            return true;
        }

        // Lever
        if (in(mx, my, LEFT - 28, 36, 22, 44)) {
            build = !build;
            picked = null;
            return true;
        }
        // Dimension knobs
        if (Math.hypot(mx - (LEFT - 17), my - 122.0) <= 10) { stepGrid(true, mx < LEFT - 17 ? -1 : 1); return true; }
        if (Math.hypot(mx - (LEFT - 17), my - 158.0) <= 10) { stepGrid(false, mx < LEFT - 17 ? -1 : 1); return true; }

        // Rack: open the library, pop the deck out, or pick a box to pin.
        int rx = f_96543_ - RIGHT + 4;
        for (int i = 0; i < rackSlots(); i++) {
            // Only slots that hold a preset react; below them a click falls through to the later
            // checks.
            if (i + rackScroll >= GridModel.PRESETS.size()) break;
            if (in(mx, my, rx, 36 + i * 24, 30, 21)) { overlay = 1; return true; }
        }
        int ky = 36 + rackSlots() * 24 + 4;
        if (in(mx, my, rx - 1, ky, 32, 14)) { overlay = 1; return true; }
        if (in(mx, my, rx - 1, ky + 18, 32, 14)) {
            if (Popout.isOpen()) Popout.close(); else Popout.open();
            return true;
        }
        if (in(mx, my, rx - 1, ky + 36, 32, 14)) {
            overlay = 2;
            // In Build the picked box becomes the pin candidate; in View the picker starts from
            // the existing pin.
            pinChoice = build ? picked : null;
            return true;
        }

        // The drawer is checked before the grid, and anything outside every area goes to the base
        // handler.
        if (drawerClick(mx, my)) return true;
        if (in(mx, my, gridLeft(), gridTop(), gridWidth(), gridHeight())) {
            return build ? buildClick(mx, my, button) : viewClick(mx, my, button);
        }
        return super.m_6375_(mx, my, button);
    }

    private void stepGrid(boolean cols, int step) {
        GridModel.Page p = GridModel.page();
        // Columns stay within 4 to 32 and rows within 3 to 24, so stepping past a limit leaves the
        // value unchanged; p.fit then runs before the page is saved.
        if (cols) p.cols = Math.max(4, Math.min(32, p.cols + step));
        else p.rows = Math.max(3, Math.min(24, p.rows + step));
        p.fit();
        GridModel.save();
    }

    private boolean drawerClick(double mx, double my) {
        int y = f_96544_ - DRAWER + 2;
        List<String> tiles = tiles();
        if (tiles.size() > drawerVisible() && in(mx, my, f_96543_ - RIGHT - 14, y + 10, 10, 30)) {
            // The scroll key steps one tile and wraps to the start at the end: with 9 tiles and 7
            // visible it goes 0, 1, 2, then back to 0.
            drawerScroll = drawerScroll + drawerVisible() >= tiles.size() ? 0 : drawerScroll + 1;
            return true;
        }
        for (int i = 0; i < drawerVisible() && i + drawerScroll < tiles.size(); i++) {
            if (!in(mx, my, LEFT + 6 + i * 48, y + 10, 46, 30)) continue;
            String src = tiles.get(i + drawerScroll);
            GridModel.Page p = GridModel.page();
            // With a module picked, a tile re-racks it. Otherwise it bolts a new
            // one into the first hole that fits.
            if (picked == null || !build) {
                if (p.boxes.size() >= 64) return true;
                GridModel.Box nb = firstFree(p);
                if (nb == null) return true;
                p.boxes.add(nb);
                picked = nb;
                build = true;
            }
            // picked is non-null here in both branches, because the branch above sets it whenever
            // it would be null.
            picked.src = src;
            GridModel.save();
            return true;
        }
        return false;
    }

    /** The first hole that fits, trying smaller sizes in turn; null when none does. */
    private static GridModel.Box firstFree(GridModel.Page p) {
        // Tries boxes a third of the page in each dimension, scanning rows top to bottom and
        // columns left to right, then halves both sides for up to three sizes. On a 12 by 9 page
        // that is 4 by 3, then 2 by 1, then 1 by 1.
        int w = Math.max(1, p.cols / 3), h = Math.max(1, p.rows / 3);
        for (int size = 0; size < 3; size++) {
            for (int y = 0; y + h <= p.rows; y++) {
                for (int x = 0; x + w <= p.cols; x++) {
                    GridModel.Box b = new GridModel.Box(x, y, w, h, "");
                    if (p.free(b, null)) return b;
                }
            }
            w = Math.max(1, w / 2);
            h = Math.max(1, h / 2);
        }
        return null;
    }

    private GridModel.Box boxAt(double mx, double my) {
        // Returns the first box in list order whose inset rectangle contains the point; the
        // one-pixel gaps between boxes hit nothing.
        for (GridModel.Box b : GridModel.page().boxes) {
            int[] r = cellRect(b);
            if (in(mx, my, r[0], r[1], r[2], r[3])) return b;
        }
        return null;
    }

    private boolean buildClick(double mx, double my, int button) {
        GridModel.Box b = boxAt(mx, my);
        // Button 1 deletes the box under the pointer. GridModel.removing runs while the box is
        // still in the page's list, and a delete of the picked box also clears the selection.
        if (button == 1) {
            if (b != null) {
                GridModel.removing(GridModel.page(), b);
                GridModel.page().boxes.remove(b);
                if (picked == b) picked = null;
                GridModel.save();
            }
            return true;
        }
        int[] c = cellAt(mx, my);
        if (b != null) {
            int[] r = cellRect(b);
            // A press in the 6 pixel bottom-right corner of the already picked box resizes; any
            // other press on a box picks it and starts a move.
            if (b == picked && mx >= r[0] + r[2] - 6 && my >= r[1] + r[3] - 6) {
                drag = 3;
            } else {
                drag = 2;
                grabDX = c[0] - b.x;
                grabDY = c[1] - b.y;
            }
            picked = b;
            dragBox = b;
            return true;
        }
        // A press on empty grid clears the selection and anchors a one-cell rubber band at the
        // pressed cell.
        picked = null;
        drag = 1;
        dragX0 = dragX1 = c[0];
        dragY0 = dragY1 = c[1];
        return true;
    }

    private boolean viewClick(double mx, double my, int button) {
        for (GridView.Placed p : GridView.layout(GridModel.page(), gridLeft(), gridTop(), gridWidth(), gridHeight(), false)) {
            if (!p.contains(mx, my)) continue;
            int kx = p.x() + p.w() - 18, ky = p.y() + p.h() - 12;
            // The pin key is tested before the map so it wins over the panel beneath it.
            if (!p.box().src.isEmpty() && in(mx, my, kx, ky, 16, 10)) {
                pinChoice = p.box();
                overlay = 2;
                return true;
            }
            if (p.box().src.equals("map")) {
                // A JourneyMap panel receives the click and drag mode 4 forwards later motion to
                // it. The own map starts a pan only when MapView.click reports it did not consume
                // the click.
                if (JourneyMapView.shown(JourneyMapView.Host.SCREEN, p.box())) {
                    JourneyMapView.mouseClicked(JourneyMapView.Host.SCREEN, p.box(), mx, my, button);
                    drag = 4;
                    dragBox = p.box();
                } else if (!MapView.click(GridView.map(JourneyMapView.Host.SCREEN, p.box()), mx, my, button)) {
                    drag = 4;
                    dragBox = p.box();
                }
                return true;
            }
            // A readout flagged "op" sends action 5 for its tag to the server.
            String id = p.box().tagId();
            // Clicks inside the grid are consumed even when they land on no panel.
            if (id != null && ClientTracking.reading(id).m_128471_("op"))
                BSPNetwork.CHANNEL.sendToServer(new TrackerActionPacket(5, id, "", new CompoundTag()));
            return true;
        }
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        GridModel.Page p = GridModel.page();
        if (drag == 1) {
            int[] c = cellAt(mx, my);
            dragX1 = c[0];
            dragY1 = c[1];
        } else if (drag == 2 && dragBox != null) {
            int[] c = cellAt(mx, my);
            // The candidate position is clamped so the whole box stays on the page, and it is
            // applied only when p.free accepts it with the box itself excluded; otherwise the box
            // stays at its last accepted spot while the pointer keeps moving.
            GridModel.Box nb = new GridModel.Box(Math.max(0, Math.min(p.cols - dragBox.w, c[0] - grabDX)),
                    Math.max(0, Math.min(p.rows - dragBox.h, c[1] - grabDY)), dragBox.w, dragBox.h, dragBox.src);
            if (p.free(nb, dragBox)) {
                dragBox.x = nb.x;
                dragBox.y = nb.y;
            }
        } else if (drag == 3 && dragBox != null) {
            int[] c = cellAt(mx, my);
            // The top-left corner stays fixed and the size follows the pointer cell, at least 1 by
            // 1. Since cellAt clamps to the last cell, the box cannot grow off the page: from x 2
            // with the pointer in column 5 the width becomes 4.
            GridModel.Box nb = new GridModel.Box(dragBox.x, dragBox.y,
                    Math.max(1, c[0] - dragBox.x + 1), Math.max(1, c[1] - dragBox.y + 1), dragBox.src);
            if (p.free(nb, dragBox)) {
                dragBox.w = nb.w;
                dragBox.h = nb.h;
            }
        } else if (drag == 4 && dragBox != null) {
            if (JourneyMapView.shown(JourneyMapView.Host.SCREEN, dragBox))
                JourneyMapView.mouseDragged(JourneyMapView.Host.SCREEN, dragBox, mx, my, button, dx, dy);
            else
                MapView.drag(GridView.map(JourneyMapView.Host.SCREEN, dragBox), mx - lastMX, my - lastMY);
        }
        lastMX = mx;
        lastMY = my;
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        GridModel.Page p = GridModel.page();
        if (drag == 1) {
            GridModel.Box nb = new GridModel.Box(Math.min(dragX0, dragX1), Math.min(dragY0, dragY1),
                    Math.abs(dragX1 - dragX0) + 1, Math.abs(dragY1 - dragY0) + 1, "");
            // The new box is kept only when it overlaps nothing and the page holds fewer than 64
            // boxes, the same cap drawerClick uses.
            if (p.free(nb, null) && p.boxes.size() < 64) {
                p.boxes.add(nb);
                picked = nb;
                GridModel.save();
            }
        } else if (drag == 2 || drag == 3) {
            // Moves and resizes change the box in place during the drag but save once, here on
            // release.
            GridModel.save();
        } else if (drag == 4 && dragBox != null && JourneyMapView.shown(JourneyMapView.Host.SCREEN, dragBox)) {
            JourneyMapView.mouseReleased(JourneyMapView.Host.SCREEN, dragBox, mx, my, button);
        }
        // Drag state is cleared on every release, whatever the mode.
        drag = 0;
        dragBox = null;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Knobs, drawer and rack take the wheel first; over a map it goes to the map.
        if (Math.hypot(mx - (LEFT - 17), my - 122.0) <= 10) { stepGrid(true, delta > 0 ? 1 : -1); return true; }
        if (Math.hypot(mx - (LEFT - 17), my - 158.0) <= 10) { stepGrid(false, delta > 0 ? 1 : -1); return true; }
        // Wheel up gives a positive delta and scrolls the drawer back toward its first tile;
        // clamping below at 0 keeps it from going negative, and the render pass clamps the top
        // end.
        if (my >= f_96544_ - DRAWER) { drawerScroll = Math.max(0, drawerScroll - (int) Math.signum(delta)); return true; }
        if (mx >= f_96543_ - RIGHT) {
            // Rack scroll is clamped so the last preset can reach the bottom slot but no further:
            // 8 presets in 5 slots allow offsets 0 to 3.
            rackScroll = Math.max(0, Math.min(Math.max(0, GridModel.PRESETS.size() - rackSlots()),
                    rackScroll - (int) Math.signum(delta)));
            return true;
        }
        // In View a wheel over a map panel goes to JourneyMap first and falls back to the own map
        // when JourneyMap declines it. Elsewhere the wheel is not handled.
        if (!build) {
            for (GridView.Placed p : GridView.layout(GridModel.page(), gridLeft(), gridTop(), gridWidth(), gridHeight(), false)) {
                if (p.contains(mx, my) && p.box().src.equals("map")) {
                    if (!JourneyMapView.mouseScrolled(JourneyMapView.Host.SCREEN, p.box(), mx, my, delta))
                        MapView.scroll(GridView.map(JourneyMapView.Host.SCREEN, p.box()), delta);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean presetClick(double mx, double my) {
        // A confirmation pointing past the list, for example after a delete, falls back to the
        // plain library.
        if (overlay == 3 && confirmPreset >= GridModel.PRESETS.size()) {
            overlay = 1;
            confirmPreset = -1;
        }
        if (overlay == 3 && confirmPreset >= 0) {
            int cx = gridLeft() + gridWidth() / 2 - 110;
            int cy = gridTop() + gridHeight() / 2 - 30;
            if (in(mx, my, cx + 30, cy + 34, 70, 14)) {
                GridModel.Preset p = GridModel.PRESETS.get(confirmPreset);
                // Loading replaces every page with copies of the preset's pages and returns to
                // page one; the pin and the selection are cleared because they referred to the old
                // boxes.
                GridModel.pinOn = false;          // the pin does not survive a new deck
                GridModel.PAGES.clear();
                GridModel.PAGES.addAll(GridModel.copy(p.pages));
                GridModel.current = 0;
                picked = null;
                GridModel.save();
                overlay = 1;
                confirmPreset = -1;
            } else if (in(mx, my, cx + 120, cy + 34, 70, 14)) {
                overlay = 1;
                confirmPreset = -1;
            }
            return true;
        }
        // Card positions are recomputed exactly as presets() draws them, so each card's three keys
        // line up with their hit rectangles.
        int per = Math.max(1, (gridWidth() - 16) / 82);
        for (int i = 0; i < GridModel.PRESETS.size(); i++) {
            int col = i % per, row = i / per;
            int x = gridLeft() + 8 + col * 82;
            int y = gridTop() + 20 + row * 112;
            if (in(mx, my, x + 6, y + 84, 30, 10)) { confirmPreset = i; overlay = 3; return true; }
            if (in(mx, my, x + 38, y + 84, 30, 10)) {
                GridModel.Preset p = GridModel.PRESETS.get(i);
                // Save-over replaces the preset's pages with copies of the current deck and
                // restamps its time.
                p.pages.clear();
                p.pages.addAll(GridModel.copy(GridModel.PAGES));
                p.saved = System.currentTimeMillis();
                GridModel.save();
                return true;
            }
            if (in(mx, my, x + 6, y + 96, 62, 9)) {
                GridModel.PRESETS.remove(i);
                GridModel.save();
                return true;
            }
        }
        int by = gridTop() + gridHeight() - 18;
        if ("preset".equals(typing) && in(mx, my, gridLeft() + 152, by, 50, 14)) { commitTyping(); return true; }
        // A new name entry starts only when none is in progress and fewer than ten presets exist,
        // matching when the key is drawn.
        if (typing == null && GridModel.PRESETS.size() < 10 && in(mx, my, gridLeft() + 8, by, 110, 14)) {
            typing = "preset";
            buffer = "";
            return true;
        }
        // Closing abandons a preset name in progress.
        if (in(mx, my, gridLeft() + gridWidth() - 58, by, 50, 14)) {
            overlay = 0;
            typing = null;
        }
        return true;
    }

    private boolean pinClick(double mx, double my) {
        int sx = gridLeft() + 12, sy = gridTop() + 30;
        int sw = Math.min(200, gridWidth() - 120), sh = sw * 9 / 16;
        for (int i = 0; i < 4; i++) {
            int pw = GridModel.pinSize == 1 ? sw / 2 : sw * 3 / 8;
            int ph = pw * 2 / 3;
            int px = (i % 2 == 1) ? sx + sw - pw - 4 : sx + 4;
            int py = (i >= 2) ? sy + sh - ph - 4 : sy + 4;
            if (in(mx, my, px, py, pw, ph)) {
                GridModel.pinCorner = i;
                // Corner and size changes are saved straight away only while a pin is active;
                // otherwise they are saved the next time something else saves.
                if (GridModel.pinOn) GridModel.save();
                return true;
            }
        }
        int kx = sx + sw + 16;
        if (in(mx, my, kx, sy + 10, 60, 14)) { GridModel.pinSize = 0; if (GridModel.pinOn) GridModel.save(); return true; }
        if (in(mx, my, kx, sy + 28, 60, 14)) { GridModel.pinSize = 1; if (GridModel.pinOn) GridModel.save(); return true; }
        int by = gridTop() + gridHeight() - 18;
        // Unpin always saves and closes the picker.
        if (in(mx, my, gridLeft() + 8, by, 60, 14)) { GridModel.pinOn = false; GridModel.save(); overlay = 0; return true; }
        if (in(mx, my, gridLeft() + 72, by, 60, 14)) {
            GridModel.Box b = pinChoice != null ? pinChoice : GridModel.pinned();
            if (b != null) {
                // Finds the pin candidate on its page and records the page index and box index,
                // turning the pin on. A candidate not found on any page leaves the pin settings
                // unchanged.
                for (int pi = 0; pi < GridModel.PAGES.size(); pi++) {
                    int bi = GridModel.PAGES.get(pi).boxes.indexOf(b);
                    if (bi >= 0) { GridModel.pinPage = pi; GridModel.pinBox = bi; GridModel.pinOn = true; }
                }
                GridModel.save();
            }
            overlay = 0;
            return true;
        }
        if (in(mx, my, gridLeft() + gridWidth() - 58, by, 50, 14)) overlay = 0;
        return true;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // While typing, a printable character is appended unless the buffer already holds 24;
        // characters below 0x20 and 0xA7 are not appended.
        if (typing != null && buffer.length() < 24 && c >= 0x20 && c != 0xA7) {
            buffer += c;
            return true;
        }
        // Without a text field, characters go in order to the JourneyMap panel that is taking
        // text, then the own-map panel that is, and last the JourneyMap panel under the pointer;
        // both typing lookups apply only in View with no overlay.
        if (typing == null) {
            double[] m = mouse();
            GridModel.Box jm = (!build && overlay == 0) ? JourneyMapView.typing(JourneyMapView.Host.SCREEN) : null;
            if (jm != null) {
                JourneyMapView.charTyped(JourneyMapView.Host.SCREEN, jm, m[0], m[1], c, modifiers);
                return true;
            }
            GridModel.Box fb = (!build && overlay == 0) ? GridView.mapTyping(JourneyMapView.Host.SCREEN, GridModel.page()) : null;
            if (fb != null) {
                MapView.charTyped(GridView.map(JourneyMapView.Host.SCREEN, fb), c);
                return true;
            }
            GridView.Placed map = mapAt(m[0], m[1]);
            if (map != null && JourneyMapView.charTyped(JourneyMapView.Host.SCREEN, map.box(), m[0], m[1], c, modifiers))
                return true;
        }
        return super.m_5534_(c, modifiers);
    }

    @Override
    public void m_94757_(double mx, double my) {
        // Only a JourneyMap panel under the pointer receives movement; the own map gets none here.
        GridView.Placed map = mapAt(mx, my);
        if (map != null) JourneyMapView.mouseMoved(JourneyMapView.Host.SCREEN, map.box(), mx, my);
    }

    /** The JourneyMap panel under the pointer, while it is on the page. */
    private GridView.Placed mapAt(double mx, double my) {
        // Map panels exist only in View with no overlay open, so any other state answers null.
        if (build || overlay != 0) return null;
        for (GridView.Placed p : GridView.layout(GridModel.page(), gridLeft(), gridTop(), gridWidth(), gridHeight(), false)) {
            if (p.contains(mx, my) && p.box().src.equals("map")
                    && JourneyMapView.shown(JourneyMapView.Host.SCREEN, p.box()))
                return p;
        }
        return null;
    }

    /** The own-map panel under the pointer, where JourneyMap is not shown. */
    private GridView.Placed ownMapAt(double mx, double my) {
        if (build || overlay != 0) return null;
        for (GridView.Placed p : GridView.layout(GridModel.page(), gridLeft(), gridTop(), gridWidth(), gridHeight(), false)) {
            if (p.contains(mx, my) && p.box().src.equals("map")
                    && !JourneyMapView.shown(JourneyMapView.Host.SCREEN, p.box()))
                return p;
        }
        return null;
    }

    /**
     * Returns the pointer position in this screen's coordinates, for handlers that receive no
     * mouse position: values read from the client are scaled by the screen extent over the window
     * extent, and Math.max(1, ...) keeps a zero-sized window from dividing by zero.
     */
    private double[] mouse() {
        var mc = Minecraft.m_91087_();
        return new double[]{mc.f_91067_.m_91589_() * f_96543_ / Math.max(1, mc.m_91268_().m_85443_()),
                mc.f_91067_.m_91594_() * f_96544_ / Math.max(1, mc.m_91268_().m_85444_())};
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // While typing every key is consumed: keys 257 and 335 commit, key 256 drops the edit
        // without saving, and key 259 removes the last character.
        if (typing != null) {
            if (key == 257 || key == 335) commitTyping();
            else if (key == 256) typing = null;
            else if (key == 259 && !buffer.isEmpty()) buffer = buffer.substring(0, buffer.length() - 1);
            return true;
        }
        // A JourneyMap panel that is taking text gets the keys.
        boolean mapsSeen = !build && overlay == 0;
        GridModel.Box jm = mapsSeen ? JourneyMapView.typing(JourneyMapView.Host.SCREEN) : null;
        // A JourneyMap panel taking text receives every key, including 256 only when it says it
        // takes that key.
        if (jm != null && (key != 256 || JourneyMapView.takesEsc(JourneyMapView.Host.SCREEN, jm))) {
            double[] m = mouse();
            JourneyMapView.keyPressed(JourneyMapView.Host.SCREEN, jm, m[0], m[1], key, scan, modifiers);
            return true;
        }
        // And an own-map panel takes the keys while it is typing.
        GridModel.Box fb = mapsSeen ? GridView.mapTyping(JourneyMapView.Host.SCREEN, GridModel.page()) : null;
        if (fb != null) {
            double[] m = mouse();
            MapView.key(GridView.map(JourneyMapView.Host.SCREEN, fb),
                    key, scan, modifiers, m[0], m[1]);
            return true;
        }
        // Key 256 first closes an open overlay and clears any pending confirmation before it can
        // reach the closing check further down.
        if (overlay != 0 && key == 256) {
            overlay = 0;
            confirmPreset = -1;
            return true;
        }
        // In Build, key 261 or 259 deletes the picked box, with GridModel.removing called before
        // the box leaves the list.
        if (build && picked != null && (key == 261 || key == 259)) {
            GridModel.removing(GridModel.page(), picked);
            GridModel.page().boxes.remove(picked);
            picked = null;
            GridModel.save();
            return true;
        }
        // A page switch clears the selection so it cannot carry over to a box on another page.
        if (TrackerKeys.pageKey(key, scan)) {
            picked = null;
            return true;
        }
        // Otherwise the map panel under the pointer gets the key.
        if (key != 256) {
            double[] m = mouse();
            GridView.Placed map = mapAt(m[0], m[1]);
            if (map != null && JourneyMapView.keyPressed(JourneyMapView.Host.SCREEN, map.box(), m[0], m[1],
                    key, scan, modifiers)) return true;
            GridView.Placed own = ownMapAt(m[0], m[1]);
            if (own != null && MapView.key(GridView.map(JourneyMapView.Host.SCREEN, own.box()),
                    key, scan, modifiers, m[0], m[1])) return true;
        }
        // Either the tracker's open key or the other key mapping checked here calls m_7379_
        // instead of passing the key on.
        if (TrackerKeys.OPEN.m_90832_(key, scan)
                || Minecraft.m_91087_().f_91066_.f_92092_.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    private void commitTyping() {
        // A page name is stored trimmed, so a blank entry leaves the page unnamed and it falls
        // back to its numbered label.
        if ("page".equals(typing)) {
            GridModel.page().name = buffer.trim();
            GridModel.save();
        } else if ("preset".equals(typing) && GridModel.PRESETS.size() < 10) {
            GridModel.Preset p = new GridModel.Preset();
            // A blank name becomes a numbered default one past the current count, so with three
            // presets it reads as preset 4.
            p.name = buffer.trim().isEmpty()
                    ? Hud.tr("gui.bsp_core.tracking.preset_n", GridModel.PRESETS.size() + 1).getString()
                    : buffer.trim();
            p.saved = System.currentTimeMillis();
            p.pages.addAll(GridModel.copy(GridModel.PAGES));
            GridModel.PRESETS.add(p);
            GridModel.save();
        }
        // Typing always ends here, committed or not, so the buffer's next use starts from whatever
        // the starting click sets.
        typing = null;
    }
}
