/*
 * Draws and drives the client-side shop terminal for a ShopMenu: a framed screen area of item
 * tiles, a column of keys at the right, and a status or credit strip along the bottom. Server data
 * comes in through receive and receiveTree, which write into the open menu and into static search
 * state; each frame then rebuilds the keys, picks up new messages and draws from that state.
 * Clicks are tested against the same geometry the drawing uses and become packets to the server,
 * or switch between the page view and a lot-count (QTY) view. Searching downloads one tree of
 * entries per menu and filters it locally as the query changes.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.CreditStripPacket;
import com.tortavik.bsp_core.network.CreditTogglePacket;
import com.tortavik.bsp_core.network.ShopActionPacket;
import com.tortavik.bsp_core.network.ShopDataPacket;
import com.tortavik.bsp_core.network.ShopSearchPacket;
import com.tortavik.bsp_core.shop.Refill;
import com.tortavik.bsp_core.shop.Requirement;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopItem;
import com.tortavik.bsp_core.shop.ShopMenu;
import com.tortavik.bsp_core.shop.ShopSearch;
import com.tortavik.bsp_core.shop.Shops;

import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Besides the container screen, it reports its fixed panel size and a scale factor through
 * ScreenFit.Fitted, so the panel can be fitted to the window.
 */
public class ShopScreen extends AbstractContainerScreen<ShopMenu> implements ScreenFit.Fitted {

    /**
     * Panel size in pixels; the constructor stores it and panelWidth and panelHeight report it.
     */
    private static final int W = 300;
    private static final int H = 216;
    /**
     * Fill colours carry a full 0xFF alpha byte; the six-digit values further down are passed as
     * text and style colours.
     */
    private static final int BEZEL = 0xFFCFC8B8;
    private static final int BEZEL_DARK = 0xFF8F877A;
    private static final int BEZEL_LIGHT = 0xFFECE6D8;
    private static final int SCREEN = 0xFF061008;
    private static final int SCREEN_EDGE = 0xFF0D3B22;
    private static final int PHOS = 0x58F29A;
    private static final int PHOS_DIM = 0x3FB97A;
    private static final int AMBER = 0xF2B544;
    private static final int RED = 0xFF6B5C;
    private static final int KEY = 0xFFEAE4D5;
    private static final int KEY_EDGE = 0xFF9A9183;
    private static final int KEY_TEXT = 0x2B2823;
    private static final int KEY_LOCKED = 0x8F877A;
    private static final int CARD = 0xFF0A1A10;
    private static final int CARD_SEL = 0xFF0F2D1C;
    private static final int CARD_OUT = 0xFF070D09;
    /**
     * The dark screen area inside the bezel: origin (10, 10), size 206 by 160. Its horizontal
     * centre, 10 + 206 / 2 = 113, is the x that centred text uses below.
     */
    private static final int SX = 10, SY = 10, SW = 206, SH = 160;
    /**
     * The key column sits right of the screen area at x 226; each key is 64 by 20, with a 4-pixel
     * gap unless gap() tightens it.
     */
    private static final int KX = 226, KW = 64, KH = 20, KGAP = 4;
    private static final int STRIP_Y = 180, STRIP_H = 22;
    /**
     * Tiles start at (16, 32), just below the header rule, with 1 pixel between neighbours.
     */
    private static final int CX = 16, CY = 32, CGAP = 1;

    /**
     * PAGE shows the shop's tiles or the search results; QTY shows the lot picker for the card in
     * sel.
     */
    private enum View { PAGE, QTY }
    /**
     * One on-screen key: the translation suffix for its label, whether it reacts, and what a click
     * runs.
     */
    private record Key(String label, boolean enabled, Runnable action) {}

    /**
     * Rebuilt by keys() before every draw and every click, so hit-testing always matches what was
     * last drawn.
     */
    private final List<Key> top = new ArrayList<>();
    private final List<Key> bottom = new ArrayList<>();

    private View view = View.PAGE;
    /**
     * Last messageSerial acted on; pollMessage refreshes the message only when the menu's serial
     * differs from it.
     */
    private int lastSerial = -1;
    /**
     * The chosen card's index() value, which card() looks up, not its position in the cards list.
     */
    private int sel = -1;
    /**
     * Lot count in the QTY view; the minus key never takes it below 1.
     */
    private int lots = 1;
    /**
     * True when the QTY view is for selling; it picks the SELL action, the sell price and the
     * selling branch of maxLots.
     */
    private boolean selling;
    private Component message = Component.m_237119_();
    private int messageColour = AMBER;
    private EditBox search;
    /**
     * Per screen instance, so the tree is requested at most once per opened screen unless a
     * search_gone message resets it.
     */
    private boolean treeAsked;
    /**
     * Zero-based page of search results, 21 entries per page.
     */
    private int resultPage;
    /**
     * Static, so a downloaded tree outlives the screen; treeShop and treeMenu record which menu it
     * belongs to, and the setup method discards it when a different menu opens.
     */
    private static List<ShopSearch.Entry> tree;
    private static String treeShop = "";
    private static int treeMenu = -1;
    private String resultsFor;   // query the cached result list was computed for
    private List<ShopSearch.Entry> resultsTree;   // tree the cached results came from
    /**
     * Starts empty; results() fills it and returns it again while neither the query nor the tree
     * has changed.
     */
    private List<ShopSearch.Entry> results = List.of();
    // The search result last clicked, highlighted on its card for a short while.
    private static String markShop = "";
    /**
     * The mark is static, because clicking a result sends the player to another page or section,
     * and the tile there must still light up even if another screen instance draws it.
     */
    private static int markIndex = -1;
    private static long markUntil;
    /**
     * The search grid is always 7 columns by 3 rows of 26 by 36 tiles, whatever layout the shop
     * uses; 7 * 27 = 189 pixels fits within the screen area.
     */
    private static final int RCOLS = 7, RROWS = 3, RW = 26, RH = 36;
    /**
     * Longer messages are cut to three 9-pixel lines.
     */
    private static final int MESSAGE_LINES = 3;

    /**
     * The panel size is set here, so the base class centres a 300 by 216 panel.
     */
    public ShopScreen(ShopMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = W;
        this.f_97727_ = H;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // A cached tree only belongs to the menu it was fetched for.
        if (!this.f_97732_.shopId.equals(treeShop) || this.f_97732_.f_38840_ != treeMenu) {
            tree = null;
        }
        // The box sits in the header, right-aligned inside the screen area.
        this.search = new EditBox(this.f_96547_, this.f_97735_ + SX + SW - 74, this.f_97736_ + SY + 3, 68, 11, tr("search"));
        // Queries are limited to 32 characters.
        this.search.m_94199_(32);
        this.search.m_257771_(tr("search").m_130940_(ChatFormatting.DARK_GRAY));
        // Runs on every text change. Going back to page 0 keeps resultPage from pointing past the
        // end of a shorter list.
        this.search.m_94151_(t -> {
            this.resultPage = 0;
            // Once the query is long enough, fetch the whole search tree once;
            // matching then happens locally.
            if (t.strip().length() >= 2 && tree == null && !this.treeAsked) {
                this.treeAsked = true;
                // An empty shop id with index 0 is the request for the whole tree; the reply
                // arrives through receiveTree.
                BSPNetwork.CHANNEL.sendToServer(new ShopSearchPacket("", 0));
            }
        });
        this.m_142416_(this.search);
    }

    /** The search tree arriving for the currently open shop menu. */
    public static void receiveTree(List<ShopSearch.Entry> entries) {
        // Replies that arrive after the player has left the shop menu are dropped.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !(player.f_36096_ instanceof ShopMenu menu)) return;
        // Stored as an immutable copy, and as a new object, so results() notices the change
        // through its identity check.
        tree = List.copyOf(entries);
        treeShop = menu.shopId;
        treeMenu = menu.f_38840_;
    }

    /**
     * Search mode needs the box to be visible, which the draw method sets each frame, and at least
     * two non-blank characters, the same threshold that triggers the tree request.
     */
    private boolean searching() {
        return this.search != null && this.search.f_93624_
                && this.search.m_94155_().strip().length() >= 2;
    }

    // Cached per query and tree, since this is called several times a frame.
    private List<ShopSearch.Entry> results() {
        // Until the tree arrives there are no results; the caption then shows the waiting text.
        if (tree == null) return List.of();
        String query = this.search.m_94155_().toLowerCase(Locale.ROOT).strip();
        // The tree is compared by identity: a freshly received tree is always a new list and
        // forces a new match even for the same query.
        if (query.equals(this.resultsFor) && tree == this.resultsTree) return this.results;
        this.resultsFor = query;
        this.resultsTree = tree;
        this.results = find(query);
        return this.results;
    }

    private List<ShopSearch.Entry> find(String query) {
        String[] words = query.split("\\s+");
        List<ShopSearch.Entry> out = new ArrayList<>();
        for (ShopSearch.Entry e : tree) {
            String name = e.stack().m_41786_().getString().toLowerCase(Locale.ROOT);
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(e.stack().m_41720_());
            String mod = key == null ? "" : key.m_135827_();
            // Items whose namespace has no loaded mod container fall back to the namespace itself
            // as their mod name.
            String modName = ModList.get().getModContainerById(mod)
                    .map(c -> c.getModInfo().getDisplayName().toLowerCase(Locale.ROOT)).orElse(mod);
            boolean all = true;
            for (String w : words) {
                boolean hit = w.startsWith("@")
                        ? w.length() == 1 || mod.contains(w.substring(1)) || modName.contains(w.substring(1))
                        : name.contains(w);
                all &= hit;
            }
            if (all) out.add(e);
        }
        return out;
    }

    /**
     * Clamping both bounds to the list size turns a page past the end into an empty slice instead
     * of an exception. With 45 results and resultPage 2 this gives entries 42 to 44.
     */
    private List<ShopSearch.Entry> resultPageEntries(List<ShopSearch.Entry> all) {
        int from = Math.min(all.size(), this.resultPage * RCOLS * RROWS);
        return all.subList(from, Math.min(all.size(), from + RCOLS * RROWS));
    }

    // While the box has focus, Escape first clears its text and every other key
    // goes to the box instead of the container screen.
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Escape is key code 256. With text present it only clears the box; on an empty box it
        // falls through to the container screen, which can then close it.
        if (this.search != null && this.search.m_93696_()) {
            if (key == 256 && !this.search.m_94155_().isEmpty()) {
                this.search.m_94144_("");
                return true;
            }
            // Every other key is consumed here, so typing into the box never triggers the
            // container's own key bindings.
            if (key != 256) {
                this.search.m_7933_(key, scan, mods);
                return true;
            }
        }
        return super.m_7933_(key, scan, mods);
    }

    /** Menu data arriving from the server. */
    public static void receive(ShopDataPacket packet) {
        // Copies each field of the packet into the open ShopMenu; if the player has no ShopMenu
        // open the packet is ignored.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !(player.f_36096_ instanceof ShopMenu menu)) return;
        menu.name = packet.name();
        menu.path = packet.path();
        menu.kind = packet.kind();
        menu.buyOnly = packet.buyOnly();
        menu.open = packet.open();
        menu.admin = packet.admin();
        menu.offerPercent = packet.offerPercent();
        menu.offerEnd = packet.offerEnd();
        menu.rotatesIn = packet.rotatesIn();
        menu.page = packet.page();
        menu.pages = packet.pages();
        // Columns and rows are kept at least 1, because cw() divides by columns and the tile
        // layout takes k % columns.
        menu.columns = Math.max(1, packet.columns());
        menu.rows = Math.max(1, packet.rows());
        menu.balance = packet.balance();
        menu.opensAt = packet.opensAt();
        menu.untilOpen = packet.untilOpen();
        menu.cards.clear();
        menu.cards.addAll(packet.cards());
        menu.searchable = packet.searchable();
        // An empty message key leaves the previous message alone; only a non-empty key bumps
        // messageSerial, which pollMessage watches.
        if (!packet.messageKey().isEmpty()) {
            menu.messageKey = packet.messageKey();
            menu.messageArgs = packet.messageArgs();
            menu.messageSerial++;
        }
    }

    /**
     * Every shop label and tooltip key lives under gui.bsp_core.shop.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.shop." + key, args);
    }

    private void send(ShopActionPacket.Action action, int index, int lots, int page) {
        BSPNetwork.CHANNEL.sendToServer(new ShopActionPacket(action, index, lots, page));
    }

    /**
     * Linear search by index(); returns null when the card is no longer on the page, for example
     * after a page refresh, and the QTY keys and drawing check for that.
     */
    private ShopMenu.Card card(int index) {
        for (ShopMenu.Card c : this.f_97732_.cards) {
            if (c.index() == index) return c;
        }
        return null;
    }

    private static String unit(int currency) {
        return currency < 0 ? "" : " " + Bank.tierName(CoinTier.values()[currency]).charAt(0);
    }

    /**
     * The QTY view has its own six keys and returns early. Otherwise the set depends on the menu
     * state: back always; paging only while the shop is open; selling keys unless it is buy-only;
     * admin keys only for admins.
     */
    private void keys() {
        this.top.clear();
        this.bottom.clear();
        if (this.view == View.QTY) {
            ShopMenu.Card c = card(this.sel);
            this.top.add(new Key("minus", this.lots > 1, () -> this.lots = Math.max(1, this.lots - 1)));
            this.top.add(new Key("plus", true, () -> this.lots++));
            this.top.add(new Key("plus16", true, () -> this.lots += 16));
            // Max stays disabled when the selected card is gone, because maxLots needs the card.
            this.top.add(new Key("max", c != null, () -> this.lots = maxLots(c)));
            // After sending the buy or sell request the view returns to PAGE at once; the outcome
            // comes back later as a message.
            this.bottom.add(new Key("confirm", c != null, () -> {
                send(this.selling ? ShopActionPacket.Action.SELL : ShopActionPacket.Action.BUY,
                        this.sel, this.lots, this.f_97732_.page);
                this.view = View.PAGE;
            }));
            this.bottom.add(new Key("cancel", true, () -> this.view = View.PAGE));
            return;
        }
        this.top.add(new Key("back", true, () -> send(ShopActionPacket.Action.BACK, 0, 0, 0)));
        if (this.f_97732_.open) {
            if (searching()) {
                // Ceiling division over 21 entries per page, at least 1: 45 results give (45 + 20)
                // / 21 = 3 pages.
                int pages = Math.max(1, (results().size() + RCOLS * RROWS - 1) / (RCOLS * RROWS));
                // In search mode paging only changes resultPage locally; outside it, the page keys
                // ask the server for the neighbouring page.
                this.top.add(new Key("prev_page", this.resultPage > 0, () -> this.resultPage--));
                this.top.add(new Key("next_page", this.resultPage < pages - 1, () -> this.resultPage++));
            } else {
                this.top.add(new Key("prev_page", this.f_97732_.page > 0,
                        () -> send(ShopActionPacket.Action.PAGE, 0, 0, this.f_97732_.page - 1)));
                this.top.add(new Key("next_page", this.f_97732_.page < this.f_97732_.pages - 1,
                        () -> send(ShopActionPacket.Action.PAGE, 0, 0, this.f_97732_.page + 1)));
            }
            if (!this.f_97732_.buyOnly) {
                this.bottom.add(new Key("sell_here", true,
                        () -> send(ShopActionPacket.Action.SELL_HERE, 0, 0, 0)));
                this.bottom.add(new Key("sell_all", true,
                        () -> send(ShopActionPacket.Action.SELL_ALL, 0, 0, this.f_97732_.page)));
            }
        }
        if (this.f_97732_.admin) {
            this.bottom.add(new Key("admin", true, () -> send(ShopActionPacket.Action.ADMIN, 0, 0, 0)));
            if (this.f_97732_.at != null) {
                this.bottom.add(new Key("vendor", true, () -> send(ShopActionPacket.Action.VENDOR, 0, 0, 0)));
            }
        }
    }

    /**
     * Never returns less than 1, so the Max key always leaves a valid lot count.
     */
    private int maxLots(ShopMenu.Card c) {
        if (this.selling) {
            int held = 0;
            for (ItemStack s : this.f_96541_.f_91074_.m_150109_().f_35974_) {
                // For any-data cards, damaged stacks and containers holding items
                // are not counted.
                if (ShopItem.sameKind(s, c.stack(), c.anyData())
                        && (!c.anyData() || !s.m_41768_() && !ShopItem.holdsItems(s)))
                    held += s.m_41613_();
            }
            // Whole lots only: 70 matching items against a 16-item card give 4 lots, further
            // capped by the card's remaining sell limit when it has one.
            int n = held / c.stack().m_41613_();
            if (c.selling().limited()) n = Math.min(n, c.selling().left());
            return Math.max(1, n);
        }
        // Only piece-priced cards (currency < 0) are limited by money, counting the balance plus
        // the credit that would pay. A free card and a coin-priced card both start from 999. For
        // example a balance of 500 with no credit and a price of 120 gives 4.
        long afford = c.buy() <= 0 ? 999
                : c.currency() < 0 ? (this.f_97732_.balance + ClientCredit.paying(ClientCredit.get("shop"))) / c.buy()
                : 999;
        // Also capped by the number Shops.fits returns for the player and the card's stack with
        // 999 passed, and by remaining stock when the card's stock is limited.
        int fits = Shops.fits(this.f_96541_.f_91074_, c.stack(), 999);
        long n = Math.min(afford, fits);
        if (c.stock().limited()) n = Math.min(n, c.stock().left());
        return (int) Math.max(1, n);
    }

    /**
     * Runs at the start of every frame. Besides turning the menu's message into text, it reacts to
     * search_gone by dropping the cached tree and allowing a new request.
     */
    private void pollMessage() {
        if (this.f_97732_.messageSerial == this.lastSerial) return;
        this.lastSerial = this.f_97732_.messageSerial;
        String key = this.f_97732_.messageKey;
        if (key.equals("search_gone")) {                   // the tree has to be fetched again
            tree = null;
            this.treeAsked = false;
        }
        // Only these five keys count as success and show in amber; any other key shows in red.
        boolean good = key.equals("bought") || key.equals("sold")
                || key.equals("sold_all") || key.equals("sold_capped") || key.equals("sold_all_capped");
        this.messageColour = good ? AMBER : RED;
        this.message = key.isEmpty() ? Component.m_237119_()
                : Component.m_237110_("message.bsp_core.shop." + key, (Object[]) this.f_97732_.messageArgs);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Keys are rebuilt first, so clicks are tested against the same key list and enabled
        // states that were just drawn.
        keys();
        int x = this.f_97735_, y = this.f_97736_;
        int ky = y + SY;
        // In the QTY view this is the card being picked, or null if it is gone; in the PAGE view
        // it is always null.
        ShopMenu.Card picked = this.view == View.QTY ? card(this.sel) : null;
        // Clicking the credit strip toggles credit.
        if (this.f_97732_.open && (picked == null || picked.currency() < 0 && !this.selling)
                && ClientCredit.get("shop") != null && over(mx, my, x + SX - 2, y + STRIP_Y - 2, 284, 26)) {
            click();
            BSPNetwork.CHANNEL.sendToServer(new CreditTogglePacket(this.f_97732_.page));
            return true;
        }
        for (Key k : this.top) {
            // Top keys stack downward from the top of the screen area; a click on a disabled key
            // is still consumed, just without sound or action.
            if (over(mx, my, x + KX, ky, KW, KH)) {
                if (k.enabled) { click(); k.action.run(); }
                return true;
            }
            ky += KH + gap();
        }
        // Bottom keys are placed from the bottom edge upward, starting with the last in the list,
        // so the list order still reads top to bottom on screen.
        ky = y + SY + SH - KH;
        for (int i = this.bottom.size() - 1; i >= 0; i--) {
            Key k = this.bottom.get(i);
            if (over(mx, my, x + KX, ky, KW, KH)) {
                if (k.enabled) { click(); k.action.run(); }
                return true;
            }
            ky -= KH + gap();
        }
        // Result tiles are checked before the search box and the shop cards, so in search mode a
        // click on a result never reaches a card hidden underneath.
        if (this.view == View.PAGE && this.f_97732_.open && searching()) {
            List<ShopSearch.Entry> page = resultPageEntries(results());
            for (int k = 0; k < page.size(); k++) {
                int cx = x + CX + k % RCOLS * (RW + CGAP);
                int cy = y + CY + k / RCOLS * (RH + CGAP);
                if (over(mx, my, cx, cy, RW, RH)) {
                    ShopSearch.Entry e = page.get(k);
                    click();
                    // Highlight the chosen entry for two seconds.
                    markShop = e.shop();
                    markIndex = e.index();
                    markUntil = System.currentTimeMillis() + 2000L;
                    // Clear the box and ask the server to go to the entry.
                    this.search.m_94144_("");
                    BSPNetwork.CHANNEL.sendToServer(new ShopSearchPacket(e.shop(), e.index()));
                    return true;
                }
            }
        }
        // A click on the box gives it focus; from then on the key handler routes typing to it.
        if (this.search != null && this.search.f_93624_ && this.search.m_6375_(mx, my, button)) {
            m_7522_(this.search);
            return true;
        }
        if (this.view == View.PAGE && this.f_97732_.open && !searching()) {
            for (int k = 0; k < this.f_97732_.cards.size(); k++) {
                int cx = x + CX + k % this.f_97732_.columns * (cw() + CGAP);
                int cy = y + CY + k / this.f_97732_.columns * (ch() + CGAP);
                // Any click inside a card is consumed, even one that matches none of the branches
                // below, such as a left click on a sell-only card.
                if (over(mx, my, cx, cy, cw(), ch())) {
                    ShopMenu.Card c = this.f_97732_.cards.get(k);
                    click();
                    // Section cards navigate whatever the button; other cards act by button: right
                    // with shift sells everything, right alone opens the sell picker, left buys.
                    if (!c.section().isEmpty()) {
                        send(ShopActionPacket.Action.SECTION, c.index(), 0, 0);
                    } else if (button == 1 && m_96638_() && c.sell() >= 0) {
                        // Shift-right-click sells everything matching; plain
                        // right-click opens the lot picker.
                        send(ShopActionPacket.Action.SELL, c.index(), Integer.MAX_VALUE, this.f_97732_.page);
                    } else if (button == 1 && c.sell() >= 0) {
                        this.sel = c.index();
                        this.selling = true;
                        this.lots = 1;
                        this.view = View.QTY;
                    } else if (button == 0 && c.buy() >= 0 && c.stock().left() != 0) {
                        // Instant cards buy one lot directly; others open the lot picker.
                        if (c.instant()) {
                            send(ShopActionPacket.Action.BUY, c.index(), 1, this.f_97732_.page);
                        } else {
                            this.sel = c.index();
                            this.selling = false;
                            this.lots = 1;
                            this.view = View.QTY;
                        }
                    }
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    private void click() {
        this.f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_12170_.get(), 1.7F, 0.4F));
    }

    /**
     * Half-open test: a point on the right or bottom edge is outside, so neighbouring tiles one
     * pixel apart never both claim a click.
     */
    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        pollMessage();
        // Visibility is set before keys() runs, because searching(), and with it the choice of
        // paging keys, depends on it.
        if (this.search != null) this.search.f_93624_ = this.view == View.PAGE && this.f_97732_.open && this.f_97732_.searchable;
        keys();
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
        // Tooltips are drawn after the base class draws the panel, so they appear on top; only the
        // hovered tile adds lines.
        if (this.view == View.PAGE && this.f_97732_.open && searching()) {
            List<ShopSearch.Entry> page = resultPageEntries(results());
            for (int k = 0; k < page.size(); k++) {
                int cx = this.f_97735_ + CX + k % RCOLS * (RW + CGAP);
                int cy = this.f_97736_ + CY + k / RCOLS * (RH + CGAP);
                if (over(mx, my, cx, cy, RW, RH)) {
                    ShopSearch.Entry e = page.get(k);
                    // Starts from the item's usual tooltip, then adds prices, the lock, and where
                    // the entry can be found.
                    List<Component> tip = new ArrayList<>(m_280152_(this.f_96541_, e.stack()));
                    if (e.buy() >= 0) tip.add(tr("tip_buy", Bank.format(e.buy()), unitName(e.currency())));
                    if (e.sell() >= 0) tip.add(tr("tip_sell", Bank.format(e.sell()), unitName(e.currency())));
                    if (e.locked()) tip.add(tr("tip_result_locked").m_130940_(ChatFormatting.RED));
                    tip.add(tr("tip_in", e.path()).m_130940_(ChatFormatting.GRAY));
                    tip.add(tr("tip_open", e.section()).m_130940_(ChatFormatting.GRAY));
                    g.m_280666_(this.f_96547_, tip, mx, my);
                }
            }
        }
        if (this.view == View.PAGE && this.f_97732_.open && !searching()) {
            for (int k = 0; k < this.f_97732_.cards.size(); k++) {
                int cx = this.f_97735_ + CX + k % this.f_97732_.columns * (cw() + CGAP);
                int cy = this.f_97736_ + CY + k / this.f_97732_.columns * (ch() + CGAP);
                if (over(mx, my, cx, cy, cw(), ch())) {
                    ShopMenu.Card c = this.f_97732_.cards.get(k);
                    List<Component> tip = new ArrayList<>();
                    if (!c.section().isEmpty()) {
                        // A section card shows its section name, or the item's name when none is
                        // set.
                        tip.add(c.sectionName().isEmpty() ? c.stack().m_41786_() : Component.m_237113_(c.sectionName()));
                        tip.add(tr("tip_section").m_130940_(ChatFormatting.GRAY));
                    } else {
                        tip.addAll(m_280152_(this.f_96541_, c.stack()));
                        if (c.buy() >= 0) tip.add(tr(c.instant() ? "tip_buy_instant" : "tip_buy",
                                Bank.format(c.buy()), unitName(c.currency())));
                        if (c.sell() >= 0) {
                            tip.add(tr("tip_sell", Bank.format(c.sell()), unitName(c.currency())));
                            // The card accepts this item regardless of its data.
                            if (c.anyData())
                                tip.add(tr("tip_any", c.stack().m_41786_()).m_130940_(ChatFormatting.GRAY));
                        }
                        if (c.lock() != null) {
                            lockLines(tip, c.lock());
                        }
                        // Stock limits and selling limits share one helper; the flag only switches
                        // the wording and colours.
                        limitLines(tip, c.stock(), false);
                        limitLines(tip, c.selling(), true);
                        // Notes follow after a blank line, in amber.
                        if (!c.note().isEmpty()) {
                            tip.add(Component.m_237119_());
                            c.note().forEach(l -> tip.add(Component.m_237113_(l)
                                    .m_130938_(st -> st.m_178520_(AMBER))));
                        }
                    }
                    g.m_280666_(this.f_96547_, tip, mx, my);
                }
            }
        }
    }

    // Tooltip lines describing a buy or sell limit and when it refills.
    private static void limitLines(List<Component> tip, ShopMenu.Limit l, boolean selling) {
        if (!l.limited()) return;
        tip.add(l.left() == 0
                ? tr(selling ? "tip_sell_none" : "tip_buy_none").m_130940_(ChatFormatting.RED)
                : tr(selling ? "tip_sell_left" : "tip_buy_left", l.left(), l.of()).m_130940_(
                        selling ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        if (l.everyone() >= 0)
            tip.add(tr(selling ? "tip_sell_everyone" : "tip_buy_everyone", l.everyone()).m_130940_(ChatFormatting.GRAY));
        Refill r = Refill.parse(l.rule());
        // Time until the next refill, or empty when refillIn is negative; DAILY and WEEKLY still
        // pass the empty text into their lines.
        String in = l.refillIn() >= 0 ? span(l.refillIn()) : "";
        if (r == null) return;
        switch (r.kind()) {
            // AFTER shows the countdown when one is known, else the rule text.
            case AFTER -> tip.add((l.refillIn() >= 0
                    ? tr("tip_refill_in", in)
                    : tr("tip_refill_after", r.text())).m_130940_(ChatFormatting.GRAY));
            case DAILY -> tip.add(tr("tip_refill_day", r.clock(), in)
                    .m_130940_(ChatFormatting.GRAY));
            case WEEKLY -> tip.add(tr("tip_refill_week", r.day().getDisplayName(TextStyle.FULL, Locale.ENGLISH), r.clock(), in)
                    .m_130940_(ChatFormatting.GRAY));
            case ROTATION -> {
                // A rotation refill adds a line only when its countdown is known.
                if (l.refillIn() >= 0) tip.add(tr("tip_refill_rotation", in).m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    // Short text shown on a locked card.
    private static String lockFace(Requirement.Lock l) {
        return !l.reason().isEmpty() ? l.reason()
                : l.permission() ? tr("lock_rank").getString()
                : tr("lock_play", l.hours()).getString();
    }

    private static void lockLines(List<Component> tip, Requirement.Lock l) {
        if (l.permission()) tip.add(tr("tip_locked_perm", l.node()).m_130940_(ChatFormatting.RED));
        if (l.hours() > 0) tip.add(tr("tip_locked_play", l.hours()).m_130940_(ChatFormatting.RED));
        if (!l.reason().isEmpty()) tip.add(Component.m_237113_("(" + l.reason() + ")").m_130940_(ChatFormatting.GRAY));
        if (l.hours() > 0)
            // The player's own playtime next to the requirement.
            tip.add(tr("tip_played", (l.playedMinutes() / 60) + " h " + (l.playedMinutes() % 60) + " m",
                    l.hours()).m_130940_(ChatFormatting.GRAY));
    }

    // Price label on a search result tile, scaled to fit.
    private void resultSmall(GuiGraphics g, String s, int x, int y, int colour) {
        // Shrinks the label to fit 22 pixels, never above 0.75: a 40-pixel label is drawn at 0.55.
        // The max(1, ...) guards an empty string's zero width.
        float scale = Math.min(0.75f, (float) 22 / Math.max(1, this.f_96547_.m_92895_(s)));
        // The pose is pushed and popped so the translate and scale affect only this label.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(this.f_96547_, s, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    // A small padlock icon drawn from rectangles.
    private static void padlock(GuiGraphics g, int x, int y) {
        // Two short sides and a top bar form the shackle over a 7 by 4 body; the body reaches one
        // pixel left of x.
        int c = 0xFF8A8A8A;
        g.m_280509_(x + 1, y, x + 4, y + 1, c);
        g.m_280509_(x, y + 1, x + 1, y + 3, c);
        g.m_280509_(x + 4, y + 1, x + 5, y + 3, c);
        g.m_280509_(x - 1, y + 3, x + 6, y + 7, c);
    }

    /**
     * Rounds up to whole minutes and shows at least one. 90,000 ms gives 2 minutes, "2m"; 0 gives
     * "1m"; 129,600,000 ms gives 2160 minutes, 36 hours, "1d 12h".
     */
    private static String span(long ms) {
        long m = Math.max(1, (ms + 59_999) / 60_000);
        long h = m / 60, d = h / 24;
        return d > 0 ? d + "d " + (h % 24) + "h" : h > 0 ? h + "h " + (m % 60) + "m" : m + "m";
    }

    private static String unitName(int currency) {
        // Negative currency means the card is priced in pieces; otherwise it indexes
        // CoinTier.values() for the tier name.
        return currency < 0 ? "pieces" : Bank.tierName(CoinTier.values()[currency]) + " coins";
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int x = this.f_97735_, y = this.f_97736_;
        // Layers from back to front: a dark frame two pixels outside the panel, the bezel fill, a
        // light top edge, then the screen area with its own border.
        g.m_280509_(x - 2, y - 2, x + W + 2, y + H + 2, BEZEL_DARK);
        g.m_280509_(x, y, x + W, y + H, BEZEL);
        g.m_280509_(x, y, x + W, y + 2, BEZEL_LIGHT);
        g.m_280509_(x + SX - 2, y + SY - 2, x + SX + SW + 2, y + SY + SH + 2, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY, x + SX + SW, y + SY + SH, SCREEN);
        // Scanlines.
        for (int ly = y + SY; ly < y + SY + SH; ly += 3) {
            g.m_280509_(x + SX, ly, x + SX + SW, ly + 1, 0x14000000);
        }
        if (this.view == View.PAGE && this.f_97732_.open && searching()) {
            List<ShopSearch.Entry> page = resultPageEntries(results());
            for (int k = 0; k < page.size(); k++) {
                ShopSearch.Entry e = page.get(k);
                int cx = x + CX + k % RCOLS * (RW + CGAP);
                int cy = y + CY + k / RCOLS * (RH + CGAP);
                // Locked results are drawn dark whether hovered or not; only unlocked ones light
                // up under the cursor.
                g.m_280509_(cx, cy, cx + RW, cy + RH,
                        e.locked() ? CARD_OUT : over(mx, my, cx, cy, RW, RH) ? CARD_SEL : CARD);
                g.m_280509_(cx, cy, cx + RW, cy + 1, e.locked() ? 0xFF1F6B43 : 0xFF3FB97A);
                g.m_280509_(cx, cy + RH - 1, cx + RW, cy + RH, e.locked() ? 0xFF1F6B43 : 0xFF3FB97A);
                g.m_280480_(e.stack(), cx + RW / 2 - 8, cy + 3);
                g.m_280370_(this.f_96547_, e.stack(), cx + RW / 2 - 8, cy + 3);
            }
        }
        if (this.view == View.PAGE && this.f_97732_.open && !searching()) {
            for (int k = 0; k < this.f_97732_.cards.size(); k++) {
                ShopMenu.Card c = this.f_97732_.cards.get(k);
                int cx = x + CX + k % this.f_97732_.columns * (cw() + CGAP);
                int cy = y + CY + k / this.f_97732_.columns * (ch() + CGAP);
                // Highlight around the card picked from the search results.
                if (c.index() == markIndex && this.f_97732_.shopId.equals(markShop)
                        && System.currentTimeMillis() < markUntil) {
                    g.m_280509_(cx - 1, cy - 1, cx + cw() + 1, cy + ch() + 1, 0xFFF2B544);
                }
                // Dark when locked, or when neither buying nor selling is still possible.
                boolean out = c.lock() != null
                        || (c.section().isEmpty() && (c.buy() >= 0 || c.sell() >= 0)
                            && (c.buy() < 0 || c.stock().left() == 0)
                            && (c.sell() < 0 || c.selling().left() == 0));
                g.m_280509_(cx, cy, cx + cw(), cy + ch(), out ? CARD_OUT : over(mx, my, cx, cy, cw(), ch()) ? CARD_SEL : CARD);
                g.m_280509_(cx, cy, cx + cw(), cy + 1, out ? 0xFF1F6B43 : 0xFF3FB97A);
                g.m_280509_(cx, cy + ch() - 1, cx + cw(), cy + ch(), out ? 0xFF1F6B43 : 0xFF3FB97A);
                g.m_280480_(c.stack(), cx + cw() / 2 - 8, cy + iconY());
                g.m_280370_(this.f_96547_, c.stack(), cx + cw() / 2 - 8, cy + iconY());
            }
        }
        int ky = y + SY;
        // Same placement as in the click handler; the two must change together.
        for (Key k : this.top) { key(g, x + KX, ky, k, mx, my); ky += KH + gap(); }
        ky = y + SY + SH - KH;
        for (int i = this.bottom.size() - 1; i >= 0; i--) { key(g, x + KX, ky, this.bottom.get(i), mx, my); ky -= KH + gap(); }

        // The credit strip is left out while a coin-priced card or a sale is
        // being picked in the quantity view.
        ShopMenu.Card picked = this.view == View.QTY ? card(this.sel) : null;
        CreditStripPacket.Summary credit = this.f_97732_.open
                && (picked == null || picked.currency() < 0 && !this.selling)
                ? ClientCredit.get("shop") : null;
        // When credit is on offer and wanted, the shared credit strip replaces the status strip
        // and the method returns early.
        if (credit != null && ClientCredit.wants()) {
            ClientCredit.drawStrip(g, this.f_96547_, x + SX - 2, y + STRIP_Y - 2, 284, 26, credit,
                    Component.m_237110_("gui.bsp_core.credit.bank",
                            Bank.format(this.f_97732_.balance)).getString(), BEZEL);
            return;
        }
        // The status strip spans the panel width minus the screen margins on both sides.
        g.m_280509_(x + SX - 2, y + STRIP_Y - 2, x + W - SX + 2, y + STRIP_Y + STRIP_H + 2, SCREEN_EDGE);
        g.m_280509_(x + SX, y + STRIP_Y, x + W - SX, y + STRIP_Y + STRIP_H, SCREEN);
        // With credit available but switched off, the strip says so.
        String left = credit != null
                ? Component.m_237110_("gui.bsp_core.credit.off", Bank.format(credit.total())).getString()
                : (this.f_97732_.open ? tr("open_now").getString() : tr("closed_now").getString())
                        + " / " + (this.f_97732_.remote ? tr("network").getString() : Bank.serverId());
        String bal = tr("balance", Bank.format(this.f_97732_.balance)).getString();
        // The left text gets 264 pixels minus the balance's width, so it stays clear of the
        // right-aligned balance.
        CashMachine.fit(g, this.f_96547_, left, x + SX + 6, y + STRIP_Y + 7, 264 - this.f_96547_.m_92895_(bal), PHOS_DIM);
        g.m_280056_(this.f_96547_, bal,
                x + W - SX - 6 - this.f_96547_.m_92895_(bal), y + STRIP_Y + 7, PHOS_DIM, false);
    }

    private void key(GuiGraphics g, int x, int y, Key k, int mx, int my) {
        // A disabled key never shows the hover look.
        CashMachine.key(g, this.f_96547_, x, y, KW, KH, tr(k.label).getString(), k.enabled,
                k.enabled && over(mx, my, x, y, KW, KH));
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // The right-hand header shows closed, the rotation countdown for rotating shops, or the
        // 1-based page number.
        String right = !this.f_97732_.open ? tr("closed").getString()
                : this.f_97732_.kind == Shop.Kind.ROTATING
                ? tr("rotates_in", clock(this.f_97732_.rotatesIn)).getString()
                : tr("page", this.f_97732_.page + 1, this.f_97732_.pages).getString();
        // The search box takes the header's right corner; the header text avoids it.
        boolean box = this.search != null && this.search.f_93624_;
        // While a search is active the page text is hidden, so the box has the corner to itself.
        if (box) right = searching() ? "" : right;
        int boxW = box ? 74 + 2 : 0;
        String offer = this.f_97732_.open && this.f_97732_.offerPercent > 0 && this.view != View.QTY
                ? tr("offer", this.f_97732_.offerPercent).getString() : "";
        int offerW = offer.isEmpty() ? 0 : this.f_96547_.m_92895_(offer) + 10;
        // The path is cut to whatever width remains after the right text, the offer tag and the
        // box: with none of those, 206 - 20 = 186 pixels.
        String head = "> " + this.f_96547_.m_92834_(this.f_97732_.path.toUpperCase(Locale.ROOT),
                SW - 20 - this.f_96547_.m_92895_(right) - offerW - boxW);
        g.m_280056_(this.f_96547_, head, SX + 6, SY + 6, PHOS, false);
        g.m_280056_(this.f_96547_, right,
                SX + SW - 6 - boxW - this.f_96547_.m_92895_(right), SY + 6,
                this.f_97732_.open ? PHOS_DIM : RED, false);
        // Offer tag left of the right-hand header text.
        if (!offer.isEmpty()) {
            // The offer tag sits just left of the right-hand header text; offerW includes 10
            // pixels of padding, of which 4 are left outside the amber box.
            int ox = SX + SW - 6 - boxW - this.f_96547_.m_92895_(right) - offerW;
            g.m_280509_(ox, SY + 4, ox + offerW - 4, SY + 15, 0xFFF2B544);
            g.m_280056_(this.f_96547_, offer, ox + 3, SY + 6, 0x061008, false);
        }
        g.m_280509_(SX + 4, SY + 16, SX + SW - 4, SY + 17, SCREEN_EDGE);
        // The message takes at most three lines at the bottom of the screen area.
        int msgH = Math.min(MESSAGE_LINES, CashMachine.lines(this.f_96547_, this.message, SW - 12).size()) * 9;
        int bottom = SY + SH - (msgH > 0 ? msgH + 4 : 4);
        // Everything from the header rule down to the screen area's bottom edge is clipped to the
        // screen area while tiles and captions are drawn.
        CashMachine.clip(g, this.f_97735_, this.f_97736_, SX, SY + 18, SW, SH - 18);
        if (!this.f_97732_.open) {
            // Closed: the word at double size, then the opening time.
            g.m_280168_().m_85836_();
            // Centred at double scale: the word is 2w pixels wide there, so it starts at 113 - w.
            g.m_280168_().m_252880_(113 - this.f_96547_.m_92895_(tr("closed").getString()), 60, 0);
            g.m_280168_().m_85841_(2, 2, 1);
            g.m_280056_(this.f_96547_, tr("closed").getString(), 0, 0, RED, false);
            g.m_280168_().m_85849_();
            g.m_280614_(this.f_96547_, tr("opens_at", this.f_97732_.opensAt),
                    113 - this.f_96547_.m_92852_(tr("opens_at", this.f_97732_.opensAt)) / 2, 90, PHOS_DIM, false);
            // untilOpen is split into two numbers by /60 and %60 for the opens_in text.
            String until = tr("opens_in", this.f_97732_.untilOpen / 60, this.f_97732_.untilOpen % 60).getString();
            g.m_280056_(this.f_96547_, until, 113 - this.f_96547_.m_92895_(until) / 2, 102, PHOS_DIM, false);
        } else if (this.view == View.QTY) {
            ShopMenu.Card c = card(this.sel);
            if (c != null) {
                g.m_280480_(c.stack(), CX + 14, CY + 18);
                CashMachine.fit(g, this.f_96547_, c.stack().m_41613_() + " " + c.stack().m_41786_().getString(),
                        CX + 36, CY + 22, SW - 50, PHOS);
                // The per-lot price follows the direction: the sell price when selling, else the
                // buy price.
                long unit = this.selling ? c.sell() : c.buy();
                // The lot count at double scale.
                String n = String.valueOf(this.lots);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(113 - this.f_96547_.m_92895_(n), 74, 0.0f);
                g.m_280168_().m_85841_(2, 2, 1);
                g.m_280056_(this.f_96547_, n, 0, 0, PHOS, false);
                g.m_280168_().m_85849_();
                g.m_280056_(this.f_96547_, tr("lots").getString(), 113 + this.f_96547_.m_92895_(n) + 4, 82, PHOS_DIM, false);
                String total = tr(this.selling ? "you_get" : "total", Bank.format(unit * this.lots), unitName(c.currency())).getString();
                // Piece-priced buys show how much of the total credit covers.
                long credit = this.selling || c.currency() >= 0 ? 0
                        : Math.min(unit * this.lots,
                                ClientCredit.paying(ClientCredit.get("shop")));
                if (credit > 0) {
                    total = credit >= unit * this.lots
                            ? Component.m_237110_("gui.bsp_core.credit.total_all",
                                    Bank.format(unit * this.lots)).getString()
                            : Component.m_237110_("gui.bsp_core.credit.total",
                                    Bank.format(unit * this.lots), Bank.format(credit),
                                    Bank.format(unit * this.lots - credit)).getString();
                }
                // At most 190 pixels wide, centred on x 113.
                CashMachine.fit(g, this.f_96547_, total, 113 - Math.min(this.f_96547_.m_92895_(total), 190) / 2, 102, 190, AMBER);
                CashMachine.wrap(g, this.f_96547_, tr(this.selling ? "max_sell_hint" : "max_buy_hint"),
                        CX + 2, 118, 190, PHOS_DIM);
            }
        } else if (searching()) {
            List<ShopSearch.Entry> all = results();
            List<ShopSearch.Entry> page = resultPageEntries(all);
            for (int k = 0; k < page.size(); k++) {
                ShopSearch.Entry e = page.get(k);
                int cx = CX + k % RCOLS * (RW + CGAP);
                int cy = CY + k / RCOLS * (RH + CGAP);
                // Results show the buy price if any, else the sell price, else "--"; amber marks a
                // buy price.
                String label = e.buy() >= 0 ? Shop.priceLabel("buy", e.buy(), e.currency())
                        : e.sell() >= 0 ? Shop.priceLabel("sell", e.sell(), e.currency()) : "--";
                resultSmall(g, label, cx + 2, cy + 21, e.buy() >= 0 ? AMBER : PHOS_DIM);
                if (e.locked()) padlock(g, cx + RW - 8, cy + 2);
            }
            // Caption: waiting for the tree, no results, or the result count.
            Component hint = tree == null ? tr("search_wait")
                    : all.isEmpty() ? tr("search_none")
                    : tr("search_hint", all.size());
            CashMachine.wrapUp(g, this.f_96547_, hint, CX, bottom, SW - 12, PHOS_DIM);
        } else {
            for (int k = 0; k < this.f_97732_.cards.size(); k++) {
                ShopMenu.Card c = this.f_97732_.cards.get(k);
                int cx = CX + k % this.f_97732_.columns * (cw() + CGAP);
                int cy = CY + k / this.f_97732_.columns * (ch() + CGAP);
                if (c.lock() != null) {
                    // Locked cards show why, with a padlock in the corner.
                    small(g, lockFace(c.lock()), cx + 2, cy + labelY(), AMBER);
                    padlock(g, cx + cw() - 8, cy + 2);
                } else {
                    small(g, c.section().isEmpty() ? (c.buy() >= 0 ? Shop.priceLabel("buy", c.buy(), c.currency()) : "--") : "> open", cx + 2, cy + labelY(), c.buy() >= 0 ? AMBER : PHOS_DIM);
                    if (c.section().isEmpty()) { // sell price on the second row
                        small(g, c.sell() >= 0 ? Shop.priceLabel("sell", c.sell(), c.currency()) : "", cx + 2, cy + labelY() + 7, PHOS_DIM);
                    }
                    // When a card has both limits, they share the top row at half width.
                    boolean both = c.stock().limited() && c.selling().limited();
                    // Stock takes the right corner. When selling is also limited, selling moves to
                    // the left half, shifted 5 pixels on instant cards to clear the star. "OUT"
                    // and "FULL" replace a count of zero.
                    if (c.stock().limited()) corner(g, c.stock().left() == 0 ? "OUT"
                            : c.stock().left() + "/" + c.stock().of(), cx, cy, true, both, c.stock().left() == 0 ? RED : PHOS);
                    if (c.selling().limited()) corner(g, c.selling().left() == 0 ? "FULL"
                            : c.selling().left() + "/" + c.selling().of(), cx + (both && c.instant() ? 5 : 0), cy, !both, both, c.selling().left() == 0 ? RED : AMBER);
                    // Instant-buy cards are marked with a star.
                    if (c.instant()) small(g, "*", cx + 2, cy + 2, AMBER);
                }
            }
            if (this.f_97732_.cards.isEmpty()) {
                g.m_280614_(this.f_96547_, tr("empty"), CX + 2, 50, PHOS_DIM, false);
            }
            // The usage hint shows only when there is no message to take that space.
            if (msgH == 0) {
                CashMachine.wrapUp(g, this.f_96547_, tr("hint"), CX, bottom, SW - 12, PHOS_DIM);
            }
        }
        g.m_280618_();
        if (msgH > 0) {
            int ty = SY + SH - 4 - msgH;
            // Reflows the message to the same width used for msgH and draws only the first msgH /
            // 9 lines, three at most.
            for (FormattedCharSequence line : CashMachine.lines(this.f_96547_, this.message, SW - 12).subList(0, msgH / 9)) {
                g.m_280649_(this.f_96547_, line, SX + 6, ty, this.messageColour, false);
                ty += 9;
            }
        }
    }

    // Tighter key spacing when all keys would not fit the screen height.
    private int gap() {
        int n = this.top.size() + this.bottom.size();
        return n * (KH + KGAP) - KGAP + 2 <= SH ? KGAP : 2;
    }

    /**
     * Tile width from the column count: 4 columns give (206 - 12 - 3) / 4 = 47 pixels.
     */
    private int cw() {
        return (SW - 12 - (this.f_97732_.columns - 1) * CGAP) / this.f_97732_.columns;
    }

    /**
     * Layouts with three or more rows use short 36-pixel tiles; fewer rows get 56-pixel tiles,
     * with the icon and price rows moved down to match.
     */
    private int ch() { return this.f_97732_.rows >= 3 ? 36 : 56; }

    private int iconY() { return this.f_97732_.rows >= 3 ? 3 : 10; }

    // Where the price rows sit inside a tile.
    private int labelY() { return this.f_97732_.rows >= 3 ? 21 : 32; }

    // A limit counter in a tile's top corner, scaled to the width it is given.
    private void corner(GuiGraphics g, String s, int cx, int cy, boolean right, boolean half, int colour) {
        // The scale fits the counter into the full tile width, or half of it when two counters
        // share the row, never above 0.75. With a 47-pixel tile at half width that leaves 23 - 4 =
        // 19 pixels.
        float scale = Math.min(0.75f, (float) ((half ? cw() / 2 : cw()) - 4) / Math.max(1, this.f_96547_.m_92895_(s)));
        // Right-aligned counters end 3 pixels inside the tile's right edge, measured at the scaled
        // width.
        int x = right ? cx + cw() - 3 - (int) (this.f_96547_.m_92895_(s) * scale) : cx + 2;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, cy + 2, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(this.f_96547_, s, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    // Small text scaled to fit the tile width, at most 0.75.
    private void small(GuiGraphics g, String s, int x, int y, int colour) {
        float scale = Math.min(0.75f, (float) (cw() - 4) / Math.max(1, this.f_96547_.m_92895_(s)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(this.f_96547_, s, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Unlike span, this rounds down and has no day unit: 3,900,000 ms is 65 minutes, "1 h 5 m",
     * and anything under a minute reads "0 m".
     */
    private static String clock(long ms) {
        long m = ms / 60_000;
        return m >= 60 ? (m / 60) + " h " + (m % 60) + " m" : m + " m";
    }

    @Override public int panelWidth() { return this.f_97726_; }
    @Override public int panelHeight() { return this.f_97727_; }
    /**
     * The scale factor comes from client config, so players can change the shop's size on screen.
     */
    @Override public float grow() { return BSPClientConfig.shopScreenScale(); }
}
