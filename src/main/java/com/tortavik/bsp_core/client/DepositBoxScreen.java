package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.DepositBox;
import com.tortavik.bsp_core.bank.DepositBoxMenu;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.DepositBoxActionPacket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The safety deposit box: a status screen with a column of keys beside it for renting, paying and
 * adding slots, the box's slots, and a drawer of prizes.
 *
 * Renewal: − / + a week, then pay the total with pieces or with coins.
 */
public class DepositBoxScreen extends AbstractContainerScreen<DepositBoxMenu> implements ScreenFit.Fitted {

    // Bezel and screen glass.
    private static final int BEZEL = 0xFFCFC8B8;
    private static final int BEZEL_DARK = 0xFF8F877A;
    private static final int BEZEL_LIGHT = 0xFFECE6D8;
    private static final int SCREEN = 0xFF061008;
    private static final int SCREEN_EDGE = 0xFF0D3B22;
    private static final int PHOS = 0x58F29A;
    private static final int PHOS_DIM = 0x3FB97A;
    private static final int AMBER = 0xF2B544;
    private static final int RED = 0xFF6B5C;
    // Keys.
    private static final int KEY = 0xFFEAE4D5;
    private static final int KEY_EDGE = 0xFF9A9183;
    private static final int KEY_TEXT = 0x2B2823;
    private static final int KEY_LOCKED = 0x8F877A;
    // Slots.
    private static final int SLOT_BG = 0xFF0C1A10;
    private static final int SLOT_LOCKED = 0xFF0A120C;
    /** The screen panel: left edge, top edge and width. */
    private static final int SX = 10, SY = 10, SW = 206;
    /** The key column: left edge, key size and the gap between keys. */
    private static final int KX = 226, KW = 64, KH = 20, KGAP = 4;
    /** The prize drawer's colours. */
    private static final int DRAWER = 0xFF2A2210, DRAWER_EDGE = 0xFF8A6A1C, DRAWER_INSET = 0xFF4A3B16, DRAWER_SLOT = 0xFF1A150A;
    /** Prize slot edges for first, second, and third place or lower. */
    private static final int[] PLACE_EDGE = {0xFFFFD23A, 0xFFC9CED8, 0xFFC87A3C};
    /**
     * Locale.ROOT keeps the month abbreviation the same whatever the system locale.
     */
    private static final SimpleDateFormat DATE
            = new SimpleDateFormat("d MMM", Locale.ROOT);

    private record Key(String label, boolean enabled, Runnable action) {}

    private final List<Key> top = new ArrayList<>();

    private final List<Key> middle = new ArrayList<>();

    private final List<Key> bottom = new ArrayList<>();

    /** How many days the next renewal buys. */
    private int days = 7;
    /** Serial of the last message processed. */
    private int lastSerial = -1;
    /** The on-screen message line: amber on success, red on failure. */
    private Component message = Component.m_237119_();
    private int messageColour = AMBER;

    public DepositBoxScreen(DepositBoxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The inventory label sits 11 px above the menu's inventory row.
        this.f_97726_ = 300;
        this.f_97727_ = menu.height;
        this.f_97730_ = 24;
        this.f_97731_ = menu.invY - 11;
    }

    /** The drawn screen's height, a little shorter when the box is open. */
    private int screenHeight() { return f_97732_.open ? 116 : 118; }

    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.box." + key, args);
    }

    private DepositBox.State state() {
        return DepositBox.state(f_97732_.account, System.currentTimeMillis());
    }

    /** The first tier the player holds enough coins of for the whole cost; -1 for none. */
    private int coinTier() {
        long cost = cost();
        for (CoinTier t : CoinTier.values()) {
            if (f_96541_.f_91074_.m_150109_().m_18947_(t.coin()) >= DepositBox.coinsFor(cost, t)) return t.ordinal();
        }
        return -1;
    }

    private long cost() {
        return DepositBox.rentCost(f_97732_.account, System.currentTimeMillis(), days);
    }

    /** Each group's top edge: the first two near the top of the panel, the last at its foot, as far
     *  from the bottom as the first is from the top. */
    private int groupY(int group) {
        // With 10 px at the top and 10 + 48 + 16 = 74, the second group starts 64 px below the
        // first. The last key ends at height − 10, mirroring the first group's 10 px margin.
        return switch (group) {
            case 0 -> f_97736_ + 10;
            case 1 -> f_97736_ + 10 + 48 + 16;
            default -> f_97736_ + f_97727_ - 10 - 20;
        };
    }

    private List<Key> group(int group) {
        return group == 0 ? top : group == 1 ? middle : bottom;
    }

    private void keys() {
        top.clear();
        middle.clear();
        bottom.clear();
        int max = BSPConfig.getOr(BSPConfig.BOX_MAX_DAYS, 365);
        DepositBox.State st = state();
        // Change the renewal length a week at a time, within the configured maximum.
        top.add(new Key("minus_days", days > 1, () -> days = Math.max(1, days - 7 < 1 ? 1 : days - 7)));
        // Allowed only while days already left + days being bought + 7 stays within the maximum.
        // For example, with max 365, 300 days left and 56 chosen: 300 + 56 + 7 = 363, so the step
        // to 63 is allowed.
        top.add(new Key("plus_days", DepositBox.daysLeft(f_97732_.account, System.currentTimeMillis()) + days + 7
                <= max, () -> days += 7));
        // Pay with pieces, or with coins.
        String rent = st == DepositBox.State.EXPIRED ? "pay_open" : "rent";
        middle.add(new Key(rent + "_pieces", f_97732_.account.pieces >= cost(), () -> send(false, -1)));
        int tier = coinTier();
        // The action calls coinTier again at click time, so the tier sent matches the coins held
        // then.
        middle.add(new Key(rent + "_coins", tier >= 0, () -> send(false, coinTier())));
        if (st == DepositBox.State.OPEN) {
            // Extra slots are offered only on an open box, under 18 slots, with enough pieces for
            // one step.
            bottom.add(new Key("add_slots", f_97732_.account.boxSlots < 18
                    && f_97732_.account.pieces >= DepositBox.slotStepPieces(), () -> send(true, -1)));
        }
    }

    /**
     * Argument order follows the label's suffix. With no affordable tier, the coin count is an
     * empty string and the tier name is replaced by the "none" text.
     */
    private Object[] labelArgs(String label) {
        if (label.endsWith("_pieces")) return new Object[] {days, Bank.format(cost())};
        if (label.endsWith("_coins")) {
            int tier = coinTier();
            if (tier < 0) return new Object[] {days, "", tr("coins_none").getString()};
            CoinTier t = CoinTier.values()[tier];
            return new Object[] {days, DepositBox.coinsFor(cost(), t), Bank.tierName(t)};
        }
        if (label.equals("add_slots")) return new Object[] {Bank.format(DepositBox.slotStepPieces())};
        return new Object[] {days};
    }

    private void send(boolean slots, int tier) {
        BSPNetwork.CHANNEL.sendToServer(new DepositBoxActionPacket(slots, days, tier));
    }

    /** Picks up the server's latest message when its serial changes. */
    private void pollMessage() {
        // A message is processed once per serial change. Since lastSerial starts at -1, the first
        // serial other than -1 is picked up.
        if (f_97732_.messageSerial == lastSerial) return;
        lastSerial = f_97732_.messageSerial;
        String key = f_97732_.messageKey;
        // Success is amber, every failure is red.
        boolean good = key.equals("rented") || key.equals("slots_added");
        messageColour = good ? AMBER : RED;
        // An empty key clears the message line.
        message = key.isEmpty() ? Component.m_237119_()
                : Component.m_237110_("message.bsp_core.box." + key, (Object[]) f_97732_.messageArgs);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Keys are rebuilt so the hit test sees the current enabled state. A disabled key still
        // swallows the click instead of passing it on.
        keys();
        for (int gi = 0; gi < 3; gi++) {
            int ky = groupY(gi);
            for (Key k : group(gi)) {
                // Uses the same layout as drawing: keys step down KH + KGAP = 24 px within a
                // group.
                if (over(mx, my, f_97735_ + KX, ky, KW, KH)) {
                    if (k.enabled) k.action.run();
                    return true;
                }
                ky += KH + KGAP;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        pollMessage();
        keys(); // rebuilt every frame: costs and coin counts change live
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
        m_280072_(g, mx, my);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        int sh = screenHeight();

        // Outer frame: dark border, light top rim.
        g.m_280509_(x - 2, y - 2, x + f_97726_ + 2, y + f_97727_ + 2, 0xFF8F877A);
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, 0xFFCFC8B8);
        g.m_280509_(x, y, x + f_97726_, y + 2, 0xFFECE6D8);

        // The screen, with scanlines.
        g.m_280509_(x + SX - 2, y + SY - 2, x + SX + SW + 2, y + SY + sh + 2, 0xFF0D3B22);
        g.m_280509_(x + SX, y + SY, x + SX + SW, y + SY + sh, 0xFF061008);
        // A 1 px translucent line every 3 px.
        for (int ly = y + SY; ly < y + SY + sh; ly += 3) g.m_280509_(x + SX, ly, x + SX + SW, ly + 1, 0x14000000);

        // Box slots: the bought ones dark, the rest hatched as locked.
        if (f_97732_.open) for (int i = 0; i < 18; i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            boolean unlocked = i < f_97732_.account.boxSlots;
            g.m_280509_(x + slot.f_40220_ - 1, y + slot.f_40221_ - 1, x + slot.f_40220_ + 17, y + slot.f_40221_ + 17,
                    unlocked ? 0xFF3FB97A : SLOT_LOCKED);
            g.m_280509_(x + slot.f_40220_, y + slot.f_40221_, x + slot.f_40220_ + 16, y + slot.f_40221_ + 16,
                    unlocked ? SLOT_BG : SLOT_LOCKED);
            // Locked slots get four 2 px dots on the diagonal, at offsets 0, 4, 8 and 12.
            if (!unlocked) for (int d = 0; d < 16; d += 4) {
                g.m_280509_(x + slot.f_40220_ + d, y + slot.f_40221_ + d, x + slot.f_40220_ + d + 2,
                        y + slot.f_40221_ + d + 2, 0xFF1F6B43);
            }
        }

        // The remaining slots before the prizes, drawn light.
        for (int i = f_97732_.open ? 18 : 0; i < f_97732_.prizeStart; i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            g.m_280509_(x + slot.f_40220_ - 1, y + slot.f_40221_ - 1, x + slot.f_40220_ + 17, y + slot.f_40221_ + 17,
                    0xFF9A9183);
            g.m_280509_(x + slot.f_40220_, y + slot.f_40221_, x + slot.f_40220_ + 16, y + slot.f_40221_ + 16, 0xFFDAD3C3);
        }

        drawer(g, x, y);

        for (int gi = 0; gi < 3; gi++) {
            int ky = groupY(gi);
            for (Key k : group(gi)) {
                key(g, x + KX, ky, k, mx, my);
                ky += KH + KGAP;
            }
        }
    }

    /** The prize drawer: a well with a grid of slots, each prize edged in its place's colour. Drawn
     *  only when there are prizes. */
    private void drawer(GuiGraphics g, int x, int y) {
        int n = f_97732_.prizes.count();
        if (n == 0) return;
        int dy = y + f_97732_.drawerY;
        int dh = DepositBoxMenu.drawerHeight(f_97732_.drawerRows);
        g.m_280509_(x + SX - 2, dy - 2, x + SX + SW + 2, dy + dh + 2, DRAWER_EDGE);
        g.m_280509_(x + SX, dy, x + SX + SW, dy + dh, DRAWER);
        g.m_280509_(x + SX, dy, x + SX + SW, dy + 2, DRAWER_INSET);
        int rows = f_97732_.drawerRows;
        for (int i = 0; i < rows * 9; i++) {
            // Nine columns 18 px apart, starting 25 px in, below an 18 px header band.
            int sx = x + 24 + 1 + (i % 9) * 18;
            int sy = dy + 18 + (i / 9) * 18;
            // Places are clamped to the three edge colours: 1 is index 0, 2 is index 1, and 3 or
            // more is index 2. Anything below 1 also maps to index 0. Cells beyond the prize count
            // take the inset colour.
            int edge = i < n ? PLACE_EDGE[Math.max(0, Math.min(2, f_97732_.prizes.places()[i] - 1))] : DRAWER_INSET;
            g.m_280509_(sx - 1, sy - 1, sx + 17, sy + 17, edge);
            g.m_280509_(sx, sy, sx + 16, sy + 16, DRAWER_SLOT);
        }
    }

    /** Our own tooltip for prizes: the item's tooltip, then its place and season. */
    @Override
    protected void m_280072_(GuiGraphics g, int mx, int my) {
        if (f_97734_ != null && f_97734_.m_6657_() && f_97732_.m_142621_().m_41619_()) {
            int index = f_97732_.f_38839_.indexOf(f_97734_);
            if (f_97732_.isPrize(index)) {
                // Offset by prizeStart to index the prizes' places and seasons arrays.
                int i = index - f_97732_.prizeStart;
                List<Component> lines = new ArrayList<>(m_280553_(f_97734_.m_7993_()));
                lines.add(tr("prize_from", f_97732_.prizes.places()[i], f_97732_.prizes.seasons()[i])
                        .m_130940_(ChatFormatting.GOLD));
                g.m_280677_(f_96547_, lines, f_97734_.m_7993_().m_150921_(), mx, my);
                return;
            }
        }
        super.m_280072_(g, mx, my);
    }

    private void key(GuiGraphics g, int x, int y, Key k, int mx, int my) {
        CashMachine.key(g, f_96547_, x, y, KW, KH, tr(k.label, labelArgs(k.label)).getString(), k.enabled,
                k.enabled && over(mx, my, x, y, KW, KH));
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // The prize drawer's header, with a count of any prizes not shown.
        if (f_97732_.prizes.count() > 0) {
            // Coordinates here are relative to the panel, unlike in the background pass.
            int ty = f_97732_.drawerY + 5;
            String more = f_97732_.prizes.more() > 0
                    ? tr("prizes_more", f_97732_.prizes.more()).getString() : "";
            // Reserves the "more" text's width plus a 6 px gap, so the header is fitted into what
            // remains.
            int moreW = more.isEmpty() ? 0 : f_96547_.m_92895_(more) + 6;
            CashMachine.fit(g, f_96547_, "> " + tr("prizes").getString().toUpperCase(Locale.ROOT),
                    16, ty, (SW - 12) - moreW, AMBER);
            if (!more.isEmpty()) g.m_280056_(f_96547_, more, SX + SW - 6 - f_96547_.m_92895_(more), ty, PHOS_DIM, false);
        }
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, KEY_TEXT, false);
        labels(g);
    }

    private void labels(GuiGraphics g) {
        long now = System.currentTimeMillis();
        DepositBox.State st = state();

        g.m_280056_(f_96547_, "> " + tr("title").getString().toUpperCase(Locale.ROOT), SX + 6, SY + 6, PHOS, false);

        // The box's status line, under a divider.
        String right = switch (st) {
            case OPEN -> tr("until", DATE.format(new Date(f_97732_.account.boxUntilMs)),
                    DepositBox.daysLeft(f_97732_.account, now)).getString();
            case EXPIRED -> tr("lapsed", DepositBox.lapsedDays(f_97732_.account, now)).getString();
            default -> tr("not_rented").getString();
        };
        g.m_280509_(SX + 4, SY + 16, SX + SW - 4, SY + 17, 0xFF0D3B22);
        CashMachine.fit(g, f_96547_, right, SX + 6, SY + 20, SW - 12, st == DepositBox.State.EXPIRED ? RED : PHOS_DIM);

        // The message, if any, sits at the foot of the screen and bounds what is drawn above it.
        int sh = screenHeight();
        int bottom = SY + sh - 4;
        // The message is wrapped upward from the foot. Its top, less 2 px, becomes the lower bound
        // for everything above.
        if (!message.getString().isEmpty()) bottom = CashMachine.wrapUp(g, f_96547_, message, SX + 6, bottom, SW - 12, messageColour) - 2;
        if (f_97732_.open) {
            CashMachine.fit(g, f_96547_, tr("slots", f_97732_.account.boxSlots, 18).getString(),
                    SX + 6, SY + 30, SW - 12, PHOS_DIM);
            long left = Math.max(0, f_97732_.account.boxUntilMs - now);
            // For example, 90_061_000 ms left gives 1 d, 1 h and 1 min.
            long d = left / 86_400_000L, hh = left / 3_600_000L % 24, mm = left / 60_000L % 60;
            // Each line is drawn only if it ends, 9 px below its top, above the message's bound.
            if (bottom >= SY + 87) CashMachine.fit(g, f_96547_, tr("time_left", d, hh, mm).getString(), SX + 6, SY + 78,
                    SW - 12, PHOS);
            int tier = coinTier();
            Component costLine = tier < 0 ? tr("cost_pieces", days, Bank.format(cost()))
                    : tr("cost_both", days, Bank.format(cost()),
                    DepositBox.coinsFor(cost(), CoinTier.values()[tier]), Bank.tierName(CoinTier.values()[tier]));
            if (bottom >= SY + 98) CashMachine.fit(g, f_96547_, costLine.getString(), SX + 6, SY + 89, SW - 12, PHOS_DIM);
            // Nothing below applies to an open box.
            return;
        }
        int ty = 42;
        long cost = cost();
        Component owed = st == DepositBox.State.EXPIRED
                ? tr("owed", Bank.format(cost), days, DepositBox.lapsedDays(f_97732_.account, now))
                : tr("first", Bank.format(cost), days);
        // Clips the owed text to the space between ty and the message bound.
        CashMachine.clip(g, f_97735_, f_97736_, SX, ty, SW, bottom - ty);
        ty += CashMachine.wrap(g, f_96547_, owed, SX + 6, ty, SW - 12,
                st == DepositBox.State.EXPIRED ? AMBER : PHOS) + 3;
        if (st == DepositBox.State.EXPIRED) ty += CashMachine.wrap(g, f_96547_,
                tr("kept", f_97732_.account.boxSlots), SX + 6, ty, SW - 12, PHOS_DIM) + 3;

        // The terms below: bottom-aligned together with the forbidden-items note when both fit,
        // otherwise the terms alone from the top, clipped.
        g.m_280618_(); // draw what was batched before the clip changes
        int top = ty;
        CashMachine.clip(g, f_97735_, f_97736_, SX, top, SW, Math.max(0, bottom - top));
        Component terms = tr(f_97732_.open ? "terms_open" : "terms", days, Bank.format(cost()),
                Bank.format(DepositBox.rentPerDay()));
        Component forbidden = tr("forbidden");
        // If both blocks fit, the forbidden note goes at the foot with the terms 2 px above it.
        // Otherwise only the terms are drawn, from the top.
        if (CashMachine.height(f_96547_, terms, SW - 12) + 2 + CashMachine.height(f_96547_, forbidden, SW - 12) <= bottom - top) {
            int y2 = CashMachine.wrapUp(g, f_96547_, forbidden, SX + 6, bottom, SW - 12, PHOS_DIM);
            CashMachine.wrapUp(g, f_96547_, terms, SX + 6, y2 - 2, SW - 12, PHOS_DIM);
        } else {
            CashMachine.wrap(g, f_96547_, terms, SX + 6, top, SW - 12, PHOS_DIM);
        }
        g.m_280618_(); // draw what was batched under this clip
    }

    @Override public int panelWidth() { return f_97726_; }

    @Override public int panelHeight() { return f_97727_; }
}
