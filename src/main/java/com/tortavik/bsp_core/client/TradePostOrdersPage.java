/*
 * Runs the orders page of the trade post screen: the last OrdersView from the server sits in
 * static fields with a serial counter, and each instance tracks which sub-page is showing (the
 * card grid, one open order, or a new-order draft). click, scrolled, draw and hovered all check
 * the same state in the same order: draft first, then an open order, otherwise the cards, where
 * card index 0 is the new-order card and index i shows order i - 1. Player actions leave through
 * TradePostScreen.send, while receive() and message() bring in server state. The draft's three
 * edit boxes exist only while placing, because widgets() returns none otherwise and mode changes
 * call screen.rebuild().
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.network.TradePostActionPacket;
import com.tortavik.bsp_core.trade.TradePostMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The <b>ORDERS</b> page of the trade post: cards for the open buy orders,
 * a page to fill or cancel one, and a page to place a new one. Any other
 * player carrying the goods can fill an order; its coin is held meanwhile.
 *
 * <p>The server's {@link TradePostMenu.OrdersView} supplies every number;
 * each new view bumps a serial that the page checks when it next draws.
 */
final class TradePostOrdersPage {

    /** The page's colours. */
    private static final int SCREEN = 0xFF061008;
    /**
     * Edge colour for cards the player cannot fill, the empty part of every fill bar and the
     * divider above the payout line.
     */
    private static final int SCREEN_EDGE = 0xFF0D3B22;
    private static final int SEL = 0xFF0F2D1C;
    private static final int PHOS = 0xFF58F29A;
    private static final int DIM = 0xFF3FB97A;
    private static final int AMBER = 0xFFF2B544;

    /**
     * Left inset shared by drawing and hit tests, so the rectangles in click(), hovered() and the
     * draw methods must stay equal when one moves.
     */
    private static final int CX = 14;
    private static final int CARD_H = 40;
    private static final int GAP = 3;
    /**
     * Visible card rows; scroll counts rows, so the visible card indices run from scroll * cols up
     * to (scroll + ROWS) * cols.
     */
    private static final int ROWS = 3;

    /**
     * Bottom key row; the footer text sits at KEY_Y - 1 and the page arrows at KEY_Y - 4.
     */
    private static final int KEY_Y = 178;

    /** The last view from the server. */
    private static TradePostMenu.OrdersView view = TradePostMenu.OrdersView.EMPTY;
    /**
     * Static, so every page instance sees the same count and compares it with its own seenSerial
     * to re-clamp once per new view.
     */
    private static int serial;

    /** An item eligible for a standing order, built once from the registry. */
    private record Choice(Item item, ItemStack plain, String name) {}

    /** The orderable items, built once from the registry. */
    private static List<Choice> choices;

    /**
     * Supplies the drawing helpers, balance, tax and limits used throughout; the layout sizes
     * below are fixed for the page's lifetime.
     */
    private final TradePostScreen screen;
    private final Font font;
    private final int cw;
    private final int cols;
    private final int cardW;
    /**
     * First visible card row, kept within 0..rows - ROWS by scrolled() and draw().
     */
    private int scroll;
    private int seenSerial;

    /** The order open for a tradesman, or {@code null} on the cards. */
    private TradePostMenu.OrderView open;

    /** Units to send to the open order; clamped to its gap on the screen. */
    private int send = 1;

    /** Whether the client is composing a new standing order. */
    private boolean placing;
    /**
     * Draft text lives in strings so it survives each rebuild of the edit boxes; widgets() seeds
     * new boxes from these and the responders write back.
     */
    private String findText = "";
    private String countText = "";
    private String eachText = "";
    /**
     * The item chosen in the search grid, or null; maxCount() and canPlace() depend on it.
     */
    private Choice picked;
    /**
     * Which row of search results is shown; reset to 0 whenever the find text changes.
     */
    private int resultScroll;

    /** The placement page's boxes, live only while it is on screen. */
    private EditBox find, count, each;

    TradePostOrdersPage(TradePostScreen screen, Font font, int cw, int cols, int cardW) {
        // Below the static serial's starting value of 0, so the first draw always runs the
        // clamping step.
        this.seenSerial = -1;
        this.screen = screen;
        this.font = font;
        this.cw = cw;
        this.cols = cols;
        this.cardW = cardW;
    }

    // ===== the server says =====

    /** Store a new view from the server. */
    static void receive(TradePostMenu.OrdersView next) {
        // Replaces the whole view; the serial bump makes each page re-clamp scroll and the send
        // count on its next draw.
        view = next;
        serial++;
    }

    /** Back to the empty view. */
    static void reset() {
        view = TradePostMenu.OrdersView.EMPTY;
    }

    TradePostMenu.OrdersView view() {
        return view;
    }

    /**
     * True only on the card grid, with neither an order open nor a draft in progress.
     */
    boolean cards() {
        return open == null && !placing;
    }

    /** Forget any open order or draft. */
    void closePages() {
        // Unlike back(), this clears state without asking the screen to rebuild, and it leaves the
        // draft's typed text in place.
        open = null;
        placing = false;
        picked = null;
    }

    /** Close an opened order or a draft, back to the cards. */
    void back() {
        open = null;
        placing = false;
        picked = null;
        // Rebuild after clearing so widgets() sees placing is false and drops the edit boxes.
        screen.rebuild();
    }

    // ===== actions =====

    private static void send(TradePostActionPacket.Action action, String text, long amount) {
        // Every action from this page goes through this one call with the same trailing flag.
        TradePostScreen.send(action, text, amount, true);
    }

    // ===== layout =====

    /** Build the placement page's three boxes at this panel's origin, or none when not placing. */
    List<EditBox> widgets(int left, int top) {
        // Nulling all three first keeps focused() and step() from touching boxes left over from an
        // earlier draft.
        each = count = find = null;
        if (!placing) {
            return List.of();
        }
        // A new query changes the result list, so the result scroll goes back to its first row.
        find = box(left + CX + 3, top + 44, cw - 6, 40, findText, text -> {
            findText = text;
            resultScroll = 0;
        });
        count = box(left + CX + 67, top + 94, 34, 6, countText, text -> countText = text);
        // The predicate accepts only digit strings, including the empty one, so the field can be
        // cleared; num() reads empty as 0.
        count.m_94153_(text -> text.matches("\\d*"));
        each = box(left + CX + 67, top + 108, 70, 13, eachText, text -> eachText = text);
        each.m_94153_(text -> text.matches("\\d*"));
        return List.of(find, count, each);
    }

    private EditBox box(int x, int y, int width, int max, String value, Consumer<String> responder) {
        // Boxes are 10 high, matching the underline that field() draws at y + 10.
        EditBox box = new EditBox(font, x, y, width, 10, Component.m_237119_());
        box.m_94182_(false);
        box.m_94202_(PHOS);
        box.m_94199_(max);
        box.m_94144_(value);
        box.m_94151_(responder);
        return box;
    }

    /** The placement box holding the focus, if any. */
    @Nullable
    EditBox focused() {
        // Checked in the order find, count, each; the first focused box wins.
        for (EditBox box : new EditBox[]{find, count, each}) {
            if (box != null && box.m_93696_()) {
                return box;
            }
        }
        return null;
    }

    private boolean mine(TradePostMenu.OrderView o) {
        // With no local player, no order counts as the player's own; otherwise the order's buyer
        // is compared with the id read from the player.
        return Minecraft.m_91087_().f_91074_ != null
                && o.buyer().equals(Minecraft.m_91087_().f_91074_.m_20148_());
    }

    @Nullable
    private TradePostMenu.OrderView byId(String id) {
        // Searches only the orders in the current view's page, so an order on another page or
        // already removed gives null.
        return view.orders().stream().filter(order -> order.id().equals(id))
                .findFirst().orElse(null);
    }

    /** The open order, re-read from the view so its bar is live. */
    @Nullable
    private TradePostMenu.OrderView current() {
        if (open == null) {
            return null;
        }
        TradePostMenu.OrderView now = byId(open.id());
        return now != null ? now : open; // once gone from the view, keep showing the last copy
    }

    // ===== the draft's field search =====

    /** Built once: every item an order can name, labelled, sorted for search. */
    private static List<Choice> choices() {
        // Built lazily on first use and never rebuilt; names are lowercased with Locale.ROOT so
        // matching ignores case the same way in every locale.
        if (choices == null) {
            List<Choice> list = new ArrayList<>();
            for (Item item : ForgeRegistries.ITEMS) {
                if (BuyOrders.orderable(item)) {
                    ItemStack plain = BuyOrders.plain(item);
                    list.add(new Choice(item, plain,
                            plain.m_41786_().getString().toLowerCase(Locale.ROOT)));
                }
            }
            // Alphabetical by lowercased name; results() relies on this order surviving its later
            // sort.
            list.sort(java.util.Comparator.comparing(Choice::name));
            choices = list;
        }
        return choices;
    }

    private List<Choice> results() {
        // A blank query gives no results, so the grid stays empty until something is typed.
        String query = findText.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return List.of();
        }
        List<Choice> all = new ArrayList<>();
        for (Choice choice : choices()) {
            if (choice.name().contains(query)) {
                all.add(choice);
            }
        }
        // List.sort is stable, so prefix matches come first and each group stays alphabetical: for
        // "iron", "iron ingot" comes before "raw iron".
        all.sort(java.util.Comparator.comparingInt(
                choice -> choice.name().startsWith(query) ? 0 : 1));
        return all;
    }

    private int perRow() {
        // Result slots are 18 wide on a 19 px pitch, so (cw + 1) / 19 fits the last slot without
        // its trailing gap: cw = 170 gives 171 / 19 = 9 slots. The floor of 1 keeps at least one
        // slot on a narrow panel.
        return Math.max(1, (cw + 1) / 19);
    }

    // ===== draft numbers =====

    private static long num(String text) {
        try {
            // The box filter allows digits only, but a number too large for a long still throws
            // here, and that is read as 0 just like an empty field.
            return text.isEmpty() ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The most that can be ordered: the screen's stack limit in full stacks of the item. */
    private int maxCount() {
        // Example: 4 stacks of an item that stacks to 64 gives 256; the floor of 1 keeps an item
        // with stack size 0 from making the limit 0.
        return picked == null ? 0 : screen.maxStacks() * Math.max(1, picked.plain().m_41741_());
    }

    /** The coin to hold, or zero when a field is empty or the product overflows. */
    private long total() {
        long n = num(countText);
        long e = num(eachText);
        // e <= Long.MAX_VALUE / n guarantees n * e fits in a long; && short-circuits, so the
        // division only runs once n > 0. Example: 64 at 5 each holds 320.
        return n > 0 && e > 0 && e <= Long.MAX_VALUE / Math.max(1, n) ? n * e : 0;
    }

    /** Everything in place — so the PLACE ORDER button lights. */
    private boolean canPlace() {
        long n = num(countText);
        // The Place Order key lights only when an item is picked, the count is 1..maxCount(), the
        // price is at least 1, the hold fits the balance and the player is below the order limit.
        return picked != null
                && n >= 1 && n <= maxCount()
                && num(eachText) >= 1
                && total() > 0 && total() <= screen.balance()
                && view.mine() < view.maxOrders();
    }

    // ===== input =====

    boolean click(double mx, double my) {
        // Same priority as draw(): the draft, then an open order, then the cards.
        if (placing) {
            return clickPlacing(mx, my);
        }
        TradePostMenu.OrderView o = current();
        if (o != null) {
            return clickOrder(o, mx, my);
        }

        // Further orders show as further pages; the arrows sit at the card
        // footer's right, the line beside them fitted to what is left.
        if (view.pages() > 1 && TradePostScreen.over(mx, my, CX + cw - 48, KEY_Y - 4, 12, 10)
                && view.page() > 0) {
            // The page number changes only when a new view arrives; askView is handed the wanted
            // page index.
            screen.askView(view.page() - 1);
            return true;
        }
        if (view.pages() > 1 && TradePostScreen.over(mx, my, CX + cw - 12, KEY_Y - 4, 12, 10)
                && view.page() < view.pages() - 1) {
            screen.askView(view.page() + 1);
            return true;
        }

        // One more than the order count, for the new-order card at index 0.
        int n = view.orders().size() + 1;
        // Only visible cards are tested: cols = 2 and scroll = 1 gives indices 2 through 7.
        for (int i = scroll * cols; i < Math.min(n, (scroll + ROWS) * cols); i++) {
            int x = CX + (i % cols) * (cardW + GAP);
            // Cards start 46 px down; each row offset is taken relative to the first visible row.
            int y = 46 + (i / cols - scroll) * (CARD_H + GAP);
            if (TradePostScreen.over(mx, my, x, y, cardW, CARD_H)) {
                if (i == 0) {
                    // A fresh draft clears the earlier text, and the rebuild below creates the
                    // boxes from these empty strings.
                    placing = true;
                    picked = null;
                    findText = countText = eachText = "";
                    resultScroll = 0;
                } else {
                    open = view.orders().get(i - 1);
                    // The first send count is what can go: 10 to go with 3 carried gives 3; with
                    // none carried it is still 1, but the fill key stays inert.
                    send = Math.max(1, Math.min(open.toGo(), open.carried()));
                }
                screen.rebuild();
                return true;
            }
        }
        return false;
    }

    private boolean clickOrder(TradePostMenu.OrderView o, double mx, double my) {
        // Back is tested first, so it works for the buyer and for a tradesman alike.
        if (TradePostScreen.over(mx, my, 90, KEY_Y, 44, 16)) {
            back();
            return true;
        }
        // The buyer's own order offers only the cancel key; every other click on it is ignored.
        if (mine(o)) {
            if (TradePostScreen.over(mx, my, CX, KEY_Y, 72, 16)) {
                send(TradePostActionPacket.Action.UNORDER, o.id(), 0);
                return true;
            }
            return false;
        }
        // Floored at 1, so the send count always stays within 1..most, even when nothing is
        // carried.
        int most = Math.max(1, Math.min(o.toGo(), o.carried()));
        if (TradePostScreen.over(mx, my, 44, 91, 12, 11)) {
            // When Screen.m_96638_() returns true, the step is the item's stack size instead of 1;
            // the result never drops below 1.
            send = Math.max(1, send - (Screen.m_96638_() ? Math.max(1, o.item().m_41741_()) : 1));
            return true;
        }
        if (TradePostScreen.over(mx, my, 90, 91, 12, 11)) {
            send = Math.min(most, send + (Screen.m_96638_() ? Math.max(1, o.item().m_41741_()) : 1));
            return true;
        }
        if (TradePostScreen.over(mx, my, 106, 91, 26, 11)) {
            send = most;
            return true;
        }
        if (TradePostScreen.over(mx, my, CX, KEY_Y, 72, 16) && o.carried() > 0) {
            // Clamped again because the carried count may have fallen since send was set.
            send(TradePostActionPacket.Action.FILL, o.id(), Math.min(send, most));
            return true;
        }
        return false;
    }

    private boolean clickPlacing(double mx, double my) {
        if (TradePostScreen.over(mx, my, 90, KEY_Y, 44, 16)) {
            back();
            return true;
        }

        // Recomputed from the same query and resultScroll that drawPlacing() used, so the hit
        // slots match the drawn ones.
        List<Choice> found = results();
        int per = perRow();
        for (int i = 0; i < per && resultScroll * per + i < found.size(); i++) {
            if (TradePostScreen.over(mx, my, CX + i * 19, 58, 18, 18)) {
                picked = found.get(resultScroll * per + i);
                if (countText.isEmpty()) { // seed the count with one stack
                    // Example: with a stack size of 64 and a maxCount of 256 the count is seeded
                    // as 64; a smaller maxCount wins.
                    countText = String.valueOf(
                            Math.min(maxCount(), Math.max(1, picked.plain().m_41741_())));
                    if (count != null) {
                        // The live box is updated too, otherwise it would keep showing its old
                        // empty text.
                        count.m_94144_(countText);
                    }
                }
                return true;
            }
        }
        // These rectangles match the minus and plus keys that drawPlacing() draws at y 93 and y
        // 107.
        if (TradePostScreen.over(mx, my, 66, 93, 12, 11)) {
            step(count, -1);
            return true;
        }
        if (TradePostScreen.over(mx, my, 118, 93, 12, 11)) {
            step(count, 1);
            return true;
        }
        if (TradePostScreen.over(mx, my, 66, 107, 12, 11)) {
            step(each, -1);
            return true;
        }
        if (TradePostScreen.over(mx, my, 154, 107, 12, 11)) {
            step(each, 1);
            return true;
        }
        if (TradePostScreen.over(mx, my, CX, KEY_Y, 72, 16) && canPlace()) {
            // The text is the item's registry key, a space and the count, with the price per unit
            // as the amount, for example "minecraft:wheat 64" with 5.
            send(TradePostActionPacket.Action.ORDER,
                    ForgeRegistries.ITEMS.getKey(picked.item()) + " " + num(countText),
                    num(eachText));
            return true;
        }
        return false;
    }

    /**
     * Null when not placing, since widgets() built no boxes then.
     */
    private void step(@Nullable EditBox box, int sign) {
        if (box == null) {
            return;
        }
        boolean isCount = box == count;
        // With the modifier, the count steps by a full stack once an item is picked and the price
        // steps by 10; otherwise each steps by 1.
        long amount = Screen.m_96638_()
                ? (isCount && picked != null ? Math.max(1, picked.plain().m_41741_()) : 10)
                : 1;
        // Floored at 1: a count of 1 minus one step stays 1.
        long value = Math.max(1, num(box.m_94155_()) + sign * amount);
        if (isCount && picked != null) {
            // Only the count is capped, and only once an item is picked; the price has no upper
            // bound here.
            value = Math.min(value, maxCount());
        }
        box.m_94144_(String.valueOf(value));
    }

    boolean scrolled(double mx, double my, double delta) {
        if (placing) {
            // Ceiling division gives the result rows: 25 results at 9 per row make 3 rows.
            int rows = (results().size() + perRow() - 1) / perRow();
            // Positive delta scrolls back a row; the value stays in 0..rows - 1, so 3 rows allow 0
            // to 2.
            resultScroll = Math.max(0, Math.min(Math.max(0, rows - 1),
                    resultScroll - (int) Math.signum(delta)));
            return true;
        }
        if (open != null) {
            return true; // the open order has no scroll; swallow so the cards don't move
        }
        // Rows include the new-order card: 7 orders in 2 columns make 8 cards and 4 rows, so
        // scroll can reach at most 1.
        int rows = (view.orders().size() + 1 + cols - 1) / cols;
        scroll = Math.max(0, Math.min(Math.max(0, rows - ROWS), scroll - (int) Math.signum(delta)));
        return true;
    }

    /** Back to the cards on a server message that ends the draft or the open order. */
    void message(String key) {
        // && binds tighter than ||: "placed" ends a draft, "cancelled" or "gone" ends an open
        // order, and any other key changes nothing.
        if (placing && key.endsWith(".order.placed")
                || open != null && (key.endsWith(".order.cancelled") || key.endsWith(".order.gone"))) {
            back();
        }
    }

    // ===== drawing =====

    void draw(GuiGraphics g, int mx, int my) {
        // Runs once per new view for each page instance.
        if (serial != seenSerial) {
            seenSerial = serial;
            // A shorter order list would otherwise leave the grid scrolled past its last row.
            scroll = Math.min(scroll, Math.max(0,
                    (view.orders().size() + 1 + cols - 1) / cols - ROWS));
            TradePostMenu.OrderView o = current();
            if (o != null) {
                // Example: send 10 with 4 to go and 6 carried becomes 4.
                send = Math.max(1, Math.min(send, Math.max(1, Math.min(o.toGo(), o.carried()))));
            }
        }
        if (placing) {
            drawPlacing(g, mx, my);
        } else if (current() != null) {
            drawOrder(g, current(), mx, my);
        } else {
            drawCards(g, mx, my);
        }
    }

    private void drawCards(GuiGraphics g, int mx, int my) {
        int n = view.orders().size() + 1;
        for (int i = scroll * cols; i < Math.min(n, (scroll + ROWS) * cols); i++) {
            int col = i % cols;
            int x = CX + col * (cardW + GAP);
            int y = 46 + (i / cols - scroll) * (CARD_H + GAP);
            boolean hover = screen.hover(mx, my, x, y, cardW, CARD_H);
            g.m_280509_(x, y, x + cardW, y + CARD_H, hover ? SEL : SCREEN);
            if (i == 0) {
                // Card 0 is always the new-order card and is drawn only while scroll is 0.
                outline(g, x, y, cardW, CARD_H, AMBER);
                String plus = "+";
                g.m_280056_(font, plus, x + (cardW - font.m_92895_(plus)) / 2, y + 9, AMBER, false);
                String label = TradePostScreen.tr("new_order");
                CashMachine.fit(g, font, label,
                        x + (cardW - Math.min(font.m_92895_(label), cardW - 4)) / 2, y + 23,
                        cardW - 4, AMBER);
                continue;
            }
            TradePostMenu.OrderView o = view.orders().get(i - 1);
            boolean mine = mine(o);
            // The card is highlighted when it is someone else's order and the player carries some
            // of the item.
            boolean can = !mine && o.carried() > 0;
            outline(g, x, y, cardW, CARD_H, hover || can ? PHOS : SCREEN_EDGE);
            g.m_280480_(o.item(), x + 3, y + 3);
            int tx = x + 18 + 4;
            // Text width runs from past the 18 px icon to the card's edge.
            int tw = cardW - (18 + 4 + GAP);
            if (mine) {
                screen.tag(g, TradePostScreen.tr("yours"), tx, y + 4, AMBER, tw);
            } else {
                screen.small(g, o.buyerName(), tx, y + 4, DIM, tw);
                if (can) {
                    screen.tag(g, TradePostScreen.tr("you_have", o.carried()), tx, y + 12, AMBER, tw);
                }
            }
            String price = TradePostScreen.tr("each", Bank.format(o.each()));
            CashMachine.fit(g, font, price,
                    x + (cardW - Math.min(font.m_92895_(price), cardW - 4)) / 2, y + 21,
                    cardW - 4, mine ? AMBER : PHOS);
            screen.small(g, TradePostScreen.tr("to_go", o.toGo(), o.item().m_41786_().getString()),
                    x + 3, y + 31, DIM, cardW - 6);
            // the fill bar across the foot
            bar(g, x + 3, y + CARD_H - 3, cardW - 6, 1, o.filled(), o.wanted());
        }

        // Further orders show as further pages: the footer's right end holds
        // the arrows and "n/m"; the line beside them is fitted to what is left.
        int rows = (n + cols - 1) / cols;
        // The scroll hint is added only when the cards need more rows than are visible.
        String foot = TradePostScreen.tr("orders_footer",
                view.total(), view.mine(), view.maxOrders())
                + (rows > ROWS ? "  " + TradePostScreen.tr("scroll") : "");
        int footW = cw;
        if (view.pages() > 1) {
            // 52 px is kept clear at the right for the two arrows and the page count.
            footW = cw - 52;
            screen.key(g, CX + cw - 48, KEY_Y - 4, 12, 10, "<",
                    false, view.page() > 0, mx, my);
            String p = (view.page() + 1) + "/" + view.pages();
            // The text width is scaled by 0.75 before halving, which centres the count between the
            // arrows.
            screen.small(g, p, CX + cw - 24 - (int) (font.m_92895_(p) * 0.75F / 2), KEY_Y - 1, DIM, 24);
            screen.key(g, CX + cw - 12, KEY_Y - 4, 12, 10, ">",
                    false, view.page() < view.pages() - 1, mx, my);
        }
        screen.small(g, foot, CX, KEY_Y - 1, DIM, footW);
    }

    private void drawOrder(GuiGraphics g, TradePostMenu.OrderView o, int mx, int my) {
        boolean mine = mine(o);
        CashMachine.fit(g, font,
                mine ? TradePostScreen.tr("your_order").toUpperCase(Locale.ROOT)
                        : TradePostScreen.tr("wanted_by", o.buyerName()).toUpperCase(Locale.ROOT),
                CX, 32, cw, PHOS);
        // Both the age and the time left are measured against the server clock reported by the
        // screen.
        long now = screen.serverNow();
        screen.small(g, TradePostScreen.tr("order_times",
                TradePostScreen.ago(now - o.placedMs()),
                TradePostScreen.left(o.endsMs() - now)), CX, 43, DIM, cw);

        TradePostScreen.slotBox(g, CX, 54);
        g.m_280480_(o.item(), CX + 1, 55);
        String name = o.item().m_41786_().getString();
        CashMachine.fit(g, font, TradePostScreen.tr("order_line", o.wanted(), name),
                CX + 19 + 5, 55, cw - (19 + 5), PHOS);
        bar(g, CX + 19 + 5, 66, cw - (19 + 5), 3, o.filled(), o.wanted());
        screen.small(g, TradePostScreen.tr("sent_to_go", o.filled(), o.toGo(),
                Bank.format(o.each())), CX + 19 + 5, 72, DIM, cw - (19 + 5));

        if (mine) {
            // The hold is recomputed as what is still to go times the price, widened to long so
            // large orders cannot overflow: 30 to go at 5 each shows 150.
            CashMachine.wrap(g, font, Component.m_237113_(
                    TradePostScreen.tr("order_held", Bank.format(
                            (long) o.toGo() * o.each()))),
                    CX, 92, cw, DIM);
            screen.key(g, CX, KEY_Y, 72, 16, TradePostScreen.tr("cancel_order"), true, true, mx, my);
            screen.key(g, 90, KEY_Y, 44, 16, TradePostScreen.tr("back"), false, true, mx, my);
            return;
        }

        // ---- a tradesman's fill ----
        screen.small(g, TradePostScreen.tr("you_carry", o.carried()).toUpperCase(Locale.ROOT),
                CX + 19 + 5, 81, o.carried() > 0 ? AMBER : DIM, cw - (19 + 5));

        // The same clamp as in clickOrder(), so the number shown is the number a fill would send.
        int most = Math.max(1, Math.min(o.toGo(), o.carried()));
        int n = Math.min(send, most);
        screen.small(g, TradePostScreen.tr("send"), CX, 94, DIM, 28);
        screen.key(g, 44, 91, 12, 11, "-", false, o.carried() > 0 && n > 1, mx, my);
        // With nothing carried the quantity shows 0, even though the send count stays at least 1.
        String qty = String.valueOf(o.carried() > 0 ? n : 0);
        g.m_280056_(font, qty, 73 - font.m_92895_(qty) / 2, 93, PHOS, false);
        screen.key(g, 90, 91, 12, 11, "+", false, o.carried() > 0 && n < most, mx, my);
        screen.key(g, 106, 91, 26, 11, TradePostScreen.tr("all"), false, o.carried() > 0, mx, my);

        long subtotal = o.carried() > 0 ? (long) n * o.each() : 0;
        // The fee is kept between 0 and subtotal - 1, so any sale pays at least 1: subtotal 100
        // with tax 5 pays 95, and subtotal 1 pays 1. With subtotal 0 the inner min gives -1, which
        // the outer max raises to 0.
        long fee = Math.max(0, Math.min(screen.tax(subtotal), subtotal - 1));
        int y = 107;
        y = screen.row(g, TradePostScreen.tr("times", o.carried() > 0 ? n : 0,
                Bank.format(o.each())), Bank.format(subtotal), CX, y, cw, PHOS);
        y = screen.row(g, TradePostScreen.tr("tax", screen.taxPercent()),
                "-" + Bank.format(fee), CX, y, cw, PHOS);
        // A one-pixel divider above the payout row.
        g.m_280509_(CX, y, CX + cw, y + 1, SCREEN_EDGE);
        screen.row(g, TradePostScreen.tr("you_get"), Bank.format(subtotal - fee),
                CX, y + 3, cw, AMBER);

        CashMachine.wrap(g, font, Component.m_237113_(TradePostScreen.tr("plain_only")),
                CX, 146, cw, DIM);
        screen.key(g, CX, KEY_Y, 72, 16, TradePostScreen.tr("fill", o.carried() > 0 ? n : 0),
                true, o.carried() > 0, mx, my);
        screen.key(g, 90, KEY_Y, 44, 16, TradePostScreen.tr("back"), false, true, mx, my);
    }

    private void drawPlacing(GuiGraphics g, int mx, int my) {
        CashMachine.fit(g, font,
                TradePostScreen.tr("new_order").toUpperCase(Locale.ROOT), CX, 32, cw, PHOS);

        // ---- the field search ----
        g.m_280509_(CX, 42, CX + cw, 55, SEL);
        // The placeholder shows only while the box is empty and unfocused.
        if (findText.isEmpty() && (find == null || !find.m_93696_())) {
            g.m_280056_(font, TradePostScreen.tr("find_item"),
                    CX + 3, 44, DIM, false);
        }
        List<Choice> found = results();
        int per = perRow();
        // Only one row of results is drawn, the one picked by resultScroll.
        for (int i = 0; i < per && resultScroll * per + i < found.size(); i++) {
            Choice c = found.get(resultScroll * per + i);
            int x = CX + i * 19;
            TradePostScreen.slotBox(g, x, 58);
            if (c == picked) {
                outline(g, x, 58, 18, 18, PHOS);
            }
            g.m_280480_(c.plain(), x + 1, 59);
        }
        // isBlank is used so a query of only spaces, which results() also treats as empty, shows
        // no "none found" line.
        if (!findText.isBlank() && found.isEmpty()) {
            screen.small(g, TradePostScreen.tr("find_none"), CX, 63, DIM, cw);
        } else if (found.size() > per) {
            // The result count and row position appear only when the results overflow one row.
            int rows = (found.size() + per - 1) / per;
            screen.small(g, TradePostScreen.tr("find_more", found.size(),
                    resultScroll + 1, rows), CX, 78, DIM, cw);
        }

        // ---- what and how many ----
        CashMachine.fit(g, font, picked == null
                        ? TradePostScreen.tr("pick_item")
                        : picked.plain().m_41786_().getString().toUpperCase(Locale.ROOT),
                CX, 84, cw, picked == null ? DIM : PHOS);
        screen.small(g, TradePostScreen.tr("how_many"), CX, 96, DIM, 50);
        screen.key(g, 66, 93, 12, 11, "-", false, picked != null, mx, my);
        field(g, 79, 93, 38, count);
        screen.key(g, 118, 93, 12, 11, "+", false, picked != null, mx, my);
        // Shown only once an item is picked, since maxCount() is 0 before that.
        if (picked != null) {
            screen.small(g, TradePostScreen.tr("up_to", maxCount()),
                    134, 96, DIM, cw - 120);
        }

        // ---- the price, and the hold it asks ----
        screen.small(g, TradePostScreen.tr("pay_each"), CX, 110, DIM, 50);
        screen.key(g, 66, 107, 12, 11, "-", false, picked != null, mx, my);
        field(g, 79, 107, 74, each);
        screen.key(g, 154, 107, 12, 11, "+", false, picked != null, mx, my);

        int y = 124;
        long total = total();
        y = screen.row(g, TradePostScreen.tr("held_now"), Bank.format(total),
                CX, y, cw, total > screen.balance() ? 0xFFE0573E : AMBER);
        screen.row(g, TradePostScreen.tr("balance_after"),
                Bank.format(Math.max(0, screen.balance() - total)), CX, y, cw, PHOS);

        // At the order limit the note turns into the limit notice and is drawn in amber.
        String note = view.mine() >= view.maxOrders()
                ? TradePostScreen.tr("orders_full", view.maxOrders())
                : TradePostScreen.tr("order_note", screen.days());
        CashMachine.wrap(g, font, Component.m_237113_(note),
                CX, 148, cw, view.mine() >= view.maxOrders() ? AMBER : DIM);

        screen.key(g, CX, KEY_Y, 72, 16, TradePostScreen.tr("place_order"),
                true, canPlace(), mx, my);
        screen.key(g, 90, KEY_Y, 44, 16, TradePostScreen.tr("back"), false, true, mx, my);
    }

    private static void field(GuiGraphics g, int x, int y, int w,
                              @Nullable EditBox box) {
        // A background strip plus an underline at y + 10 that lights while the box has focus.
        g.m_280509_(x, y - 1, x + w, y + 11, SEL);
        g.m_280509_(x, y + 10, x + w, y + 11,
                box != null && box.m_93696_() ? PHOS : DIM);
    }

    // ===== primitives =====

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // Four one-pixel edges drawn inside the w by h rectangle.
        g.m_280509_(x, y, x + w, y + 1, colour);
        g.m_280509_(x, y + h - 1, x + w, y + h, colour);
        g.m_280509_(x, y, x + 1, y + h, colour);
        g.m_280509_(x + w - 1, y, x + w, y + h, colour);
    }

    private static void bar(GuiGraphics g, int x, int y, int w, int h, int done, int of) {
        g.m_280509_(x, y, x + w, y + h, SCREEN_EDGE);
        // Multiplied as a long so it cannot overflow, with done clamped to of: 3 of 8 across 34 px
        // fills 12. An of of 0 or less draws only the empty bar.
        int fill = of <= 0 ? 0 : (int) ((long) w * Math.min(done, of) / of);
        if (fill > 0) {
            g.m_280509_(x, y, x + fill, y + h, AMBER);
        }
    }

    /** The item under the cursor, or empty. */
    ItemStack hovered(double mx, double my) {
        if (placing) {
            List<Choice> found = results();
            int per = perRow();
            for (int i = 0; i < per && resultScroll * per + i < found.size(); i++) {
                if (TradePostScreen.over(mx, my, CX + i * 19, 58, 18, 18)) {
                    return found.get(resultScroll * per + i).plain();
                }
            }
            return ItemStack.f_41583_;
        }
        TradePostMenu.OrderView open = current();
        if (open != null) {
            // Only the item slot at CX, 54 reports an item; the rest of the order page reports
            // none.
            return TradePostScreen.over(mx, my, CX, 54, 18, 18)
                    ? open.item() : ItemStack.f_41583_;
        }
        int n = view.orders().size() + 1;
        // Starts at index 1 or more because the new-order card has no item.
        for (int i = Math.max(1, scroll * cols);
             i < Math.min(n, (scroll + ROWS) * cols); i++) {
            // The +3 offset matches where drawCards() draws each order's item icon.
            int x = CX + (i % cols) * (cardW + GAP) + 3;
            int y = 46 + (i / cols - scroll) * (CARD_H + GAP) + 3;
            if (TradePostScreen.over(mx, my, x, y, 16, 16)) {
                return view.orders().get(i - 1).item();
            }
        }
        return ItemStack.f_41583_;
    }
}
