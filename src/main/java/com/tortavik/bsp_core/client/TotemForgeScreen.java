/*
 * Draws the Totem Forge panel each frame and turns clicks on its keys into menu button clicks. It
 * reads live values from the menu and, when there is one, the forge block entity it exposes. Paths
 * that read the forge check it for null and fall back to empty, zero or disabled output. The
 * background pass and the click handler both ask mainKey for the main key's label and
 * pressability, so a key drawn disabled never sends a click. Tooltips are resolved in a fixed
 * order, and the first hovered region wins.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.machine.TotemForgeBlockEntity;
import com.tortavik.bsp_core.machine.TotemForgeMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Totem Forge screen, drawn programmatically: charcoal body, gold frame,
 * a title line with the forge's state word and a mould counter, the mould
 * grid whose ghost border turns gold on the next wanted piece, the metal
 * tubes filling from the bottom, the slot band with the lava and RF gauges,
 * and the main and take-piece keys.
 *
 * <p>The vanilla title and inventory labels are moved off-screen; the labels
 * drawn here replace them.
 */
public class TotemForgeScreen extends AbstractContainerScreen<TotemForgeMenu> {

    /** Palette. */
    private static final int BG = 0xF010151C;  // chamber body, near-solid
    private static final int EDGE = 0xFFFFD23A;  // gold frame
    private static final int SLOT_BG = 0xFF0C0E12;  // mould recess / key face
    private static final int SLOT_EDGE = 0xFF3A3F4B;  // recess rim
    private static final int DIM = 0xFF2A2F3A;  // unfilled tube / gauge track
    private static final int GOLD = 0xFFFFD23A;
    private static final int TQ = 0xFF19D3B0;
    private static final int BAD = 0xFFFF6B5C;
    private static final int LAVA = 0xFFFF7A1A;  // lava gauge
    private static final int FG = 0xE8EAF0;
    private static final int MUTED = 0x9AA3B5;
    private static final int HOT = 0xFFFFB347;
    /** tube fill colours, one per bill entry. */
    private static final int[] TUBE = {
            0xFFB58CFF, 0xFF19D3B0, 0xFF7FB3FF, 0xFF6191DD, 0xFFF0C23A, 0xFF34C38F, 0xFFC04CFF, 0xFF8A7F86
    };

    // Layout within the 256px-wide panel.
    private static final int MOULD_X = 10, MOULD_Y = 26, BOX = 26;
    /**
     * Tubes start just right of the mould grid, which ends at 10 + 3 * 30 + 26 = 126; the eighth
     * tube sits at 136 + 7 * 14 = 234 and ends at 244, inside the 256px panel.
     */
    private static final int TUBES_X = 136, TUBES_Y = 26, TUBE_H = 52, TUBE_STEP = 14;  // 14px tube pitch
    /**
     * The status message draws at most two lines, at MSG_Y - 10 = 124 and at 134, just above the
     * keys at 146.
     */
    private static final int MSG_Y = 134;
    private static final int KEY_Y = 146, KEY_H = 16;
    /**
     * The main key spans 10 to 128 and the take key 134 to 246, which leaves a 6px gap between
     * them and a 10px right margin.
     */
    private static final int MAIN_X = 10, MAIN_W = 118, TAKE_X = 134, TAKE_W = 112;
    /**
     * The panel is 256 by 248. Moving both label positions to -1000 pushes the inherited title and
     * inventory labels out of view.
     */
    public TotemForgeScreen(final TotemForgeMenu menu, final Inventory inv, final Component title) {
        super(menu, inv, title);
        this.f_97726_ = 256;
        this.f_97727_ = 248;
        this.f_97731_ = -1000;  // vanilla labels hidden; renderLabels draws its own
        this.f_97729_ = -1000;
    }

    /**
     * Half-open hit test: the left and top edges are inside, the right and bottom edges are not.
     * With x = 10 and w = 118, mx from 10 up to just under 128 counts.
     */
    private static boolean over(final double mx, final double my, final int x, final int y, final int w, final int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        // Runs the background first, then the inherited render of panel, slots and labels. The
        // custom tooltips come after that so they sit above the drawn items.
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        this.renderTooltips(g, mouseX, mouseY);
        this.m_280072_(g, mouseX, mouseY);  // slot tips over everything
    }

    @Override
    protected void m_7286_(final GuiGraphics g, final float partialTick, final int mouseX, final int mouseY) {
        // Screen-space origin of the panel; every rectangle below is offset from it.
        final int x = this.f_97735_;
        final int y = this.f_97736_;
        // The frame is filled 1px larger on each side and then overdrawn by the body, leaving a
        // 1px gold border.
        g.m_280509_(x - 1, y - 1, x + this.f_97726_ + 1, y + this.f_97727_ + 1, EDGE);  // gold frame
        g.m_280509_(x, y, x + this.f_97726_, y + this.f_97727_, BG);
        // May be null; each later read of the forge checks it first.
        final TotemForgeBlockEntity f = this.f_97732_.forge();
        // mould places — the ghost border turns gold on the next piece wanted.
        for (int i = 0; i < 8; i++) {
            // Places form a 4 by 2 grid. Place 5 is column 1, row 1, so its box starts at (x + 40,
            // y + 56).
            final int bx = x + MOULD_X + (i % 4) * 30;    // 30px place pitch
            final int by = y + MOULD_Y + (i / 4) * 30;
            final ItemStack in = f == null ? ItemStack.f_41583_ : f.mouldAt(i);
            // Only an empty place whose ghost piece matches the forge's next wanted piece counts
            // as next. A filled place is never next.
            final boolean next = f != null && in.m_41619_()
                    && ItemStack.m_41656_(f.nextMouldPiece(), TotemForgeBlockEntity.pieceForPlace(i));
            g.m_280509_(bx, by, bx + BOX, by + BOX,
                    in.m_41619_() ? (next ? EDGE : SLOT_EDGE) : EDGE);
            g.m_280509_(bx + 1, by + 1, bx + BOX - 1, by + BOX - 1, SLOT_BG);
            // An empty place shows the piece that belongs there, which the overlay below then
            // darkens.
            final ItemStack show = in.m_41619_() ? TotemForgeBlockEntity.pieceForPlace(i) : in;
            g.m_280480_(show, bx + 5, by + 5);
            if (in.m_41619_()) {  // dim the ghost piece so an empty place reads as empty
                g.m_280509_(bx + 1, by + 1, bx + BOX - 1, by + BOX - 1, next ? 0x7010151C : 0xC010151C);
            }
        }
        // metal tubes — fill from the bottom; a full tube is framed gold.
        // The metal's icon sits under its tube at 0.75 scale.
        final java.util.List<TotemForgeBlockEntity.Metal> bill = TotemForgeBlockEntity.bill();
        // At most eight tubes are drawn, matching the eight TUBE colours; the modulo below only
        // guards the colour index.
        for (int i = 0; i < bill.size() && i < 8; i++) {
            final TotemForgeBlockEntity.Metal m = bill.get(i);
            final int tx = x + TUBES_X + i * TUBE_STEP;
            final int ty = y + TUBES_Y;
            // Zero capacity or no forge gives an empty tube and avoids dividing by zero. Overfill
            // is clamped to 1.
            final float full = f == null || m.capacity() == 0 ? 0 : Math.min(1f, (float) f.stored(m) / m.capacity());
            g.m_280509_(tx, ty, tx + 10, ty + TUBE_H, full >= 1f ? GOLD : DIM);  // 10px tube, 14px pitch: a gap between
            g.m_280509_(tx + 1, ty + 1, tx + 9, ty + TUBE_H - 1, SLOT_BG);
            // Fill height comes from the 50px interior. At full = 0.5 the fill starts at ty + 51 -
            // 25 = ty + 26 and runs to ty + 51.
            final int top = ty + TUBE_H - 1 - Math.round((TUBE_H - 2) * full);
            g.m_280509_(tx + 2, top, tx + 8, ty + TUBE_H - 1, TUBE[i % TUBE.length]);  // 6px fill
            // Push and pop bracket the translate and scale so that only the icon is shrunk.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(tx - 1, ty + TUBE_H + 3, 0);  // metal icon under the tube
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280480_(icon(m), 0, 0);
            g.m_280168_().m_85849_();
        }
        // input slot frames; an empty slot shows a dimmed hint icon.
        for (int i = 0; i < TotemForgeMenu.SLOT_X.length; i++) {
            final int sx = TotemForgeMenu.SLOT_X[i];
            // Input slots sit in one row at y + 104; the rim is 1px wider than the 16px face.
            g.m_280509_(x + sx - 1, y + 104 - 1, x + sx + 17, y + 104 + 17, SLOT_EDGE);
            g.m_280509_(x + sx, y + 104, x + sx + 16, y + 104 + 16, SLOT_BG);
            // The hint icon needs the forge for its lookup and shows only while the menu slot is
            // empty.
            if (f != null && emptySlot(i)) {
                g.m_280203_(f.slotIcon(i), x + sx, y + 104);
                g.m_280509_(x + sx, y + 104, x + sx + 16, y + 104 + 16, 0xB00C0E12);
            }
        }
        // lava gauge, with the RF gauge below it when the forge reports energy.
        final int gx = x + TUBES_X, gy = y + 104 + 4, gw = 110;
        // A zero or negative capacity shows an empty gauge. Otherwise the fill is lava / capacity
        // clamped to 1; half full gives round(108 * 0.5) = 54px.
        final float lava = this.f_97732_.lavaCapacity() <= 0 ? 0
                : Math.min(1f, (float) this.f_97732_.lava() / this.f_97732_.lavaCapacity());
        g.m_280509_(gx, gy, gx + gw, gy + 8, DIM);
        g.m_280509_(gx + 1, gy + 1, gx + 1 + Math.round((gw - 2) * lava), gy + 7, LAVA);
        // A negative permille means no energy is reported and the RF bar is hidden. A value of 500
        // fills round(108 * 0.5) = 54px of the 1px-high bar.
        if (this.f_97732_.energyPermille() >= 0) {
            g.m_280509_(gx, gy + 10, gx + gw, gy + 10 + 3, DIM);
            g.m_280509_(gx + 1, gy + 11, gx + 1 + Math.round((gw - 2)
                    * Math.min(1f, this.f_97732_.energyPermille() / 1000f)), gy + 12, GOLD);
        }
        // main key — pour / pay, pouring, setting, take totem or steal.
        final Key main = mainKey(f);
        drawKey(g, x + MAIN_X, y + KEY_Y, MAIN_W, main.label, main.enabled,
                over(mouseX, mouseY, x + MAIN_X, y + KEY_Y, MAIN_W, KEY_H));
        if (main.coin) {  // coin icon at the right end of a paying key
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + MAIN_X + MAIN_W - 14, y + KEY_Y + 2, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280480_(new ItemStack(TotemForgeBlockEntity.pourCoin().coin()), 0, 0);
            g.m_280168_().m_85849_();
        }
        // take-piece key — live while nothing is pouring and the mould holds pieces.
        final boolean canTake = f != null && f.pourFraction() == 0f && f.mouldCount() > 0;
        drawKey(g, x + TAKE_X, y + KEY_Y, TAKE_W, Component.m_237115_("gui.bsp_core.totem_forge.take_piece"),
                canTake, canTake && over(mouseX, mouseY, x + TAKE_X, y + KEY_Y, TAKE_W, KEY_H));
        // operator-only demo toggle
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null
                && this.f_96541_.f_91074_.m_20310_(2)) {
            OperatorDemo.draw(g, this.f_96547_, x + MAIN_X, y + 166 + 2,
                    f != null && f.isDemo(), mouseX, mouseY);
        }
    }

    /** True when menu slot {@code i} currently holds nothing (ghost draws there). */
    private boolean emptySlot(final int i) {
        // An index past the end of the menu's slot list counts as filled, so it gets no ghost and
        // no tooltip.
        return i < this.f_97732_.f_38839_.size() && !this.f_97732_.f_38839_.get(i).m_6657_();
    }

    private void drawKey(final GuiGraphics g, final int kx, final int ky, final int w,
                                       final Component label, final boolean enabled, final boolean hot) {
        // Hover only brightens the frame of an enabled key. A disabled key keeps a grey frame and
        // grey label.
        g.m_280509_(kx, ky, kx + w, ky + KEY_H, enabled ? (hot ? EDGE : 0xFFB38F1E) : 0xFF2A2F3A);
        g.m_280509_(kx + 1, ky + 1, kx + w - 1, ky + KEY_H - 1, SLOT_BG);
        g.m_280614_(this.f_96547_, label, kx + 6, ky + 4, enabled ? GOLD : 0xFF565C6B, false);
    }

    /** A metal's icon: its item, else the first item in its tag, else a fallback item. */
    private static ItemStack icon(final TotemForgeBlockEntity.Metal m) {
        // Falls back to the same fallback item whether the metal has no tag or its tag is absent
        // or empty.
        if (m.item() != null) {
            return new ItemStack(m.item());
        }
        if (m.tag() == null) {
            return new ItemStack(Items.f_42127_);
        }
        return net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_203431_(m.tag())
                .flatMap(set -> set.m_203614_().findFirst())
                .map(h -> new ItemStack(h.m_203334_())).orElse(new ItemStack(Items.f_42127_));
    }

    /**
     * label is the text shown, enabled decides both the frame colour and whether a click is sent,
     * and coin adds the coin icon.
     */
    private record Key(Component label, boolean enabled, boolean coin) {}

    /** The main key's label, whether it can be pressed, and whether it shows the coin. */
    private Key mainKey(final TotemForgeBlockEntity f) {
        // Cases are checked in order: no forge, set, pouring or setting, unformed, then the pour
        // check. Only the set case and the PAID and FREE checks give a pressable key.
        if (f == null) {
            return new Key(Component.m_237115_("gui.bsp_core.totem_forge.pour"), false, false);
        }
        // When set, the key reads take totem if the local player's UUID equals the pourer's and
        // steal otherwise; both are pressable.
        if (f.isSet()) {
            final boolean mine = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                    && this.f_96541_.f_91074_.m_20148_().equals(f.pourer());
            return new Key(Component.m_237115_(mine ? "gui.bsp_core.totem_forge.take_totem"
                    : "gui.bsp_core.totem_forge.steal"), true, false);
        }
        // A fraction below 1 reads pouring and exactly 1 or more reads setting; neither can be
        // pressed.
        if (f.pourFraction() > 0f) {
            return new Key(Component.m_237115_(f.pourFraction() < 1f
                    ? "gui.bsp_core.totem_forge.pouring" : "gui.bsp_core.totem_forge.setting"), false, false);
        }
        if (!f.isFormed()) {
            return new Key(Component.m_237115_("gui.bsp_core.totem_forge.pour"), false, false);
        }
        final TotemForgeBlockEntity.PourCheck check = this.f_97732_.check();
        // COINS still shows the pay label and coin, so the cost is visible, but only PAID can be
        // pressed.
        if (check == TotemForgeBlockEntity.PourCheck.PAID || check == TotemForgeBlockEntity.PourCheck.COINS) {
            return new Key(Component.m_237110_("gui.bsp_core.totem_forge.pay",
                    this.f_97732_.coins()), check == TotemForgeBlockEntity.PourCheck.PAID, true);
        }
        // Any other check shows pour, pressable only for FREE.
        return new Key(Component.m_237115_("gui.bsp_core.totem_forge.pour"),
                check == TotemForgeBlockEntity.PourCheck.FREE, false);
    }

    @Override
    protected void m_280003_(final GuiGraphics g, final int mouseX, final int mouseY) {
        final TotemForgeBlockEntity f = this.f_97732_.forge();
        // The title is drawn with a "> " prefix at the panel's top left.
        g.m_280614_(this.f_96547_, Component.m_237113_("> ").m_7220_(this.f_96539_), 10, 9, GOLD, false);
        final Component tag = Component.m_237115_("gui.bsp_core.totem_forge.state." + state(f));
        // Right-aligned: x is the panel width minus a 10px margin minus the tag's rendered width.
        g.m_280614_(this.f_96547_, tag, this.f_97726_ - 10 - this.f_96547_.m_92852_(tag), 9, MUTED, false);
        g.m_280614_(this.f_96547_, Component.m_237110_("gui.bsp_core.totem_forge.mould",
                f == null ? 0 : f.mouldCount()), 10, 17, MUTED, false);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.bsp_core.totem_forge.metal"), TUBES_X, 17, MUTED, false);
        final String[] slotKeys = {"ingots", "lava", "rf"};
        for (int i = 0; i < slotKeys.length; i++) {
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.bsp_core.totem_forge.slot." + slotKeys[i]),
                    TotemForgeMenu.SLOT_X[i], 95, MUTED, false);
        }
        g.m_280614_(this.f_96547_, Component.m_237110_("gui.bsp_core.totem_forge.lava",
                String.format("%,d", this.f_97732_.lava())), TUBES_X, 96, MUTED, false);  // lava mB readout
        // The loop draws at 124 and 134, then stops at 144 because that exceeds MSG_Y. Any further
        // wrapped lines are dropped.
        int ly = MSG_Y - 10;  // message: up to 2 lines
        for (final net.minecraft.util.FormattedCharSequence line
                : this.f_96547_.m_92923_(message(f), this.f_97726_ - 20)) {
            if (ly > MSG_Y) {
                break;
            }
            // The text turns red when the pour check is COINS or ALREADY_POURING.
            g.m_280649_(this.f_96547_, line, 10, ly,
                    this.f_97732_.check() == TotemForgeBlockEntity.PourCheck.COINS
                            || this.f_97732_.check() == TotemForgeBlockEntity.PourCheck.ALREADY_POURING
                            ? 0xFF6B5C : FG, false);
            ly += 10;
        }
    }

    /**
     * The state word becomes the suffix of a translation key; a missing forge reads as unformed.
     */
    private String state(final TotemForgeBlockEntity f) {
        return f == null ? "unformed" : f.screenState();
    }

    /** The status line under the mould. */
    private Component message(final TotemForgeBlockEntity f) {
        // Mirrors mainKey's case order, so the message explains the state of the main key.
        if (f == null) {
            return Component.m_237115_("need.bsp_core.structure");
        }
        if (f.isSet()) {
            final boolean mine = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                    && this.f_96541_.f_91074_.m_20148_().equals(f.pourer());
            return mine
                    ? Component.m_237115_("gui.bsp_core.totem_forge.msg.set_mine")
                    : Component.m_237110_("gui.bsp_core.totem_forge.msg.set_other",
                    f.pourerName(), BSPConfig.TFORGE_STEAL_SECONDS.get());
        }
        if (f.pourFraction() > 0f && f.pourFraction() < 1f) {
            return Component.m_237110_("gui.bsp_core.totem_forge.msg.pouring",
                    Math.round(f.pourFraction() * 100), f.pourerName());
        }
        if (f.pourFraction() >= 1f) {
            // minutesLeft splits into days, hours and minutes. Given 1500 it gives 1500 / 1440 = 1
            // day, (1500 / 60) % 24 = 1 hour and 1500 % 60 = 0 minutes.
            final long left = this.f_97732_.minutesLeft();
            // remaining minutes split into days, hours and minutes
            final long days = java.lang.Math.round(f.setMillis() / (24 * 60 * 60_000d));
            return Component.m_237110_("gui.bsp_core.totem_forge.msg.setting",
                    left / 1440, (left / 60) % 24, left % 60, days, f.pourerName());
        }
        if (!f.isFormed()) {
            return Component.m_237115_("need.bsp_core.structure");
        }
        final ItemStack next = f.nextMouldPiece();
        if (!next.m_41619_()) {
            return Component.m_237110_("message.bsp_core.totem_forge.pour.mould", next.m_41786_());
        }
        // Reached only once no mould piece is wanted, so missing metal is reported after the
        // mould.
        if (!f.metalComplete()) {
            // up to three metals still short, in bill order
            java.util.List<Component> short_ = new java.util.ArrayList<>();
            for (final TotemForgeBlockEntity.Metal m : TotemForgeBlockEntity.bill()) {
                // Every bill entry is checked, but only the first three short metals are listed.
                if (f.stored(m) < m.capacity() && short_.size() < 3) {
                    short_.add(Component.m_237110_("gui.bsp_core.totem_forge.short",
                            icon(m).m_41786_(), f.stored(m) / 90, m.ingots()));
                }
            }
            Component list = short_.isEmpty() ? Component.m_237119_() : short_.get(0);
            for (int i = 1; i < short_.size(); i++) {
                // Each pass wraps the list so far and appends ", " and the next entry, giving "a,
                // b, c".
                list = Component.m_237119_().m_7220_(list).m_130946_(", ").m_7220_(short_.get(i));
            }
            return Component.m_237110_("gui.bsp_core.totem_forge.msg.waiting", list);
        }
        // Configured hours convert to whole days; 36 hours rounds to 2.
        final long free = java.lang.Math.round(BSPConfig.TFORGE_FREE_SET_HOURS.get() / 24d);
        final long paid = java.lang.Math.round(BSPConfig.TFORGE_PAID_SET_HOURS.get() / 24d);
        final String coin = new ItemStack(TotemForgeBlockEntity.pourCoin().coin()).m_41786_().getString();
        return switch (this.f_97732_.check()) {
            case FREE -> Component.m_237110_("gui.bsp_core.totem_forge.msg.free", free);
            case PAID -> Component.m_237110_("gui.bsp_core.totem_forge.msg.paid",
                    this.f_97732_.owned(), this.f_97732_.coins(), coin, paid);
            case COINS -> Component.m_237110_("message.bsp_core.totem_forge.pour.coins",
                    this.f_97732_.owned(), this.f_97732_.coins(), coin);
            case ALREADY_POURING -> Component.m_237115_("message.bsp_core.totem_forge.pour.already");
            // UNKNOWN gives an empty message; the default case covers every remaining check.
            case UNKNOWN -> Component.m_237119_();
            default -> Component.m_237115_("gui.bsp_core.totem_forge.msg.ready");
        };
    }

    /**
     * Nothing shows without a forge. Regions are tried in order (mould, empty slots, RF bar,
     * tubes, pay key), and each hit returns so only one tooltip draws.
     */
    private void renderTooltips(final GuiGraphics g, final int mouseX, final int mouseY) {
        final TotemForgeBlockEntity f = this.f_97732_.forge();
        final int x = this.f_97735_, y = this.f_97736_;
        if (f == null) {
            return;
        }
        // A filled place shows the stack's own tooltip; an empty one names the piece that belongs
        // there.
        for (int i = 0; i < 8; i++) {  // mould places: the piece, or what belongs there
            final int bx = x + MOULD_X + (i % 4) * 30;
            final int by = y + MOULD_Y + (i / 4) * 30;
            if (over(mouseX, mouseY, bx, by, BOX, BOX)) {
                final ItemStack in = f.mouldAt(i);
                if (!in.m_41619_()) {
                    g.m_280153_(this.f_96547_, in, mouseX, mouseY);
                } else {
                    g.m_280557_(this.f_96547_, Component.m_237110_("gui.bsp_core.totem_forge.empty_place",
                            TotemForgeBlockEntity.pieceForPlace(i).m_41786_()), mouseX, mouseY);
                }
                return;
            }
        }

        // Filled slots are skipped here; the inherited slot tooltip handles them.
        for (int i = 0; i < TotemForgeMenu.SLOT_X.length; i++) {  // empty slots: what goes in them
            if (emptySlot(i) && over(mouseX, mouseY, x + TotemForgeMenu.SLOT_X[i], y + 104, 16, 16)) {
                g.m_280557_(this.f_96547_, f.slotHint(i), mouseX, mouseY);
                return;
            }
        }
        // The hover strip at y + 118, 3px tall, lines up with the drawn RF bar. Permille / 10
        // gives a whole percent, so 745 shows 74.
        if (this.f_97732_.energyPermille() >= 0 && over(mouseX, mouseY, x + TUBES_X, y + 104 + 14, 110, 3)) {
            g.m_280557_(this.f_96547_, Component.m_237110_("gui.bsp_core.totem_forge.rf",
                    this.f_97732_.energyPermille() / 10), mouseX, mouseY);
            return;
        }

        final java.util.List<TotemForgeBlockEntity.Metal> bill = TotemForgeBlockEntity.bill();
        for (int i = 0; i < bill.size() && i < 8; i++) {  // tubes: name + its amount
            final int tx = x + TUBES_X + i * TUBE_STEP;
            // Each tube's region starts 1px left, spans the 14px pitch and is 68px tall, so it
            // covers the icon under the tube.
            if (over(mouseX, mouseY, tx - 1, y + TUBES_Y, TUBE_STEP, TUBE_H + 16)) {
                final TotemForgeBlockEntity.Metal m = bill.get(i);
                g.m_280557_(this.f_96547_, Component.m_237110_("gui.bsp_core.totem_forge.tube",
                                icon(m).m_41786_(), f.stored(m) / 90, m.ingots(),
                                String.format("%,d", f.stored(m)), String.format("%,d", m.capacity())),
                        mouseX, mouseY);
                return;
            }
        }

        // the cost of a paid pour, over the main key
        if ((this.f_97732_.check() == TotemForgeBlockEntity.PourCheck.PAID
                || this.f_97732_.check() == TotemForgeBlockEntity.PourCheck.COINS)
                && over(mouseX, mouseY, x + MAIN_X, y + KEY_Y, MAIN_W, KEY_H)
                && f.pourFraction() == 0f) {
            final Component coin = new ItemStack(TotemForgeBlockEntity.pourCoin().coin()).m_41786_();
            g.m_280557_(this.f_96547_, Component.m_237110_("gui.bsp_core.totem_forge.pay_tip",
                    this.f_97732_.coins(), coin, this.f_97732_.owned()), mouseX, mouseY);
        }
    }

    /** Key presses go to the server as menu button clicks: 0 main key, 1 take piece, 2 demo toggle. */
    @Override
    public boolean m_6375_(final double mx, final double my, final int button) {
        final int x = this.f_97735_, y = this.f_97736_;
        final TotemForgeBlockEntity f = this.f_97732_.forge();
        // Without the client's game-mode handler no button click can be sent, so the click goes to
        // default handling.
        if (this.f_96541_ == null || this.f_96541_.f_91072_ == null) {
            return super.m_6375_(mx, my, button);
        }
        // mainKey is recomputed here, so a key drawn disabled sends nothing.
        if (over(mx, my, x + MAIN_X, y + KEY_Y, MAIN_W, KEY_H) && mainKey(f).enabled) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
            return true;
        }
        if (over(mx, my, x + TAKE_X, y + KEY_Y, TAKE_W, KEY_H)
                && f != null && f.pourFraction() == 0f && f.mouldCount() > 0) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 1);
            return true;
        }
        // The demo toggle's click area is checked only for players who pass the same permission
        // check as its drawing.
        if (this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.m_20310_(2)
                && OperatorDemo.over(mx, my, x + MAIN_X, y + 166 + 2)) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 2);
            return true;
        }
        // Clicks outside the keys, such as on slots, fall through to inherited handling.
        return super.m_6375_(mx, my, button);
    }
}
