/*
 * Draws a cash-machine style bank panel and turns its clicks and key presses into BankActionPacket
 * requests for the server, without writing to the cached account itself. Replies land in the open
 * BankClientMenu through receive. Each frame, pollMessage compares the menu's message serial with
 * the last one seen, so it reacts once per reply: it shows a confirmation, resets a form or
 * refreshes a view. setView rebuilds three key lists that both the click handler and the drawing
 * walk with the same geometry, so a key's hit box matches where it is drawn. Labels and messages
 * are translation keys under the bank GUI and bank message prefixes.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankClientMenu;
import com.tortavik.bsp_core.bank.BankMenu;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.lottery.Lottery;
import com.tortavik.bsp_core.lottery.LotteryPageView;
import com.tortavik.bsp_core.lottery.LotterySummary;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BankActionPacket;
import com.tortavik.bsp_core.network.BankDataPacket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The screen of the bank block and the portable bank: one panel switched between the
 * account, payment, transaction log, deposit and withdraw views. The portable bank has no
 * coin views and offers the remote shop and market unlocks instead. Every figure shown
 * arrived from the server in a {@link BankDataPacket}.
 */
public class BankScreen extends AbstractContainerScreen<BankMenu> implements ScreenFit.Fitted {

    /**
     * Panel size in GUI units; the constructor applies it, and panelWidth and panelHeight report
     * it back.
     */
    private static final int W = 300;
    private static final int H = 216;

    private static final int BEZEL = 0xFFCFC8B8;
    private static final int BEZEL_DARK = 0xFF8F877A;
    private static final int BEZEL_LIGHT = 0xFFECE6D8;
    private static final int SCREEN = 0xFF060A08;
    private static final int SCREEN_EDGE = 0xFF0D3B22;
    /**
     * Text colours with no alpha bits; where one of them fills a rectangle, the code ORs in
     * 0xFF000000 to make it opaque.
     */
    private static final int PHOS = 0x58F29A;
    private static final int PHOS_DIM = 0x3FB97A;
    private static final int AMBER = 0xF2B544;

    private static final int KEY = 0xFFEAE4D5;
    private static final int KEY_EDGE = 0xFF9A9183;
    private static final int KEY_TEXT = 0x2B2823;
    private static final int KEY_LOCKED = 0x8F877A;

    private static final int ROW_SEL = 0xFF0F2D1C;

    /**
     * The inner screen rectangle, relative to the panel corner; each view is clipped to it and the
     * key column sits beside it.
     */
    private static final int SX = 10;
    private static final int SY = 10;
    private static final int SW = 206;
    private static final int SH = 160;

    /**
     * The key column starts ten units right of the screen. KH plus KGAP, 24 units, is the step
     * from one key to the next.
     */
    private static final int KX = SX + SW + 10;
    private static final int KW = 64;
    private static final int KH = 20;
    private static final int KGAP = 4;

    /**
     * The status strip sits below the screen at 10 + 160 + 10 = 180 and is 22 high, so it ends at
     * 202 inside the 216-high panel.
     */
    private static final int STRIP_Y = SY + SH + 10;
    private static final int STRIP_H = 22;

    /**
     * The filter field is an index into this array, and chips() lays out one chip per entry in the
     * same order, so the two must stay aligned.
     */
    private static final String[] FILTERS = {"all", "bought", "sold", "paid", "received", "deposits"};

    /**
     * Formats transaction timestamps in drawLog; Locale.ROOT keeps month names the same whatever
     * the system locale is.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("d MMM HH:mm", Locale.ROOT);

    /** The views the panel switches between. */
    private enum View { ACCOUNT, PAY, LOG, DEPOSIT, WITHDRAW }

    /**
     * Change this only through setView, so the keys and text boxes follow the view.
     */
    private View view = View.ACCOUNT;

    /** One key on the right-hand column; with a second label it is split into two halves. */
    private record Key(String label, boolean enabled, Runnable action, boolean selected, @Nullable String label2, @Nullable Runnable action2) {
        /**
         * A plain key: not selected and not split.
         */
        Key(String label, boolean enabled, Runnable action) {
            this(label, enabled, action, false, null, null);
        }
    }

    /** The keys running down from the top, below them, and up from the bottom. */
    private final List<Key> top = new ArrayList<>();
    /**
     * Middle keys start at middleY, below however many top keys exist. Bottom keys are walked from
     * the last entry upward, so the last one added sits lowest.
     */
    private final List<Key> middle = new ArrayList<>();
    private final List<Key> bottom = new ArrayList<>();

    /**
     * Created once when the widgets are set up; setView shows only the boxes its view uses.
     */
    private EditBox nameBox;
    private EditBox amountBox;
    private EditBox searchBox;

    /**
     * filter indexes FILTERS. page is the zero-based log page, and drawLog clamps it when the list
     * shrinks.
     */
    private int filter;
    private int page;
    /**
     * tier indexes CoinTier.values() in the coin views. count is how many coins of that tier to
     * move, and drawCoins keeps it at least 1.
     */
    private int tier;
    private int count = 1;

    /**
     * Serial of the last server message handled. Starting at -1 means any different serial already
     * in the menu is handled on the first frame.
     */
    private int lastSerial = -1;
    private boolean sortByAmount;
    /** The deposit mode: keep the coins, or convert them into pieces. */
    private boolean convert;
    /**
     * confirming is set when the server asks to confirm a payment; confirmName and confirmAmount
     * hold what the confirm key will resend. confirmingConvert is set when a converting deposit
     * waits for its second press.
     */
    private boolean confirming;
    private boolean confirmingConvert;
    private String confirmName = "";
    private long confirmAmount;

    /**
     * Drawn under the view only when CashMachine.height gives it room; an empty component leaves
     * the whole screen to the view.
     */
    private Component message = Component.m_237119_();
    /** Colour of {@link #message}: amber for news, red for the server turning you down. */
    private int messageColour = AMBER;

    public BankScreen(BankMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel size, later read back by panelWidth and panelHeight.
        this.f_97726_ = W;
        this.f_97727_ = H;
    }

    /** Hand a server reply to whichever menu is open, if it is a bank menu. */
    public static void receive(BankDataPacket msg) {
        // Runs on the client when a BankDataPacket arrives; if the open menu is no longer a bank
        // menu, the reply is dropped.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !(player.f_36096_ instanceof BankClientMenu menu)) return;
        menu.receive(msg.account(), msg.log(), msg.found(), msg.messageKey(), msg.messageArgs());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Every edit of the name box sends a SEARCH, and the server's reply fills the menu's found
        // list that drawPay shows.
        nameBox = box(18, 34, 120, "find");
        nameBox.m_94151_(s -> send(BankActionPacket.Action.SEARCH, 0, 0, s, 0, false));
        amountBox = box(18, 110, 90, "amount");
        // Only digits, at most 12, so the text always fits a long; an empty box fails to parse and
        // is read as 0 wherever it is parsed.
        amountBox.m_94153_(s -> s.matches("[0-9]{0,12}"));
        // Sits near the name box, but setView never shows both: the name box only in PAY, the
        // search box only in LOG.
        searchBox = box(18, 30, 120, "search");
        // setView touches all three boxes, so it must run after they exist.
        setView(View.ACCOUNT);
    }

    /**
     * Box positions are relative to the panel corner. The box has no border, uses the phosphor
     * text colour and a dimmed hint, and holds 12 characters for the amount and 16 otherwise.
     */
    private EditBox box(int x, int y, int w, String hint) {
        EditBox b = new EditBox(f_96547_, f_97735_ + x, f_97736_ + y, w, 10, tr(hint));
        b.m_94182_(false);
        b.m_94202_(PHOS);
        b.m_257771_(tr(hint).m_130938_(s -> s.m_178520_(PHOS_DIM)));
        b.m_94199_(hint.equals("amount") ? 12 : 16);
        m_142416_(b);
        return b;
    }

    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.bank." + key, args);
    }

    private BankAccount account() { return this.f_97732_.account; }

    /**
     * Every action uses one packet shape; fields an action does not use are passed as 0, empty
     * text or false.
     */
    private void send(BankActionPacket.Action action, int tier, int count, String text, long amount, boolean flag) {
        BSPNetwork.CHANNEL.sendToServer(new BankActionPacket(action, tier, count, text, amount, flag));
    }

    /** Move to another view, rebuilding its keys and showing only its text boxes. */
    private void setView(View v) {
        // Any pending payment or conversion confirmation and the text focus are dropped, so a
        // confirm key never survives a change of view.
        view = v;
        confirming = false;
        confirmingConvert = false;
        nameBox.m_94194_(v == View.PAY);
        amountBox.m_94194_(v == View.PAY);
        searchBox.m_94194_(v == View.LOG);
        m_7522_(null);

        top.clear();
        middle.clear();
        bottom.clear();
        // The portable flag decides whether coin views are offered at all.
        boolean portable = f_97732_.portable();
        switch (v) {
            case ACCOUNT -> {
                top.add(new Key("pay_players", true, () -> setView(View.PAY)));
                top.add(new Key("transaction_log", true, () -> setView(View.LOG)));
                if (portable) {
                    // The portable bank opens the remote shops and market once unlocked, and
                    // offers the unlock until then; coins are only handled at the bank block.
                    middle.add(new Key(account().remoteShops ? "shopping_network" : "unlock_network", true,
                            () -> send(account().remoteShops ? BankActionPacket.Action.OPEN_NETWORK : BankActionPacket.Action.UNLOCK_NETWORK, 0, 0, "", 0, false)));
                    // The same unlock-or-open choice, for the market.
                    middle.add(new Key(account().remoteMarket ? "market" : "unlock_market", true,
                            () -> send(account().remoteMarket ? BankActionPacket.Action.OPEN_MARKET : BankActionPacket.Action.UNLOCK_MARKET, 0, 0, "", 0, false)));
                    // Disabled: clickKeys still takes the click but runs nothing.
                    bottom.add(new Key("convert_at_bank", false, () -> {}));
                } else {
                    bottom.add(new Key("deposit_coins", true, () -> setView(View.DEPOSIT)));
                    bottom.add(new Key("withdraw_coins", true, () -> setView(View.WITHDRAW)));
                }
            }
            case PAY -> {
                top.add(new Key("back", true, () -> setView(View.ACCOUNT)));
                // The label comes from the cached acceptPay; the accepting or refusing reply makes
                // pollMessage rebuild PAY, so the label follows the server's answer.
                top.add(new Key(account().acceptPay ? "accept_on" : "accept_off", true,
                        () -> send(BankActionPacket.Action.TOGGLE_PAY, 0, 0, "", 0, false)));
                // The pay key either sends the form or, after a confirm_screen reply, resends the
                // confirmed payment.
                bottom.add(new Key("pay", true, this::pay));
            }
            case LOG -> {
                top.add(new Key("back", true, () -> setView(View.ACCOUNT)));
                // Example for next: 23 matching rows at 10 per page give a last page index of (23
                // - 1) / 10 = 2, so next stops at the third page.
                top.add(new Key("prev_page", true, () -> page = Math.max(0, page - 1)));
                top.add(new Key("next_page", true, () -> page = Math.min(Math.max(0, (filtered().size() - 1) / perPage()), page + 1)));
                // Cycles through FILTERS and returns to the first page, since the old page may not
                // exist in the new list.
                bottom.add(new Key("filter", true, () -> {
                    filter = (filter + 1) % FILTERS.length;
                    page = 0;
                }));
                bottom.add(new Key(sortByAmount ? "sort_amount" : "sort_date", true, () -> {
                    sortByAmount = !sortByAmount;
                    // The view is rebuilt so the sort key's label shows the new order.
                    setView(View.LOG);
                }));
            }
            case DEPOSIT, WITHDRAW -> {
                top.add(new Key("back", true, () -> setView(View.ACCOUNT)));
                if (v == View.DEPOSIT) {
                    // Deposit keeps the coins; convert turns them into pieces.
                    middle.add(new Key("deposit_mode", true, () -> {
                        convert = false;
                        setView(View.DEPOSIT);
                    }, !convert, null, null));
                    middle.add(new Key("convert_mode", true, () -> {
                        convert = true;
                        setView(View.DEPOSIT);
                    }, convert, null, null));
                }
                // A split key: the amount goes down by one on the left half, up on the right.
                bottom.add(new Key("minus", true, () -> count = Math.max(1, count - 1), false, "plus",
                        () -> count = Math.min(available(), count + 1)));
                // With nothing available, Math.max keeps count at 1.
                bottom.add(new Key("all", true, () -> count = Math.max(1, available())));
                // Enabled is fixed when the view is built, so a change in coins available shows
                // only after the next setView, from a tier pick, a reply or leaving the view.
                bottom.add(new Key("confirm", available() > 0, this::confirmCoins));
            }
        }
    }

    /** Sends the deposit or withdrawal; a converting deposit asks for confirmation first. */
    private void confirmCoins() {
        // tier must be a valid CoinTier index; the tier tiles only ever set indexes within
        // CoinTier.values().
        CoinTier t = CoinTier.values()[tier];
        // The first press of a converting deposit shows a warning and swaps the bottom keys. Its
        // confirm key calls back here with confirmingConvert set, which falls through to the send.
        if (view == View.DEPOSIT && convert && !confirmingConvert) {
            confirmingConvert = true;
            // The warning states the pieces the conversion would give: piecesPerCoin(t) times
            // count, formatted by Bank.format.
            message = tr("convert_confirm", count, Bank.tierName(t), Bank.format(Bank.piecesPerCoin(t) * count));
            messageColour = 0xFF6B5C;
            bottom.clear();
            bottom.add(new Key("confirm", true, this::confirmCoins));
            bottom.add(new Key("cancel", true, () -> {
                message = Component.m_237119_();
                // setView clears confirmingConvert, so the next confirm asks again.
                setView(View.DEPOSIT);
            }));
            return;
        }
        // flag carries convert; only the deposit view's mode keys change that field.
        send(view == View.DEPOSIT ? BankActionPacket.Action.DEPOSIT : BankActionPacket.Action.WITHDRAW, tier, count, "", 0, convert);
    }

    /** Where the middle keys start: below the top keys. */
    private int middleY() {
        // Example: with two top keys the middle column starts at the panel top + 10 + 2 * 24 + 14,
        // that is top + 72.
        return f_97736_ + SY + top.size() * (KH + KGAP) + 14;
    }

    /** Coins the tier picker can move: what you carry, or what the account holds. */
    private int available() {
        CoinTier t = CoinTier.values()[tier];
        // In the deposit view this counts the coin items in the player's inventory; in withdraw it
        // reads the account's held coins of that tier.
        return view == View.DEPOSIT ? f_96541_.f_91074_.m_150109_().m_18947_(t.coin()) : account().coins(t);
    }

    /** Read the form, or send the payment the confirmation was showing. */
    private void pay() {
        // Both boxes are read up front, but the confirming branch ignores them.
        String name = nameBox.m_94155_().trim();
        long amount;
        try {
            amount = Long.parseLong(amountBox.m_94155_().trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        // When confirming, the stored name and amount are resent with flag true instead of the
        // current box contents, so edits after the prompt do not change what is confirmed.
        if (confirming) {
            send(BankActionPacket.Action.PAY, 0, 0, confirmName, confirmAmount, true);
            confirming = false;
            setView(View.PAY);
            return;
        }
        // The first press sends flag false; the server may answer with confirm_screen, which
        // pollMessage turns into confirm and cancel keys.
        send(BankActionPacket.Action.PAY, 0, 0, name, amount, false);
    }

    /** The log's filter chips as {x, y, width}, wrapped onto a new row when one would run past the screen. */
    private List<int[]> chips() {
        // Chips start at x 16 with 3 units between them; a chip that would reach past 210 starts a
        // new row 13 units lower.
        List<int[]> out = new ArrayList<>();
        int fx = 16;
        int fy = 43;
        for (String f : FILTERS) {
            int w = f_96547_.m_92852_(tr("filter_" + f)) + 6;
            if (fx + w > 210) {
                fx = 16;
                fy += 13;
            }
            out.add(new int[]{fx, fy, w});
            fx += w + 3;
        }
        return out;
    }

    /** The log's list starts below whatever rows the filter chips wrapped onto. */
    private int listY() {
        List<int[]> chips = chips();
        // The list starts 17 below the last chip's row, so every extra wrapped row pushes it down
        // and lowers perPage.
        return chips.get(chips.size() - 1)[1] + 17;
    }

    /** As many log rows as fit between the chips and the page line. */
    private int perPage() {
        // Example: one chip row at 43 puts the list at 60, giving (146 - 60) / 11 = 7 rows; at
        // least 1 is returned so page arithmetic never divides by zero.
        return Math.max(1, (146 - listY()) / 11);
    }

    /** The log after the filter, the search box, and the amount sort have all had their say. */
    private List<BankTransaction> filtered() {
        // The search is matched case-insensitively against the counterparty and the detail text;
        // an empty search keeps every row the filter lets through.
        String q = searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        List<BankTransaction> out = new ArrayList<>();
        for (BankTransaction t : f_97732_.log) {
            boolean ok = switch (FILTERS[filter]) {
                case "bought" -> t.type() == BankTransaction.Type.BOUGHT;
                case "sold" -> t.type() == BankTransaction.Type.SOLD;
                case "paid" -> t.type() == BankTransaction.Type.PAID;
                case "received" -> t.type() == BankTransaction.Type.RECEIVED;
                // The deposits filter covers all three coin movements: deposit, convert and
                // withdraw.
                case "deposits" -> t.type() == BankTransaction.Type.DEPOSIT || t.type() == BankTransaction.Type.CONVERT
                        || t.type() == BankTransaction.Type.WITHDRAW;
                default -> true;
            };
            if (ok && (q.isEmpty() || t.with().toLowerCase(Locale.ROOT).contains(q)
                    || t.detail().toLowerCase(Locale.ROOT).contains(q))) {
                out.add(t);
            }
        }
        if (sortByAmount) {
            // Largest absolute piece amount first. List.sort is stable, so equal amounts keep the
            // log order, and coin-only rows with 0 pieces sink to the end.
            out.sort((a, b) -> Long.compare(Math.abs(b.pieces()), Math.abs(a.pieces())));
        }
        return out;
    }

    /** A new server message moves the view on: a confirmation to make, a form to reset. */
    private void pollMessage() {
        // Called every frame, so this early return keeps each reply from being handled twice.
        if (f_97732_.messageSerial == lastSerial) return;
        lastSerial = f_97732_.messageSerial;
        String key = f_97732_.messageKey;
        Object[] args = f_97732_.messageArgs;
        // An empty key clears the message, leaving the view as it is.
        if (key.isEmpty()) {
            message = Component.m_237119_();
            return;
        }
        if (key.equals("confirm_screen")) {
            confirming = true;
            // The server's second argument, when present, names the payee; otherwise the name box
            // is used. The amount is read from the box as it stands now.
            confirmName = args.length > 1 ? (String) args[1] : nameBox.m_94155_().trim();
            try {
                confirmAmount = Long.parseLong(amountBox.m_94155_().trim());
            } catch (NumberFormatException e) {
                confirmAmount = 0;
            }
            // The bottom keys are swapped directly, without setView, so the form and its boxes
            // stay as they are.
            bottom.clear();
            bottom.add(new Key("confirm", true, this::pay));
            bottom.add(new Key("cancel", true, () -> setView(View.PAY)));
        } else if (key.equals("paid")) {
            setView(View.PAY);
            // Only the amount is cleared; the name stays for another payment.
            amountBox.m_94144_("");
        } else if (key.equals("accepting") || key.equals("refusing")) {
            setView(View.PAY);
        } else if (key.equals("network_unlocked") || key.equals("market_unlocked")) {
            setView(View.ACCOUNT);
        } else if (key.equals("converted") || key.equals("deposited") || key.equals("withdrawn")) {
            // After a coin move, count resets and the same view is rebuilt, so confirm's enabled
            // state follows the new coin counts.
            count = 1;
            setView(view);
        }
        // Any key not in this list of success replies is coloured like a refusal.
        boolean bad = !key.equals("paid") && !key.equals("converted") && !key.equals("deposited") && !key.equals("withdrawn")
                && !key.equals("accepting") && !key.equals("refusing") && !key.equals("confirm_screen")
                && !key.equals("network_unlocked") && !key.equals("market_unlocked");
        messageColour = bad ? 0xFF6B5C : AMBER;
        // The text comes from message.bsp_core.bank.<key> with the server's arguments, including
        // for keys with no branch above.
        message = Component.m_237110_("message.bsp_core.bank." + key, args);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int x = f_97735_;
        int y = f_97736_;
        // Key columns are tested first, with the same start points drawKeys uses, so a key's hit
        // box is where it is drawn.
        if (clickKeys(top, y + SY, false, mx, my) || clickKeys(middle, middleY(), false, mx, my)
                || clickKeys(bottom, y + SY + SH - KH, true, mx, my)) {
            return true;
        }
        if (view == View.PAY) {
            // Only the first five found names are listed and clickable, 11 apart from y 48,
            // matching drawPay; a click copies the name into the name box.
            for (int i = 0; i < Math.min(5, f_97732_.found.size()); i++) {
                if (over(mx, my, x + SX + 8, y + SY + 38 + i * 11, 120, 10)) {
                    nameBox.m_94144_(f_97732_.found.get(i));
                    click();
                    return true;
                }
            }
        }
        if (view == View.LOG) {
            List<int[]> chips = chips();
            for (int i = 0; i < chips.size(); i++) {
                int[] c = chips.get(i);
                // Each chip's 11-high hit box is the same rectangle drawLog fills or outlines.
                if (over(mx, my, x + c[0], y + c[1], c[2], 11)) {
                    filter = i;
                    page = 0;
                    click();
                    return true;
                }
            }
        }
        if (view == View.DEPOSIT || view == View.WITHDRAW) {
            for (int i = 0; i < CoinTier.values().length; i++) {
                // Tier tiles follow coinRow's layout in the coin views: 38 apart, 34 by 40, from y
                // SY + 30 = 40.
                if (over(mx, my, x + SX + 10 + i * 38, y + SY + 30, 34, 40)) {
                    tier = i;
                    count = 1;
                    click();
                    // Rebuilding the view refreshes confirm's enabled state for the new tier.
                    setView(view);
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    /**
     * Click the keys of one column, running down from {@code startY} or up from it. A split
     * key answers with {@code action} on its left half and {@code action2} on its right.
     * Returns true when the click landed on a key, even a disabled one.
     */
    private boolean clickKeys(List<Key> keys, int startY, boolean upward, double mx, double my) {
        int x = f_97735_ + KX;
        int ky = startY;
        for (int n = 0; n < keys.size(); n++) {
            // Walking upward starts from the last key, so the last one added sits at startY and
            // the others stack above it.
            Key k = upward ? keys.get(keys.size() - 1 - n) : keys.get(n);
            if (over(mx, my, x, ky, KW, KH)) {
                // The right half starts at KW / 2 = 32. drawKeys draws 31-wide halves, so clicks
                // in the 2-unit gap still count: the left unit for the left half, the right one
                // for the right.
                Runnable action = k.label2 != null && mx >= x + KW / 2 ? k.action2 : k.action;
                if (k.enabled && action != null) {
                    click();
                    action.run();
                }
                // Returning true on a disabled key keeps the click from falling through to the
                // container screen.
                return true;
            }
            ky += upward ? -(KH + KGAP) : KH + KGAP;
        }
        return false;
    }

    private void drawKeys(GuiGraphics g, List<Key> keys, int startY, boolean upward, int mx, int my) {
        int x = f_97735_ + KX;
        int ky = startY;
        for (int n = 0; n < keys.size(); n++) {
            Key k = upward ? keys.get(keys.size() - 1 - n) : keys.get(n);
            if (k.label2 == null) {
                CashMachine.key(g, f_96547_, x, ky, KW, KH, tr(k.label).getString(), k.enabled, k.enabled && over(mx, my, x, ky, KW, KH), k.selected);
            } else {
                // Halves are 31 wide, leaving a 2-unit gap in the 64-wide key; split keys are
                // drawn without a selected state.
                int hw = 31;
                CashMachine.key(g, f_96547_, x, ky, hw, KH, tr(k.label).getString(), k.enabled, k.enabled && over(mx, my, x, ky, hw, KH));
                CashMachine.key(g, f_96547_, x + KW - hw, ky, hw, KH, tr(k.label2).getString(), k.enabled, k.enabled && over(mx, my, x + KW - hw, ky, hw, KH));
            }
            ky += upward ? -(KH + KGAP) : KH + KGAP;
        }
    }

    private void click() {
        // Every key, chip, name or tile that takes a click plays this sound before acting.
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12170_.get(), 1.7F, 0.4F));
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: x and y are inside, x + w and y + h are not, so adjacent boxes never
        // both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // While any text box has focus, every key except code 256 is handled here, so typing does
        // not fall through to the container screen's own key handling.
        if ((nameBox.m_93696_() || amountBox.m_93696_() || searchBox.m_93696_()) && key != 256) {
            // Key code 257 in the payment view submits as the pay key would, and the key is still
            // offered to the boxes.
            if (key == 257 && view == View.PAY) pay();
            if (nameBox.m_7933_(key, scan, mods) || amountBox.m_7933_(key, scan, mods)
                    || searchBox.m_7933_(key, scan, mods)) return true;
            // Swallowed even when no box used it.
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Replies are polled before anything is drawn, so this frame's keys and message already
        // reflect them.
        pollMessage();
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int x = f_97735_;
        int y = f_97736_;

        // The body: a dark outline, a light bevel along the top and a dark one along the bottom.
        g.m_280509_(x - 2, y - 2, x + W + 2, y + H + 2, BEZEL_DARK);
        g.m_280509_(x, y, x + W, y + H, BEZEL);
        g.m_280509_(x, y, x + W, y + 2, BEZEL_LIGHT);
        g.m_280509_(x, y + H - 3, x + W, y + H, BEZEL_DARK);

        // The screen, with a faint scanline on every third row.
        g.m_280509_(x + SX - 2, y + SY - 2, x + SX + SW + 2, y + SY + SH + 2, SCREEN_EDGE);
        g.m_280509_(x + SX, y + SY, x + SX + SW, y + SY + SH, SCREEN);
        for (int ly = y + SY; ly < y + SY + SH; ly += 3) {
            g.m_280509_(x + SX, ly, x + SX + SW, ly + 1, 0x14000000);
        }

        drawKeys(g, top, y + SY, false, mx, my);
        drawKeys(g, middle, middleY(), false, mx, my);
        drawKeys(g, bottom, y + SY + SH - KH, true, mx, my);

        // The strip spans the panel less both margins. The location and server id are cut short so
        // they never run into the synced label on the right.
        int sx = x + SX;
        int siw = W - 2 * SX;
        g.m_280509_(sx - 2, y + STRIP_Y - 2, sx + siw + 2, y + STRIP_Y + STRIP_H + 2, SCREEN_EDGE);
        g.m_280509_(sx, y + STRIP_Y, sx + siw, y + STRIP_Y + STRIP_H, SCREEN);
        String where = f_97732_.portable() ? tr("anywhere").getString() : tr("at_bank").getString();
        String synced = tr("synced").getString();
        g.m_280056_(f_96547_, f_96547_.m_92834_(where + " / " + Bank.serverId(), siw - 18 - f_96547_.m_92895_(synced)),
                sx + 6, y + STRIP_Y + 7, PHOS_DIM, false);
        g.m_280056_(f_96547_, synced, sx + siw - 6 - f_96547_.m_92895_(synced), y + STRIP_Y + 7, PHOS_DIM, false);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // Labels are drawn in panel-relative coordinates, unlike the background pass, which adds
        // the panel corner itself.
        int x = SX;
        int y = SY;
        int w = SW;

        // The title on the left, the player's name on the right, a rule beneath.
        String head = "> " + (f_97732_.portable() ? tr("title_portable") : tr("title_bank")).getString().toUpperCase(Locale.ROOT);
        g.m_280056_(f_96547_, head, x + 6, y + 6, PHOS, false);
        String who = f_96547_.m_92834_(f_96541_.f_91074_.m_36316_().getName(), w - 18 - f_96547_.m_92895_(head));
        g.m_280056_(f_96547_, who, x + w - 6 - f_96547_.m_92895_(who), y + 6, PHOS_DIM, false);
        g.m_280509_(x + 4, y + 16, x + w - 4, y + 17, SCREEN_EDGE);

        // The message's lines are reserved first and the view clipped above them, so the
        // view can neither draw through a reply nor push it off the screen.
        int msgH = CashMachine.height(f_96547_, message, SW - 12);
        int bottom = SY + SH - (msgH > 0 ? msgH + 4 : 0);
        // Stored for lotteryCard, which checks it to decide whether its full card fits above the
        // message.
        viewBottom = bottom;
        // The clip starts below the title rule at SY + 18 and runs down to the message's reserved
        // lines.
        CashMachine.clip(g, f_97735_, f_97736_, SX, SY + 18, SW, bottom - SY - 18);
        switch (view) {
            case ACCOUNT -> drawAccount(g);
            case PAY -> drawPay(g);
            case LOG -> drawLog(g);
            case DEPOSIT, WITHDRAW -> drawCoins(g);
        }
        // Ends the clip before the message is drawn below it, outside the view's area.
        g.m_280618_();

        if (msgH > 0) {
            CashMachine.wrap(g, f_96547_, message, SX + 6, bottom, SW - 12, messageColour);
        }
    }

    /** The account view: the balance, the coins held, and on the portable bank the remote unlocks and the lottery. */
    private void drawAccount(GuiGraphics g) {
        int x = SX + 8;
        String big = Bank.format(account().pieces);
        String unit = tr("pieces").getString().toUpperCase(Locale.ROOT);
        // The scale is at most 2 and shrinks so figure and unit fit in SW - 20. Example: a
        // 100-wide figure with a 30-wide unit gives min(2, 156 / 100) = 1.56.
        float scale = Math.min(2F, (float) (SW - 20 - f_96547_.m_92895_(unit)) / Math.max(1, f_96547_.m_92895_(big)));
        float bigW = f_96547_.m_92895_(big) * scale;
        // One large figure with the unit small beside it, the pair centred on the screen.
        float bx = SX + SW / 2F - (bigW + 4 + f_96547_.m_92895_(unit)) / 2F
                + (scale < 2F ? 0 : (f_96547_.m_92895_(unit) + 4) / 2F);
        g.m_280168_().m_85836_();
        // The figure moves down 4.5 units for each unit of scale lost: from y 40 at scale 2 to
        // 44.5 at scale 1.
        g.m_280168_().m_252880_(bx, 40 + (2F - scale) * 4.5F, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(f_96547_, big, 0, 0, PHOS, false);
        g.m_280168_().m_85849_();
        g.m_280056_(f_96547_, unit, Math.round(bx + bigW + 4), 48, PHOS_DIM, false);
        coinRow(g, 68, true);
        if (f_97732_.portable()) {
            // Each wrap returns the height it used, so the market line and then the lottery card
            // stack under the network line.
            int hy = 110 + CashMachine.wrap(g, f_96547_,
                    tr(account().remoteShops ? "network_open" : "network_locked",
                            Bank.remoteUnlockCoins(), Bank.tierName(Bank.remoteUnlockTier())),
                    x, 110, 190, AMBER);
            hy += 3 + CashMachine.wrap(g, f_96547_,
                    tr(account().remoteMarket ? "market_open" : "market_locked",
                            Bank.marketUnlockCoins(), Bank.tierName(Bank.marketUnlockTier())),
                    x, hy + 3, 190, AMBER);
            lotteryCard(g, hy + 3);
        } else {
            CashMachine.wrap(g, f_96547_, tr("coins_hint", Bank.format(Bank.piecesPerCoin(CoinTier.COPPER))),
                    x, 110, 190, PHOS_DIM);
        }
    }

    /**
     * The lottery card: the pot, your standing in the draw, and the last win. Squeezed to
     * one line when the room above the message is too short for the card.
     */
    private void lotteryCard(GuiGraphics g, int y) {
        int x = 18;
        int w = 190;
        LotterySummary.Summary s = ClientLottery.summary();
        Lottery.Standing[] all = Lottery.Standing.values();
        // A standing outside the enum's range gives no chance text rather than failing.
        String chance = s.standing() >= 0 && s.standing() < all.length ? switch (all[s.standing()]) {
            case IN -> tr("lottery_chance", s.in()).getString();
            case OPERATOR -> tr("lottery_out_op").getString();
            case RANK -> tr("lottery_out_rank", s.rank()).getString();
            case AWAY -> tr("lottery_out_away").getString();
        } : "";
        boolean in = s.standing() == Lottery.Standing.IN.ordinal();
        int h = 34;
        // If the 34-high card would cross viewBottom, only a single line with the pot and the
        // chance is drawn.
        if (y + h > viewBottom) {
            String line = tr("lottery_line", Bank.format(s.pot())).getString() + (chance.isEmpty() ? "" : " \u00b7 " + chance);
            CashMachine.fit(g, f_96547_, line, x, y + 1, w, AMBER);
            return;
        }
        int edge = 0xFF6A4C10;
        g.m_280509_(x, y, x + w, y + 1, edge);
        g.m_280509_(x, y + h - 1, x + w, y + h, edge);
        g.m_280509_(x, y, x + 1, y + h, edge);
        g.m_280509_(x + w - 1, y, x + w, y + h, edge);
        g.m_280614_(f_96547_, tr("lottery"), x + 4, y + 3, PHOS_DIM, false);
        CashMachine.fitRight(g, f_96547_, chance, x + w - 4, y + 3, w - 60, in ? PHOS : AMBER);
        // A gold coin beside the pot.
        g.m_280480_(new ItemStack(CoinTier.GOLD.coin()), x + 4, y + 13);
        String pot = Bank.format(s.pot());
        // The pot text scales up to 1.5 and shrinks so it fits in w - 30.
        float scale = Math.min(1.5F, (float) (w - 30) / Math.max(1, f_96547_.m_92895_(pot)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 24, y + 15, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280056_(f_96547_, pot, 0, 0, AMBER, false);
        g.m_280168_().m_85849_();
        if (!s.wins().isEmpty()) {
            LotteryPageView.Win last = s.wins().get(0);
            String line = tr("lottery_last", last.name(), Bank.format(last.pieces())).getString();
            // maxW is the w - 90 room in unscaled units at 0.75 scale: (190 - 90) / 0.75 rounds to
            // 133. The line then ends flush against the right edge.
            int maxW = Math.round((w - 90) / 0.75F);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + w - 4 - Math.min(f_96547_.m_92895_(line), maxW) * 0.75F, y + 25, 0);
            g.m_280168_().m_85841_(0.75F, 0.75F, 1);
            CashMachine.fit(g, f_96547_, line, 0, 0, maxW, PHOS_DIM);
            g.m_280168_().m_85849_();
        }
    }

    /** Each coin tier: its coin in a ring (dashed while empty), the count, and the tier name. */
    private void coinRow(GuiGraphics g, int y, boolean bank) {
        int coinW = 34;
        int coinH = 40;
        int gap = 38;
        int x = SX + 10;
        for (CoinTier t : CoinTier.values()) {
            int i = t.ordinal();
            int cx = x + i * gap;
            // bank true reads the account, false the player's inventory; drawCoins passes !dep, so
            // deposits show coins carried and withdrawals show coins held.
            int n = bank ? account().coins(t) : f_96541_.f_91074_.m_150109_().m_18947_(t.coin());
            // A bright ring for a held tier, a dim one for an empty tier; the alpha bits are added
            // because PHOS has none.
            int ring = 0xFF000000 | (n > 0 ? PHOS : PHOS_DIM);
            boolean sel = (view == View.DEPOSIT || view == View.WITHDRAW) && tier == i;
            if (sel) g.m_280509_(cx - 2, y - 2, cx + coinW + 2, y + coinH, ROW_SEL);
            int bx = cx + 8;
            if (n > 0) {
                g.m_280509_(bx - 2, y - 2, bx + 18, y - 1, ring);
                g.m_280509_(bx - 2, y + 16, bx + 18, y + 17, ring);
                g.m_280509_(bx - 2, y - 2, bx - 1, y + 17, ring);
                g.m_280509_(bx + 17, y - 2, bx + 18, y + 17, ring);
            } else {
                // While the count is 0 the ring is dashed: 2-unit dashes every 4 units along each
                // side.
                for (int d = -2; d < 18; d += 4) {
                    g.m_280509_(bx + d, y - 2, bx + d + 2, y - 1, ring);
                    g.m_280509_(bx + d, y + 16, bx + d + 2, y + 17, ring);
                    g.m_280509_(bx - 2, y + d, bx - 1, y + d + 2, ring);
                    g.m_280509_(bx + 17, y + d, bx + 18, y + d + 2, ring);
                }
            }
            g.m_280480_(new ItemStack(t.coin()), bx, y);
            String cnt = String.valueOf(n);
            // The count is centred under the tile and cut to 36 units.
            CashMachine.fit(g, f_96547_, cnt, cx + coinW / 2 - Math.min(36, f_96547_.m_92895_(cnt)) / 2, y + 20, 36, n > 0 ? PHOS : PHOS_DIM);
            String name = Bank.tierName(t).toUpperCase(Locale.ROOT);
            g.m_280168_().m_85836_();
            // The tier name is drawn at 0.75 scale, centred by half its scaled width.
            g.m_280168_().m_252880_(cx + coinW / 2 - f_96547_.m_92895_(name) * 0.5F * 0.75F, y + 30, 0);
            g.m_280168_().m_85841_(0.75F, 0.75F, 1);
            g.m_280056_(f_96547_, name, 0, 0, PHOS_DIM, false);
            g.m_280168_().m_85849_();
        }
    }

    /** The payment form: the matching names, the balance beside them, and the balance after paying. */
    private void drawPay(GuiGraphics g) {
        int x = SX + 6;
        // The rule under the name box, drawn in panel-relative label coordinates like the rest of
        // this view.
        g.m_280509_(x, 44, 142, 45, SCREEN_EDGE);
        String bal = tr("balance", Bank.format(account().pieces)).getString();
        CashMachine.fitRight(g, f_96547_, bal, SX + SW - 6, 34, 56, PHOS_DIM);
        for (int i = 0; i < Math.min(5, f_97732_.found.size()); i++) {
            String n = f_97732_.found.get(i);
            boolean chosen = n.equalsIgnoreCase(nameBox.m_94155_().trim());
            g.m_280056_(f_96547_, (chosen ? "> " : "  ") + n, x + 2, 48 + i * 11, chosen ? PHOS : PHOS_DIM, false);
        }
        g.m_280509_(x, 120, 110, 121, SCREEN_EDGE);
        g.m_280614_(f_96547_, tr("pieces"), 114, 110, PHOS_DIM, false);
        long amount;
        // The balance after is only a preview from the cached balance, clamped at 0 so an amount
        // over the balance does not show as negative.
        try { amount = Long.parseLong(amountBox.m_94155_().trim()); } catch (NumberFormatException e) { amount = 0; }
        CashMachine.fit(g, f_96547_, tr("balance_after", Bank.format(Math.max(0L, account().pieces - amount))).getString(),
                x + 2, 124, 190, PHOS_DIM);
    }

    /** The filter chips and one page of the filtered log. */
    private void drawLog(GuiGraphics g) {
        int x = SX + 6;
        g.m_280509_(x, 40, 142, 41, SCREEN_EDGE);
        List<int[]> chips = chips();
        for (int i = 0; i < chips.size(); i++) {
            int[] c = chips.get(i);
            String f = tr("filter_" + FILTERS[i]).getString();
            // The selected chip is filled; the others get only a top and a bottom line.
            if (i == filter) g.m_280509_(c[0], c[1], c[0] + c[2], c[1] + 11, 0xFF000000 | PHOS); else {
                g.m_280509_(c[0], c[1], c[0] + c[2], c[1] + 1, 0xFF000000 | PHOS_DIM);
                g.m_280509_(c[0], c[1] + 10, c[0] + c[2], c[1] + 11, 0xFF000000 | PHOS_DIM);
            }
            // The selected chip's text uses the screen colour, so it reads dark on the filled
            // chip.
            g.m_280056_(f_96547_, f, c[0] + 3, c[1] + 2, i == filter ? 0x060A08 : PHOS_DIM, false);
        }
        int listY = listY();
        int per = perPage();
        List<BankTransaction> list = filtered();
        if (list.isEmpty()) {
            g.m_280614_(f_96547_, tr("log_empty"), x + 2, listY + 2, PHOS_DIM, false);
        } else {
            // Ceiling division for the page count. page is clamped here because a filter or search
            // can shrink the list below the current page.
            int pages = (list.size() + per - 1) / per;
            page = Math.min(page, pages - 1);
            for (int i = page * per; i < Math.min(list.size(), (page + 1) * per); i++) {
                BankTransaction t = list.get(i);
                int ry = listY + (i - page * per) * 11;
                // Timestamps are millisecond epoch times, shown in the JVM's default time zone.
                String when = DATE.format(new Date(t.ms()));
                String what = t.type().name().toLowerCase(Locale.ROOT) + " " + t.with()
                        + (t.detail().isEmpty() ? "" : ", " + t.detail());
                // A row with pieces shows a signed amount; one with no pieces but a coin tier
                // shows a coin count, with + only when positive; any other row shows nothing.
                String amount = t.pieces() != 0 ? ((t.pieces() > 0 ? "+" : "-") + Bank.format(Math.abs(t.pieces())))
                        : (t.coinTier() >= 0 ? ((t.coinCount() > 0 ? "+" : "") + t.coinCount() + " " + Bank.tierName(CoinTier.values()[t.coinTier()]))
                        : "");
                g.m_280056_(f_96547_, when, x, ry, PHOS_DIM, false);
                int aw = f_96547_.m_92895_(amount);
                // The description gets the 128 units after its column, less the amount's width and
                // a 4-unit gap, so the two never overlap.
                int maxW = 128 - aw - 4;
                g.m_280056_(f_96547_, f_96547_.m_92834_(what, maxW), x + 66, ry, PHOS, false);
                // Outgoing piece amounts are drawn amber, incoming ones in phosphor.
                g.m_280056_(f_96547_, amount, SX + SW - 6 - aw, ry, t.pieces() < 0 ? AMBER : PHOS, false);
            }
            String pg = tr("page", page + 1, pages, list.size()).getString();
            CashMachine.fitRight(g, f_96547_, pg, SX + SW - 6, 148, SW - 12, PHOS_DIM);
        }
    }

    /**
     * The coin views: the tier picker, the coins available, a preview of the move and, for
     * deposits, a hint about the chosen mode.
     */
    private void drawCoins(GuiGraphics g) {
        int x = SX + 8;
        boolean dep = view == View.DEPOSIT;
        g.m_280614_(f_96547_, tr(dep ? "deposit_title" : "withdraw_title"), x, 30, PHOS_DIM, false);
        coinRow(g, 40, !dep);
        CoinTier t = CoinTier.values()[tier];
        int avail = available();
        // count is clamped every frame to between 1 and the coins available, staying at 1 even
        // when none are.
        count = Math.max(1, Math.min(count, Math.max(1, avail)));
        CashMachine.fit(g, f_96547_, tr(dep ? "in_hand" : "in_bank", avail, Bank.tierName(t)).getString(), x, 94, 190, PHOS_DIM);
        Component preview = dep ? (convert ? tr("preview_convert", count, Bank.tierName(t), Bank.format(Bank.piecesPerCoin(t) * count))
                : tr("preview_keep", count, Bank.tierName(t)))
                : tr("preview_withdraw", count, Bank.tierName(t));
        // wrap returns the height it used, so the hint starts 4 units below however many lines the
        // preview took.
        int py = 108 + CashMachine.wrap(g, f_96547_, preview, x, 108, 190, PHOS);
        if (dep) CashMachine.wrap(g, f_96547_, tr(convert ? "convert_hint" : "keep_hint"),
                x, py + 4, 190, PHOS_DIM);
    }

    /** The lowest line the current view may draw to; raised while a message takes room. */
    private int viewBottom = SY + SH;

    @Override
    public int panelWidth() {
        // Both sizes report the panel size set in the constructor to ScreenFit.
        return f_97726_;
    }

    @Override
    public int panelHeight() {
        return f_97727_;
    }
}
