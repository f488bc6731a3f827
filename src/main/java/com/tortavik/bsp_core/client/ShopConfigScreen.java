/*
 * Runs a client-side shop terminal: it shows the menu's shop list and the selected shop's cards,
 * item browser, settings and style, and turns every change into a ShopConfigActionPacket for the
 * server. Nothing is edited locally; receive copies each server data packet into the open
 * ShopConfigMenu, and the screen reads that menu again on every frame. Clicks and painting both
 * rebuild the key column through keys() and share the same geometry helpers (cols, rows, cw, ch,
 * limitRows, settingsRows), so hit areas line up with what is drawn. Typed values go through one
 * shared edit box: edit() opens it for a named setting, commit() sends its text and closes it, and
 * key presses and card selection commit first. A message serial on the menu lets the painter pick
 * up each new server message once.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.ShopConfigActionPacket;
import com.tortavik.bsp_core.network.ShopConfigDataPacket;
import com.tortavik.bsp_core.shop.OpenHours;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopConfigMenu;
import com.tortavik.bsp_core.shop.ShopItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Shop configuration terminal. LIST shows all shops and creates new ones; the other views edit the
 *  selected shop: its cards (PAGE), items to add (BROWSER), its settings and its style. */
public class ShopConfigScreen extends AbstractContainerScreen<ShopConfigMenu> implements ScreenFit.Fitted {

    /**
     * Panel size in GUI pixels; the constructor stores both as the container size, and the bezel
     * and the bottom info strip are drawn from them.
     */
    private static final int W = 360, H = 232;

    // Palette.
    private static final int BEZEL      = 0xFFCFC8B8;
    private static final int BEZEL_DARK = 0xFF8F877A;
    private static final int BEZEL_LIGHT= 0xFFECE6D8;
    private static final int SCREEN     = 0xFF061008;
    private static final int SCREEN_EDGE= 0xFF0D3B22;
    /**
     * Text colours have no alpha byte, unlike the fill colours above, which all carry 0xFF in the
     * top byte.
     */
    private static final int PHOS       = 0x58F29A;
    private static final int PHOS_DIM   = 0x3FB97A;
    private static final int AMBER      = 0xF2B544;
    private static final int RED        = 0xFF6B5C;
    private static final int KEY        = 0xFFEAE4D5;
    private static final int KEY_EDGE   = 0xFF9A9183;
    private static final int KEY_TEXT   = 0x2B2823;
    private static final int KEY_LOCKED = 0x8F877A;
    private static final int CARD       = 0xFF0A1A10;
    private static final int CARD_SEL   = 0xFF0F2D1C;
    private static final int CARD_EMPTY = 0xFF07100A;

    /**
     * Screen frame offsets from the panel's top-left; click code adds the panel origin to these,
     * while the label painter uses them as they are.
     */
    private static final int SX = 10, SY = 10, SW = 206, SH = 176; // screen frame
    private static final int PX = 222, PW = 66;                    // side card
    /**
     * Keys sit 21 pixels apart, which is KH plus KGAP; the same pitch is hard-coded in both the
     * click and paint loops, so the two must change together.
     */
    private static final int KX = 292, KW = 58, KH = 18, KGAP = 3; // key column
    /**
     * The card grid starts here; CGAP is the gap between neighbouring cards in both directions.
     */
    private static final int CX = 16, CY = 32, CGAP = 1;           // card grid
    /**
     * Row order in the STYLE view follows this array: index i is drawn at SY+32+i*14 and is
     * clicked in a band starting at SY+30+i*14.
     */
    private static final String[] STYLES = {"cash_machine", "passbook", "market_board"};
    /**
     * The list shows LIST_ROWS shops per page, 11 pixels apart from LIST_Y; on listPage 1, for
     * example, entries 7 to 13 are shown.
     */
    private static final int LIST_ROWS = 7, LIST_Y = 44;       // manage rows
    private static final int SIDE_Y = 38, SIDE_STEP = 11;      // side card rows
    private static final int SET_STEP = 9;                     // settings rows pack tighter
    /**
     * The browser grid is 7 cells across and 4 down, 28 items per page, with each cell one pixel
     * smaller than the pitch.
     */
    private static final int BCELL = 27;                       // browser cell pitch
    /**
     * Each list column runs from its own x to the next column's x minus a margin; the last one
     * runs to the right edge of the screen.
     */
    private static final int[] COL = {16, 102, 138, 162, 190}; // name, kind, cards, net, on
    private enum View { LIST, PAGE, BROWSER, SETTINGS, STYLE }

    /**
     * Both lists are cleared and refilled by keys() before every click and every frame; bottom
     * keys are laid out from the bottom up, so the last key added sits lowest.
     */
    private final List<Key> top = new ArrayList<>();
    private final List<Key> bottom = new ArrayList<>();
    private View view = View.LIST;
    /**
     * Index into the shop's cards, or -1 for none; with no card selected, the add actions send
     * slot 999 instead.
     */
    private int sel = -1;
    /**
     * Compared with the menu's message serial on each frame; when they differ, the message text
     * and colour are rebuilt.
     */
    private int lastSerial = -1;
    private int browserPage, listPage;

    /**
     * field is the shared editor on the side card, search filters the browser, and newId takes the
     * id for a new shop in the LIST view.
     */
    private EditBox field, search, newId;
    /**
     * Name of the setting that field is editing, or empty when none; an "item." prefix sends it as
     * a card setting instead of a shop setting.
     */
    private String fieldName = "";
    private boolean limitsTab; // the side card's second face

    /**
     * Measured from the side card's top, in the same coordinates sideClick receives, as are
     * REFILL_Y and REFILL_H below.
     */
    private static final int TAB_Y = 3, TAB_H = 11; // the side card's tab strip
    // The refill key on the limits face.
    private static final int REFILL_Y = 140, REFILL_H = 10;
    /**
     * One line on the limits face: y is relative to the side card's top, an empty field marks a
     * header that ignores clicks, and extra holds the "left" count shown beside the limit.
     */
    private record Row(int y, String field, String label, String value, String extra) {}

    /**
     * Browser results, rebuilt by findItems and capped at 2000 items.
     */
    private List<Item> found = new ArrayList<>();
    private Component message = Component.m_237119_();
    private int messageColour = AMBER;
    /**
     * A key of the right-hand column: label is a translation suffix, and a disabled key is still
     * drawn and still takes the click, but does not run its action.
     */
    private record Key(String label, boolean enabled, Runnable action) {}

    /**
     * Only sets the panel size; the edit boxes are built later, in the setup override below.
     */
    public ShopConfigScreen(ShopConfigMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        f_97726_ = W;
        f_97727_ = H;
    }

    /**
     * Applies a server data packet to the open menu, but only if the local player's open container
     * is a ShopConfigMenu; otherwise the packet is dropped. The list is replaced in place and the
     * shop is reloaded from the packet, or set to null. The message fields change only when the
     * packet carries a key, and incrementing the serial is what makes the screen show it, even
     * when the same key arrives twice in a row.
     */
    public static void receive(ShopConfigDataPacket p) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && player.f_36096_ instanceof ShopConfigMenu m) {
            m.list.clear();
            m.list.addAll(p.list());
            m.shop = p.shop() == null ? null : Shop.load(p.shop());
            m.stockLeft = p.stockLeft();
            m.sellLeft = p.sellLeft();
            if (!p.messageKey().isEmpty()) {
                m.messageKey = p.messageKey();
                m.messageArgs = p.messageArgs();
                m.messageSerial++;
            }
        }
    }

    /**
     * All screen labels live under the gui.bsp_core.config. translation prefix, so callers pass
     * only the suffix.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.config." + key, args);
    }

    /**
     * Every edit leaves the client this way; the screen shows the change only after the server
     * answers with a new data packet.
     */
    private void send(ShopConfigActionPacket.Action action, String text, String value, int slot, int count) {
        BSPNetwork.CHANNEL.sendToServer(new ShopConfigActionPacket(action, text, value, slot, count));
    }

    /**
     * Builds the three edit boxes at positions offset by the panel origin, so they are recreated
     * at the right place each time this runs. It opens on PAGE if the menu already holds a shop
     * and on LIST otherwise, then fills the browser with the unfiltered item list.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The side card's bottom line.
        field = new EditBox(this.f_96547_, this.f_97735_ + PX + 2, this.f_97736_ + SY + 154, 62, 10, Component.m_237119_());
        field.m_94182_(false);
        field.m_94202_(PHOS);
        field.m_94199_(32);
        search = new EditBox(this.f_96547_, this.f_97735_ + SX + 8, this.f_97736_ + SY + 20, 120, 10, tr("search"));
        search.m_94182_(false);
        search.m_94202_(PHOS);
        search.m_257771_(tr("search").m_130938_(s -> s.m_178520_(PHOS_DIM)));
        // A new query resets the page to 0, so the page index cannot point past the end of a
        // shorter result.
        search.m_94151_(q -> { browserPage = 0; findItems(q); });
        newId = new EditBox(this.f_96547_, this.f_97735_ + SX + 28, this.f_97736_ + SY + SH - 30, 110, 10, tr("new_id"));
        newId.m_94182_(false);
        newId.m_94202_(PHOS);
        newId.m_257771_(tr("new_id").m_130938_(s -> s.m_178520_(PHOS_DIM)));
        // Ids are lowercase with underscores; typed spaces become underscores.
        newId.m_94153_(s -> s.matches("[A-Za-z0-9_ ]{0,32}"));
        // Rewrites the typed text to lowercase with underscores; the equality check stops the
        // rewrite from looping, because the rewritten text maps to itself.
        newId.m_94151_(s -> {
            String t = s.toLowerCase(Locale.ROOT).replace(' ', '_');
            if (!t.equals(s)) newId.m_94144_(t);
        });
        this.m_142416_(field);
        this.m_142416_(search);
        this.m_142416_(newId);
        setView(f_97732_.shop == null ? View.LIST : View.PAGE);
        findItems("");
    }

    /**
     * Collects items whose display name or registry id contains the trimmed, lowercased query, so
     * " Iron" matches anything containing "iron". A blank query keeps every item. Items.f_41852_
     * is always skipped, and the walk stops once 2000 items are found.
     */
    private void findItems(String q) {
        found = new ArrayList<>();
        String s = q.trim().toLowerCase(Locale.ROOT);
        for (Item it : ForgeRegistries.ITEMS) {
            if (it == Items.f_41852_) continue;
            String name = new ItemStack(it).m_41786_().getString().toLowerCase(Locale.ROOT);
            String id = String.valueOf(ForgeRegistries.ITEMS.getKey(it));
            if (!s.isEmpty() && !name.contains(s) && !id.contains(s)) continue;
            found.add(it);
            if (found.size() >= 2000) break;
        }
    }

    /**
     * Switching views disarms a pending delete and closes the editor without sending its text. Key
     * actions that switch views call commit() before they run, so typed values reach the server on
     * that path. Clearing focus keeps keystrokes from going to a box that is now hidden.
     */
    private void setView(View v) {
        view = v;
        confirmDelete = ""; // leaving the view disarms a pending delete
        fieldName = "";
        field.m_94194_(false);
        search.m_94194_(v == View.BROWSER);
        newId.m_94194_(v == View.LIST && f_97732_.editable);
        m_7522_(null);
    }

    private ShopItem item() {
        return f_97732_.shop == null ? null : f_97732_.shop.item(sel);
    }

    /**
     * Has no effect on a read-only terminal. Any value still being edited is sent first, so moving
     * from one row to another never loses the earlier value.
     */
    private void edit(String name, String current) {
        if (!f_97732_.editable) return;
        commit();
        fieldName = name;
        field.m_94194_(true);
        field.m_94144_(current);
        m_7522_(field);
    }

    /**
     * For "item.buy" the prefix is cut off and SET_ITEM is sent with "buy" and the current card
     * index; any other name goes out as SET for the whole shop. An empty fieldName means nothing
     * is open, so nothing is sent.
     */
    private void commit() {
        if (fieldName.isEmpty()) return;
        if (fieldName.startsWith("item.")) {
            send(ShopConfigActionPacket.Action.SET_ITEM, fieldName.substring(5), field.m_94155_(), sel, 0);
        } else {
            send(ShopConfigActionPacket.Action.SET, fieldName, field.m_94155_(), 0, 0);
        }
        fieldName = "";
        field.m_94194_(false);
    }

    /**
     * The four top keys are the same in every view, but only "shops" works without a loaded shop.
     * The bottom keys depend on the view, and their enabled flags are worked out again on each
     * call from the current state.
     */
    private void keys() {
        top.clear();
        bottom.clear();
        boolean ed = f_97732_.editable;
        boolean has = f_97732_.shop != null;
        top.add(new Key("shops", true, () -> setView(View.LIST)));
        top.add(new Key("page", has, () -> setView(View.PAGE)));
        top.add(new Key("settings", has, () -> setView(View.SETTINGS)));
        top.add(new Key("style", has, () -> setView(View.STYLE)));
        switch (view) {
            case LIST -> {
                // Needs an editable terminal and a non-blank id; the value "SHOP" goes along with
                // the typed id in the CREATE request.
                bottom.add(new Key("new_shop", ed && !newId.m_94155_().isBlank(),
                        () -> send(ShopConfigActionPacket.Action.CREATE, newId.m_94155_(), "SHOP", 0, 0)));
                bottom.add(new Key("prev", listPage > 0, () -> listPage--));
                // Enabled while entries remain past this page; with 15 shops, page 1 gives 14 <
                // 15, so "next" is on, and page 2 gives 21, so it is off.
                bottom.add(new Key("next", (listPage + 1) * LIST_ROWS < f_97732_.list.size(), () -> listPage++));
            }
            case PAGE -> {
                // Needs an editable terminal and a loaded shop, and also checks the player's held
                // stack; with no card selected the slot goes out as 999.
                bottom.add(new Key("hand_to_slot", ed && has && !f_96541_.f_91074_.m_21205_().m_41619_(),
                        () -> send(ShopConfigActionPacket.Action.ADD_HAND, "", "", sel < 0 ? 999 : sel, 0)));
                bottom.add(new Key("browse", ed && has, () -> setView(View.BROWSER)));
                // The selection is cleared at once, so the side card stops showing the removed
                // card before the server replies.
                bottom.add(new Key("remove", ed && item() != null, () -> { send(ShopConfigActionPacket.Action.REMOVE_ITEM, "", "", sel, 0); sel = -1; }));
                bottom.add(new Key("test", has, () -> send(ShopConfigActionPacket.Action.TEST, f_97732_.shop.id, "", 0, 0)));
            }
            case BROWSER -> {
                bottom.add(new Key("prev", browserPage > 0, () -> browserPage--));
                // 28 is the browser's page size of 7 by 4 cells.
                bottom.add(new Key("next", (browserPage + 1) * 28 < found.size(), () -> browserPage++));
                bottom.add(new Key("back", true, () -> setView(View.PAGE)));
            }
            case SETTINGS -> {
                // The delete key works in two stages when the shop has sections below it: the
                // first press stores the shop id in confirmDelete, changes the key's label and
                // shows a red warning with the count, and a second press sends DELETE. A shop with
                // no sections is deleted on the first press. Leaving the view disarms the pending
                // delete.
                bottom.add(new Key(has && f_97732_.shop.id.equals(confirmDelete) ? "delete_confirm_key" : "delete", ed && has, () -> {
                    int under = sectionsUnder(f_97732_.shop.id);
                    if (under > 0 && !f_97732_.shop.id.equals(confirmDelete)) {
                        confirmDelete = f_97732_.shop.id;
                        message = tr("delete_confirm", under);
                        messageColour = RED;
                        return;
                    }
                    confirmDelete = "";
                    send(ShopConfigActionPacket.Action.DELETE, "", "", 0, 0);
                    setView(View.LIST);
                }));
            }
            default -> {}
        }
    }

    // ==== Input ====

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Keys are rebuilt before hit-testing, so the enabled flags match what the last frame
        // drew. A hit on any key uses up the click, even if the key is disabled.
        keys();
        int x = this.f_97735_, y = this.f_97736_;
        int ky = y + SY;
        for (Key k : top) {
            if (over(mx, my, x + KX, ky, KW, KH)) {
                if (k.enabled) { commit(); k.action.run(); }
                return true;
            }
            ky += 21;
        }
        // Bottom keys are checked from the lowest slot upward, in the same order they are painted.
        ky = y + SY + SH - KH;
        for (int i = bottom.size() - 1; i >= 0; i--) {
            Key k = bottom.get(i);
            if (over(mx, my, x + KX, ky, KW, KH)) {
                if (k.enabled) { commit(); k.action.run(); }
                return true;
            }
            ky -= 21;
        }
        if (view == View.LIST) {
            // Picking a row asks the server to select that shop, clears the card selection, and
            // switches to PAGE before the reply arrives.
            for (int i = listPage * LIST_ROWS; i < Math.min(f_97732_.list.size(), (listPage + 1) * LIST_ROWS); i++) {
                if (over(mx, my, x + SX + 6, y + LIST_Y + (i - listPage * LIST_ROWS) * 11, SW - 12, 10)) {
                    send(ShopConfigActionPacket.Action.SELECT, f_97732_.list.get(i).id(), "", 0, 0);
                    sel = -1;
                    setView(View.PAGE);
                    return true;
                }
            }
        } else if (view == View.PAGE && f_97732_.shop != null) {
            // The pending edit is sent before sel changes, because commit() uses sel as the slot;
            // in the other order, the typed value would land on the newly clicked card.
            for (int k = 0; k < perPage(); k++) {
                int cx = x + CX + (k % cols()) * (cw() + CGAP);
                int cy = y + CY + (k / cols()) * (ch() + CGAP);
                if (over(mx, my, cx, cy, cw(), ch())) {
                    commit();
                    sel = k;
                    return true;
                }
            }
            // The side card only answers when a card is selected, and it gets the click in
            // coordinates relative to its own top-left corner.
            if (item() != null && over(mx, my, x + PX, y + SY, PW, SH)) {
                sideClick(mx - x - PX, my - y - SY);
                return true;
            }
        } else if (view == View.BROWSER && f_97732_.editable) {
            // Adds one of the clicked item to the selected slot, or to slot 999 with none
            // selected, then returns to the card page.
            for (int k = browserPage * 28; k < Math.min(found.size(), (browserPage + 1) * 28); k++) {
                int n = k - browserPage * 28;
                int cx = x + SX + 8 + (n % 7) * BCELL, cy = y + SY + 36 + (n / 7) * BCELL;
                if (over(mx, my, cx, cy, BCELL - 1, BCELL - 1)) {
                    send(ShopConfigActionPacket.Action.ADD_ITEM,
                            String.valueOf(ForgeRegistries.ITEMS.getKey(found.get(k))), "", sel < 0 ? 999 : sel, 1);
                    setView(View.PAGE);
                    return true;
                }
            }
        } else if (view == View.SETTINGS && f_97732_.shop != null && over(mx, my, x + SX, y + SY + 20, SW, 152)) {
            settingsClick(my - y - SY - 20);
            return true;
        } else if (view == View.STYLE && f_97732_.shop != null && f_97732_.editable) {
            for (int i = 0; i < STYLES.length; i++) {
                if (over(mx, my, x + SX + 8, y + SY + 30 + i * 14, SW - 16, 12)) {
                    send(ShopConfigActionPacket.Action.SET, "style", STYLES[i], 0, 0);
                    return true;
                }
            }
            // Columns go from 0 (auto) to 4, then up by one, and 7 or more goes back to 0: 6 gives
            // 7 and 7 gives 0.
            if (over(mx, my, x + SX + 8, y + SY + 84, SW - 16, 12)) {
                int c = f_97732_.shop.columns;
                send(ShopConfigActionPacket.Action.SET, "columns", String.valueOf(c == 0 ? 4 : c >= 7 ? 0 : c + 1), 0, 0);
                return true;
            }
            if (over(mx, my, x + SX + 8, y + SY + 98, SW - 16, 12)) {
                // Rows switch between 3 and 2; any value other than 3 becomes 3.
                send(ShopConfigActionPacket.Action.SET, "rows", String.valueOf(f_97732_.shop.rows() == 3 ? 2 : 3), 0, 0);
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    /**
     * rx and ry are relative to the side card. The tab strip splits at PW/2, 33 pixels: the left
     * half shows the card face and the right half shows the limits face.
     */
    private void sideClick(double rx, double ry) {
        ShopItem it = item();
        // The tab strip switches between the card face and the limits face.
        if (ry >= TAB_Y && ry < TAB_Y + TAB_H) {
            commit();
            limitsTab = rx >= PW / 2;
            return;
        }
        if (limitsTab) {
            if (ry >= REFILL_Y && ry < REFILL_Y + REFILL_H) {
                if (f_97732_.editable) send(ShopConfigActionPacket.Action.REFILL_ITEM, "", "", sel, 0);
                return;
            }
            // Header rows have no field and ignore clicks.
            for (Row r : limitRows(it)) if (!r.field().isEmpty() && ry >= r.y() && ry < r.y() + 12)
                edit("item." + r.field(), r.field().endsWith("refill") ? (r.value().equals(none()) ? "never" : r.value()) : (r.value().equals(none()) ? "-1" : r.value()));
            return;
        }
        // Card-face rows are SIDE_STEP pixels apart from SIDE_Y, so ry 60 gives (60-38)/11 = 2,
        // the sell row; clicks above SIDE_Y hit nothing.
        if (ry < SIDE_Y) return;
        int row = (int) ((ry - SIDE_Y) / SIDE_STEP);
        switch (row) {
            case 0 -> edit("item.count", String.valueOf(it.stack.m_41613_()));
            case 1 -> edit("item.buy", String.valueOf(it.buy));
            case 2 -> edit("item.sell", String.valueOf(it.sell));
            // Currency steps from -1 through 0 to 4 and then wraps back to -1, so 4 gives -1.
            case 3 -> send(ShopConfigActionPacket.Action.SET_ITEM, "currency",
                    String.valueOf(it.currency >= 4 ? -1 : it.currency + 1), sel, 0);
            case 4 -> send(ShopConfigActionPacket.Action.SET_ITEM, "instant", String.valueOf(!it.instant), sel, 0);
            case 5 -> send(ShopConfigActionPacket.Action.SET_ITEM, "hidden", String.valueOf(!it.hidden), sel, 0);
            case 6 -> edit("item.section", it.section);
            // Sends the opposite of the current match mode: an item-matching card asks for
            // "exact".
            case 7 -> send(ShopConfigActionPacket.Action.SET_ITEM, "match", it.matchItem ? "exact" : "item", sel, 0);
            case 8 -> edit("item.note", it.noteText());
            // Weight only applies to ROTATING shops, the same condition under which the painter
            // adds the weight row.
            case 9 -> { if (f_97732_.shop.kind == Shop.Kind.ROTATING) edit("item.weight", String.valueOf(it.weight)); }
            default -> {}
        }
    }

    /**
     * The text for an unset value; limitRows shows it and sideClick compares against it to spot
     * unset limits.
     */
    private static String none() { return tr("none").getString(); }

    /** The limits face: a buy block, then a sell block, each a header followed by the global limit,
     *  the per-player limit and their two refill rules. */
    private List<Row> limitRows(ShopItem it) {
        // Buy and sell blocks each have a header and four rows 12 apart. The buy header sits at
        // 20, with rows at 31, 43, 55 and 67; the sell header sits at 79, with rows at 90, 102,
        // 114 and 126. This ends just above the refill key at REFILL_Y 140.
        List<Row> out = new ArrayList<>();
        int y = 20;
        // Sold stock and bought stock live in two lists; hand each card the count that belongs to it.
        int stockNow = sel >= 0 && sel < f_97732_.stockLeft.length ? f_97732_.stockLeft[sel] : -1;
        int sellNow = sel >= 0 && sel < f_97732_.sellLeft.length ? f_97732_.sellLeft[sel] : -1;
        for (boolean selling : new boolean[]{false, true}) {
            out.add(new Row(y, "", tr(selling ? "l_sell" : "l_buy").getString(), "", ""));
            y += 11;
            int all = selling ? it.sellGlobal : it.stockGlobal;
            int each = selling ? it.sellPlayer : it.stockPlayer;
            int now = selling ? sellNow : stockNow;
            String p = selling ? "sell" : "stock";
            out.add(new Row(y, p + "global", tr("f_everyone").getString(), all < 0 ? none() : String.valueOf(all),
                    all >= 0 && now >= 0 ? tr("left", now).getString() : ""));
            out.add(new Row(y + 12, p + "player", tr("f_each").getString(), each < 0 ? none() : String.valueOf(each), ""));
            out.add(new Row(y + 24, p + "refill", tr("f_refill").getString(), (selling ? it.sellRefill : it.stockRefill).text(), ""));
            out.add(new Row(y + 36, p + "playerrefill", tr("f_playerrefill").getString(), (selling ? it.sellPlayerRefill : it.stockPlayerRefill).text(), ""));
            y += 48; // four rows and a gap
        }
        return out;
    }

    /**
     * Rows are matched on y in the same coordinates settingsRows uses; separator rows have no
     * field and are skipped, and only the first matching row acts.
     */
    private void settingsClick(double ry) {
        Shop s = f_97732_.shop;
        double y = ry + 20; // back into the rows' coordinates
        for (SetRow r : settingsRows(s)) {
            if (r.field().isEmpty() || y < r.y() || y >= r.y() + SET_STEP) continue;
            switch (r.field()) {
                // Only a top-level shop can toggle its own switch. A listed parent chain holds the
                // switch, and an orphan with a parent that is not listed cannot toggle. The sent
                // value is the opposite of the state that is shown.
                case "enabled" -> { if (top(s) == null && s.parent.isEmpty()) send(ShopConfigActionPacket.Action.SET, "enabled", String.valueOf(!on(s)), 0, 0); }
                case "name" -> edit("name", s.name);
                // Steps to the next Shop.Kind, wrapping from the last kind to the first.
                case "kind" -> send(ShopConfigActionPacket.Action.SET, "kind",
                        Shop.Kind.values()[(s.kind.ordinal() + 1) % Shop.Kind.values().length].name(), 0, 0);
                case "parent" -> edit("parent", s.parent);
                case "remote" -> send(ShopConfigActionPacket.Action.SET, "remote", String.valueOf(!s.remote), 0, 0);
                case "buyonly" -> send(ShopConfigActionPacket.Action.SET, "buyonly", String.valueOf(!s.buyOnly), 0, 0);
                case "slots" -> edit("slots", String.valueOf(s.displaySlots));
                // The editor shows whole hours, so 5,400,000 ms starts as "1".
                case "interval" -> edit("interval", String.valueOf(s.intervalMs / 3_600_000L));
                case "rotateat" -> edit("rotateat", s.rotateAt.fixedTime() ? s.rotateAt.text() : "none");
                case "norepeat" -> send(ShopConfigActionPacket.Action.SET, "norepeat", String.valueOf(!s.noRepeat), 0, 0);
                case "broadcast" -> send(ShopConfigActionPacket.Action.SET, "broadcast", String.valueOf(!s.broadcast), 0, 0);
                case "offer" -> edit("offer", String.valueOf(s.offerPercent));
                // Remaining offer hours are rounded down and floored at 0 once the end has passed;
                // an end of 0 means the offer never ends.
                case "offerhours" -> edit("offerhours", s.offerEndMs == 0 ? "0"
                        : String.valueOf(Math.max(0L, (s.offerEndMs - System.currentTimeMillis()) / 3_600_000L)));
                case "hoursmode" -> send(ShopConfigActionPacket.Action.SET, "hoursmode",
                        OpenHours.Mode.values()[(s.hours.mode().ordinal() + 1) % 3].name(), 0, 0);
                case "hoursopen" -> edit("hoursopen", hm(s.hours.openMin(), s.hours.mode()));
                case "hoursclose" -> edit("hoursclose", hm(s.hours.closeMin(), s.hours.mode()));
                default -> {}
            }
            return;
        }
    }

    // Id of the shop whose delete key has been pressed once and waits for confirmation.
    private String confirmDelete = "";
    /**
     * Written by the settings painter and read later in the same paint, to decide whether the
     * message still fits under the rows.
     */
    private int settingsEnd; // bottom of the last settings row drawn

    // Counts every shop below this one in the parent tree, following children breadth-first.
    private int sectionsUnder(String id) {
        int n = 0;
        Deque<String> todo = new ArrayDeque<>(List.of(id));
        Set<String> seen = new HashSet<>(List.of(id));
        while (!todo.isEmpty()) {
            String at = todo.poll();
            for (ShopConfigMenu.Summary e : f_97732_.list) {
                if (e.parent().equals(at) && seen.add(e.id())) { n++; todo.add(e.id()); }
            }
        }
        return n;
    }

    @Nullable
    private ShopConfigMenu.Summary summary(String id) {
        for (ShopConfigMenu.Summary s : f_97732_.list) if (s.id().equals(id)) return s;
        return null;
    }

    /**
     * The listed summary's on flag wins over the shop's own enabled field, which is used only when
     * the shop is missing from the list.
     */
    private boolean on(Shop s) {
        ShopConfigMenu.Summary e = summary(s.id);
        return e == null ? s.enabled : e.on();
    }

    /** The topmost listed ancestor of this shop, following parents up to 16 levels. Null when the
     *  shop has no parent or its parent is not in the list. */
    @Nullable
    private ShopConfigMenu.Summary top(Shop s) {
        // Walks up the parents one step at a time and returns the last listed ancestor it reached;
        // the 16-step guard ends the walk even if the parents form a cycle.
        ShopConfigMenu.Summary last = null;
        String at = s.parent;
        for (int guard = 0; guard < 16 && !at.isEmpty(); guard++) {
            ShopConfigMenu.Summary e = summary(at);
            if (e == null) return last;
            last = e;
            at = e.parent();
        }
        return last;
    }

    /** One settings row: an id, the value it draws, and its own colour (0 means the default),
     *  so OFF does not wear the enabled row's green. */
    private record SetRow(int y, String field, String value, int colour) {
        SetRow(int y, String field, String value) { this(y, field, value, 0); }
    }

    /** The settings as rows, flowing down: the enabled row, then each non-empty group after a
     *  separator. Clicks are matched against the same rows that are drawn. */
    private List<SetRow> settingsRows(Shop s) {
        // Each entry pairs a field id with the text shown for it; the id also picks the row's
        // translated label and its click action.
        List<String[]> shopGroup = List.of(
                new String[]{"name", s.name},
                new String[]{"kind", s.kind.name().toLowerCase(Locale.ROOT)},
                new String[]{"parent", s.parent.isEmpty() ? "-" : s.parent},
                new String[]{"remote", s.remote ? "on" : "off"},
                new String[]{"buyonly", s.buyOnly ? "on" : "off"});
        // Only ROTATING and OFFER shops get a middle group; other kinds leave it empty, and the
        // loop below skips empty groups.
        List<String[]> kindGroup = switch (s.kind) {
            case ROTATING -> List.of(
                    new String[]{"slots", String.valueOf(s.displaySlots)},
                    new String[]{"interval", s.intervalMs / 3_600_000L + " h"
                            + (s.rotateAt.fixedTime() ? tr("unused").getString() : "")},
                    new String[]{"rotateat", s.rotateAt.fixedTime() ? s.rotateAt.text() : tr("none").getString()},
                    new String[]{"norepeat", s.noRepeat ? "on" : "off"},
                    new String[]{"broadcast", s.broadcast ? "on" : "off"});
            case OFFER -> List.of(
                    new String[]{"offer", s.offerPercent + "%"},
                    new String[]{"offerhours", s.offerEndMs == 0 ? tr("no_end").getString()
                            : Math.max(0L, (s.offerEndMs - System.currentTimeMillis()) / 3_600_000L) + " h"});
            default -> List.of();
        };
        List<String[]> hourGroup = List.of(
                new String[]{"hoursmode", s.hours.mode().name().toLowerCase(Locale.ROOT)},
                new String[]{"hoursopen", hm(s.hours.openMin(), s.hours.mode())},
                new String[]{"hoursclose", hm(s.hours.closeMin(), s.hours.mode())},
                new String[]{"id", s.id});

        List<SetRow> out = new ArrayList<>();
        // The enabled row says whether a parent chain holds the switch, and whose it is.
        ShopConfigMenu.Summary top = top(s);
        boolean on = on(s);
        String state = tr(on ? "enabled_on" : "enabled_off").getString();
        // The label reads "follows" with the top ancestor's name when a listed chain holds the
        // switch, shows the plain state for a top-level shop, and shows the orphan text otherwise.
        String val = top != null ? tr("enabled_follows", state, top.name()).getString()
                : s.parent.isEmpty() ? state : tr("enabled_orphan").getString();
        out.add(new SetRow(21, "enabled", val, on ? PHOS : RED));
        // After the enabled row at 21, each group gets a separator and then rows SET_STEP apart.
        // For a ROTATING shop, the shop group runs 32 to 68, the rotation group 79 to 115 and the
        // hours group 126 to 153, with the last row ending at 162.
        int y = 30;
        for (List<String[]> group : List.of(shopGroup, kindGroup, hourGroup)) {
            if (group.isEmpty()) continue;
            out.add(new SetRow(y, "", ""));
            y += 2;
            for (String[] r : group) {
                out.add(new SetRow(y, r[0], r[1]));
                y += SET_STEP;
            }
        }
        return out;
    }

    /**
     * In GAME mode the minute count is shown as a plain number; other modes show HH:MM, so 545
     * becomes "09:05".
     */
    private static String hm(int minutes, OpenHours.Mode mode) {
        return mode == OpenHours.Mode.GAME ? String.valueOf(minutes)
                : String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Enter in the editor sends its value. While any box has focus, Escape goes to the normal
        // handling and every other key is offered to field, search and newId in turn. Such keys
        // are always reported as handled, so they never reach the container's own key handling.
        if (field.m_93696_() && key == 257) { commit(); return true; } // Enter
        if (field.m_93696_() || search.m_93696_() || newId.m_93696_()) {
            if (key == 256) return super.m_7933_(key, scan, mods); // Escape
            if (!field.m_7933_(key, scan, mods)) if (!search.m_7933_(key, scan, mods)) newId.m_7933_(key, scan, mods);
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ==== Painting ====

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Clearing the cache makes cols() recompute at most once per frame; clicks between frames
        // use the last frame's value.
        colsCache = -1; // recomputed once per frame
        if (f_97732_.messageSerial != lastSerial) {
            lastSerial = f_97732_.messageSerial;
            String k = f_97732_.messageKey;
            // Only the four success keys show in amber; any other message key shows in red.
            messageColour = k.equals("saved") || k.equals("created") || k.equals("deleted")
                    || k.equals("refilled") ? AMBER : RED;
            message = k.isEmpty() ? Component.m_237119_() : Component.m_237110_(
                    "message.bsp_core.config." + k, (Object[]) f_97732_.messageArgs);
        }
        keys();
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
        // The hovered browser cell gets its item's tooltip, using the same cell geometry as the
        // click code.
        if (view == View.BROWSER) {
            for (int k = browserPage * 28; k < Math.min(found.size(), (browserPage + 1) * 28); k++) {
                int n = k - browserPage * 28;
                int cx = f_97735_ + SX + 8 + (n % 7) * BCELL, cy = f_97736_ + SY + 36 + (n / 7) * BCELL;
                if (over(mx, my, cx, cy, BCELL - 1, BCELL - 1)) g.m_280153_(f_96547_, new ItemStack(found.get(k)), mx, my);
            }
        }
        // While a refill rule is being typed, show its syntax.
        if (fieldName.endsWith("refill")) {
            // The hint is anchored inside the screen area, left of the side card where the refill
            // rule is being typed.
            g.m_280666_(f_96547_, List.of(tr("refill_hint1"), tr("refill_hint2"),
                    tr("refill_hint3").m_130940_(ChatFormatting.GRAY)),
                    f_97735_ + SX + 80, f_97736_ + SY + 130);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float t, int mx, int my) {
        // Paints the back layer: bezel, both screens, scanlines every 3 pixels across both
        // screens, the card grid or browser cells, the keys, the id box and the info strip.
        // Coordinates here include the panel origin.
        int x = f_97735_, y = f_97736_;
        g.m_280509_(x - 2, y - 2, x + W + 2, y + H + 2, BEZEL_DARK);
        g.m_280509_(x, y, x + W, y + H, BEZEL);
        g.m_280509_(x, y, x + W, y + 2, BEZEL_LIGHT);
        g.m_280509_(x + SX - 2, y + SY - 2, x + SX + SW + 2, y + SY + SH + 2, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY, x + SX + SW, y + SY + SH, SCREEN);
        g.m_280509_(x + PX - 2, y + SY - 2, x + PX + PW + 2, y + SY + SH + 2, SCREEN_EDGE);
        g.m_280509_(x + PX, y + SY, x + PX + PW, y + SY + SH, SCREEN);
        for (int ly = y + SY; ly < y + SY + SH; ly += 3) g.m_280509_(x + SX, ly, x + PX + PW, ly + 1, 0x14000000);
        if (view == View.PAGE && f_97732_.shop != null) {
            java.util.List<ShopItem> all = f_97732_.shop.all();
            for (int k = 0; k < perPage(); k++) {
                int cx = x + CX + (k % cols()) * (cw() + CGAP), cy = y + CY + (k / cols()) * (ch() + CGAP);
                boolean has = k < all.size();
                g.m_280509_(cx, cy, cx + cw(), cy + ch(), k == sel ? CARD_SEL : has ? CARD : CARD_EMPTY);
                // Filled cards get a brighter top and bottom edge than empty slots.
                g.m_280509_(cx, cy, cx + cw(), cy + 1, has ? 0xFF3FB97A : 0xFF1F6B43);
                g.m_280509_(cx, cy + ch() - 1, cx + cw(), cy + ch(), has ? 0xFF3FB97A : 0xFF1F6B43);
                if (has) {
                    g.m_280480_(all.get(k).stack, cx + cw() / 2 - 8, cy + iconY());
                    g.m_280370_(f_96547_, all.get(k).stack, cx + cw() / 2 - 8, cy + iconY());
                }
            }
        } else if (view == View.BROWSER) {
            for (int k = browserPage * 28; k < Math.min(found.size(), (browserPage + 1) * 28); k++) {
                int n = k - browserPage * 28;
                int cx = x + SX + 8 + (n % 7) * BCELL, cy = y + SY + 36 + (n / 7) * BCELL;
                g.m_280509_(cx, cy, cx + 26, cy + 26, over(mx, my, cx, cy, 26, 26) ? CARD_SEL : CARD);
                g.m_280480_(new ItemStack(found.get(k)), cx + 5, cy + 5);
            }
        }
        int ky = y + SY;
        for (Key k : top) { key(g, x + KX, ky, k, mx, my); ky += 21; }
        ky = y + SY + SH - KH;
        // Same bottom-up order and 21-pixel pitch as the click handler, so each key is drawn where
        // it is hit-tested.
        for (int i = bottom.size() - 1; i >= 0; i--) { key(g, x + KX, ky, bottom.get(i), mx, my); ky -= 21; }
        if (view == View.LIST && f_97732_.editable) {
            // A bordered box behind the newId field, drawn only when that box is visible.
            g.m_280509_(x + SX + 24, y + SY + SH - 34, x + SX + 142, y + SY + SH - 17, 0xFF3FB97A);
            g.m_280509_(x + SX + 25, y + SY + SH - 33, x + SX + 141, y + SY + SH - 18, CARD_SEL);
        }
        g.m_280509_(x + SX - 2, y + SY + SH + 6, x + W - SX + 2, y + H - 6, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY + SH + 8, x + W - SX, y + H - 8, SCREEN);
        // The strip shows the access level and the server id from Bank.
        String strip = tr(f_97732_.editable ? "strip_admin" : "strip_mod").getString() + " / " + Bank.serverId();
        CashMachine.fit(g, this.f_96547_, strip, x + SX + 6, y + SY + SH + 12, W - 2 * SX - 12, PHOS_DIM);
    }

    private void key(GuiGraphics g, int x, int y, Key k, int mx, int my) {
        CashMachine.key(g, this.f_96547_, x, y, KW, KH, tr(k.label).getString(), k.enabled, k.enabled && over(mx, my, x, y, KW, KH));
    }

    private void line(GuiGraphics g, int x, int y, String label, String value, int w) { line(g, x, y, label, value, w, PHOS); }
    /**
     * The label is drawn left in the dim colour; the value is trimmed to the width left after the
     * label and a 6-pixel gap, then right-aligned at x + w.
     */
    private void line(GuiGraphics g, int x, int y, String label, String value, int w, int colour) {
        g.m_280056_(f_96547_, label, x, y, PHOS_DIM, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(value, w - f_96547_.m_92895_(label) - 6),
                x + w - f_96547_.m_92895_(f_96547_.m_92834_(value, w - f_96547_.m_92895_(label) - 6)), y, colour, false);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        Shop s = f_97732_.shop;
        String head = "> " + tr("title").getString().toUpperCase(Locale.ROOT)
                + (s == null ? "" : ": " + f_96547_.m_92834_(s.name.toUpperCase(Locale.ROOT), 100));
        CashMachine.fit(g, this.f_96547_, head, SX + 6, SY + 6, SW - 12, PHOS);
        g.m_280509_(SX + 4, SY + 16, SX + SW - 4, SY + 17, 0xFF0D3B22);
        int msgH = CashMachine.height(this.f_96547_, message, SW - 12);
        // Text anchored to the bottom sits above the message, or 4 pixels from the screen bottom
        // when there is no message.
        int bottom = SY + SH - (msgH > 0 ? msgH + 4 : 4);
        // Everything below the header is clipped to the screen area.
        CashMachine.clip(g, f_97735_, f_97736_, SX, SY + 18, SW, SH - 18);
        switch (view) {
            case LIST -> {
                if (f_97732_.list.isEmpty()) g.m_280614_(this.f_96547_, tr("no_shops"), COL[0], LIST_Y, PHOS_DIM, false);
                String[] heads = {"col_name", "col_kind", "col_cards", "col_net", "col_on"};
                for (int c = 0; c < heads.length; c++) {
                    CashMachine.fit(g, this.f_96547_, tr(heads[c]).getString(), COL[c], LIST_Y - 12,
                            (c + 1 < COL.length ? COL[c + 1] : SX + SW - 6) - COL[c] - 4, AMBER);
                }
                g.m_280509_(SX + 4, LIST_Y - 3, SX + SW - 4, LIST_Y - 2, 0xFF0D3B22);
                for (int i = listPage * LIST_ROWS; i < Math.min(f_97732_.list.size(), (listPage + 1) * LIST_ROWS); i++) {
                    ShopConfigMenu.Summary e = f_97732_.list.get(i);
                    boolean cur = s != null && s.id.equals(e.id());
                    int ry = LIST_Y + (i - listPage * LIST_ROWS) * 11;
                    int colour = cur ? PHOS : PHOS_DIM;
                    g.m_280056_(this.f_96547_, f_96547_.m_92834_((cur ? "> " : "  ") + e.name(), COL[1] - COL[0] - 4),
                            COL[0], ry, colour, false);
                    CashMachine.fit(g, this.f_96547_, e.kind().name().toLowerCase(Locale.ROOT), COL[1], ry, COL[2] - COL[1] - 3, colour);
                    g.m_280056_(this.f_96547_, String.valueOf(e.items()), COL[2], ry, colour, false);
                    g.m_280056_(this.f_96547_, e.remote() ? tr("col_net_on").getString() : "-", COL[3], ry, colour, false);
                    // A section whose parent is listed follows that parent's switch, so it shows a dash.
                    boolean section = !e.parent().isEmpty() && summary(e.parent()) != null;
                    g.m_280056_(this.f_96547_, section ? "-" : e.on() ? tr("col_net_on").getString() : tr("enabled_off").getString(), COL[4], ry,
                            section || e.on() ? colour : RED, false);
                }
                if (f_97732_.editable) {
                    // The new-shop hint gives way to a message, which is drawn in the same area
                    // further down.
                    if (msgH == 0) CashMachine.wrap(g, this.f_96547_, tr("new_hint"), CX + 2, CY + 98, SW - 16, PHOS_DIM);
                    g.m_280614_(this.f_96547_, tr("id_label"), CX + 2, SY + SH - 30, AMBER, false);
                }
            }
            case PAGE -> {
                if (s != null) {
                    java.util.List<ShopItem> all = s.all();
                    for (int k = 0; k < Math.min(perPage(), all.size()); k++) {
                        ShopItem it = all.get(k);
                        int cx = CX + (k % cols()) * (cw() + CGAP), cy = CY + (k / cols()) * (ch() + CGAP);
                        // A section card shows "> section" instead of prices, and a card with a
                        // negative buy price shows "--".
                        small(g, it.section.isEmpty() ? it.buy >= 0 ? Shop.priceLabel("buy", it.buy, it.currency) : "--" : "> " + it.section,
                                cx + 2, cy + labelY(), AMBER, cw() - 4);
                        small(g, it.sell >= 0 && it.section.isEmpty() ? Shop.priceLabel("sell", it.sell, it.currency) : "",
                                cx + 2, cy + labelY() + 7, PHOS_DIM, cw() - 4);
                        if (it.hidden) small(g, "hid", cx + cw() - 12, cy + 2, RED, 12);
                    }
                    // With more cards than one page holds, the hint switches to the more_pages
                    // text; the card count is passed either way.
                    if (msgH == 0) CashMachine.wrapUp(g, this.f_96547_, tr(all.size() > perPage() ? "more_pages" : "page_hint", all.size()), CX, bottom, SW - 12, PHOS_DIM);
                }
            }
            case BROWSER -> {
                if (msgH == 0) CashMachine.wrapUp(g, this.f_96547_, tr("browser", found.size()), CX, bottom, SW - 12, PHOS_DIM);
            }
            case SETTINGS -> {
                if (s != null) {
                    // end tracks the bottom of the last drawn row; settingsEnd holds the same
                    // value for the message placement below.
                    int top = SY, end = top;
                    settingsEnd = 0;
                    for (SetRow r : settingsRows(s)) {
                        if (r.field().isEmpty()) {
                            g.m_280509_(SX + 8, top + r.y(), SX + SW - 8, top + r.y() + 1, 0xFF0D3B22);
                        } else {
                            line(g, SX + 8, top + r.y(), tr("f_" + r.field()).getString(), r.value(), SW - 16, r.colour() == 0 ? PHOS : r.colour());
                            end = top + r.y() + SET_STEP;
                            settingsEnd = end;
                        }
                    }
                    // The hint is only drawn when it fits between the last row and the bottom
                    // anchor.
                    if (msgH == 0 && end <= bottom - CashMachine.height(this.f_96547_, tr("settings_hint"), SW - 12))
                        CashMachine.wrapUp(g, this.f_96547_, tr("settings_hint"), CX, bottom, SW - 12, PHOS_DIM);
                }
            }
            case STYLE -> {
                if (s != null) {
                    for (int i = 0; i < STYLES.length; i++) {
                        boolean cur = STYLES[i].equals(s.style);
                        CashMachine.fit(g, this.f_96547_, (cur ? "> " : "  ") + tr("style_" + STYLES[i]).getString(),
                                SX + 8, SY + 32 + i * 14, SW - 16, cur ? PHOS : PHOS_DIM);
                    }
                    g.m_280509_(SX + 4, SY + 78, SX + SW - 4, SY + 79, 0xFF0D3B22);
                    // Auto columns show the computed count, so the value displayed is what the
                    // grid actually uses.
                    String colsValue = s.columns == 0 ? tr("auto", cols()).getString() : String.valueOf(s.columns);
                    line(g, SX + 8, SY + 86, tr("f_columns").getString(), colsValue, SW - 16);
                    line(g, SX + 8, SY + 100, tr("f_rows").getString(), String.valueOf(s.rows()), SW - 16);
                    if (msgH == 0) CashMachine.wrapUp(g, this.f_96547_, tr("style_hint"), CX, bottom, SW - 12, PHOS_DIM);
                }
            }
            default -> {}
        }
        g.m_280618_();
        // The LIST view puts the message under the id box. In SETTINGS, rows that run past the
        // bottom anchor squeeze the message into one fitted line. Every other case wraps the
        // message above the screen bottom.
        if (msgH > 0 && view == View.LIST && f_97732_.editable) {
            CashMachine.wrapUp(g, this.f_96547_, message, CX + 2, CY + 116, SW - 16, messageColour);
        } else if (msgH > 0 && view == View.SETTINGS && settingsEnd > bottom) {
            // The rows reach into the message area, so the message gets one fitted line at the bottom.
            CashMachine.fit(g, this.f_96547_, message.getString(), CX, SY + SH - 13, SW - 12, messageColour);
        } else if (msgH > 0) CashMachine.wrap(g, this.f_96547_, message, CX, bottom, SW - 12, messageColour);
        ShopItem it = item();
        if (view == View.PAGE && it != null) {
            int tw = 30;
            tab(g, PX + 2, tw, tr("tab_card").getString(), !limitsTab);
            tab(g, PX + tw + 4, tw, tr("tab_limits").getString(), limitsTab);
        } else {
            g.m_280056_(this.f_96547_, tr("side").getString().toUpperCase(Locale.ROOT), PX + 3, SY + 6, PHOS, false);
        }
        g.m_280509_(PX + 2, SY + 16, PX + PW - 2, SY + 17, 0xFF0D3B22);
        if (view == View.PAGE && it != null && limitsTab) {
            for (Row r : limitRows(it)) {
                if (r.field().isEmpty()) {
                    small(g, r.label(), PX + 3, SY + r.y() + 1, PHOS, PW - 6);
                    g.m_280509_(PX + 2, SY + r.y() + 8, PX + PW - 2, SY + r.y() + 9, 0xFF0D3B22);
                    continue;
                }
                small(g, r.label(), PX + 3, SY + r.y(), fieldName.equals("item." + r.field()) ? AMBER : PHOS_DIM, PW - 6);
                small(g, r.value(), PX + 3, SY + r.y() + 6, PHOS, r.extra().isEmpty() ? PW - 6 : PW / 2 - 4);
                // The remaining count, right-aligned beside the limit.
                if (!r.extra().isEmpty()) {
                    // Text is drawn at 0.75 scale, so its width is estimated at 0.75 of the
                    // unscaled width and capped at half the card.
                    int ew = (int) Math.min(f_96547_.m_92895_(r.extra()) * 0.75f, PW / 2 - 4);
                    small(g, r.extra(), PX + PW - 3 - ew, SY + r.y() + 6, AMBER, PW / 2 - 4);
                }
            }
            // The refill key is lit only on an editable terminal; clicks on a read-only one are
            // ignored in sideClick.
            g.m_280509_(PX + 3, SY + REFILL_Y, PX + PW - 3, SY + REFILL_Y + REFILL_H, f_97732_.editable ? 0xFF3FB97A : CARD);
            String label = tr("refill_now").getString();
            small(g, label, PX + (PW - (int) (f_96547_.m_92895_(label) * 0.75f)) / 2, SY + REFILL_Y + 2,
                    f_97732_.editable ? 0x061008 : PHOS_DIM, PW - 8);
        } else if (view == View.PAGE && it != null) {
            String[][] rows = {
                {"count", String.valueOf(it.stack.m_41613_())},
                {"buy", it.buy < 0 ? "off" : String.valueOf(it.buy)},
                {"sell", it.sell < 0 ? "off" : String.valueOf(it.sell)},
                {"currency", it.currency < 0 ? "pieces" : Bank.tierName(CoinTier.values()[it.currency])},
                {"instant", it.instant ? "on" : "off"},
                {"hidden", it.hidden ? "on" : "off"},
                {"section", it.section.isEmpty() ? "-" : it.section},
                {"match", it.matchItem ? "item" : "exact"},
                {"note", it.note.isEmpty() ? "-" : it.note.get(0) + (it.note.size() > 1 ? " (+" + (it.note.size() - 1) + ")" : "")}};
            // ROTATING shops get an extra weight row, matching case 9 in sideClick, so drawn rows
            // and clicked rows stay the same.
            if (f_97732_.shop.kind == Shop.Kind.ROTATING) rows = java.util.Arrays.copyOf(rows, rows.length + 1);
            if (f_97732_.shop.kind == Shop.Kind.ROTATING) rows[rows.length - 1] = new String[]{"weight", String.valueOf(it.weight)};
            g.m_280480_(it.stack, PX + 25, SY + 20);
            for (int i = 0; i < rows.length; i++) {
                // The row being edited has its label highlighted in amber.
                boolean editing = fieldName.equals("item." + rows[i][0]);
                small(g, tr("f_" + rows[i][0]).getString(), PX + 3, SY + SIDE_Y + i * SIDE_STEP, editing ? AMBER : PHOS_DIM, PW - 6);
                small(g, cut(rows[i][1], PW - 6), PX + 3, SY + SIDE_Y + 6 + i * SIDE_STEP, PHOS, PW - 6);
            }
        } else if (view == View.PAGE) {
            CashMachine.wrap(g, this.f_96547_, tr("side_hint"), PX + 3, SY + 22, PW - 6, PHOS_DIM);
        }
        if (!fieldName.isEmpty()) {
            g.m_280509_(PX + 2, SY + 165, PX + PW - 2, SY + 166, 0xFF3FB97A);
            int py = SY + 167;
            // Wrapped at PW+16 because each line is drawn at 0.75 scale, which brings 82 pixels
            // down to about 61, inside the card.
            for (FormattedCharSequence ln : this.f_96547_.m_92923_(tr("editing"), PW + 16)) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(PX + 3, py, 0);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                g.m_280649_(this.f_96547_, ln, 0, 0, AMBER, false);
                g.m_280168_().m_85849_();
                py += 7;
            }
        }
    }

    private void tab(GuiGraphics g, int x, int w, String label, boolean on) {
        g.m_280509_(x, SY + TAB_Y, x + w, SY + TAB_Y + TAB_H, on ? 0xFF3FB97A : CARD);
        // Labels are centred using their scaled width, capped at the tab width minus 2.
        small(g, label, x + (w - (int) Math.min(f_96547_.m_92895_(label) * 0.75f, w - 2)) / 2, SY + TAB_Y + 3, on ? 0x061008 : PHOS_DIM, w - 2);
    }

    private String cut(String s, int maxW) {
        // Room is worked out in unscaled pixels because small() draws at 0.75: a maxW of 60 allows
        // 80 pixels, and longer text is cut to leave space for the ellipsis.
        int room = (int) (maxW / 0.75f);
        return f_96547_.m_92895_(s) <= room ? s : f_96547_.m_92834_(s, room - f_96547_.m_92895_("\u2026")) + "\u2026";
    }

    private void small(GuiGraphics g, String text, int x, int y, int colour, int maxW) {
        // Scale is at most 0.75 and shrinks further when the text is wider than maxW; 100-pixel
        // text with a maxW of 60 is drawn at 0.6. Empty text counts as 1 pixel wide to avoid
        // dividing by zero.
        float scale = Math.min(0.75f, (float) maxW / Math.max(1, f_96547_.m_92895_(text)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280056_(this.f_96547_, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    private int cols() {
        // With no shop loaded, the grid defaults to 7 columns; otherwise the shop decides its
        // column count from its cards.
        if (colsCache < 0) colsCache = f_97732_.shop == null ? 7 : f_97732_.shop.effectiveColumns(f_97732_.shop.all());
        return colsCache;
    }
    private int colsCache = -1;
    private int rows() { return f_97732_.shop == null ? 3 : f_97732_.shop.rows(); }
    private int perPage() { return cols() * rows(); }
    /**
     * Card width splits the screen width, less margins and gaps; with 7 columns, (206-12-6)/7
     * gives 26.
     */
    private int cw() { return (SW - 12 - (cols() - 1) * CGAP) / cols(); }
    /**
     * Three rows use 36-pixel cards and two rows use 56, so both layouts fill about the same
     * height: 3×37 is 111 and 2×57 is 114.
     */
    private int ch() { return rows() >= 3 ? 36 : 56; }

    private int iconY() { return rows() >= 3 ? 3 : 10; }
    private int labelY() { return rows() >= 3 ? 21 : 32; }

    /**
     * Reports the panel size and the scale setting from the client config to ScreenFit.
     */
    @Override public int panelWidth() { return f_97726_; }
    @Override public int panelHeight() { return f_97727_; }
    @Override public float grow() { return BSPClientConfig.shopScreenScale(); }
}
