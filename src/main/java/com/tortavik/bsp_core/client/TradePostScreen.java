package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TradePostActionPacket;
import com.tortavik.bsp_core.network.TradePostLotPacket;
import com.tortavik.bsp_core.trade.TradePostBlock;
import com.tortavik.bsp_core.trade.TradePostMenu;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The Trade Post screen: <b>Market</b> (browse lots for sale or the wanted orders, open a lot to
 * buy or cancel it), <b>Sell</b> (fill the 3×3 lot slots and set a price), <b>Collect</b> (take
 * out what waits in the collect box) and the lottery tab.
 *
 * <p>At a Trade Post block, as opposed to a portable one, a band on the right lists the traders
 * nearby, lets the player ask one of them to trade, and shows incoming requests as a modal card.
 */
public class TradePostScreen extends AbstractContainerScreen<TradePostMenu> implements ScreenFit.Fitted {

    // --- palette ---------------------------------------------------------------------
    private static final int BEZEL = 0xFFCFC8B8;
    private static final int BEZEL_DARK = 0xFF8F777A;
    private static final int BEZEL_LIGHT = 0xFFECE6D8;
    private static final int SCREEN = 0xFF061008;
    private static final int SCREEN_EDGE = 0xFF0D3B22;
    private static final int SEL = 0xFF0F2D1C;
    private static final int BAND = 0xFF030805;
    private static final int PHOS = 0xFF58F29A;
    private static final int DIM = 0xFF3FB97A;
    private static final int AMBER = 0xFFF2B544;
    private static final int LABEL = 0xFF5A5348;

    // --- the screen area inside the bezel ------------------------------------------
    private static final int SX = 10, SY = 10, SW = 280, SH = 196;

    // --- page layout -------------------------------------------------------------
    private static final int CX = 14;          // left edge of the content column
    private static final int BX = 210, BW = 80; // the trader band, on a block only
    private static final int CARD_H = 40;     // a lot card
    private static final int GAP = 3;
    private static final int ROWS = 3;        // lot card rows shown at once
    private static final int KEY_Y = 178;

    private static final String[] SORTS = {"newest", "cheapest", "dearest"};
    private static final String[] ORDER_SORTS = {"newest", "best_pay", "can_fill"};
    private static final int SWITCH_W = 44;
    /**
     * 14 + 44 + 2 + 44 + 2 = 106, so the search box starts right after the two switch keys and
     * their 2 px gaps.
     */
    private static final int SEARCH_X = CX + SWITCH_W + 2 + SWITCH_W + 2;
    private static final int SORT_W = 46;

    @Nullable private String openLot;   // market: the lot shown full-screen
    @Nullable private UUID selected;    // band: the trader picked in it
    private int scroll, sort;
    private String searchText = "";
    private String priceText = "";
    @Nullable private EditBox search;
    @Nullable private EditBox price;
    private String message = "";
    private int seenSerial = -1, seenPage;
    // The lot behind the open card, and its full stacks once the server has sent them.
    @Nullable private TradePostMenu.LotView openView;
    @Nullable private java.util.List<ItemStack> detail;
    // Server clock = client clock + this; lot times are shown against the server's clock.
    private long clockOffset;
    private long searchAt; // the moment the last keystroke settles into a search request
    @Nullable private LotteryPlayerPage lottery; // the lottery page replacing the tab UI while open
    @Nullable private LotteryAdminPage admin;    // the operator's lottery console
    // Content width, cards per row and card width; narrower while the trader band is shown.
    private final int cw;
    private final int cols;
    private final int cardW;
    private boolean wanted;
    private final TradePostOrdersPage orders;

    public TradePostScreen(TradePostMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // On a block the trader band takes the right side, leaving room for three cards a row;
        // a portable one has the full width and fits four.
        final boolean band = !menu.portable();
        cw = band ? 192 : 272;
        cols = band ? 3 : 4;
        // With the band: (192 − 2 × 3) / 3 = 62 px per card. Portable: (272 − 3 × 3) / 4 = 65 px,
        // with the leftover 0.75 px dropped.
        cardW = (cw - GAP * (cols - 1)) / cols;
        orders = new TradePostOrdersPage(this, Minecraft.m_91087_().f_91062_,
                cw, cols, cardW);
        // The panel is the screen plus its bezel.
        f_97726_ = SW + (2 * SX);
        // The Sell page adds the player's inventory below the screen, so it gets the taller frame.
        f_97727_ = (menu.page == TradePostBlock.Tab.SELL) ? 308 : 216;
        // The trade tab opens on the market instead.
        if (menu.page == TradePostBlock.Tab.TRADE) menu.page = TradePostBlock.Tab.MARKET;
    }

    // --- server state, read straight out of the menu ---------------------------------

    /** True while the operator's lottery console is open. */
    public boolean adminShown() {
        return admin != null;
    }

    /** Whether the player may open the lottery console (permission level 2). */
    private boolean operator() {
        return f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20310_(2);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // The admin console sees typed characters before the fields do.
        if (admin != null && admin.charTyped(codePoint)) return true;
        return super.m_5534_(codePoint, modifiers);
    }

    // --- entry points the packet handlers call (here so the privates stay private) -------

    /** Installs a fresh view from the server and re-measures the clock offset. */
    public static void receive(TradePostMenu.View view) {
        // A view that arrives after the screen has closed or been replaced is dropped.
        if (Minecraft.m_91087_().f_91080_ instanceof TradePostScreen s) {
            s.f_97732_.view = view;
            // Bumping the serial makes the next frame take in this view's message, page and
            // scroll, once.
            s.f_97732_.viewSerial++;
            // The offset is measured afresh with every view, so lot ages and countdowns follow the
            // server's clock even when the client's is off. A server at 1,000,500 ms against a
            // client at 1,000,000 ms gives +500.
            s.clockOffset = view.now() - System.currentTimeMillis();
        }
    }

    /** Hands a fresh orders view to the orders page. */
    public static void receiveOrders(TradePostMenu.OrdersView view) {
        TradePostOrdersPage.receive(view);
    }

    /** Resets the orders page's state when the screen closes. */
    @Override
    public void m_7861_() {
        super.m_7861_();
        // The orders page's state is reached statically, so it is reset here or the next screen
        // would start from it.
        TradePostOrdersPage.reset();
    }

    long balance() {
        return v().balance();
    }

    /** The market tax in percent, 0 when free. */
    int taxPercent() {
        return v().taxPercent();
    }

    /** How many days a lot stays listed. */
    int days() {
        return v().days();
    }

    /** The most stacks one lot may hold. */
    int maxStacks() {
        return v().maxStacks();
    }

    /** {@link #over} for mouse coordinates, taken relative to the panel. */
    boolean hover(int mx, int my, int x, int y, int w, int h) {
        return over(mx - f_97735_, my - f_97736_, x, y, w, h);
    }

    /** Rebuilds the widgets; used by the orders page. */
    void rebuild() {
        m_232761_();
    }

    /** The search row shows on the Market page while no lot card is open and the orders page shows its cards. */
    private boolean searchRow() {
        return f_97732_.page == TradePostBlock.Tab.MARKET && openLot == null && (!wanted || orders.cards());
    }

    /** The full stacks of the open lot, or word that it is gone. */
    public static void receiveLot(TradePostLotPacket lot) {
        // The id check drops a late reply for a lot the player has already backed out of or
        // swapped for another.
        if (Minecraft.m_91087_().f_91080_ instanceof TradePostScreen s && lot.id().equals(s.openLot)) {
            if (lot.found()) s.detail = lot.items();
            else {
                s.openLot(null);
                s.message = Component.m_237115_("message.bsp_core.market.gone").getString();
            }
        }
    }

    /** Server "now" for rendering lot times and countdowns. */
    long serverNow() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Asks the server for a page of lots or orders, with the current search and sort. */
    void askView(final int page) {
        // The sort and the page travel packed into one number, sort + 3 × page, so the receiver
        // can split them back as amount % 3 and amount / 3. Sort 2 on the fourth page (index 3)
        // sends 2 + 3 × 3 = 11. ORDER_SORTS has as many entries as SORTS, so the packing holds for
        // the wanted list too. A negative page is sent as page 0.
        send(TradePostActionPacket.Action.VIEW, this.searchText, this.sort + (long) SORTS.length * Math.max(0, page), this.wanted);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // openLottery starts with page(MARKET), which also drops the console.
        if (admin != null && !operator()) openLottery(); // operator rights lost: back to the player page
        else if (admin != null) admin.tick();
        else if (lottery != null) {
            if (lottery.operator() != operator()) openLottery(); // operator rights changed: rebuild the player page
            lottery.tick();
        }
        // A searchAt of 0 means nothing is pending. Each keystroke pushes the moment 250 ms later,
        // and it is cleared before asking so one pause sends exactly one request.
        if (searchAt > 0L && System.currentTimeMillis() >= searchAt) {
            searchAt = 0L;
            askView(0);
        }
    }

    private TradePostMenu.View v() {
        return f_97732_.view;
    }

    // --- networking ------------------------------------------------------------------

    static void send(final TradePostActionPacket.Action action, final String target, final long amount, final boolean accepted) {
        BSPNetwork.CHANNEL.sendToServer(new TradePostActionPacket(action, target, amount, accepted));
    }

    // --- layout and widgets ------------------------------------------------------------

    @Override
    protected void m_7856_() {
        // The height is set before super so the panel is positioned for this page's height.
        // Switching to or from Sell changes it, which is why every rebuild sets it again.
        this.f_97727_ = (f_97732_.page == TradePostBlock.Tab.SELL) ? 308 : 216;
        super.m_7856_();
        // Both fields are cleared on every rebuild, so key and render code never reach a box from
        // an earlier layout. The lottery pages get no fields at all.
        this.search = null;
        this.price = null;
        if (admin != null || lottery != null) return;
        if (searchRow()) {
            // 192 − 92 − 46 − 8 = 46 px wide with the band, and 126 px when portable. Either way
            // it sits 3 px inside the background drawMarket paints from SEARCH_X to CX + cw −
            // SORT_W − 2.
            this.search = new EditBox(this.f_96547_, this.f_97735_ + SEARCH_X + 3, this.f_97736_ + 33, this.cw - 92 - SORT_W - 8, 10, Component.m_237115_("gui.bsp_core.trade_post.search"));
            this.search.m_94182_(false);
            this.search.m_94202_(PHOS);
            this.search.m_94199_(40);
            this.search.m_94144_(this.searchText);
            this.search.m_94151_(s -> {
                this.searchText = s;
                // A new search starts at the top.
                this.scroll = 0;
                // Ask the server once typing pauses for 250 ms.
                this.searchAt = System.currentTimeMillis() + 250L;
            });
            this.m_142416_(this.search);
        }
        if (f_97732_.page == TradePostBlock.Tab.MARKET && wanted) {
            // The orders page's own fields.
            orders.widgets(f_97735_, f_97736_).forEach(this::m_142416_);
        }
        if (f_97732_.page == TradePostBlock.Tab.SELL) {
            // Price field, digits only.
            this.price = new EditBox(this.f_96547_, this.f_97735_ + 81, this.f_97736_ + 70, 120, 10, Component.m_237115_("gui.bsp_core.trade_post.price"));
            this.price.m_94182_(false);
            this.price.m_94202_(PHOS);
            this.price.m_94199_(13);
            // The pattern accepts the empty string, so the field can be cleared.
            this.price.m_94153_(s -> s.matches("\\d*"));
            this.price.m_94144_(this.priceText);
            this.price.m_94151_(s -> this.priceText = s);
            this.m_142416_(this.price);
        }
    }

    private void page(final TradePostBlock.Tab tab) {
        this.admin = null;
        this.lottery = null;
        this.f_97732_.page = tab;
        this.openLot = null;
        this.openView = null;
        this.detail = null;
        this.scroll = 0;
        this.orders.closePages();
        m_232761_();
    }

    private void openLot(@Nullable final String id) {
        this.openLot = id;
        // The view is looked up in the current list and kept, so it stays through later views that
        // no longer hold the lot. When the lot is not found, no card is drawn.
        this.openView = id == null ? null : lot(id);
        // Cleared so the previous lot's stacks never show while this one's are fetched.
        this.detail = null;
        // Fetch the full stacks of the opened lot.
        if (id != null) send(TradePostActionPacket.Action.DETAIL, id, 0, false);
        m_232761_();
    }

    @Override
    public int panelWidth() {
        return f_97726_;
    }

    @Override
    public int panelHeight() {
        return f_97727_;
    }

    @Nullable
    private TradePostMenu.LotView lot(final String id) {
        // Returns null when the lot is not in this view's list.
        return v().lots().stream().filter(l -> l.id().equals(id)).findFirst().orElse(null);
    }

    private boolean mine(final TradePostMenu.LotView l) {
        // Without a player, no lot counts as one's own.
        return f_96541_ != null && f_96541_.f_91074_ != null && l.seller().equals(f_96541_.f_91074_.m_20148_());
    }

    /** The market tax on a price, rounded up — shared by the lot card and the Sell page's cost note. */
    long tax(final long p) {
        final int pct = v().taxPercent();
        // The percentage is rounded up: a price of 150 at 5% gives (750 + 99) / 100 = 8 rather
        // than 7.5. A zero rate, or a price of zero or less, pays no tax. The Sell field's
        // 13-digit cap keeps p × pct far inside a long for any rate up to 100.
        return pct > 0 && p > 0 ? Math.max(1, (p * pct + 99) / 100) : 0L;
    }

    // --- formatting ----------------------------------------------------------------

    static String ago(final long ms) {
        // Whole minutes, rounded down: 59 minutes shows "59 m", 60 shows "1 h", and 1440 shows "1
        // d". Negative spans show as "0 m".
        final long m = Math.max(0, ms) / 60000;
        return m < 60 ? m + " m" : m < 1440 ? (m / 60) + " h" : (m / 1440) + " d";
    }

    static String left(final long ms) {
        // Days and leftover hours, with minutes dropped: 1500 minutes is "1 d 1 h". An end already
        // past shows "0 d 0 h".
        final long m = Math.max(0, ms) / 60000;
        return (m / 1440) + " d " + (m / 60) % 24 + " h";
    }

    private static String title(final TradePostMenu.LotView l) {
        if (l.items().isEmpty()) return "?";
        final ItemStack first = l.items().get(0);
        return (first.m_41613_() > 1 ? first.m_41613_() + " " : "") + first.m_41786_().getString() + (l.items().size() > 1 ? " +" + (l.items().size() - 1) : "");
    }

    private long priceValue() {
        // With digits only and at most 13 of them the text fits a long. An empty field, and the
        // fallback, both count as 0, which keeps List disabled.
        try {
            return this.priceText.isEmpty() ? 0L : Long.parseLong(this.priceText);
        } catch (final NumberFormatException e) {
            return 0L;
        }
    }

    /** Whether the sell grid holds nothing to list. */
    private boolean lotSlotsEmpty() {
        for (int i = 0; i < 9; i++) {
            // Only slots 0 to 8, the 3×3 lot grid, are checked.
            if (!this.f_97732_.lotSlots().m_8020_(i).m_41619_()) return false;
        }
        return true;
    }

    // --- input ---------------------------------------------------------------------

    /** Point-in-rect. */
    static boolean over(final double mx, final double my, final int x, final int y, final int w, final int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean m_6375_(final double mx, final double my, final int button) {
        final double x = mx - this.f_97735_;
        final double y = my - this.f_97736_;

        // An incoming request floats over everything and is answered before anything else.
        if (!this.f_97732_.portable() && !v().toMe().isEmpty()) {
            final TradePostMenu.RequestView r = v().toMe().get(0);
            if (over(x, y, 85, 113, 60, 16) || over(x, y, 155, 113, 60, 16)) {
                // The accepted flag is true only for the Accept rectangle.
                send(TradePostActionPacket.Action.ANSWER, r.from().toString(), 0L, over(x, y, 85, 113, 60, 16));
                return true;
            }
            // While a request waits, any other click inside the screen area is swallowed. Clicks
            // below it, such as on the Sell page's inventory, still reach the slots.
            if (over(x, y, SX, SY, SW, SH)) return true; // the request is modal
        }
        // An open card on the admin console takes every click, ahead of the close button and the
        // tabs.
        if (admin != null && admin.cardOpen()) {
            admin.click(x, y);
            return true;
        }

        // The close button.
        if (over(x, y, 276, 12, 11, 11)) {
            m_7379_();
            return true;
        }

        // The tabs switch page.
        int tx = CX;
        // This walk must match the one in the drawing code, with the same tab order, tabWidth and
        // 2 px gap, or clicks land on the wrong tab.
        for (final TradePostBlock.Tab tab : new TradePostBlock.Tab[]{TradePostBlock.Tab.MARKET, TradePostBlock.Tab.SELL, TradePostBlock.Tab.COLLECT}) {
            final int w = tabWidth(tab);
            if (over(x, y, tx, 13, w, 13)) {
                page(tab);
                return true;
            }
            tx += w + 2;
        }
        // The lottery tab sits at the x where the walk over the other tabs ended.
        if (over(x, y, tx, 13, lotteryTabWidth(), 13)) {
            // The lottery tab takes the click even when the lottery is already open.
            if (lottery == null || admin != null) openLottery(); // already up unless the admin console was showing
            return true;
        }

        // The admin console gets the click first; only what it declines falls through to the
        // slots.
        if (admin != null) return admin.click(x, y) || super.m_6375_(mx, my, button);
        if (lottery != null) {
            if (lottery.click(x, y) || (!f_97732_.portable() && clickBand(x, y))) return true; // the page, then the band beside it
            return super.m_6375_(mx, my, button);
        }
        // The band is tried before the page.
        if (!this.f_97732_.portable() && clickBand(x, y)) return true;
        if (clickPage(x, y)) return true;
        return super.m_6375_(mx, my, button);
    }

    /** The trader band: picking a trader and asking them to trade, or taking the ask back. */
    private boolean clickBand(final double x, final double y) {
        final List<TradePostMenu.TraderView> traders = v().traders();
        // At most ROWS × 2 + 1 = 7 rows fit, 21 px apart from y 26. The last one ends at 172,
        // above the pending-ask line at 175 and the button at 186. Traders past the seventh get no
        // row.
        for (int i = 0; i < Math.min(ROWS * 2 + 1, traders.size()); i++) {
            if (over(x, y, BX + 2, 26 + i * 21, BW - 4, 20)) {
                this.selected = traders.get(i).id();
                return true;
            }
        }
        // The button takes the click even when it sends nothing, as with no trader picked or a
        // busy one.
        if (over(x, y, BX + 4, 186, BW - 8, 16)) {
            if (!v().requestTo().isEmpty()) send(TradePostActionPacket.Action.WITHDRAW, "", 0L, false);
            else if (selectedTrader() != null && !selectedTrader().busy())
                send(TradePostActionPacket.Action.ASK, this.selected.toString(), 0L, false);
            return true;
        }
        return false;
    }

    @Nullable
    private TradePostMenu.TraderView selectedTrader() {
        if (this.selected == null) return null;
        // The trader is looked up by id in the current list, so one who has left it reads as not
        // selected and no ask is sent.
        return v().traders().stream().filter(t -> t.id().equals(this.selected)).findFirst().orElse(null);
    }

    private boolean clickPage(final double x, final double y) {
        switch (this.f_97732_.page) {
            case SELL -> {
                // These are the same conditions as the List key's enabled state, so a dimmed key
                // never sends.
                if (over(x, y, CX, KEY_Y, 70, 16) && !lotSlotsEmpty() && priceValue() > 0) {
                    send(TradePostActionPacket.Action.LIST, "", priceValue(), false);
                    return true;
                }
            }
            case COLLECT -> {
                // Likewise, Collect sends only when the box holds something, matching its key.
                if (over(x, y, CX, KEY_Y, 80, 16) && !v().collect().isEmpty()) {
                    send(TradePostActionPacket.Action.COLLECT, "", 0L, false);
                    return true;
                }
            }
            default -> {
                // The orders page takes every click while it shows one of its own pages.
                if (wanted && !orders.cards()) return orders.click(x, y);
                // The For Sale / Wanted switch.
                if ((openLot == null && over(x, y, CX, 31, SWITCH_W, 13)) || (openLot == null && over(x, y, CX + 46, 31, SWITCH_W, 13))) {
                    // The x alone tells the two keys apart: the first ends at CX + 44 and the
                    // second starts at CX + 46.
                    final boolean want = x >= CX + 46;
                    if (want != this.wanted) {
                        this.wanted = want;
                        this.scroll = 0; // the two lists must not share one scroll position
                        askView(0);      // fetch the other list
                        // The orders page's fields are added only while wanted is set, so the
                        // widgets are rebuilt.
                        m_232761_();
                    }
                    return true;
                }
                if (openLot != null) {
                    final TradePostMenu.LotView l = this.openView;
                    // This is Back, at the position drawLot draws it.
                    if (over(x, y, 90, KEY_Y, 44, 16)) {
                        openLot(null);
                        return true;
                    }
                    if (l != null && over(x, y, CX, KEY_Y, 72, 16)) {
                        // Cancel one's own lot, buy anyone else's.
                        send(mine(l) ? TradePostActionPacket.Action.CANCEL : TradePostActionPacket.Action.BUY, l.id(), 0L, false);
                        return true;
                    }
                    return false;
                }
                // The sort button cycles the sorts and asks again from page one.
                if (over(x, y, CX + cw - SORT_W, 31, SORT_W, 13)) {
                    // One sort index serves both lists. ORDER_SORTS has as many entries as SORTS,
                    // so the index is valid in either.
                    this.sort = (this.sort + 1) % SORTS.length;
                    this.scroll = 0;
                    askView(0);
                    return true;
                }
                // Past the switch and the sort button, the wanted list handles its own clicks.
                if (this.wanted) return orders.click(x, y);
                // Pager: previous / next, only when the result runs to more than one page.
                if (v().pages() > 1 && over(x, y, CX + cw - 48, KEY_Y - 4, 12, 10) && v().page() > 0) {
                    askView(v().page() - 1);
                    return true;
                }
                if (v().pages() > 1 && over(x, y, CX + cw - 12, KEY_Y - 4, 12, 10) && v().page() < v().pages() - 1) {
                    askView(v().page() + 1);
                    return true;
                }
                final List<TradePostMenu.LotView> lots = v().lots();
                // Only cards on the visible rows are tested: indices from scroll × cols up to
                // (scroll + 3) × cols, with r counted from the top visible row.
                for (int i = this.scroll * this.cols; i < Math.min(lots.size(), (this.scroll + ROWS) * this.cols); i++) {
                    final int c = i % this.cols;
                    final int r = i / this.cols - this.scroll;
                    if (over(x, y, CX + c * (this.cardW + GAP), 46 + r * (CARD_H + GAP), this.cardW, CARD_H)) {
                        openLot(lots.get(i).id());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(final double mx, final double my, final double delta) {
        if (admin != null) return admin.scroll(mx - f_97735_, my - f_97736_, delta);
        if (lottery != null) return true; // the lottery page has nothing to scroll here
        if (this.f_97732_.page == TradePostBlock.Tab.MARKET && wanted) {
            return orders.scrolled(mx - f_97735_, my - f_97736_, delta);
        }
        if (this.f_97732_.page == TradePostBlock.Tab.MARKET && this.openLot == null) {
            final int rows = (v().lots().size() + this.cols - 1) / this.cols;
            // A positive delta moves one row up and a negative one moves one row down, clamped to
            // 0 … rows − 3. Ten lots in 3 columns make 4 rows, so the scroll stops at 1.
            this.scroll = Math.max(0, Math.min(Math.max(0, rows - ROWS), this.scroll - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(final int key, final int scan, final int mods) {
        if (admin != null && admin.keyPressed(key)) return true;
        // A focused field keeps every key but Escape, so typing never closes the screen.
        final net.minecraft.client.gui.components.EditBox focus = search != null && search.m_93696_() ? search
                : price != null && price.m_93696_() ? price
                : wanted ? orders.focused() : null;
        // 256 is GLFW's Escape key. It skips the field and reaches the screen, which closes it.
        if (focus != null && key != 256) {
            return focus.m_7933_(key, scan, mods) || focus.m_94204_();
        }
        return super.m_7933_(key, scan, mods);
    }

    // --- rendering ---------------------------------------------------------------------

    private int tabWidth(final TradePostBlock.Tab tab) {
        return this.f_96547_.m_92895_(tabLabel(tab)) + 6;
    }

    private int lotteryTabWidth() {
        return this.f_96547_.m_92895_(tr("tab.lottery")) + 6;
    }

    private void openLottery() {
        page(TradePostBlock.Tab.MARKET);
        lottery = new LotteryPlayerPage(this.f_96547_, CX, 32, cw, operator(), this::openAdmin);
        lottery.opened();
        m_232761_();
    }

    /** The operator's lottery console, replacing the player page. */
    private void openAdmin() {
        lottery = null;
        admin = new LotteryAdminPage(this.f_96547_, CX, 31);
        admin.opened();
        m_232761_();
    }

    private String tabLabel(final TradePostBlock.Tab tab) {
        // Locale.ROOT keeps the lower-cased tab name, and so the translation key, the same under
        // every locale.
        final String base = Component.m_237115_("gui.bsp_core.trade_post.tab." + tab.name().toLowerCase(Locale.ROOT)).getString();
        // Collect shows how many items wait.
        return tab == TradePostBlock.Tab.COLLECT && v().collectCount() > 0
                ? base + " " + (v().collectCount() > 99 ? "99+" : v().collectCount())
                : base;
    }

    /** A keycap button: filled when on, outlined otherwise, dimmed when disabled. */
    void key(final GuiGraphics g, final int x, final int y, final int w, final int h, final String label, final boolean on, final boolean enabled, final int mx, final int my) {
        // A disabled key never shows hover.
        final boolean hover = enabled && over(mx - this.f_97735_, my - this.f_97736_, x, y, w, h);
        if (on && enabled) {
            g.m_280509_(x, y, x + w, y + h, hover ? 0xFF7CF7B3 : PHOS);
            // The label is fitted to w − 6 and centred for 8 px text: a 16 px key puts it at y +
            // 4, a 13 px key at y + 2.
            CashMachine.fit(g, this.f_96547_, label, x + 3, y + (h - 8) / 2, w - 6, SCREEN);
        } else {
            final int edge = enabled ? hover ? PHOS : DIM : SCREEN_EDGE;
            g.m_280509_(x, y, x + w, y + 1, edge);
            g.m_280509_(x, y + h - 1, x + w, y + h, edge);
            g.m_280509_(x, y, x + 1, y + h, edge);
            g.m_280509_(x + w - 1, y, x + w, y + h, edge);
            CashMachine.fit(g, this.f_96547_, label, x + 3, y + (h - 8) / 2, w - 6, enabled ? PHOS : SCREEN_EDGE);
        }
    }

    /** A recessed 18×18 slot square. */
    static void slotBox(final GuiGraphics g, final int x, final int y) {
        g.m_280509_(x, y, x + 18, y + 18, SCREEN_EDGE);
        g.m_280509_(x + 1, y + 1, x + 17, y + 17, SEL);
    }

    static String tr(final String key, final Object... args) {
        return Component.m_237110_("gui.bsp_core.trade_post." + key, args).getString();
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mx, final int my, final float partial) {
        // Take in a new view: its message, a scroll reset on a page change, and the scroll
        // clamped to what the page holds.
        if (this.f_97732_.viewSerial != this.seenSerial) {
            // seenSerial starts at -1, so the first frame always takes in the view. After that
            // each view is taken in exactly once, so its message is not reapplied every frame.
            this.seenSerial = this.f_97732_.viewSerial;
            if (!v().message().isEmpty()) {
                this.message = Component.m_237110_(v().message(), v().args().toArray()).getString();
                // The orders page hears the same reply; a bought, cancelled or gone lot closes its card.
                orders.message(v().message());
                // Only these outcomes close the card; any other reply leaves it open with the
                // message shown.
                if (this.openLot != null && (v().message().endsWith(".bought") || v().message().endsWith(".cancelled") || v().message().endsWith(".gone")))
                    openLot(null);
            }
            if (v().page() != this.seenPage) {
                this.seenPage = v().page();
                this.scroll = 0;
            }
            // Keeps the grid from scrolling past its last row when the new list is shorter. Seven
            // lots in 3 columns make 3 rows, so the scroll drops to 0.
            this.scroll = Math.min(this.scroll, Math.max(0, (v().lots().size() + this.cols - 1) / this.cols - ROWS));
        }
        m_280273_(g); // dims the game behind the screen
        super.m_88315_(g, mx, my, partial);
        // Tooltips for the items this screen draws itself, else the slot tooltip.
        final ItemStack hovered = hoveredShown(mx - this.f_97735_, my - this.f_97736_);
        // Items this screen draws take precedence over the slot tooltip.
        if (!hovered.m_41619_()) g.m_280153_(this.f_96547_, hovered, mx, my);
        else m_280072_(g, mx, my);
    }

    @Override
    protected void m_7286_(final GuiGraphics g, final float partial, final int mx, final int my) {
        final int x = this.f_97735_, y = this.f_97736_;
        // Panel outline.
        g.m_280509_(x - 2, y - 2, x + this.f_97726_ + 2, y + this.f_97727_ + 2, BEZEL_DARK);
        g.m_280509_(x, y, x + this.f_97726_, y + this.f_97727_, BEZEL);
        g.m_280509_(x, y, x + this.f_97726_, y + 2, BEZEL_LIGHT);

        // The screen.
        g.m_280509_(x + SX - 1, y + SY - 1, x + SX + SW + 1, y + SY + SH + 1, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY, x + SX + SW, y + SY + SH, SCREEN);
        // The trader band, on a block only and not under the lottery console.
        if (!f_97732_.portable() && admin == null) {
            // The band runs from BX to the screen's right edge: 210 + 80 = 290 = SX + SW.
            g.m_280509_(x + BX, y + SY, x + SX + SW, y + SY + SH, BAND);
        }

        if (this.f_97732_.page == TradePostBlock.Tab.SELL) {
            // Lot slots 3x3.
            for (int i = 0; i < 9; i++) {
                // Each box is drawn one pixel up and left, so its 16 px inner square starts at (15
                // + 18 × column, 57 + 18 × row).
                slotBox(g, x + 15 - 1 + (i % 3) * 18, y + 28 + 29 - 1 + (i / 3) * 18);
            }
            // The player's inventory, with the hotbar set slightly apart.
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 9; c++) {
                    final int sx = x + 70 - 1 + c * 18;
                    // Three rows 18 px apart from 225, then the hotbar at 225 + 58, which leaves 4
                    // px below the third row.
                    final int sy = y + 225 - 1 + (r < 3 ? r * 18 : 58);
                    g.m_280509_(sx, sy, sx + 18, sy + 18, 0xFF373737);
                    // A dark edge shows on the top and left, a white edge on the bottom and right,
                    // and grey fills the middle, so the slot looks sunken.
                    g.m_280509_(sx + 1, sy + 1, sx + 18, sy + 18, 0xFFFFFFFF);
                    g.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF8B8B8B);
                }
            }
        }
    }

    @Override
    protected void m_280003_(final GuiGraphics g, final int mx, final int my) {
        // Tabs, the lottery tab and the close button.
        int tx = CX;
        for (final TradePostBlock.Tab tab : new TradePostBlock.Tab[]{TradePostBlock.Tab.MARKET, TradePostBlock.Tab.SELL, TradePostBlock.Tab.COLLECT}) {
            final int w = tabWidth(tab);
            key(g, tx, 13, w, 13, tabLabel(tab), admin == null && lottery == null && this.f_97732_.page == tab, true, mx, my);
            tx += w + 2;
        }
        key(g, tx, 13, lotteryTabWidth(), 13, tr("tab.lottery"), admin != null || lottery != null, true, mx, my);
        key(g, 276, 12, 11, 11, "x", false, true, mx, my);

        // The console takes the whole width, so no band is drawn, but the request card still goes
        // on top.
        if (admin != null) {
            // The operator's console across the full width, with any request card above it.
            g.m_280509_(CX, 28, 286, 29, SCREEN_EDGE);
            admin.draw(g, mx - f_97735_, my - f_97736_);
            if (!f_97732_.portable() && !v().toMe().isEmpty()) drawRequest(g, v().toMe().get(0), mx, my);
            return;
        }
        g.m_280509_(CX, 28, CX + cw, 29, SCREEN_EDGE); // thin rule under the tabs
        if (lottery != null) {
            // The lottery page replaces the tab pages; the message, the band and any request stay.
            lottery.draw(g, mx - f_97735_, my - f_97736_, f_97735_, f_97736_);
            if (!message.isEmpty()) CashMachine.fit(g, this.f_96547_, message, CX, KEY_Y + 18, cw, AMBER);
            if (!f_97732_.portable()) {
                drawBand(g, mx, my);
                if (!v().toMe().isEmpty()) drawRequest(g, v().toMe().get(0), mx, my);
            }
            return;
        }
        switch (this.f_97732_.page) {
            case SELL -> drawSell(g, mx, my);
            case COLLECT -> drawCollect(g, mx, my);
            default -> {
                if (wanted && !orders.cards()) orders.draw(g, mx, my);
                // An open lot replaces the card grid.
                else if (openLot != null && openView != null) drawLot(g, openView, mx, my);
                else drawMarket(g, mx, my);
            }
        }
        if (!message.isEmpty()) CashMachine.fit(g, this.f_96547_, message, CX, KEY_Y + 18, cw, AMBER);

        if (!f_97732_.portable()) drawBand(g, mx, my);
        // Caption above the inventory grid.
        if (this.f_97732_.page == TradePostBlock.Tab.SELL) g.m_280056_(this.f_96547_, tr("inventory"), CX + 55, 214, LABEL, false);

        // The request card is drawn last so it covers everything on the page.
        if (!f_97732_.portable() && !v().toMe().isEmpty()) drawRequest(g, v().toMe().get(0), mx, my);
    }

    private void drawMarket(final GuiGraphics g, final int mx, final int my) {
        // The For Sale / Wanted switch, sharing its row with the search box and the sort button.
        key(g, CX, 31, SWITCH_W, 13, tr("for_sale"), !this.wanted, true, mx, my);
        key(g, CX + SWITCH_W + 2, 31, SWITCH_W, 13, tr("wanted"), this.wanted, true, mx, my);
        // The search box's background.
        g.m_280509_(SEARCH_X, 31, CX + cw - SORT_W - 2, 44, SEL); // 13 tall
        if (this.searchText.isEmpty() && (search == null || !search.m_93696_()))
            CashMachine.fit(g, this.f_96547_, tr("search"), SEARCH_X + 3, 33, this.cw - 92 - SORT_W - 8, DIM); // a hint, not a value
        key(g, CX + cw - SORT_W, 31, SORT_W, 13, this.wanted ? tr("order_sort." + ORDER_SORTS[this.sort]) : tr("sort." + SORTS[this.sort]), false, true, mx, my); // not "on" — the sort is a choice, not a mode

        if (wanted) {
            orders.draw(g, mx, my);
            return;
        }
        final List<TradePostMenu.LotView> lots = v().lots();
        if (lots.isEmpty()) g.m_280056_(this.f_96547_, tr(this.searchText.isEmpty() ? "no_lots" : "no_match"), CX + 2, 50, DIM, false);
        for (int i = this.scroll * this.cols; i < Math.min(lots.size(), (this.scroll + ROWS) * this.cols); i++) {
            final TradePostMenu.LotView l = lots.get(i);
            final int c = i % this.cols, r = i / this.cols - this.scroll;
            final int x = CX + c * (this.cardW + GAP), y = 46 + r * (CARD_H + GAP);
            final boolean hover = over(mx - this.f_97735_, my - this.f_97736_, x, y, this.cardW, CARD_H);
            // Hover lights the edge and the card's fill.
            final int edge = hover ? PHOS : SCREEN_EDGE;
            g.m_280509_(x, y, x + this.cardW, y + CARD_H, hover ? SEL : SCREEN);
            g.m_280509_(x, y, x + this.cardW, y + 1, edge);
            g.m_280509_(x, y + CARD_H - 1, x + this.cardW, y + CARD_H, edge);
            g.m_280509_(x, y, x + 1, y + CARD_H, edge);
            g.m_280509_(x + this.cardW - 1, y, x + this.cardW, y + CARD_H, edge);
            // The first item, centred near the top of the card.
            if (!l.items().isEmpty()) {
                g.m_280480_(l.items().get(0), x + this.cardW / 2 - 8, y + 3);
                g.m_280370_(this.f_96547_, l.items().get(0), x + this.cardW / 2 - 8, y + 3);
            }
            // The player's own lots are tagged.
            if (mine(l)) tag(g, tr("yours"), x + 3, y + 3, AMBER, this.cardW / 2 - 11);
            // How many more stacks the lot holds.
            if (l.items().size() > 1) {
                final String more = "+" + (l.items().size() - 1);
                g.m_280056_(this.f_96547_, more, x + this.cardW - 3 - this.f_96547_.m_92895_(more), y + 3, DIM, false);
            }
            // The price, centred and fitted to the card.
            final String p = Bank.format(l.price());
            // The price is centred by its width capped at cardW − 4, so an over-long price starts
            // at x + 2 and is fitted.
            CashMachine.fit(g, this.f_96547_, p, x + (this.cardW - Math.min(this.f_96547_.m_92895_(p), this.cardW - 4)) / 2, y + 21, this.cardW - 4, mine(l) ? AMBER : PHOS);
            // The first item's name and how long ago the lot was listed.
            final String sub = (l.items().isEmpty() ? "" : l.items().get(0).m_41786_().getString()) + " \u00b7 " + ago(serverNow() - l.listedMs());
            small(g, sub, x + 3, y + 31, DIM, this.cardW - 6);
        }
        // The footer counts the lots, with a hint when the grid scrolls.
        final int rows = (lots.size() + this.cols - 1) / this.cols;
        final String foot = (this.searchText.isEmpty() ? tr("footer", v().totalLots(), v().myLots(), v().maxLots()) : tr("footer_match", v().matched(), v().totalLots(), v().myLots(), v().maxLots())) + (rows > ROWS ? "  " + tr("scroll") : "");
        int footW = this.cw;
        // Pager at the right end of the footer when there is more than one page.
        if (v().pages() > 1) {
            // The footer gives up 52 px to the pager.
            footW = this.cw - 52;
            key(g, CX + cw - 48, KEY_Y - 4, 12, 10, "<", false, v().page() > 0, mx, my);
            final String pg = (v().page() + 1) + "/" + v().pages();
            // The page label is centred on CX + cw − 24 using half its width at 0.75 scale.
            small(g, pg, CX + cw - 24 - (int) (this.f_96547_.m_92895_(pg) * 0.75F / 2.0F), KEY_Y - 1, DIM, 24);
            key(g, CX + cw - 12, KEY_Y - 4, 12, 10, ">", false, v().page() < v().pages() - 1, mx, my);
        }
        small(g, foot, CX, KEY_Y - 1, DIM, footW);
    }

    /** The open lot's stacks — the fetched full list once it arrives, the view's copy until then. */
    private java.util.List<ItemStack> lotItems(final TradePostMenu.LotView l) {
        return detail != null ? detail : l.items();
    }

    /** The lot shown full-screen — opened from the grid, bought or cancelled from here. */
    private void drawLot(final GuiGraphics g, final TradePostMenu.LotView l, final int mx, final int my) {
        CashMachine.fit(g, this.f_96547_, tr("lot_by", l.sellerName()).toUpperCase(Locale.ROOT), CX, 32, this.cw, PHOS);
        final long now = serverNow();
        // When it was listed and how long it has left.
        small(g, tr("lot_times", ago(now - l.listedMs()), left(l.endsMs() - now)), CX, 43, DIM, this.cw);

        // The items.
        final java.util.List<ItemStack> items = lotItems(l);
        for (int i = 0; i < 9; i++) {
            final int sx = CX + (i % 3) * 18, sy = 54 + (i / 3) * 18;
            slotBox(g, sx, sy);
            if (i < items.size()) {
                g.m_280480_(items.get(i), sx + 1, sy + 1);
                g.m_280370_(this.f_96547_, items.get(i), sx + 1, sy + 1);
            }
        }
        // The cost, right of the slot grid: price, tax, total and the balance.
        final int px = 76, pw = this.cw - 62;
        int y = 56;
        final long tax = tax(l.price());
        y = row(g, tr("price"), Bank.format(l.price()), px, y, pw, PHOS);
        y = row(g, tr("tax", v().taxPercent()), Bank.format(tax), px, y, pw, PHOS);
        g.m_280509_(px, y, px + pw, y + 1, SCREEN_EDGE);
        y = row(g, tr("you_pay"), Bank.format(l.price() + tax), px, y + 3, pw, AMBER);
        row(g, tr("balance"), Bank.format(v().balance()), px, y + 4, pw, DIM);
        // Everything in the lot, and that it is bought whole, under the items.
        final StringBuilder all = new StringBuilder();
        for (final ItemStack s : items)
            all.append(all.length() == 0 ? "" : ", ").append(s.m_41613_()).append(" ").append(s.m_41786_().getString());
        CashMachine.wrap(g, this.f_96547_, Component.m_237113_(all + ". " + tr("bought_whole")), CX, 112, this.cw, DIM);

        if (mine(l)) {
            key(g, CX, KEY_Y, 72, 16, tr("cancel_lot"), true, true, mx, my);
        } else {
            // Buy names the price plus tax, and is disabled when the balance can't cover it.
            final boolean can = v().balance() >= l.price() + tax;
            key(g, CX, KEY_Y, 72, 16, tr("buy", Bank.format(l.price() + tax)), true, can, mx, my);
        }
        key(g, 90, KEY_Y, 44, 16, tr("back"), false, true, mx, my);
    }

    /** A labelled cash row — left tag, right-aligned figure; returns the next row's y. */
    int row(final GuiGraphics g, final String left, final String right, final int x, final int y, final int w, final int colour) {
        CashMachine.fit(g, this.f_96547_, left, x, y, w - this.f_96547_.m_92895_(right) - 4, DIM);
        g.m_280056_(this.f_96547_, right, x + w - this.f_96547_.m_92895_(right), y, colour, false);
        return y + 11;
    }

    private void drawSell(final GuiGraphics g, final int mx, final int my) {
        CashMachine.fit(g, this.f_96547_, tr("list_title"), CX, 32, this.cw, PHOS);
        small(g, tr("list_limits", v().myLots(), v().maxLots(), v().days()), CX, 43, DIM, this.cw);

        // The price field, right of the lot slots.
        final int px = 78, pw = this.cw - 64;
        small(g, tr("price_in_pieces"), px, 58, DIM, pw);
        g.m_280509_(px, 67, px + pw, 81, SEL);           // 14 tall
        final int edge = price != null && price.m_93696_() ? PHOS : DIM;
        g.m_280509_(px, 67, px + pw, 68, edge);
        g.m_280509_(px, 80, px + pw, 81, edge);
        // The tax and the total for the typed price, or a prompt to set one.
        final long p = priceValue(), tax = tax(p);
        CashMachine.wrap(g, this.f_96547_, Component.m_237113_(p > 0 ? tr("tax_now", Bank.format(tax), Bank.format(p + tax)) : tr("set_price")), px, 85, pw, DIM);
        CashMachine.wrap(g, this.f_96547_, Component.m_237113_(tr("put_stacks", v().maxStacks())), CX, 116, this.cw, DIM);

        key(g, CX, KEY_Y, 70, 16, tr("list"), true, !lotSlotsEmpty() && p > 0, mx, my);
    }

    private void drawCollect(final GuiGraphics g, final int mx, final int my) {
        CashMachine.fit(g, this.f_96547_, tr("collect_title"), CX, 32, this.cw, PHOS);
        final List<ItemStack> box = v().collect();
        small(g, tr("collect_count", box.size()), CX, 43, DIM, this.cw);
        // The waiting items, 9 to a row, at most 45 shown.
        for (int i = 0; i < Math.min(box.size(), 45); i++) {
            final int sx = CX + (i % 9) * 18 + 6, sy = 54 + (i / 9) * 18;
            slotBox(g, sx, sy);
            g.m_280480_(box.get(i), sx + 1, sy + 1);
            g.m_280370_(this.f_96547_, box.get(i), sx + 1, sy + 1);
        }
        if (box.isEmpty()) CashMachine.wrap(g, this.f_96547_, Component.m_237113_(tr("collect_note")), CX, 60, this.cw, DIM);
        key(g, CX, KEY_Y, 80, 16, tr("collect_all"), true, !box.isEmpty(), mx, my);
    }

    private void drawBand(final GuiGraphics g, final int mx, final int my) {
        final List<TradePostMenu.TraderView> traders = v().traders();
        small(g, tr("traders", traders.size()), BX + 4, 15, DIM, BW - 20);
        if (traders.isEmpty()) CashMachine.wrap(g, this.f_96547_, Component.m_237113_(tr("nobody")), BX + 4, 30, BW - 8, DIM);

        for (int i = 0; i < Math.min(ROWS * 2 + 1, traders.size()); i++) {
            final TradePostMenu.TraderView t = traders.get(i);
            final int y = 26 + i * 21;
            final boolean sel = t.id().equals(this.selected);
            final boolean hover = over(mx - this.f_97735_, my - this.f_97736_, BX + 2, y, BW - 4, 20);
            // A selected or hovered row is highlighted.
            if (sel || hover) g.m_280509_(BX + 2, y, BX + BW - 2, y + 20, SEL);
            // A light beside the name: dark while the trader is busy.
            g.m_280509_(BX + 4, y + 4, BX + 7, y + 7, t.busy() ? SCREEN_EDGE : PHOS);
            CashMachine.fit(g, this.f_96547_, t.name(), BX + 10, y + 1, BW - 14, t.busy() ? DIM : PHOS);
            small(g, t.busy() ? tr("busy") : t.server(), BX + 10, y + 11, DIM, BW - 14);
        }

        // The ask button, or the pending ask and the button to take it back.
        final TradePostMenu.TraderView s = selectedTrader();
        if (!v().requestTo().isEmpty()) {
            small(g, tr("asked", v().requestTo(), v().requestSeconds()), BX + 4, 175, AMBER, BW - 8);
            key(g, BX + 4, 186, BW - 8, 16, tr("take_back"), false, true, mx, my);
        } else {
            key(g, BX + 4, 186, BW - 8, 16, s == null ? tr("pick") : tr("ask", s.name()), s != null, s != null && !s.busy(), mx, my);
        }
    }

    /** An incoming trade request, drawn as a modal card over the whole screen. */
    private void drawRequest(final GuiGraphics g, final TradePostMenu.RequestView r, final int mx, final int my) {
        // The push is matched by the pop at the end, so the raised z does not leak into later
        // drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F); // above the menu slots and their items
        // Veil over the screen.
        g.m_280509_(SX, SY, SX + SW, SY + SH, 0xA0000000);
        // The card is 150 × 66 at (75, 75) and reaches (225, 141), so the keys at y 113 lie inside
        // it.
        final int bx = SX + 65, by = SY + 65, bw = 150, bh = 66;
        // The card, framed in amber.
        g.m_280509_(bx, by, bx + bw, by + bh, AMBER);
        g.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, SCREEN);
        // Who asks, centred.
        final String head = tr("asks", r.name()).toUpperCase(Locale.ROOT);
        CashMachine.fit(g, this.f_96547_, head, bx + (bw - Math.min(this.f_96547_.m_92895_(head), bw - 8)) / 2, by + 8, bw - 8, AMBER);
        // Their server and the seconds left to answer.
        final String sub = tr("answer_in", r.server(), r.seconds());
        small(g, sub, bx + 6, by + 21, DIM, bw - 12);
        key(g, 85, 113, 60, 16, tr("accept"), true, true, mx, my);
        key(g, 155, 113, 60, 16, tr("decline"), false, true, mx, my);
        g.m_280168_().m_85849_();
    }

    /** A label at up to 0.75 scale, shrunk further so it fits {@code w}. */
    void tag(final GuiGraphics g, final String s, final int x, final int y, final int colour, final int w) {
        // The scale is never above 0.75. Math.max(1, …) keeps an empty label from dividing by
        // zero. A 40 px label given 20 px scales to 0.5.
        final float scale = Math.min(0.75F, (float) w / Math.max(1, this.f_96547_.m_92895_(s)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280056_(this.f_96547_, s, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** A line at 0.75 scale, cut off where it would pass {@code w}. */
    void small(final GuiGraphics g, final String s, final int x, final int y, final int colour, final int w) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(0.75F, 0.75F, 1.0F);
        // The cut is made at w / 0.75 unscaled pixels because the text is drawn at 0.75: a w of 24
        // allows 32 px of text.
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(s, (int) (w / 0.75F)), 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** The stack behind the cursor among the items drawn by this screen rather than by menu slots. */
    private ItemStack hoveredShown(final double x, final double y) {
        if (lottery != null || admin != null) return ItemStack.f_41583_; // the lottery pages draw no items of ours
        if (this.f_97732_.page == TradePostBlock.Tab.COLLECT) {
            final List<ItemStack> box = v().collect();
            for (int i = 0; i < Math.min(box.size(), 45); i++) {
                // This is the same grid as drawCollect: 9 to a row, 6 px in, at most 45.
                if (over(x, y, CX + (i % 9) * 18 + 6, 54 + (i / 9) * 18, 18, 18)) return box.get(i);
            }
            return ItemStack.f_41583_;
        }
        if (this.f_97732_.page == TradePostBlock.Tab.MARKET && wanted) return orders.hovered(x, y);
        if (this.f_97732_.page == TradePostBlock.Tab.MARKET && this.openLot != null && openView != null) {
            final java.util.List<ItemStack> items = lotItems(openView);
            for (int i = 0; i < items.size(); i++) {
                if (over(x, y, CX + (i % 3) * 18, 54 + (i / 3) * 18, 18, 18)) return items.get(i);
            }
            return ItemStack.f_41583_;
        }
        if (this.f_97732_.page != TradePostBlock.Tab.MARKET) return ItemStack.f_41583_;
        final List<TradePostMenu.LotView> lots = v().lots();
        for (int i = this.scroll * this.cols; i < Math.min(lots.size(), (this.scroll + ROWS) * this.cols); i++) {
            final int c = i % this.cols, r = i / this.cols - this.scroll;
            // The 16px icon sits centred near the card's top (y+3).
            final int cx = CX + c * (this.cardW + GAP) + this.cardW / 2 - 8, cy = 46 + r * (CARD_H + GAP) + 3;
            if (over(x, y, cx, cy, 16, 16) && !lots.get(i).items().isEmpty()) return lots.get(i).items().get(0);
        }
        return ItemStack.f_41583_;
    }
}
