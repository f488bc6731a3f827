package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.compass.CompassTunerBlockEntity;
import com.tortavik.bsp_core.compass.CompassTunerMenu;
import com.tortavik.bsp_core.compass.TotemCompassItem;
import com.tortavik.bsp_core.compass.TunerMaterials;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The compass tuner's screen: an upgrade card for each of the four ladders,
 * the tune button, the FE and plasma bars, a progress dial and a view of the
 * compass's reach.
 */
public class CompassTunerScreen extends AbstractContainerScreen<CompassTunerMenu>
        implements ScreenFit.Fitted {

    // Palette.
    private static final int BG = 0xF010151C;       // panel background
    private static final int TQ = 0xFF19D3B0;       // turquoise: panel border, lit buttons
    private static final int SLOT_BG = 0xFF0C0E12;
    private static final int DIM = 0xFF2A2F3A;      // frames and unlit parts
    private static final int GOLD = 0xFFFFD23A;
    private static final int BAD = 0xFFFF6B5C;      // can't afford
    /**
     * Text colours carry no alpha byte while fills do; labels mask TQ, GOLD and the rest with
     * 0xFFFFFF to match.
     */
    private static final int MUTED = 0x9AA3B5;
    private static final int TEXT = 0xE8EAF0;
    private static final int OFF = 0x6B7385;        // disabled text

    private static final int RED_BAR = 0xFFC0392B;       // FE
    private static final int PLASMA = 0xFF4FB8FF;        // plasma

    // The upgrade cards colour their rung bars by ladder.
    private static final int PURPLE = 0xFFC08CFF;
    /** The dial's base face. */
    private static final int DIAL = 0xFF0B1016;

    private static final int KX = 140;                   // right column origin
    private static final int CARD_W = 90;
    private static final int CARD_H = 26;
    private static final int KEY_W = 20;                 // the purchase slot inside each card
    private static final int KEY_H = 11;
    /** Card row offsets from the top border, the order of {@link CompassTunerBlockEntity.Ladder}. */
    private static final int[] CARD_Y = {32, 61, 90, 131};
    /** The energy readouts under the cards: FE, plasma, and the speed factor. */
    private static final int FE_Y = 162;
    private static final int TUNE_Y = 196;
    private static final int TUNE_H = 18;

    // The reach view: the compass's range box, centred on the player.
    private static final int REACH_Y      = 156;     // the heading strip
    private static final int VIEW_X       = 10;
    private static final int VIEW_Y       = 170;
    private static final int VIEW_W       = 124;
    private static final int VIEW_H       = 62;

    // The handover banner's top edge.
    private static final int BANNER_Y = 245;

    private static final int GROUND = 0xFF3D4A3A;        // the ground line
    private static final int GROUND_TEXT = 0x5D6B58;
    private static final int BOX_FILL = 0x3819D3B0;      // the current range box

    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    public CompassTunerScreen(CompassTunerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel is 240 by 354; 39, 262 is where the label pass draws the inventory label.
        this.f_97726_ = 240;
        this.f_97727_ = 354;
        this.f_97730_ = 39;
        this.f_97731_ = 262;
    }

    @Override public int panelWidth() { return f_97726_; }
    @Override public int panelHeight() { return f_97727_; }

    /** Every button is a menu click: ladder rungs, then the tune. */
    private void press(int id) {
        // Ids 0 to 3 are the ladders' ordinals and 4 is the tune, so reordering or adding a Ladder
        // constant shifts every id the menu receives.
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Half-open on both axes, like the fills: a box w wide covers x to x + w - 1.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Draws text at 3/4 size. */
    private void small(GuiGraphics g, Component text, int x, int y, int colour) {
        // Translate before scaling so x and y stay in unscaled panel units; push and pop must pair
        // or the scale leaks into later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280614_(f_96547_, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    private int smallWidth(Component text) {
        // The font measures at full size, so the width is scaled by the same 3/4 to centre or
        // right-align small text.
        return Math.round(f_96547_.m_92852_(text) * 0.75f);
    }

    private void smallCentred(GuiGraphics g, Component text, int cx, int y, int colour) {
        small(g, text, cx - smallWidth(text) / 2, y, colour);
    }

    // ---------------------------------------------------------------------------
    // Colours and words, as pure mappings.
    // ---------------------------------------------------------------------------

    /** A coin's colour. */
    private static int coinColour(CoinTier tier) {
        return switch (tier) {
            case COPPER -> 0xD27D46;
            case GOLD -> 0xFFD23A;
            case DIAMOND -> 0x4AEDD9;
            case NETHERITE -> 0xB8A8A8;
            case ILLYRIUM -> 0x7BE0FF;
        };
    }

    /** The bar colour for a ladder's card. */
    private static int ladderColour(CompassTunerBlockEntity.Ladder ladder) {
        return switch (ladder) {
            case ACROSS -> TQ;
            case DEPTH -> GOLD;
            case COOLDOWN -> PURPLE;
            case SPEED -> PLASMA;
        };
    }

    /** A range in blocks, grouped so a number the eye skims still reads. */
    private static String blocks(int n) {
        // Locale.ROOT makes %,d always group with commas, e.g. 12345 becomes "12,345", whatever
        // the player's locale.
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** A tune time in hours and minutes. */
    private static Component minutes(int minutes) {
        // For example 45 gives the m key, 120 the h key, and 90 the hm key with 1 and 30; zero
        // reads as 0 minutes.
        int h = minutes / 60;
        int m = minutes % 60;
        if (h == 0) return Component.m_237110_("gui.bsp_core.compass_tuner.m", new Object[]{m});
        return m == 0
                ? Component.m_237110_("gui.bsp_core.compass_tuner.h", new Object[]{h})
                : Component.m_237110_("gui.bsp_core.compass_tuner.hm", new Object[]{h, m});
    }

    /** A duration as a clock: below an hour it reads m:ss, above it h:mm:ss. */
    private static String clock(int seconds) {
        // For example 125 s gives "2:05" and 3725 s gives "1:02:05"; exactly an hour already takes
        // the long form.
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /** What a ladder's rung makes the compass. */
    private static Component value(CompassTunerBlockEntity.Ladder ladder, int level) {
        return switch (ladder) {
            case ACROSS -> Component.m_237110_("gui.bsp_core.compass_tuner.blocks",
                    new Object[]{blocks(TotemCompassItem.rangeBlocks(TotemCompassItem.Range.ACROSS, level))});
            case DEPTH -> Component.m_237110_("gui.bsp_core.compass_tuner.blocks",
                    new Object[]{blocks(TotemCompassItem.rangeBlocks(TotemCompassItem.Range.DEPTH, level))});
            case COOLDOWN -> Component.m_237113_(clock(TotemCompassItem.cooldownSeconds(level)));
            case SPEED -> minutes(CompassTunerBlockEntity.tuneMinutes(level));
        };
    }

    private boolean canBuy(CompassTunerBlockEntity.Ladder ladder) {
        int level = f_97732_.level(ladder);
        int cost = ladder.cost(level);
        // A negative cost marks the top rung and is tested first, so a finished ladder is never
        // buyable, even when m_7500_ holds, and coin(level) is only asked for a rung that has a
        // price.
        return cost >= 0 && (f_96541_.f_91074_.m_7500_()
                || f_96541_.f_91074_.m_150109_().m_18947_(ladder.coin(level).coin()) >= cost);
    }

    // ---------------------------------------------------------------------------
    // Interaction.
    // ---------------------------------------------------------------------------

    private int cardY(CompassTunerBlockEntity.Ladder l) {
        // CARD_Y is indexed by ordinal, so it needs exactly one row per Ladder constant, in
        // declaration order; a fifth ladder would throw here.
        return CARD_Y[l.ordinal()];
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The four purchase buttons: press only when the buy is possible.
        for (var ladder : CompassTunerBlockEntity.Ladder.values()) {
            // This box must match the key that card draws: 66 px right of the card (CARD_W - KEY_W
            // - 4), 3 px down, 20 by 11.
            if (over(mx, my, f_97735_ + KX + CARD_W - KEY_W - 4, f_97736_ + cardY(ladder) + 3, KEY_W, KEY_H)
                    && canBuy(ladder)) {
                press(ladder.ordinal());
                // Returning true keeps super from handling the same click; a click on a key that
                // can't be bought falls through to super.
                return true;
            }
        }
        // The tune button: press only when the check passes.
        if (over(mx, my, f_97735_ + KX, f_97736_ + TUNE_Y, CARD_W, TUNE_H)
                && f_97732_.check() == CompassTunerBlockEntity.TuneCheck.OK) {
            press(4);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Item tooltips first, then ours.
        m_280072_(g, mouseX, mouseY);

        // The ladder's tooltip: what the buy makes the compass, in numbers.
        for (var ladder : CompassTunerBlockEntity.Ladder.values()) {
            int level = f_97732_.level(ladder);
            if (over(mouseX, mouseY, f_97735_ + KX + CARD_W - KEY_W - 4,
                    f_97736_ + cardY(ladder) + 3, KEY_W, KEY_H)
                    && level < ladder.max()) {
                g.m_280557_(f_96547_, Component.m_237110_(
                        "gui.bsp_core.compass_tuner.next_tip." + ladder.name().toLowerCase(Locale.ROOT),
                        new Object[]{value(ladder, level + 1)}), mouseX, mouseY);
            }
        }

        // Empty material slots name what belongs there and how much.
        for (int i = 0; i < 4; i++) {
            TunerMaterials.Entry e = TunerMaterials.forSlot(i);
            int[] p = CompassTunerMenu.SLOT_POS[1 + i];
            // Menu slots 1 to 4 hold the materials, so both SLOT_POS and the slot index are offset
            // by one. A null entry means that slot takes no material and nothing is named.
            if (e != null && f_97732_.m_38853_(1 + i).m_7993_().m_41619_()
                    && over(mouseX, mouseY, f_97735_ + p[0], f_97736_ + p[1], 16, 16)) {
                g.m_280557_(f_96547_, Component.m_237110_(
                        "gui.bsp_core.compass_tuner.material_tip", new Object[]{e.count(), e.icon().m_41786_()}),
                        mouseX, mouseY);
            }
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_, y = f_97736_;
        // The border is a turquoise rectangle one pixel larger on each side, with the background
        // filled over it.
        g.m_280509_(x - 1, y - 1, x + f_97726_ + 1, y + f_97727_ + 1, TQ);
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, BG);

        // The dial and the reach view, drawn as one managed batch.
        g.m_286007_(() -> { dial(g, x, y); reachView(g, x, y); });

        // The four upgrade cards.
        for (var ladder : CompassTunerBlockEntity.Ladder.values()) {
            card(g, x + KX, y + cardY(ladder), ladder, mouseX, mouseY);
        }

        // The energy meters: FE, then plasma.
        bar(g, x + KX + 16, y + FE_Y, f_97732_.fe() / 1000.0, RED_BAR);
        bar(g, x + KX + 16, y + FE_Y + 10, f_97732_.plasma() / 1000.0, PLASMA);

        // The tune button: lit border when enabled, dim when not.
        var check = f_97732_.check();
        boolean on = check == CompassTunerBlockEntity.TuneCheck.OK;
        boolean hover = on && over(mouseX, mouseY, x + KX, y + TUNE_Y, CARD_W, TUNE_H);
        g.m_280509_(x + KX, y + TUNE_Y, x + KX + CARD_W, y + TUNE_Y + TUNE_H, on ? TQ : DIM);
        g.m_280509_(x + KX + 1, y + TUNE_Y + 1, x + KX + CARD_W - 1, y + TUNE_Y + TUNE_H - 1,
                hover ? 0xFF14362F : SLOT_BG);

        // The dial's hub: a small sunken panel.
        g.m_280509_(x + 72 - 13, y + 82 - 13, x + 72 + 13, y + 82 + 13, DIM);
        g.m_280509_(x + 72 - 12, y + 82 - 12, x + 72 + 12, y + 82 + 12, SLOT_BG);

        // Material slots get a frame; an empty one shows its material as a
        // dimmed icon.
        for (int i = 0; i < 4; i++) {
            TunerMaterials.Entry e = TunerMaterials.forSlot(i);
            // A slot is framed when it takes a material or, without one, still holds an item, so a
            // stray stack never sits on bare panel.
            if (e != null || !f_97732_.m_38853_(1 + i).m_7993_().m_41619_()) {
                int[] p = CompassTunerMenu.SLOT_POS[1 + i];
                g.m_280509_(x + p[0] - 1, y + p[1] - 1, x + p[0] + 17, y + p[1] + 17, DIM);
                g.m_280509_(x + p[0], y + p[1], x + p[0] + 16, y + p[1] + 16, SLOT_BG);
                if (e != null && f_97732_.m_38853_(1 + i).m_7993_().m_41619_()) {
                    g.m_280480_(e.icon(), x + p[0], y + p[1]);
                    // A translucent wash over the icon makes it read as a hint rather than a real
                    // item.
                    g.m_280509_(x + p[0], y + p[1], x + p[0] + 16, y + p[1] + 16, 0xA00C0E12);
                }
            }
        }
        // Player inventory and hotbar frames.
        for (int i = 0; i < 4; i++) {
            // Three inventory rows 18 px apart from 272, then the hotbar at 330, 4 px below the
            // last row; column 39 lines up with the inventory label.
            int sy = y + 272 + (i == 3 ? 58 : i * 18);
            for (int j = 0; j < 9; j++) {
                int sx = x + 39 + j * 18;
                g.m_280509_(sx - 1, sy - 1, sx + 17, sy + 17, DIM);
                g.m_280509_(sx, sy, sx + 16, sy + 16, SLOT_BG);
            }
        }
    }

    /** A small sunken bar filled to the given fraction. */
    private void bar(GuiGraphics g, int x, int y, double fraction, int colour) {
        int w = 74, h = 7;
        g.m_280509_(x, y, x + w, y + h, DIM);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, SLOT_BG);
        // The fill spans up to 72 px inside the frame; a fraction of 0.5 fills 36 px.
        g.m_280509_(x + 1, y + 1, x + 1 + (int) Math.round((w - 2) * Math.max(0, Math.min(1, fraction))),
                y + h - 1, colour);
    }

    // ---------------------------------------------------------------------------
    // The dial: a ring that fills with the tune's progress, and a hand at the
    // progress angle.
    // ---------------------------------------------------------------------------

    private void dial(GuiGraphics g, int x0, int y0) {
        final int cx = x0 + 72, cy = y0 + 82, r = 56;
        disc(g, cx, cy, r, DIM);
        disc(g, cx, cy, r - 2, DIAL);

        // The face: sixty ticks, every fifth longer and brighter.
        for (int k = 0; k < 60; k++) {
            // Subtracting a quarter turn puts step 0 at twelve o'clock; with screen y growing
            // downward, angles run clockwise.
            double a = k / 60.0 * Math.PI * 2 - Math.PI / 2;
            int len = k % 5 == 0 ? 6 : 3;
            for (int s = 0; s < len; s++) {
                dot(g, cx + Math.cos(a) * (r - 3 - s),
                        cy + Math.sin(a) * (r - 3 - s),
                        k % 5 == 0 ? 0xFF9AA3B5 : DIM);
            }
        }

        // The progress ring: the whole circle dark, lit arc on top.
        double progress = f_97732_.tuning() ? f_97732_.progress() : 0.0;
        int ring = r - 12;
        boolean moving = f_97732_.tuning()
                && f_97732_.stall() == CompassTunerBlockEntity.Stall.NONE;
        for (int step = 0; step < 360; step++) {
            double a = step / 360.0 * Math.PI * 2 - Math.PI / 2;
            // A step is lit while its fraction of the turn is below progress, so 0.25 lights steps
            // 0 to 89. A stalled tune keeps its arc but turns it grey.
            int colour = (double) step / 360 < progress
                    ? (moving ? TQ : 0xFF6B7385)
                    : 0xFF1A2A2A;
            // Each step is plotted at three radii, giving a ring three pixels thick.
            for (int w = -1; w <= 1; w++) {
                dot(g, cx + Math.cos(a) * (ring + w), cy + Math.sin(a) * (ring + w), colour);
            }
        }

        // The hand: at 12 for zero, turning with the progress.
        if (progress > 0) {
            double a = Math.PI * 2 * progress - Math.PI / 2;
            for (int s = 14; s < r - 8; s++) {
                dot(g, cx + Math.cos(a) * s, cy + Math.sin(a) * s, GOLD);
            }
        }
    }

    /** One pixel at the rounded position. */
    private static void dot(GuiGraphics g, double x, double y, int colour) {
        int ix = (int) Math.round(x), iy = (int) Math.round(y);
        g.m_280509_(ix, iy, ix + 1, iy + 1, colour);
    }

    /** A filled disc as horizontal bars. */
    private static void disc(GuiGraphics g, int cx, int cy, int r, int colour) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width comes from the circle equation, floored so the disc never
            // passes radius r; the middle row spans 2r + 1 pixels, the top and bottom rows one.
            int half = (int) Math.floor(Math.sqrt((double) r * r - dy * dy));
            g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, colour);
        }
    }

    // ---------------------------------------------------------------------------
    // The reach view: the current range box, and a dashed outline for the next
    // rung.
    // ---------------------------------------------------------------------------

    private void reachView(GuiGraphics g, int x0, int y0) {
        // A rule behind the heading.
        g.m_280509_(x0 + VIEW_X, y0 + REACH_Y + 3, x0 + VIEW_X + VIEW_W, y0 + REACH_Y + 4, DIM);

        int bx = x0 + VIEW_X, by = y0 + VIEW_Y;
        final int cx = bx + VIEW_W / 2, cy = by + VIEW_H / 2;
        g.m_280509_(bx, by, bx + VIEW_W, by + VIEW_H, DIM);
        g.m_280509_(bx + 1, by + 1, bx + VIEW_W - 1, by + VIEW_H - 1, SLOT_BG);

        // The ground line.
        g.m_280509_(bx + 1, cy - 9, bx + VIEW_W - 1, cy - 8, GROUND);

        // The box is scaled against the top rung's range, so its extents
        // never move; only the fill grows.
        int top = TotemCompassItem.maxRangeLevel();
        int a = f_97732_.level(CompassTunerBlockEntity.Ladder.ACROSS);
        int d = f_97732_.level(CompassTunerBlockEntity.Ladder.DEPTH);
        // Taking the max with the current level keeps the ratio at most 1 if a level ever passes
        // maxRangeLevel, so the box stays inside the view.
        double maxAcross = TotemCompassItem.rangeBlocks(TotemCompassItem.Range.ACROSS, Math.max(top, a));
        double maxDepth = TotemCompassItem.rangeBlocks(TotemCompassItem.Range.DEPTH, Math.max(top, d));
        final int maxHalfW = 57, maxHalfH = 21;

        // The current range box.
        int hw = Math.max(2, (int) Math.round(maxHalfW
                * Math.sqrt(TotemCompassItem.rangeBlocks(TotemCompassItem.Range.ACROSS, a) / maxAcross)));
        int hh = Math.max(2, (int) Math.round(maxHalfH
                * Math.sqrt(TotemCompassItem.rangeBlocks(TotemCompassItem.Range.DEPTH, d) / maxDepth)));
        g.m_280509_(cx - hw, cy - hh, cx + hw, cy + hh, BOX_FILL);
        g.m_280509_(cx - hw, cy - hh, cx + hw, cy - hh + 1, TQ);
        g.m_280509_(cx - hw, cy + hh - 1, cx + hw, cy + hh, TQ);
        g.m_280509_(cx - hw, cy - hh, cx - hw + 1, cy + hh, TQ);
        g.m_280509_(cx + hw - 1, cy - hh, cx + hw, cy + hh, TQ);

        // The next rung's range, dashed.
        if (a < top || d < top) {
            int nw = a < top ? (int) Math.round(maxHalfW
                    * Math.sqrt(TotemCompassItem.rangeBlocks(TotemCompassItem.Range.ACROSS, a + 1) / maxAcross)) : hw;
            int nh = d < top ? (int) Math.round(maxHalfH
                    * Math.sqrt(TotemCompassItem.rangeBlocks(TotemCompassItem.Range.DEPTH, d + 1) / maxDepth)) : hh;
            // Dashes are 2 px drawn, 2 px skipped.
            for (int x = cx - nw; x < cx + nw; x += 4) {
                g.m_280509_(x, cy - nh, x + 2, cy - nh + 1, GOLD);
                g.m_280509_(x, cy + nh - 1, x + 2, cy + nh, GOLD);
            }
            for (int y = cy - nh; y < cy + nh; y += 4) {
                g.m_280509_(cx - nw, y, cx - nw + 1, y + 2, GOLD);
                g.m_280509_(cx + nw - 1, y, cx + nw, y + 2, GOLD);
            }
        }

        // You are the marker in the middle.
        g.m_280509_(cx - 1, cy - 2, cx + 2, cy + 2, 0xFFFFFFFF);
        g.m_280509_(cx, cy - 4, cx + 1, cy - 2, 0xFFFFFFFF);
    }

    // ---------------------------------------------------------------------------
    // Drawing: an upgrade card, and the text over everything.
    // ---------------------------------------------------------------------------

    private void card(GuiGraphics g, int x, int y,
                      CompassTunerBlockEntity.Ladder ladder, int mouseX, int mouseY) {
        g.m_280509_(x, y, x + CARD_W, y + CARD_H, DIM);
        g.m_280509_(x + 1, y + 1, x + CARD_W - 1, y + CARD_H - 1, SLOT_BG);

        // The rung bar, in the ladder's colour.
        int level = f_97732_.level(ladder);
        int max = ladder.max();
        // Pips are 4 px wide on a 5 px pitch; inside the 90 px card at most 17 fit before the
        // frame.
        for (int i = 0; i < max; i++) {
            g.m_280509_(x + 4 + i * 5, y + 20, x + 8 + i * 5, y + 23,
                    i < level ? ladderColour(ladder) : DIM);
        }

        // The purchase slot: lit when the buy is possible.
        boolean on = canBuy(ladder);
        // Same box as the click test in m_6375_, and only an enabled key can show hover.
        boolean hover = on && over(mouseX, mouseY, x + CARD_W - KEY_W - 4, y + 3, KEY_W, KEY_H);
        int kx = x + CARD_W - KEY_W - 4, ky = y + 3;
        g.m_280509_(kx, ky, kx + KEY_W, ky + KEY_H, on ? TQ : DIM);
        g.m_280509_(kx + 1, ky + 1, kx + KEY_W - 1, ky + KEY_H - 1, hover ? 0xFF14362F : SLOT_BG);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280056_(f_96547_, f_96539_.getString().toUpperCase(Locale.ROOT), 10, 8, TQ & 0xFFFFFF, false);
        Component status = status();
        g.m_280614_(f_96547_, status, f_97726_ - 10 - f_96547_.m_92852_(status), 8, statusColour(), false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, MUTED, false);

        dialLabels(g);
        reachLabels(g);

        small(g, Component.m_237115_("gui.bsp_core.compass_tuner.tunes_into"),
                KX, CARD_Y[0] - 8, MUTED);
        small(g, Component.m_237115_("gui.bsp_core.compass_tuner.this_tuner"),
                KX, CARD_Y[3] - 8, MUTED);

        for (var ladder : CompassTunerBlockEntity.Ladder.values()) {
            cardLabels(g, KX, cardY(ladder), ladder);
        }

        // The energy labels, and at right the speed factor for the next tune.
        small(g, Component.m_237115_("gui.bsp_core.compass_tuner.fe"), KX, FE_Y + 1, MUTED);
        small(g, Component.m_237115_("gui.bsp_core.compass_tuner.pl"), KX, FE_Y + 11, MUTED);
        Component factor = Component.m_237110_("gui.bsp_core.compass_tuner.speed_x",
                new Object[]{String.format(Locale.ROOT, "%.1f", f_97732_.factor())});
        // Right-aligned at 230, 10 px in from the 240 px panel's edge, the same margin as the
        // status line.
        small(g, factor, 230 - smallWidth(factor), FE_Y + 20, PLASMA & 0xFFFFFF);

        // The tune button face.
        var check = f_97732_.check();
        Component key = Component.m_237115_(f_97732_.tuning()
                ? "gui.bsp_core.compass_tuner.tuning_key"
                : check == CompassTunerBlockEntity.TuneCheck.NOTHING_TO_TUNE
                    ? "gui.bsp_core.compass_tuner.nothing_key"
                    : "gui.bsp_core.compass_tuner.tune");
        // KX + CARD_W / 2 is the button's centre.
        g.m_280614_(f_96547_, key, KX + CARD_W / 2 - f_96547_.m_92852_(key) / 2, TUNE_Y + 5,
                check == CompassTunerBlockEntity.TuneCheck.OK ? TQ & 0xFFFFFF : OFF, false);

        // Under the button: why it can't tune.
        Component why = why(check);
        if (why != null) smallCentred(g, why, KX + CARD_W / 2, TUNE_Y + TUNE_H + 3, MUTED);

        // The handover banner.
        int[] hand = f_97732_.handover();
        // A null handover means none is pending; otherwise its first three values fill the banner
        // text.
        if (hand != null) {
            Component text = Component.m_237110_("gui.bsp_core.compass_tuner.handover",
                    new Object[]{hand[0], hand[1], hand[2]});

            // Backed, with a gold line above and below.
            int tabX = 10, tabW = f_97726_ - 20, tabH = 12;
            g.m_280509_(tabX, BANNER_Y, tabX + tabW, BANNER_Y + tabH, 0xFF3A2F0C);
            g.m_280509_(tabX, BANNER_Y, tabX + tabW, BANNER_Y + 1, GOLD);
            g.m_280509_(tabX, BANNER_Y + tabH - 1, tabX + tabW, BANNER_Y + tabH, GOLD);
            small(g, text, tabX + 4, BANNER_Y + 3, GOLD & 0xFFFFFF);
        }
    }

    /** The screen's state in one line. */
    private Component status() {
        // A running tune overrides the check; only its stall picks the line.
        if (f_97732_.tuning()) {
            return Component.m_237115_(switch (f_97732_.stall()) {
                case NO_FE -> "gui.bsp_core.compass_tuner.status.no_fe";
                case NO_MATERIALS -> "gui.bsp_core.compass_tuner.status.needs_materials";
                default -> "gui.bsp_core.compass_tuner.status.tuning";
            });
        }
        return Component.m_237115_(switch (f_97732_.check()) {
            case OK -> "gui.bsp_core.compass_tuner.status.ready";
            // With nothing to tune, a pending handover decides between "handed over" and "up to
            // date".
            case NOTHING_TO_TUNE -> f_97732_.handover() != null
                    ? "gui.bsp_core.compass_tuner.status.handed_over"
                    : "gui.bsp_core.compass_tuner.status.up_to_date";
            case NO_MATERIALS -> "gui.bsp_core.compass_tuner.status.needs_materials";
            case NO_FE -> "gui.bsp_core.compass_tuner.status.no_fe";
            default -> "gui.bsp_core.compass_tuner.status.idle";
        });
    }

    private int statusColour() {
        Component s = status();
        // The colour follows the status key's suffix, so renaming a status key changes its colour;
        // anything unmatched, such as ready or tuning, gets turquoise.
        String key = s.m_214077_() instanceof TranslatableContents t
                ? t.m_237508_() : "";
        if (key.endsWith("no_fe")) return BAD & 0xFFFFFF;
        if (key.endsWith("needs_materials") || key.endsWith("handed_over")) return GOLD & 0xFFFFFF;
        return key.endsWith("idle") || key.endsWith("up_to_date") ? MUTED : TQ & 0xFFFFFF;
    }

    /** Why the button is dead. */
    private static Component why(CompassTunerBlockEntity.TuneCheck check) {
        String key = switch (check) {
            case NOTHING_TO_TUNE -> "nothing";
            case TUNING -> "stop";
            case NO_MATERIALS -> "no_materials";
            case NO_FE -> "no_fe";
            case NO_COMPASS -> "no_compass";
            case NOT_ALLOWED -> "not_allowed";
            default -> null;
        };
        return key == null ? null : Component.m_237115_("gui.bsp_core.compass_tuner.why." + key);
    }

    /** The dial's labels: the state, the time, and the material counts. */
    private void dialLabels(GuiGraphics g) {
        final int cx = 72, cy = 82;
        // Whether slot 3 takes a material decides the layout: with four materials the top line
        // moves below the dial into the place of the used-at-end note, which is dropped.
        boolean four = TunerMaterials.forSlot(3) != null;
        // While tuning: the stall or the time left, then the finish time.
        // Otherwise: what the tuner needs, then the tune's length.
        Component top, bottom;
        int topColour = TEXT;
        if (f_97732_.tuning()) {
            switch (f_97732_.stall()) {
                case NO_FE -> { top = Component.m_237115_("gui.bsp_core.compass_tuner.paused");
                                topColour = BAD & 0xFFFFFF; }
                case NO_MATERIALS -> { top = Component.m_237115_("gui.bsp_core.compass_tuner.waiting");
                                       topColour = GOLD & 0xFFFFFF; }
                default -> top = Component.m_237110_("gui.bsp_core.compass_tuner.left",
                        new Object[]{clock(f_97732_.leftSeconds())});
            }
            // Only a moving tune gets a finish time from the wall clock plus the seconds left, so
            // 14:50 with 1500 s left reads 15:15; a stalled tune repeats the time left.
            bottom = f_97732_.stall() == CompassTunerBlockEntity.Stall.NONE
                    ? Component.m_237110_("gui.bsp_core.compass_tuner.ready_at",
                            new Object[]{LocalTime.now().plusSeconds(f_97732_.leftSeconds()).format(HM)})
                    : Component.m_237110_("gui.bsp_core.compass_tuner.left",
                            new Object[]{clock(f_97732_.leftSeconds())});
        } else {
            top = Component.m_237115_(switch (f_97732_.check()) {
                case NOTHING_TO_TUNE -> "gui.bsp_core.compass_tuner.nothing";
                case NO_COMPASS -> "gui.bsp_core.compass_tuner.put_compass";
                default -> "gui.bsp_core.compass_tuner.ready_to_tune";
            });
            // Rounded up to whole minutes.
            bottom = Component.m_237110_("gui.bsp_core.compass_tuner.length",
                    new Object[]{minutes((f_97732_.leftSeconds() + 59) / 60)});
        }
        if (four) {
            smallCentred(g, top, cx, cy + 56 + 5, topColour);
        } else {
            smallCentred(g, top, cx, cy - 34, topColour);
            smallCentred(g, Component.m_237115_("gui.bsp_core.compass_tuner.used_at_end"),
                    cx, cy + 56 + 5, MUTED);
        }
        smallCentred(g, bottom, cx, cy + 19, MUTED);

        // Each material slot's required count: gold when met, red when short.
        for (int i = 0; i < 4; i++) {
            TunerMaterials.Entry e = TunerMaterials.forSlot(i);
            if (e == null) continue;
            int[] p = CompassTunerMenu.SLOT_POS[1 + i];
            ItemStack have = f_97732_.m_38853_(1 + i).m_7993_();
            Component need = Component.m_237113_("x" + e.count());
            int colour = have.m_41613_() >= e.count() ? GOLD & 0xFFFFFF : BAD & 0xFFFFFF;
            // Slots 2 and 3 put the count 3 px past their 16 px right edge; the others centre it 2
            // px below the slot.
            if (i == 2) {
                // Just past the slot's right edge.
                small(g, need, p[0] + 19, p[1] + 5, colour);
            } else if (i == 3) {
                small(g, need, p[0] + 19, p[1] + 5, colour);
            } else {
                smallCentred(g, need, p[0] + 8, p[1] + 18, colour);
            }
        }
    }

    private void reachLabels(GuiGraphics g) {
        Component heading = Component.m_237115_("gui.bsp_core.compass_tuner.reach");
        // Label-pass coordinates are relative to the panel, unlike the background pass. This patch
        // cuts the rule reachView drew at REACH_Y + 3 so the heading sits in a gap.
        g.m_280509_(VIEW_X, REACH_Y, VIEW_X + smallWidth(heading) + 4, REACH_Y + 7, BG);
        small(g, heading, VIEW_X, REACH_Y + 1, MUTED);

        // The ground label.
        int a = f_97732_.level(CompassTunerBlockEntity.Ladder.ACROSS);
        int d = f_97732_.level(CompassTunerBlockEntity.Ladder.DEPTH);
        Component ground = Component.m_237115_("gui.bsp_core.compass.ground");
        // The patch keeps the ground label readable over the range box and dashes; it stops at
        // VIEW_Y + 21, one row above the ground line at VIEW_Y + 22.
        g.m_280509_(VIEW_X + 2, VIEW_Y + 14, VIEW_X + 4 + smallWidth(ground),
                VIEW_Y + 21, SLOT_BG);
        small(g, ground, VIEW_X + 3, VIEW_Y + 15, GROUND_TEXT);

        // The two ranges in blocks.
        small(g, Component.m_237110_("gui.bsp_core.compass.across",
                new Object[]{blocks(TotemCompassItem.rangeBlocks(TotemCompassItem.Range.ACROSS, a))}),
                VIEW_X + 3, VIEW_Y + 54, TQ & 0xFFFFFF);
        Component upDown = Component.m_237110_("gui.bsp_core.compass.up_down",
                new Object[]{blocks(TotemCompassItem.rangeBlocks(TotemCompassItem.Range.DEPTH, d))});
        small(g, upDown, VIEW_X + VIEW_W - 3 - smallWidth(upDown), VIEW_Y + 3, TQ & 0xFFFFFF);

        // A note for the dashed outline, while a range rung is left.
        int top = TotemCompassItem.maxRangeLevel();
        if (a < top || d < top) {
            small(g, Component.m_237115_("gui.bsp_core.compass_tuner.next_outline"),
                    VIEW_X, VIEW_Y + VIEW_H + 4, GOLD & 0xFFFFFF);
        }
    }

    private void cardLabels(GuiGraphics g, int x, int y,
                            CompassTunerBlockEntity.Ladder ladder) {
        int level = f_97732_.level(ladder);
        int cost = ladder.cost(level);

        small(g, Component.m_237115_("gui.bsp_core.compass_tuner."
                + ladder.name().toLowerCase(Locale.ROOT)), x + 4, y + 3, TEXT);
        // The current value, in the ladder's colour.
        small(g, value(ladder, level), x + 4, y + 11, ladderColour(ladder) & 0xFFFFFF);

        // The purchase slot's plus, dimmed when the buy isn't possible.
        Component plus = Component.m_237113_("+");
        g.m_280614_(f_96547_, plus, x + CARD_W - KEY_W - 4 + KEY_W / 2 - f_96547_.m_92852_(plus) / 2, y + 5,
                canBuy(ladder) ? TQ & 0xFFFFFF : OFF, false);

        // The price in coins, or top / free.
        Component price;
        int colour;
        // A negative cost is the top-rung marker that canBuy also rejects.
        if (cost < 0) {
            price = Component.m_237115_("gui.bsp_core.compass_tuner.top");
            colour = 0x8FE04A;
        } else if (f_96541_.f_91074_.m_7500_()) {
            price = Component.m_237115_("gui.bsp_core.compass_tuner.free");
            colour = 0x8FE04A;
        } else {
            CoinTier coin = ladder.coin(level);
            price = Component.m_237110_("gui.bsp_core.compass_tuner.price", new Object[]{cost,
                    Component.m_237115_("tier.bsp_core." + coin.key)});
            colour = canBuy(ladder) ? coinColour(coin) : BAD & 0xFFFFFF;
        }
        small(g, price, x + CARD_W - 4 - smallWidth(price), y + 17, colour);
    }
}
