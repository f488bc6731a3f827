/*
 * Draws and drives the land office screen: a map of the nearby ground with plot outlines on the
 * left, a column of keys and a scrollable details panel on the right, and a status or credit strip
 * along the bottom. The server pushes data through receive, which refills the open LandOfficeMenu
 * and bumps its serial; each render pass checks that serial, rebuilds the keys from the current
 * selection and asks RegionGuardViews for ban counts. Presses on keys go through confirmThen, so a
 * purchase, enlargement or abandonment needs two presses before a LandOfficeActionPacket is sent.
 * Clicks on the map pick a plot and ask the server for a quote, and dragging or the wheel pans and
 * zooms the view through the shared centre and zoom fields.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.compat.regionguard.RegionGuardClaims;
import com.tortavik.bsp_core.credit.CreditStrip;
import com.tortavik.bsp_core.land.LandOfficeMenu;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.CreditStripPacket;
import com.tortavik.bsp_core.network.CreditTogglePacket;
import com.tortavik.bsp_core.network.LandOfficeActionPacket;
import com.tortavik.bsp_core.network.LandOfficeDataPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Land Office: a green-phosphor terminal over a live map of the
 * surrounding ground, showing plots for sale, open areas, the player's own
 * and other players' plots, the player's position and the current selection.
 */
public class LandOfficeScreen extends AbstractContainerScreen<LandOfficeMenu>
        implements ScreenFit.Fitted {

    /**
     * W and H are the whole panel size; the constructor stores them in f_97726_ and f_97727_,
     * which panelWidth and panelHeight return.
     */
    private static final int W = 360;
    private static final int H = 232;
    private static final int BEZEL = 0xFFCFC8B8;
    private static final int BEZEL_DARK = 0xFF8F877A;
    private static final int BEZEL_LIGHT = 0xFFECE6D8;

    private static final int SCREEN = 0xFF061008;
    private static final int SCREEN_EDGE = 0xFF0D3B22;
    private static final int PHOS = 0x58F29A;
    private static final int PHOS_DIM = 0x3FB97A;
    private static final int AMBER = 0xF2B544;
    private static final int RED = 0xFF6B5C;
    private static final int WHITE = 0xF4F1E8;

    /**
     * The left screen area spans x 10 to 216 and y 10 to 186 inside the panel, and holds both the
     * map and the message lines.
     */
    private static final int SX = 10;
    private static final int SY = 10;
    private static final int SW = 206;
    private static final int SH = 176;

    /**
     * The side panel starts at 10 + 206 + 6 = 222 and is 66 wide. The key column starts at 222 +
     * 66 + 4 = 292 and is 58 wide, so it ends at 350 inside W = 360.
     */
    private static final int PX = SX + SW + 6;
    private static final int PW = 66;
    private static final int KX = PX + PW + 4;
    private static final int KW = PW - 8;
    private static final int KH = 18;
    private static final int KGAP = 3;

    /**
     * The map is a 154-pixel square at (13, 29), so it ends at 183 and fits inside the screen area
     * above its 186 bottom edge.
     */
    private static final int MAP_X = 13;
    private static final int MAP_Y = 29;
    private static final int MAP = 154;

    /** Zoom levels, map width in blocks. */
    private static final int[] ZOOMS = {48, 96, 160};
    /**
     * The admin key sits at y 78, just under the three top keys, which start at 10 and step by 21
     * (KH 18 plus KGAP 3), so the last one ends at 70.
     */
    private static final int ADMIN_Y = 78;

    /**
     * A key on the side column. The label is both the translation key suffix passed to tr and the
     * text compared against "confirm". A disabled key still swallows a press but never runs its
     * action.
     */
    private record Key(String label, boolean enabled, Runnable action) {}

    private final List<Key> top = new ArrayList<>();
    private final List<Key> bottom = new ArrayList<>();
    private @Nullable Key admin;
    /**
     * Plot id to banned-player count. -1 marks a request sent but not yet answered.
     */
    private final Map<String, Integer> banned = new HashMap<>();
    /**
     * Set by the first init, so only later inits, such as a resize, send REFRESH.
     */
    private boolean initialised;

    /**
     * Index into ZOOMS. It starts at 1, a 96-block wide view. Lower values zoom in.
     */
    private int zoom = 1;
    /**
     * The last menu serial handled by the render pass. A different serial means receive has copied
     * in new data.
     */
    private int lastSerial = -1;
    private int centreX;
    private int centreZ;
    /**
     * Fractional blocks left over from drags, so slow drags that move less than a block per event
     * still add up to a pan.
     */
    private double dragX;
    private double dragZ;
    /**
     * The id of the plot chosen on the map. It outlives data refreshes and is matched back to a
     * plot by selected().
     */
    private @Nullable String selectedId;
    /**
     * An action armed by a first press, waiting for a second press on the same key. Any press
     * outside the keys clears it.
     */
    private @Nullable LandOfficeActionPacket.Action confirming;

    // Right-panel side column, scrolled with the mouse wheel when its
    // contents outgrow the panel.
    private static final int SIDE_TOP = 28;
    /**
     * The side column scroll in pixels, clamped by the wheel handler between 0 and sideHeight
     * minus the visible room.
     */
    private int sideScroll;
    /**
     * How tall the side contents were on the last draw, recorded by endSide.
     */
    private int sideHeight;

    public LandOfficeScreen(LandOfficeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = W;
        this.f_97727_ = H;
        // The map starts centred on the player's block position, or on 0,0 when there is no
        // player.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        this.centreX = player == null ? 0 : player.m_146903_();
        this.centreZ = player == null ? 0 : player.m_146907_();
    }

    /** Copies fresh office data into the open menu and bumps its serial so
     *  the screen re-derives in place. */
    public static void receive(LandOfficeDataPacket packet) {
        // Data is applied only while the player's open container is a LandOfficeMenu; otherwise
        // the packet is dropped.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !(player.f_36096_ instanceof LandOfficeMenu menu)) {
            return;
        }
        // The plot list is replaced wholesale rather than merged, so plots the server no longer
        // sends disappear.
        menu.plots.clear();
        menu.plots.addAll(packet.plots());
        menu.balance = packet.balance();
        menu.present = packet.present();
        menu.allowed = packet.allowed();
        menu.selection = packet.selection();
        menu.message = packet.message();
        menu.messageOk = packet.ok();
        menu.coins = packet.coins();
        menu.officeAt = packet.office();
        menu.admin = packet.admin();
        // The screen compares this counter with lastSerial each frame, so this increment is what
        // makes it re-run the auto-select and recentre step.
        menu.serial++;
    }

    /**
     * Prefixes every land office translation key with "gui.bsp_core.land.", so tr("buy") resolves
     * to "gui.bsp_core.land.buy".
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.land." + key, args);
    }

    /** Every init after the first (e.g. a resize) asks the server for fresh data. */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (initialised) {
            send(LandOfficeActionPacket.Action.REFRESH, "");
        }
        initialised = true;
    }

    /** Asks RegionGuard once per selected plot for its banned-player count;
     *  -1 marks a request still pending. */
    private void askBanned(@Nullable RegionGuardClaims.Plot sel) {
        // Render calls this every frame, so the containsKey test, together with the -1 placeholder
        // written before the request, keeps each plot id to one request for the life of the
        // screen.
        if (sel == null || !f_97732_.present || banned.containsKey(sel.id())
                || !RegionGuardViews.bannedAvailable()) {
            return;
        }
        String id = sel.id();
        banned.put(id, -1);
        RegionGuardViews.bannedCount(id, n -> banned.put(id, n));
    }

    /**
     * A pending -1 or an unknown plot reads as 0, so ban keys and lines stay hidden until a
     * positive answer arrives.
     */
    private int bannedOn(@Nullable RegionGuardClaims.Plot sel) {
        Integer n = sel == null ? null : banned.get(sel.id());
        return n == null ? 0 : Math.max(0, n);
    }

    // ------------------------------------------------------------------
    // Actions
    // ------------------------------------------------------------------

    private void send(LandOfficeActionPacket.Action action, String id) {
        BSPNetwork.CHANNEL.sendToServer(new LandOfficeActionPacket(action, id));
    }

    /** The plot the current side/button set is about: the map selection. */
    private @Nullable RegionGuardClaims.Plot selected() {
        // A linear scan by id. With selectedId null, or when a refresh dropped that plot, nothing
        // matches and the result is null.
        for (RegionGuardClaims.Plot p : f_97732_.plots) {
            if (p.id().equals(selectedId)) {
                return p;
            }
        }
        return null;
    }

    /** The open area the selection is inside, if any. */
    private @Nullable RegionGuardClaims.Plot areaOfSelection() {
        if (f_97732_.selection == null) {
            return null;
        }
        // Returns the first open area (kind 1) in list order that holds the server's selection
        // box.
        for (RegionGuardClaims.Plot p : f_97732_.plots) {
            if (p.kind() == 1 && p.contains(f_97732_.selection)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Rebuilds the key lists from the current selection and menu data. Both render and the click
     * handler call it first, so labels, enabled flags and hit areas always match the same state.
     */
    private void keys() {
        top.clear();
        bottom.clear();
        RegionGuardClaims.Plot sel = selected();
        // Zoom in lowers the index and zoom out raises it. Each key is disabled at its end of
        // ZOOMS, so neither can step out of bounds.
        top.add(new Key("zoom_in", zoom > 0, () -> zoom--));
        top.add(new Key("zoom_out", zoom < ZOOMS.length - 1, () -> zoom++));
        top.add(new Key("centre", true, () -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                centreX = player.m_146903_();
                centreZ = player.m_146907_();
            }
        }));
        // Kind 0 is a plot for sale, bought whole. Kind 1 is an open area, buyable only when the
        // outlined selection lies inside it. Kind 2 can be enlarged only when the selection covers
        // the whole plot.
        boolean canBuyPlot = sel != null && sel.kind() == 0;
        boolean canBuyOpen = sel != null && sel.kind() == 1
                && f_97732_.selection != null && sel.contains(f_97732_.selection);
        // The ground-covers-plot test is the reverse of the plot-contains-selection test used for
        // open areas.
        boolean canEnlarge = sel != null && sel.kind() == 2
                && f_97732_.selection != null && contains(f_97732_.selection, sel);
        if (sel != null && sel.kind() == 2) {
            bottom.add(new Key(confirming == LandOfficeActionPacket.Action.ENLARGE
                    ? "confirm" : "enlarge", canEnlarge,
                    () -> confirmThen(LandOfficeActionPacket.Action.ENLARGE, sel.id())));
        } else {
            bottom.add(new Key(confirming == LandOfficeActionPacket.Action.BUY_PLOT
                    || confirming == LandOfficeActionPacket.Action.BUY_OPEN ? "confirm" : "buy",
                    f_97732_.present && f_97732_.allowed && (canBuyPlot || canBuyOpen),
                    () -> confirmThen(canBuyPlot ? LandOfficeActionPacket.Action.BUY_PLOT
                            : LandOfficeActionPacket.Action.BUY_OPEN,
                            sel == null ? "" : sel.id())));
        }
        // bannedOn returns a positive count only for a non-null sel, so the lambda's sel.id() has
        // a plot to read.
        if (bannedOn(sel) > 0) {
            bottom.add(new Key("banned", true, () -> RegionGuardViews.openBanned(sel.id())));
        }
        // The give-up key is always listed, but it is enabled only for kind 2 plots.
        bottom.add(new Key(confirming == LandOfficeActionPacket.Action.ABANDON
                ? "confirm" : "give_up", sel != null && sel.kind() == 2,
                () -> confirmThen(LandOfficeActionPacket.Action.ABANDON,
                        sel == null ? "" : sel.id())));
        bottom.add(new Key("done", true, this::m_7379_));
        BlockPos office = f_97732_.officeAt;
        // The admin key needs an admin flag, a known office position, RegionGuard present, and
        // office-plot views available. If any is missing it is null and neither drawn nor
        // clickable.
        admin = (f_97732_.admin && office != null && f_97732_.present
                && RegionGuardViews.officePlotsAvailable())
                ? new Key("admin", true, () -> RegionGuardViews.openOfficePlots(office))
                : null;
    }

    /**
     * ground holds minX, minZ, maxX, maxZ, the same order used for the menu selection. The result
     * is true when that box covers the plot on both axes, edges included.
     */
    private static boolean contains(int[] ground, RegionGuardClaims.Plot plot) {
        return ground[0] <= plot.minX() && ground[1] <= plot.minZ()
                && ground[2] >= plot.maxX() && ground[3] >= plot.maxZ();
    }

    /**
     * The first press stores the action, which turns its key label into "confirm". A second press
     * of the same action clears the flag and sends. Pressing a different confirmable key re-arms
     * that one instead.
     */
    private void confirmThen(LandOfficeActionPacket.Action action, String id) {
        if (confirming == action) {
            confirming = null;
            send(action, id);
        } else {
            confirming = action;
        }
    }

    // ------------------------------------------------------------------
    // Map coordinates
    // ------------------------------------------------------------------

    private int across() {
        // The map width in blocks at the current zoom. Because the map is square, the same value
        // is its depth.
        return ZOOMS[zoom];
    }

    /**
     * Maps a block coordinate to a screen pixel. The block at centreX minus half the width lands
     * on the map's left edge. Example: at zoom 1 (96 blocks) block centreX is 48 blocks in, and 48
     * × 154 / 96 = 77, the middle of the map.
     */
    private int toScreenX(int wx) {
        return f_97735_ + MAP_X
                + Math.round((wx - (centreX - across() / 2.0f)) * MAP / (float) across());
    }

    private int toScreenZ(int wz) {
        return f_97736_ + MAP_Y
                + Math.round((wz - (centreZ - across() / 2.0f)) * MAP / (float) across());
    }

    /**
     * The inverse of toScreenX, floored to a block. Example: 77 pixels into the map at zoom 1
     * gives 77 × 96 / 154 = 48, and 48 + centreX − 48 = centreX.
     */
    private int toWorldX(double sx) {
        return (int) Math.floor(
                (sx - f_97735_ - MAP_X) * across() / MAP + centreX - across() / 2.0f);
    }

    private int toWorldZ(double sy) {
        return (int) Math.floor(
                (sy - f_97736_ - MAP_Y) * across() / MAP + centreZ - across() / 2.0f);
    }

    // ------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Keys are rebuilt before hit testing so a press acts on the same layout and enabled flags
        // the last frame drew.
        keys();
        int x = f_97735_;
        int y = f_97736_;
        int ky = y + SY;
        // A click on the credit strip toggles paying by credit.
        if (f_97732_.coins == null && creditHere() != null && over(mx, my,
                x + SX - 2, y + SY + SH + 6, W - 2 * SX + 4, 34)) {
            BSPNetwork.CHANNEL.sendToServer(new CreditTogglePacket(0));
            return true;
        }
        // Top keys are tested top-down from SY, stepping by KH + KGAP, matching the draw order in
        // the background pass.
        for (Key k : top) {
            if (over(mx, my, x + KX, ky, KW, KH)) {
                if (k.enabled) {
                    k.action.run();
                }
                return true;
            }
            ky += KH + KGAP;
        }
        // Opening the admin view drops any armed confirmation first.
        if (admin != null && over(mx, my, x + KX, y + ADMIN_Y, KW, KH)) {
            confirming = null;
            admin.action.run();
            return true;
        }
        // Bottom keys are laid out from the bottom edge upward, walking the list from its end, so
        // the last key ("done") sits lowest.
        ky = y + SY + SH - KH;
        for (int i = bottom.size() - 1; i >= 0; i--) {
            Key k = bottom.get(i);
            if (over(mx, my, x + KX, ky, KW, KH)) {
                if (k.enabled) {
                    k.action.run();
                }
                return true;
            }
            ky -= KH + KGAP;
        }
        // A press that reaches this point missed every key, so an armed confirmation is cancelled,
        // even when the press then hits the map.
        confirming = null;
        if (over(mx, my, x + MAP_X, y + MAP_Y, MAP, MAP)) {
            int wx = toWorldX(mx);
            int wz = toWorldZ(my);
            RegionGuardClaims.Plot hit = null;
            for (RegionGuardClaims.Plot p : f_97732_.plots) {
                // Areas are compared in long so large plots can't overflow int. Example: a 10×10
                // plot inside a 200×200 open area wins, because 100 is less than 40000.
                if (p.containsXZ(wx, wz) && (hit == null || (long) p.width() * p.depth()
                        < (long) hit.width() * hit.depth())) {
                    hit = p; // the smallest plot under the cursor wins
                }
            }
            // A click on empty ground clears the selection.
            selectedId = hit == null ? null : hit.id();
            if (hit != null) {
                // Ask the server for a quote on the plot, or on the outlined
                // ground inside an open area.
                if (hit.kind() == 0) {
                    send(LandOfficeActionPacket.Action.QUOTE_PLOT, hit.id());
                } else if (hit.kind() == 1 && f_97732_.selection != null
                        && hit.contains(f_97732_.selection)) {
                    send(LandOfficeActionPacket.Action.QUOTE_OPEN, hit.id());
                }
            }
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Only left-button drags that start over the map and actually move pan it. Anything else
        // goes to the default handling.
        if (button == 0 && over(mx, my, f_97735_ + MAP_X, f_97736_ + MAP_Y, MAP, MAP)
                && (Math.abs(dx) + Math.abs(dy) > 0)) {
            // Pixels become blocks at the current scale: at zoom 1, one pixel is 96 / 154 ≈ 0.62
            // blocks.
            dragX += dx * across() / MAP;
            dragZ += dy * across() / MAP;
            // Only whole blocks move the centre, and the remainder stays in dragX/dragZ. Example:
            // two 1-pixel drags at zoom 1 give 0.62 (no step), then 1.25 (one step, 0.25 kept).
            // The centre moves against the drag so the ground follows the pointer.
            int stepX = (int) dragX;
            int stepZ = (int) dragZ;
            dragX -= stepX;
            dragZ -= stepZ;
            centreX -= stepX;
            centreZ -= stepZ;
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Over the side panel below its heading, the wheel scrolls the side column. Elsewhere on
        // the screen it zooms the map.
        if (over(mx, my, f_97735_ + PX, f_97736_ + SIDE_TOP, PW, SH - (SIDE_TOP - SY))) {
            // The visible side height: 176 − 2 − 18 = 156 pixels. The scroll cannot go past
            // sideHeight − 156, or below 0.
            int room = SH - 2 - (SIDE_TOP - SY);
            sideScroll = Math.max(0, Math.min(Math.max(0, sideHeight - room),
                    sideScroll - (int) Math.signum(delta) * 9));
            return true;
        }
        // signum makes every wheel event one zoom step whatever its size. A positive delta lowers
        // the index, which zooms in.
        zoom = Math.max(0, Math.min(ZOOMS.length - 1, zoom - (int) Math.signum(delta)));
        return true;
    }

    /**
     * Left and top edges count as inside, right and bottom edges do not.
     */
    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ------------------------------------------------------------------
    // Render
    // ------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // New data arrived: with nothing picked yet, select the open area
        // around the selection and centre the map on the selection.
        if (f_97732_.serial != lastSerial) {
            // The auto-select runs only when nothing is picked, so a refresh never overrides the
            // player's own choice. It picks the open area around the selection, or nothing.
            lastSerial = f_97732_.serial;
            if (selectedId == null && f_97732_.selection != null) {
                RegionGuardClaims.Plot area = areaOfSelection();
                selectedId = area == null ? null : area.id();
                // The integer midpoint of the selection box. Example: minX 10 and maxX 19 give 14.
                centreX = (f_97732_.selection[0] + f_97732_.selection[2]) / 2;
                centreZ = (f_97732_.selection[1] + f_97732_.selection[3]) / 2;
            }
        }
        // Render is where ban counts get requested, and askBanned limits that to once per plot.
        askBanned(selected());
        keys();
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
        // Tooltip: the name of the first plot under the pointer.
        if (over(mx, my, f_97735_ + MAP_X, f_97736_ + MAP_Y, MAP, MAP)) {
            // The tooltip takes the first plot under the pointer in list order, while a click
            // picks the smallest, so the two can name different plots where plots overlap.
            int wx = toWorldX(mx);
            int wz = toWorldZ(my);
            for (RegionGuardClaims.Plot p : f_97732_.plots) {
                if (p.containsXZ(wx, wz)) {
                    g.m_280557_(f_96547_, Component.m_237113_(p.name()), mx, my);
                    break;
                }
            }
        }
    }

    private void box(GuiGraphics g, int x0, int y0, int x1, int y1, int colour,
            boolean fill) {
        // Clip to the map (a big plot zoomed in overflows), then edges plus
        // an optional translucent fill.
        int mapL = f_97735_ + MAP_X;
        int mapT = f_97736_ + MAP_Y;
        int mapR = mapL + MAP;
        int mapB = mapT + MAP;
        // Right and bottom are exclusive. Callers pass max + 1 so that even a one-block plot
        // covers its whole cell.
        x0 = Math.max(mapL, x0);
        y0 = Math.max(mapT, y0);
        x1 = Math.min(mapR, x1);
        y1 = Math.min(mapB, y1);
        // Nothing is drawn when the clipped box is empty, which happens for plots entirely off the
        // map.
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        if (fill) {
            // The fill reuses the outline's RGB with its alpha replaced by 0x40, so the map stays
            // visible under it.
            g.m_280509_(x0, y0, x1, y1, (colour & 0xFFFFFF) | 0x40000000);
        }
        // Four one-pixel edges drawn inside the clipped box, so an edge clipped by the map border
        // is drawn on that border.
        g.m_280509_(x0, y0, x1, y0 + 1, colour);
        g.m_280509_(x0, y1 - 1, x1, y1, colour);
        g.m_280509_(x0, y0, x0 + 1, y1, colour);
        g.m_280509_(x1 - 1, y0, x1, y1, colour);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int x = f_97735_;
        int y = f_97736_;
        // Draw order matters: bezel, screen panels, map, scanlines, plot boxes, selection, player
        // marker, keys and finally the bottom strip each paint over the one before.
        g.m_280509_(x - 2, y - 2, x + W + 2, y + H + 2, BEZEL_DARK);
        g.m_280509_(x, y, x + W, y + H, BEZEL);
        g.m_280509_(x, y, x + W, y + 2, BEZEL_LIGHT);

        g.m_280509_(x + SX - 2, y + SY - 2, x + SX + SW + 2, y + SY + SH + 2, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY, x + SX + SW, y + SY + SH, SCREEN);
        g.m_280509_(x + PX - 2, y + SY - 2, x + PX + PW + 2, y + SY + SH + 2, SCREEN_EDGE);
        g.m_280509_(x + PX, y + SY, x + PX + PW, y + SY + SH, SCREEN);

        // The live world map, drawn from the client level.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            LandMap.draw(g, level, centreX, centreZ, across(),
                    x + MAP_X, y + MAP_Y, MAP);
        }
        // A translucent dark line every third pixel row across the map.
        for (int ly = y + MAP_Y; ly < y + MAP_Y + MAP; ly += 3) {
            g.m_280509_(x + MAP_X, ly, x + MAP_X + MAP, ly + 1, 0x18000000); // scanlines
        }

        RegionGuardClaims.Plot sel = selected();
        for (RegionGuardClaims.Plot p : f_97732_.plots) {
            // Kind 0 is drawn amber, kind 2 bright green, kind 3 purple, and anything else,
            // including open areas (kind 1), dim green.
            int colour = p.kind() == 0 ? 0xFFF2B544
                    : p.kind() == 2 ? 0xFF58F29A
                    : p.kind() == 3 ? 0xFFB58CFF : 0xFF3FB97A;
            boolean chosen = sel != null && sel.id().equals(p.id());
            // The selected plot is drawn white and filled. Otherwise only kinds 0 and 2 are
            // filled, so open areas and other players' plots show as outlines over the terrain.
            box(g, toScreenX(p.minX()), toScreenZ(p.minZ()),
                    toScreenX(p.maxX() + 1), toScreenZ(p.maxZ() + 1),
                    chosen ? 0xFFFFFFFF : colour, chosen || (p.kind() != 1 && p.kind() != 3));
        }
        if (f_97732_.selection != null) {
            int[] s = f_97732_.selection;
            // The server's selection box is drawn last among the boxes, so it sits above any plot
            // outline it overlaps.
            box(g, toScreenX(s[0]), toScreenZ(s[1]), toScreenX(s[2] + 1), toScreenZ(s[3] + 1),
                    0xFFF4F1E8, true);
        }

        // Player position marker.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            int px = toScreenX(player.m_146903_());
            int pz = toScreenZ(player.m_146907_());
            // The marker is skipped when the player's position falls outside the map square,
            // because it is not clipped like the plot boxes.
            if (over(px, pz, x + MAP_X, y + MAP_Y, MAP, MAP)) {
                g.m_280509_(px - 2, pz - 2, px + 2, pz + 2, 0xFF000000);
                g.m_280509_(px - 1, pz - 1, px + 1, pz + 1, 0xFFFFFFFF);
            }
        }

        int ky = y + SY;
        for (Key k : top) {
            key(g, x + KX, ky, k, mx, my);
            ky += KH + KGAP;
        }
        if (admin != null) {
            key(g, x + KX, y + ADMIN_Y, admin, mx, my);
        }
        ky = y + SY + SH - KH;
        for (int i = bottom.size() - 1; i >= 0; i--) {
            key(g, x + KX, ky, bottom.get(i), mx, my);
            ky -= KH + KGAP;
        }
        // The credit strip replaces the status line when a card applies to
        // the selection and the player wants it shown.
        CreditStripPacket.Summary credit = f_97732_.coins == null ? creditHere() : null;
        // With a card applying and the player wanting it shown, the credit strip fills the whole
        // bottom band and the early return skips the status line.
        if (credit != null && ClientCredit.wants()) {
            ClientCredit.drawStrip(g, f_96547_, x + SX - 2, y + SY + SH + 6,
                    W - 2 * SX + 4, 34, credit,
                    Component.m_237110_("gui.bsp_core.credit.bank",
                            Bank.format(f_97732_.balance)).getString(), BEZEL);
            return;
        }
        g.m_280509_(x + SX - 2, y + SY + SH + 6, x + W - SX + 2, y + H - 6, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY + SH + 8, x + W - SX, y + H - 8, SCREEN);
        // A card that applies but is not shown is reduced to a line with its total. Otherwise the
        // line reports whether RegionGuard is present and allowed, followed by Bank.serverId().
        String strip = credit != null
                ? Component.m_237110_("gui.bsp_core.credit.off",
                        Bank.format(credit.total())).getString()
                : tr(f_97732_.present
                        ? (f_97732_.allowed ? "strip" : "strip_no_claims")
                        : "strip_absent").getString() + " / " + Bank.serverId();
        // In coin mode the right-hand figure is the carried coins, or the coins_none text when
        // that string is empty. Otherwise it is the bank balance.
        String bal = f_97732_.coins != null
                ? tr("coins", f_97732_.coins.carried().isEmpty()
                        ? tr("coins_none").getString() : f_97732_.coins.carried()).getString()
                : tr("balance", Bank.format(f_97732_.balance)).getString();
        // The status text gets the strip width minus the balance text's width, so the two never
        // overlap.
        CashMachine.fit(g, f_96547_, strip, x + SX + 6, y + SY + SH + 12,
                W - 2 * SX - 16 - f_96547_.m_92895_(bal), PHOS_DIM);
        g.m_280056_(f_96547_, bal, x + W - SX - 6 - f_96547_.m_92895_(bal), y + SY + SH + 12, PHOS_DIM, false);
    }

    /** The credit card that pays for the selection: the plot's own card for
     *  plots on sale, the shared ground card for open areas and own plots,
     *  none otherwise. */
    private @Nullable CreditStripPacket.Summary creditHere() {
        // A plot for sale looks up its card by its name, or by its id when the name is blank.
        RegionGuardClaims.Plot sel = selected();
        if (sel != null && sel.kind() == 0) {
            return ClientCredit.get(CreditStrip.plotKey(
                    sel.name().isBlank() ? sel.id() : sel.name()));
        }
        // Open areas and the player's own plots share the "ground" card. Other players' plots and
        // an empty selection get no card, which also turns off the strip click.
        return sel != null && (sel.kind() == 1 || sel.kind() == 2)
                ? ClientCredit.get("ground") : null;
    }

    private void key(GuiGraphics g, int x, int y, Key k, int mx, int my) {
        // The hover highlight shows only on enabled keys. The last flag marks a key whose label is
        // "confirm".
        CashMachine.key(g, f_96547_, x, y, KW, KH, tr(k.label).getString(),
                k.enabled, k.enabled && over(mx, my, x, y, KW, KH),
                k.label.equals("confirm"));
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // Coordinates in this pass are relative to the panel's top-left, unlike the absolute ones
        // in the background pass.
        int pl = SX + 6;
        g.m_280056_(f_96547_, "> " + tr("title").getString().toUpperCase(Locale.ROOT), pl, SY + 6, PHOS, false);
        String scale = tr("scale", across()).getString();
        g.m_280056_(f_96547_, scale, SX + SW - 6 - f_96547_.m_92895_(scale), SY + 6, PHOS_DIM, false);

        g.m_280509_(SX + 4, SY + 16, SX + SW - 4, SY + 17, SCREEN_EDGE);
        // The message and the confirm hint stack upward from the map's foot.
        int by = SY + SH - 4;
        // The server message is wrapped upward from the map's foot, in amber on success or red
        // otherwise, and the confirm hint stacks on top of it.
        if (!f_97732_.message.isEmpty()) {
            by = CashMachine.wrapUp(g, f_96547_, Component.m_237113_(f_97732_.message),
                    pl, by, SW - 12,
                    f_97732_.messageOk ? AMBER : RED) - 2;
        }
        if (confirming != null) {
            by = CashMachine.wrapUp(g, f_96547_, tr("confirm_hint"), pl, by, SW - 12, AMBER) - 2;
        }

        g.m_280056_(f_96547_, tr("side").getString().toUpperCase(Locale.ROOT), PX + 3, SY + 6, PHOS, false);
        g.m_280509_(PX + 2, SY + 16, PX + PW - 2, SY + 17, SCREEN_EDGE);
        RegionGuardClaims.Plot sel = selected();
        // A new selection scrolls the side back to the top.
        String selId = sel == null ? "" : sel.id();
        // sideFor starts as "", the same value an empty selection gives, so the scroll is reset
        // only when a different plot is picked.
        if (!selId.equals(sideFor)) {
            sideFor = selId;
            sideScroll = 0;
        }
        int sideBottom = SY + SH;
        // The scissor and the pose push opened here are closed only by endSide. Both exits from
        // this method call it, which keeps them paired.
        CashMachine.clip(g, f_97735_, f_97736_, PX, SIDE_TOP, PW, sideBottom - SIDE_TOP);
        // Shifting the pose up by sideScroll scrolls all side text, while ty keeps counting
        // unscrolled positions for endSide.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, -sideScroll, 0);
        // ty runs down the column, and each wrap call adds a block's height plus a small gap.
        int ty = SIDE_TOP + 4;
        if (sel == null) {
            ty += CashMachine.wrap(g, f_96547_,
                    tr(f_97732_.plots.isEmpty() ? (f_97732_.present ? "none_here" : "absent") : "side_hint"),
                    PX + 3, ty, PW - 6, PHOS_DIM) + 4;
            ty += CashMachine.smallWrap(g, f_96547_, tr("legend"), PX + 3, ty, PW - 6, PHOS_DIM);
            // The early return still goes through endSide, so the scissor and pose stack are
            // balanced.
            endSide(g, ty);
            return;
        }
        ty += CashMachine.wrap(g, f_96547_, Component.m_237113_(sel.name()),
                PX + 3, ty, PW - 6, sel.kind() == 2 ? PHOS : AMBER) + 3;
        ty += CashMachine.wrap(g, f_96547_,
                sel.kind() == 3 ? tr("kind_other", sel.owner())
                        : tr(sel.kind() == 2 ? "kind_mine"
                                : sel.kind() == 1 ? "kind_open" : "kind_sale"),
                PX + 3, ty, PW - 6, PHOS_DIM) + 3;
        ty += CashMachine.wrap(g, f_96547_, tr("size", sel.width(), sel.depth()),
                PX + 3, ty, PW - 6, PHOS) + 3;
        // Coin prices from the server, one entry per plot, when it sends them.
        int at = f_97732_.plots.indexOf(sel);
        // Coin texts are lists parallel to plots, indexed by the plot's position. A missing list
        // entry falls back to bank prices.
        LandOfficeDataPacket.CoinTexts coins = f_97732_.coins == null || at < 0
                || at >= f_97732_.coins.price().size() ? null : f_97732_.coins;
        if (sel.kind() == 0) {
            if (coins != null) {
                ty += CashMachine.wrap(g, f_96547_, tr("price_coins", coins.price().get(at)),
                        PX + 3, ty, PW - 6, AMBER) + 3;
            } else {
                // Credit covers up to the price; the bank pays the rest.
                ty += CashMachine.wrap(g, f_96547_, tr("price",
                        Bank.format(sel.price())), PX + 3, ty, PW - 6, AMBER) + 3;
                // Credit covers at most the price. Example: price 500 with 320 credit gives 320
                // from credit and 180 from the bank.
                long credit = Math.min(sel.price(), ClientCredit.paying(creditHere()));
                if (credit > 0) {
                    ty += CashMachine.wrap(g, f_96547_, Component.m_237110_(
                            "gui.bsp_core.credit.pays", Bank.format(credit)), PX + 3, ty, PW - 6, PHOS) + 3;
                    ty += CashMachine.wrap(g, f_96547_, Component.m_237110_(
                            "gui.bsp_core.credit.bank_pays",
                            Bank.format(sel.price() - credit)), PX + 3, ty, PW - 6, PHOS_DIM) + 3;
                } else {
                    // Without credit, the balance left after buying is shown, floored at 0.
                    ty += CashMachine.wrap(g, f_96547_, tr("after",
                            Bank.format(Math.max(0, f_97732_.balance - sel.price()))),
                            PX + 3, ty, PW - 6, PHOS_DIM) + 3;
                }
            }
            ty = bannedLine(g, sel, ty);
        } else if (sel.kind() == 1) {
            ty += CashMachine.wrap(g, f_96547_, tr("per_block",
                    coins != null ? coins.perBlock().get(at) : Bank.format(sel.costPerBlock()),
                    sel.minSize(), sel.maxSize()), PX + 3, ty, PW - 6, AMBER) + 3;
            ty = bannedLine(g, sel, ty);
            if (f_97732_.selection != null && sel.contains(f_97732_.selection)) {
                // The selection bounds are inclusive, so minX 0 to maxX 9 is 10 blocks wide. The
                // cost is w × d × costPerBlock in long.
                int w = f_97732_.selection[2] - f_97732_.selection[0] + 1;
                int d = f_97732_.selection[3] - f_97732_.selection[1] + 1;
                ty += CashMachine.wrap(g, f_96547_,
                        coins != null ? tr("outline_coins", w, d, coins.outline().get(at))
                                : tr("outline", w, d,
                                        Bank.format((long) w * d * sel.costPerBlock())),
                        PX + 3, ty, PW - 6, PHOS) + 3;
                // No credit line when the price is in coins.
                long credit = coins != null ? 0
                        : Math.min((long) w * d * sel.costPerBlock(), ClientCredit.paying(creditHere()));
                if (credit > 0) {
                    ty += CashMachine.wrap(g, f_96547_, Component.m_237110_(
                            "gui.bsp_core.credit.pays", Bank.format(credit)), PX + 3, ty, PW - 6, PHOS) + 3;
                }
                // The nearest neighbouring plot by box gap.
                RegionGuardClaims.Plot near = null;
                int best = Integer.MAX_VALUE;
                for (RegionGuardClaims.Plot p : f_97732_.plots) {
                    if (p.kind() == 1 || p.id().equals(sel.id())) {
                        continue;
                    }
                    // The gap between boxes per axis: if the selection's maxX is 10 and a plot's
                    // minX is 12, gx is 2, and it is 0 when the ranges overlap. The larger axis
                    // gap is the distance. Open areas, this area included, are skipped.
                    int gx = Math.max(0, Math.max(p.minX() - f_97732_.selection[2],
                            f_97732_.selection[0] - p.maxX()));
                    int gz = Math.max(0, Math.max(p.minZ() - f_97732_.selection[3],
                            f_97732_.selection[1] - p.maxZ()));
                    int gap = Math.max(gx, gz);
                    // Strictly less keeps the first plot on a tie. A gap of 0 means an overlap on
                    // both axes and is shown in red as touching.
                    if (gap < best) {
                        best = gap;
                        near = p;
                    }
                }
                if (near != null) {
                    ty += CashMachine.wrap(g, f_96547_, best == 0
                            ? tr("touches", near.name())
                            : tr("nearest", best, near.name()),
                            PX + 3, ty, PW - 6, best == 0 ? RED : PHOS_DIM) + 3;
                }
            } else {
                ty += CashMachine.wrap(g, f_96547_, tr("outline_none"),
                        PX + 3, ty, PW - 6, PHOS_DIM) + 3;
            }
        } else {
            ty = bannedLine(g, sel, ty);
            // This branch covers kinds 2 and 3 alike: when a selection exists, it reports whether
            // the selection covers the whole plot.
            if (f_97732_.selection != null) {
                ty += CashMachine.wrap(g, f_96547_, tr(contains(f_97732_.selection, sel)
                        ? "enlarge_ok" : "enlarge_no"),
                        PX + 3, ty, PW - 6, PHOS_DIM) + 3;
            }
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            // The distance from the player's block to the nearest point of the plot box, 0 inside
            // it. Example: 5 blocks out on x and 12 on z gives 13.
            int dx = Math.max(0, Math.max(sel.minX() - player.m_146903_(), player.m_146903_() - sel.maxX()));
            int dz = Math.max(0, Math.max(sel.minZ() - player.m_146907_(), player.m_146907_() - sel.maxZ()));
            ty += CashMachine.wrap(g, f_96547_, tr("distance",
                    Math.round(Math.sqrt((double) dx * dx + (double) dz * dz))),
                    PX + 3, ty, PW - 6, PHOS_DIM);
        }
        endSide(g, ty);
    }

    /** The banned-player count line, shown only when the plot has bans. */
    private int bannedLine(GuiGraphics g, RegionGuardClaims.Plot sel, int ty) {
        int n = bannedOn(sel);
        if (n <= 0) {
            return ty;
        }
        return ty + CashMachine.wrap(g, f_96547_,
                tr("banned_count", String.format(Locale.ROOT, "%,d", n)),
                PX + 3, ty, PW - 6, RED) + 3;
    }

    /** Pops the side scissor, paints the scroll thumb, and records how far
     *  the contents reach so the wheel knows its ceiling. */
    private void endSide(GuiGraphics g, int bottom) {
        // Undoes the pose push and scissor opened before the side contents were drawn.
        g.m_280168_().m_85849_();
        g.m_280618_();
        // The contents' height, measured from the column top, sets the scroll ceiling used by the
        // wheel handler.
        sideHeight = bottom - SIDE_TOP;
        // The same visible room as the wheel handler: 156 pixels.
        int room = SH - 2 - (SIDE_TOP - SY);
        if (sideHeight > room) {
            int track = room;
            // The thumb is proportional to the visible share, at least 6 pixels. Example: 312
            // pixels of content in 156 of room gives a 78-pixel thumb.
            int knob = Math.max(6, track * room / sideHeight);
            // The thumb position follows the scroll fraction. With 312 of content, a full scroll
            // of 156 puts the thumb at 28 + 78 × 156 / 156 = 106, its lowest point.
            int ky = SIDE_TOP + (track - knob) * sideScroll / Math.max(1, sideHeight - room);
            g.m_280509_(PX + PW - 2, ky, PX + PW - 1, ky + knob, 0xFF000000 | PHOS_DIM);
        }
    }

    /**
     * The id the side scroll was last reset for.
     */
    private String sideFor = "";

    @Override
    public int panelWidth() {
        // Returns the size set in the constructor, W by H.
        return f_97726_;
    }

    @Override
    public int panelHeight() {
        return f_97727_;
    }
}
