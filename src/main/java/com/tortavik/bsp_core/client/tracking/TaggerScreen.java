/*
 * Draws a tagger console at a fixed 320x210 virtual size and turns clicks, scrolls and typing into
 * tracker action packets sent to the server. Every page reads its data fresh from
 * ClientTracking.view() on each frame, so this class keeps only UI state: the current tab, the
 * selected card, the scroll row, a rename in progress and a purchase guard. Rendering and input
 * share one mapping: window coordinates are divided by scale and shifted by left/top, so the hit
 * boxes in the mouse handler must match the boxes drawn by the page methods.
 */
package com.tortavik.bsp_core.client.tracking;

import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TrackerActionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The tagger screen, drawn at a fixed 320x210 virtual size and scaled down
 * so that it fits the window.
 */
public class TaggerScreen extends Screen {

    private static final int W = 320;
    private static final int H = 210;

    /**
     * The screen area is inset from the casing, with tab buttons on its left and the speaker, coin
     * slot and lamp on its right; SH works out to 186.
     */
    private static final int SX = 52;
    private static final int SY = 12;
    private static final int SW = 216;
    private static final int SH = H - SY - 12;

    private enum Tab { TAGS, SLOTS, REMOTE }

    /**
     * Switching tabs also cancels any rename without sending it.
     */
    private Tab tab = Tab.TAGS;
    /**
     * Index into the tag list of the highlighted card, or -1 after a tag is removed.
     */
    private int selected = 0;
    /**
     * Counted in two-card rows, not in cards.
     */
    private int scroll = 0;
    /**
     * Holds the ClientTracking.version() seen at the last purchase click, so repeated clicks send
     * no further purchases until that version changes.
     */
    private int boughtAt = -1;
    /**
     * Id of the tag being renamed, or null when no rename is open; buffer holds the text typed so
     * far.
     */
    private String editing = null;
    private String buffer = "";

    private float scale = 1.0f;
    private int left;
    private int top;

    public TaggerScreen() {
        super(Hud.tr("gui.bsp_core.tracking.tagger"));
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new TaggerScreen());
    }

    @Override
    protected void m_7856_() {
        // Shrinks the panel to fit the window with 4 pixels spare on each side, but never enlarges
        // it; for a 300x200 window, scale = min(292/320, 192/210) = 0.9125, left = round((328.8 -
        // 320) / 2) = 4 and top = round((219.2 - 210) / 2) = 5.
        scale = Math.min(1.0f, Math.min((f_96543_ - 8) / (float) W, (f_96544_ - 8) / (float) H));
        left = Math.round((f_96543_ / scale - W) / 2f);
        top = Math.round((f_96544_ / scale - H) / 2f);
    }

    @Override
    public boolean m_7043_() {
        // Keeps the game running while the tagger is open.
        return false;
    }

    private ListTag tags() {
        // Type 10 selects compound entries; the result is an empty list when the view has no
        // "tags" list.
        return ClientTracking.view().m_128437_("tags", 10);
    }

    /**
     * Adds up the counts of every inventory slot holding the tier's coin item, and returns 0 when
     * there is no local player.
     */
    private int coins(CoinTier tier) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        int total = 0;
        if (player != null) {
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_150930_(tier.coin())) {
                    total += stack.m_41613_();
                }
            }
        }
        return total;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1.0f);
        // Converts the mouse position into virtual panel coordinates, the same conversion the
        // click handler uses.
        int mx = Math.round(mouseX / scale) - left;
        int my = Math.round(mouseY / scale) - top;

        g.m_280168_().m_252880_(left, top, 0.0f);
        casing(g, mx, my);
        // The clip box is worked out by hand in window pixels from the virtual screen bounds, so
        // page content cannot draw outside the screen area.
        g.m_280588_(Math.round((left + SX) * scale), Math.round((top + SY) * scale),
                Math.round((left + SX + SW) * scale), Math.round((top + SY + SH) * scale));
        Hud.well(g, SX, SY, SW, SH, 0xFF081210);
        switch (tab) {
            case TAGS -> tagsPage(g, mx, my);
            case SLOTS -> slotsPage(g, mx, my);
            case REMOTE -> remotePage(g, mx, my);
            default -> {}
        }
        // scanlines over the screen area
        for (int y = SY; y < SY + SH; y += 2) {
            // Darkens every second row with translucent black; this runs after the page content so
            // the lines lie over it.
            Hud.rect(g, SX, y, SW, 1, 0x2E000000);
        }
        // Disables the clip and pops the pose in the reverse order to how they were set up.
        g.m_280618_();
        g.m_280168_().m_85849_();
    }

    private void casing(GuiGraphics g, int mx, int my) {
        Hud.plate(g, 0, 0, W, H);
        Hud.rect(g, SX - 3, SY - 3, SW + 6, SH + 6, 0xFF05070A);
        Hud.rect(g, SX - 2, SY - 2, SW + 4, 1, 0xFF596273);

        // tab buttons with labels
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            // Buttons sit at x 26 and y 40, 86 and 132; the hover radius of 11 matches the click
            // test in the mouse handler.
            int cx = 26;
            int cy = 40 + i * 46;
            boolean on = tab == tabs[i];
            Hud.disc(g, cx, cy, 11, 0xFF05070A);
            Hud.disc(g, cx, cy, 10, on ? 0xFF19D3B0 : Math.hypot(mx - cx, my - cy) < 11 ? 0xFF4A5262 : 0xFF3A414E);
            Hud.rect(g, cx - 5, cy - 8, 6, 1, on ? 0xFFB8FFF0 : 0xFF596273);
            String label = Hud.tr("gui.bsp_core.tracking.tab." + tabs[i].name().toLowerCase()).getString();
            Hud.small(g, label, cx - Hud.smallWidth(label) / 2f, cy + 13, on ? 0xFF19D3B0 : 0xFF9AA3B5);
        }

        // speaker holes
        for (int r = 0; r < 6; r++) {
            for (int k = 0; k < 4; k++) {
                Hud.disc(g, 283 + k * 7, 26 + r * 7, 2, 0xFF151A21);
            }
        }

        // copper coin slot + pilot lamp
        Hud.rect(g, 282, 96, 28, 46, 0xFF1C222C);
        Hud.rect(g, 293, 101, 6, 26, 0xFF05070A);
        Hud.disc(g, 296, 106, 4, 0xFFD27D46);
        Hud.small(g, "COPPER", 296 - Hud.smallWidth("COPPER") / 2f, 130, 0xFFD27D46);
        boolean remote = ClientTracking.view().m_128471_("remote");
        // The lamp is teal once remote access is unlocked and purple while it is locked.
        Hud.lamp(g, 296, 160, 3, remote ? 0xFF19D3B0 : 0xFFB58CFF, true);
        Hud.small(g, "REMOTE", 296 - Hud.smallWidth("REMOTE") / 2f, 166, 0xFF9AA3B5);
    }

    private void tagsPage(GuiGraphics g, int mx, int my) {
        CompoundTag v = ClientTracking.view();
        ListTag tags = tags();
        int slots = v.m_128451_("slots");
        Hud.text(g, Hud.tr("gui.bsp_core.tracking.tracked").getString(), SX + 6, SY + 5, 0xFF19D3B0);
        String count = tags.size() + "/" + slots;
        Hud.small(g, count, SX + SW - 6 - Hud.smallWidth(count), SY + 6, 0xFF9AA3B5);

        int rows = 5;
        // Cards run two per row for five rows; for example, with 6 slots and 4 tags at scroll 0,
        // cards 0 to 3 show tags and cards 4 and 5 show empty slots.
        int first = scroll * 2;
        // The loop runs to the larger of the slot count and the tag count, so tags beyond the
        // owned slots are still listed.
        for (int i = first; i < Math.min(Math.max(slots, tags.size()), first + rows * 2); i++) {
            int col = (i - first) % 2;
            int row = (i - first) / 2;
            int x = SX + 5 + col * 105;
            // Card 3 lands in column 1 and row 1, at x = SX + 110 and y = SY + 48.
            int y = SY + 17 + row * 31;
            boolean has = i < tags.size();
            boolean on = has && selected == i;
            Hud.rect(g, x, y, 101, 28, on ? 0xFF0F2A25 : 0xFF0C1916);
            Hud.outline(g, x, y, 101, 28, on ? 0xFF19D3B0 : 0xFF1A3A34);
            if (!has) {
                String e = Hud.tr("gui.bsp_core.tracking.empty_slot").getString();
                Hud.small(g, e, x + 50 - Hud.smallWidth(e) / 2f, y + 11, 0xFF2A5A50);
            } else {
                CompoundTag t = tags.m_128728_(i);
                byte st = ClientTracking.reading(t.m_128461_("id")).m_128445_("st");
                // A reading whose "st" byte is 0 lights the lamp teal; any other value leaves it
                // grey.
                Hud.lamp(g, x + 6, y + 6, 2, st == 0 ? 0xFF19D3B0 : 0xFF565C6B, true);
                if (t.m_128461_("id").equals(editing)) {
                    Hud.well(g, x + 11, y + 2, 86, 10, 0xFF071A17);
                    Hud.outline(g, x + 11, y + 2, 86, 10, 0xFF19D3B0);
                    // The underscore cursor blinks by switching on and off every 400 milliseconds.
                    String shown = buffer + ((System.currentTimeMillis() / 400) % 2 == 0 ? "_" : "");
                    Hud.small(g, Hud.fitSmall(shown, 82), x + 13, y + 4, 0xFFE8EAF0);
                } else {
                    Hud.small(g, Hud.fitSmall(Hud.tagName(t), 84), x + 11, y + 3, 0xFFE8EAF0);
                }
                Hud.small(g, Hud.fitSmall(blockName(t), 94), x + 4, y + 13, 0xFF9AA3B5);
                // The selected card narrows the location text to 56 so it stays clear of the
                // rename and remove buttons.
                Hud.small(g, Hud.fitSmall(Hud.where(t), on ? 56 : 94), x + 4, y + 20, 0xFF0E7A66);
                if (on) {
                    Hud.key(g, x + 64, y + 16, 16, 10, "", t.m_128461_("id").equals(editing),
                            in(mx, my, x + 64, y + 16, 16, 10), 0xFF19D3B0);
                    pencil(g, x + 69, y + 17, 0xFFE8EAF0);
                    Hud.key(g, x + 82, y + 16, 16, 10, "", false,
                            in(mx, my, x + 82, y + 16, 16, 10), 0xFFD63B2F);
                    cross(g, x + 87, y + 18, 0xFFD63B2F);
                }
            }
        }
        if (Math.max(slots, tags.size()) > rows * 2) {
            Hud.small(g, Hud.tr("gui.bsp_core.tracking.scroll").getString(), SX + 6, SY + 177, 0xFF565C6B);
        }
    }

    private void slotsPage(GuiGraphics g, int mx, int my) {
        CompoundTag v = ClientTracking.view();
        int slots = v.m_128451_("slots");
        int free = v.m_128451_("free");
        int max = v.m_128451_("max");
        int next = v.m_128451_("nextPrice");
        Hud.text(g, Hud.tr("gui.bsp_core.tracking.tab.slots").getString(), SX + 6, SY + 5, 0xFF19D3B0);
        Hud.small(g, Hud.tr("gui.bsp_core.tracking.slots_yours").getString(), SX + 6, SY + 16, 0xFF9AA3B5);

        // Derives a per-slot price from nextPrice; for example, with 4 slots, 2 of them free and
        // nextPrice 30, step = 30 / 3 = 10, so slot 5 shows 30 and slot 6 shows 40; when no slot
        // has been bought yet, step is nextPrice itself.
        int step = slots - free <= 0 ? next : next / Math.max(1, slots - free + 1);
        // No more than 20 slot cells are drawn, which matches the limit in the purchase click
        // check.
        for (int i = 0; i < Math.min(max, 20); i++) {
            int col = i % 2;
            int row = i / 2;
            int x = SX + 10 + col * 100;
            int y = SY + 27 + row * 14;
            boolean has = i < slots;
            // Free slots come first, so an index below free is both owned and free.
            boolean isFree = i < free;
            // Only the first unowned cell is the next purchase; it alone gets a hover state and
            // the bright copper colour.
            boolean isNext = i == slots;
            boolean hover = isNext && in(mx, my, x, y, 92, 12);
            Hud.rect(g, x, y, 92, 12, has ? isFree ? 0xFF2A2410 : 0xFF0F2A25
                    : hover ? 0xFF1A2A26 : 0xFF0C1210);
            Hud.outline(g, x, y, 92, 12, has ? isFree ? 0xFFFFD23A : 0xFF0E7A66
                    : isNext ? 0xFFD27D46 : 0xFF1A2420);
            Hud.small(g, Hud.tr("gui.bsp_core.tracking.slot", i + 1).getString(), x + 4, y + 3,
                    has ? 0xFFE8EAF0 : 0xFF565C6B);
            String right = isFree ? Hud.tr("gui.bsp_core.tracking.free").getString()
                    : has ? Hud.tr("gui.bsp_core.tracking.bought").getString()
                    : String.valueOf(step * (i - free + 1));
            if (!has) {
                Hud.disc(g, x + 66, y + 6, 3, isNext ? 0xFFD27D46 : Hud.darken(0xFFD27D46, 0.5f));
            }
            Hud.small(g, right, x + 88 - Hud.smallWidth(right), y + 3,
                    isFree ? 0xFFFFD23A : has ? 0xFF0E7A66 : isNext ? 0xFFD27D46 : 0xFF565C6B);
        }
        String carry = Hud.tr("gui.bsp_core.tracking.carry_copper", coins(CoinTier.COPPER)).getString();
        Hud.small(g, carry, SX + 6, SY + 175, 0xFF9AA3B5);
    }

    private void remotePage(GuiGraphics g, int mx, int my) {
        CompoundTag v = ClientTracking.view();
        boolean remote = v.m_128471_("remote");
        int price = v.m_128451_("remotePrice");
        int have = coins(CoinTier.DIAMOND);
        Hud.text(g, Hud.tr("gui.bsp_core.tracking.tab.remote").getString(), SX + 6, SY + 5, 0xFF19D3B0);
        int cx = SX + SW / 2;
        // The padlock and the layout below it use absolute y values inside the panel rather than
        // values offset from SY.
        padlock(g, cx - 16, 36, 32, remote, remote ? 0xFF19D3B0 : 0xFFB58CFF);
        String state = Hud.tr(remote ? "gui.bsp_core.tracking.unlocked" : "gui.bsp_core.tracking.locked").getString();
        Hud.text(g, state, cx - Hud.font().m_92895_(state) / 2, 78, remote ? 0xFF19D3B0 : 0xFFB58CFF);
        for (int i = 0; i < 3; i++) {
            String line = Hud.tr("gui.bsp_core.tracking.remote_line" + (i + 1)).getString();
            Hud.small(g, line, cx - Hud.smallWidth(line) / 2f, 94 + i * 9, 0xFFE8EAF0);
        }
        if (!remote) {
            // Shows at most 8 coin wells; a well is filled for each diamond coin carried, up to
            // the price.
            for (int i = 0; i < price && i < 8; i++) {
                // Centres the row of wells; with a price of 3 the wells sit at cx - 16, cx and cx
                // + 16.
                int sx = cx - Math.min(price, 8) * 8 + i * 16 + 8;
                int sy = 140;
                Hud.well(g, sx - 6, sy - 6, 12, 12, 0xFF05070A);
                if (i < have) {
                    Hud.disc(g, sx, sy, 4, 0xFF5FE3E3);
                }
            }
            String cost = Hud.tr("gui.bsp_core.tracking.remote_cost", price).getString();
            Hud.small(g, cost, cx - Hud.smallWidth(cost) / 2f, 150, 0xFF9AA3B5);
            // This button's box, at y 162, is the one the click handler tests as SY + 150.
            Hud.key(g, cx - 36, 162, 72, 16, Hud.tr("gui.bsp_core.tracking.unlock").getString(),
                    false, in(mx, my, cx - 36, 162, 72, 16), 0xFFB58CFF);
        } else {
            String after = Hud.tr("gui.bsp_core.tracking.remote_resets").getString();
            Hud.small(g, after, cx - Hud.smallWidth(after) / 2f, 142, 0xFF9AA3B5);
        }
    }

    private static void padlock(GuiGraphics g, int x, int y, int s, boolean open, int c) {
        // When open, the shackle is raised by s/6 and its right leg is shortened to s/4; for s =
        // 32 the body is 32 wide and 19 high, starting 12 below y.
        int shackleTop = open ? y - s / 6 : y;
        Hud.rect(g, x + s / 5, shackleTop, s * 3 / 5, s / 8, c);
        Hud.rect(g, x + s / 5, shackleTop, s / 8, s * 2 / 5, c);
        Hud.rect(g, x + s * 4 / 5 - s / 8, open ? shackleTop : y, s / 8, open ? s / 4 : s * 2 / 5, c);
        Hud.rect(g, x, y + s * 2 / 5, s, s * 3 / 5, c);
        Hud.rect(g, x + s / 2 - 1, y + s * 3 / 5, 2, s / 5, 0xFF05070A);
    }

    private static void pencil(GuiGraphics g, int x, int y, int c) {
        for (int i = 0; i < 5; i++) {
            Hud.rect(g, x + 1 + i, y + 5 - i, 2, 1, c);
        }
    }

    private static void cross(GuiGraphics g, int x, int y, int c) {
        for (int k = 0; k < 5; k++) {
            Hud.rect(g, x + k, y + k, 1, 1, c);
            Hud.rect(g, x + 4 - k, y + k, 1, 1, c);
        }
    }

    private static String blockName(CompoundTag t) {
        // Falls back to the raw "block" string when the id does not parse or names no registered
        // block.
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("block"));
        Block block = id != null && ForgeRegistries.BLOCKS.containsKey(id) ? ForgeRegistries.BLOCKS.getValue(id) : null;
        return block == null ? t.m_128461_("block") : Hud.blockName(block);
    }

    private static boolean in(int mx, int my, int x, int y, int w, int h) {
        // Uses half-open bounds, so a point on the right or bottom edge counts as outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int mx = (int) Math.round(mouseX / scale) - left;
        int my = (int) Math.round(mouseY / scale) - top;

        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            // Tab buttons are tested before anything else, so they work on any page.
            if (Math.hypot(mx - 26, my - (40 + i * 46)) < 11) {
                tab = tabs[i];
                editing = null;
                return true;
            }
        }

        if (tab == Tab.TAGS) {
            ListTag tags = tags();
            int rows = 5;
            int first = scroll * 2;
            // Only cards that hold a tag respond; empty slot cards ignore clicks.
            for (int i = first; i < Math.min(tags.size(), first + rows * 2); i++) {
                int col = (i - first) % 2;
                int row = (i - first) / 2;
                int x = SX + 5 + col * 105;
                int y = SY + 17 + row * 31;
                String id = tags.m_128728_(i).m_128461_("id");
                // The pencil acts only on the selected card: a first click opens a rename
                // prefilled with the current name, and a second click commits it.
                if (selected == i && in(mx, my, x + 64, y + 16, 16, 10)) {
                    if (id.equals(editing)) {
                        commitRename();
                    } else {
                        editing = id;
                        buffer = tags.m_128728_(i).m_128461_("name");
                    }
                    return true;
                }
                // The remove button also clears the selection, so the card's buttons disappear
                // until another card is chosen.
                if (selected == i && in(mx, my, x + 82, y + 16, 16, 10)) {
                    // action 1: remove the tag
                    send(1, id, "");
                    editing = null;
                    selected = -1;
                    return true;
                }
                if (in(mx, my, x, y, 101, 28)) {
                    // Picking a different card commits any rename in progress before the selection
                    // changes.
                    if (!id.equals(editing)) {
                        commitRename();
                    }
                    selected = i;
                    return true;
                }
            }
        } else if (tab == Tab.SLOTS) {
            CompoundTag v = ClientTracking.view();
            int slots = v.m_128451_("slots");
            // Only the next unowned cell can be clicked, and only while the owned count is below
            // both max and the 20 cells drawn.
            if (slots < v.m_128451_("max") && slots < 20) {
                int x = SX + 10 + (slots % 2) * 100;
                int y = SY + 27 + (slots / 2) * 14;
                if (in(mx, my, x, y, 92, 12) && boughtAt != ClientTracking.version()) {
                    boughtAt = ClientTracking.version();
                    // action 2: buy the next slot
                    send(2, "", "");
                    return true;
                }
            }
        } else if (!ClientTracking.view().m_128471_("remote")
                && in(mx, my, SX + SW / 2 - 36, SY + 150, 72, 16)) {
            // action 3: unlock remote access
            send(3, "", "");
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (tab == Tab.TAGS) {
            int rows = 5;
            int total = Math.max(ClientTracking.view().m_128451_("slots"), tags().size());
            // Allows scrolling until the last row of cards shows; with 13 cards there are 7 rows,
            // so maxScroll is 2.
            int maxScroll = Math.max(0, (total + 1) / 2 - rows);
            // A positive wheel delta moves the list up by one row.
            scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta)));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Limits names to 24 characters and refuses control characters below 32 and character 167.
        if (editing != null && buffer.length() < 24 && c >= 32 && c != 167) {
            buffer += c;
            return true;
        }
        return super.m_5534_(c, modifiers);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (editing != null) {
            // While a rename is open, these keys commit it, cancel it or delete the last
            // character.
            if (key == 257 || key == 335) {
                commitRename();
                return true;
            }
            if (key == 256) {
                editing = null;
                return true;
            }
            if (key == 259 && !buffer.isEmpty()) {
                buffer = buffer.substring(0, buffer.length() - 1);
                return true;
            }
            // Every other key is also consumed while editing, so the superclass key handling does
            // not run until the rename ends.
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    private void commitRename() {
        if (editing != null) {
            // action 0: rename the tag
            send(0, editing, buffer);
            editing = null;
        }
    }

    private static void send(int action, String id, String text) {
        // Actions are coded 0 for rename, 1 for remove, 2 for buy slot and 3 for unlock remote;
        // every packet carries an empty compound tag.
        BSPNetwork.CHANNEL.sendToServer(new TrackerActionPacket(action, id, text, new CompoundTag()));
    }
}
