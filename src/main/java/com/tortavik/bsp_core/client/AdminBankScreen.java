/*
 * Shows an operator one player's bank data fetched from the server and lets them ask for changes.
 * open clears the shared AdminBankClient slot, shows the screen and sends the first ask. Each
 * reply lands in that slot, and take copies it into page when it is for this player. Drawing runs
 * the header, then the balance, log and market columns from page. Clicks send ask packets, and a
 * cancel needs two clicks within a time limit. Closing the screen returns to the parent and sends
 * an AdminActionPacket.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspMarket;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.AdminActionPacket;
import com.tortavik.bsp_core.network.AdminBankAskPacket;
import com.tortavik.bsp_core.network.AdminBankDataPacket;
import com.tortavik.bsp_core.network.BSPNetwork;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * An operator's view of one player's bank: balances, the transaction log and the player's market
 * lots and requests. This screen only asks the server; it changes nothing itself.
 */
public class AdminBankScreen extends Screen implements ScreenFit.Fitted {
  /**
   * Panel size, reported through panelWidth and panelHeight and centred by left and top. MUTED and
   * TEXT have no alpha byte and serve only as text colours; the others carry alpha and are masked
   * with 0xFFFFFF wherever they colour text.
   */
  static final int W = 440, H = 250;
  static final int BG = 0xF010151C, SLOT_BG = 0xFF0C0E12, DIM = 0xFF2A2F3A;
  static final int VIO = 0xFFB58CFF, TQ = 0xFF19D3B0, BAD = 0xFFFF6B5C;
  static final int GOLD = 0xFFFFD23A, GOOD = 0xFF8FE04A, MUTED = 0x9AA3B5, TEXT = 0xE6EAF2;
  static final int HOVER = 0xFF2A2140;

  // ── layout ──
  private static final int LX = 10, LW = 124;   // balances
  /**
   * Each column's x offset and width within the panel: the log sits between the balances (10..134)
   * and the market (322..430).
   */
  private static final int MX = 142, MW = 172;  // the transaction log
  private static final int RX = 322, RW = 108;  // the market, for lots and requests
  private static final int TOP = 28, ROW = 10;
  /**
   * The log box is LOG_ROWS * ROW + 4 = 174 pixels tall; ENTRY is the height of one lot or request
   * row.
   */
  private static final int LOG_ROWS = 17, ENTRY = 18;
  private static final int LOTS_SHOWN = 5, ORDERS_SHOWN = 5;

  /**
   * How long an armed cancel waits for its second click, in milliseconds.
   */
  private static final long CONFIRM_MS = 4000;
  /**
   * How long a server result line stays on screen after its reply arrives.
   */
  private static final long RESULT_MS = 6000;
  /**
   * Seven days in milliseconds (604,800,000), the window for the week summary.
   */
  private static final long WEEK_MS = 7L * 24 * 3600 * 1000;

  private final Screen parent;
  private final UUID player;
  private final String name;

  /**
   * Stays null until the first reply for this player arrives; drawing and click handling check for
   * null before reading it.
   */
  private @Nullable AdminBankDataPacket page;
  /**
   * Each offset is the index of the first visible row, and clampScrolls keeps it within [0, size -
   * rows shown].
   */
  private int logScroll, lotScroll, orderScroll;
  private @Nullable String armed;          // the control waiting for its second click
  /**
   * The time after which the armed control no longer counts as armed.
   */
  private long armedUntil;
  /**
   * Zero means no result line is drawn.
   */
  private long resultUntil;

  private AdminBankScreen(Screen parent, UUID player, String name) {
    super(Component.m_237115_("gui.bsp_core.admin.bank.title"));
    this.parent = parent;
    this.player = player;
    this.name = name;
  }

  /**
   * The slot is cleared first so a reply left over for another view cannot be shown here; the ask
   * goes out after the screen is set.
   */
  public static void open(Screen parent, UUID player, String name) {
    AdminBankClient.clear();
    Minecraft.m_91087_().m_91152_(new AdminBankScreen(parent, player, name));
    BSPNetwork.CHANNEL.sendToServer(AdminBankAskPacket.open(player));
  }

  @Override
  protected void m_7856_() {
    // Every later reply calls take on this screen until the listener is removed.
    AdminBankClient.listen(this::take);
    // the slot may already hold what was asked for (a reply can beat the screen on the way up)
    AdminBankDataPacket pending = AdminBankClient.latest();
    // Only fills an empty page, and only from a reply for this player.
    if (page == null && pending != null && pending.player().equals(player)) take();
  }

  @Override
  public void m_7861_() {
    // Stops replies from reaching this screen once it is gone.
    AdminBankClient.listen(null);
    super.m_7861_();
  }

  /** Take the waiting page if it belongs to this player. Asks for nothing more. */
  void take() {
    AdminBankDataPacket p = AdminBankClient.latest();
    if (p == null || !p.player().equals(player)) return;
    page = p;
    // An empty result clears the timer; any other result shows for RESULT_MS from now.
    resultUntil = p.result().isEmpty() ? 0 : System.currentTimeMillis() + RESULT_MS;
    clampScrolls();
  }

  /** Send an operation to the server. */
  void send(AdminBankAskPacket ask) { BSPNetwork.CHANNEL.sendToServer(ask); }

  UUID player() { return player; }

  @Nullable AdminBankDataPacket page() { return page; }

  private void clampScrolls() {
    if (page == null) return;
    // For example, 40 log rows give a top of 23 (40 - 17); 10 rows give 0, so a short list cannot
    // scroll.
    logScroll = Mth.m_14045_(logScroll, 0, Math.max(0, page.rows().size() - LOG_ROWS));
    lotScroll = Mth.m_14045_(lotScroll, 0, Math.max(0, page.lots().size() - LOTS_SHOWN));
    orderScroll = Mth.m_14045_(orderScroll, 0, Math.max(0, page.orders().size() - ORDERS_SHOWN));
  }

  /** An operator tool does not pause the game. */
  @Override
  public boolean m_7043_() { return false; }

  @Override public int panelWidth() { return W; }
  @Override public int panelHeight() { return H; }
  private int left() { return (f_96543_ - W) / 2; }
  private int top() { return (f_96544_ - H) / 2; }

  static MutableComponent tr(String key, Object... args) {
    return Component.m_237110_("gui.bsp_core.admin.bank." + key, args);
  }

  static boolean over(double mx, double my, int x, int y, int w, int h) {
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  /** Arm a destructive control; only the second click inside the window takes it. */
  private boolean confirmed(String id) {
    long now = System.currentTimeMillis();
    if (!id.equals(armed) || now >= armedUntil) {
      armed = id;
      armedUntil = now + CONFIRM_MS;
      return false;
    }
    armed = null;
    return true;
  }

  /**
   * True while id is armed; drawing uses it to show the confirm label on that button.
   */
  private boolean arming(String id) { return id.equals(armed) && System.currentTimeMillis() < armedUntil; }

  /** Changes need the operator's edit right and a reachable player. */
  private boolean canEdit() { return page != null && page.canEdit() && page.reached(); }

  @Override
  public boolean m_6375_(double mx, double my, int button) {
    // Hit tests run in order. Back and refresh work without a page; the edit bar needs a reached
    // player; the cancel buttons need canEdit.
    int x = left(), y = top();
    // SHARD: the close control and the refresh control
    if (over(mx, my, x + LX, y + 6, 58, 13)) { m_7379_(); return true; }
    // Refresh repeats the first ask; the current page stays shown until the reply replaces it.
    if (over(mx, my, x + W - 24, y + 6, 14, 13)) { send(AdminBankAskPacket.open(player)); return true; }
    if (page == null) return super.m_6375_(mx, my, button);
    // SHARD: the edit bar
    if (page.reached() && over(mx, my, x + MX, y + TOP + 194, MW, 16)) {
      Minecraft.m_91087_().m_91152_(new AdminBankEditScreen(this));
      return true;
    }
    if (!canEdit()) return super.m_6375_(mx, my, button);
    // SHARD: the lots and the requests — each can be cancelled
    for (int i = 0; i < LOTS_SHOWN && i + lotScroll < page.lots().size(); i++) {
      BspMarket.Lot l = page.lots().get(i + lotScroll);
      // This hit box matches the cancel button drawn by drawMarket for the same row.
      if (over(mx, my, x + RX + RW - 30, lotY(y, i) + 9, 30, 9)) {
        // The click is consumed even when it only arms the button, so nothing else reacts to it.
        if (confirmed("lot:" + l.id())) send(new AdminBankAskPacket(AdminBankAskPacket.Action.CANCEL_LOT,
            player, 0, 0, 0, false, l.id()));
        return true;
      }
    }
    for (int i = 0; i < ORDERS_SHOWN && i + orderScroll < page.orders().size(); i++) {
      BspMarket.Order o = page.orders().get(i + orderScroll);
      if (over(mx, my, x + RX + RW - 30, orderY(y, i) + 9, 30, 9)) {
        if (confirmed("order:" + o.id())) send(new AdminBankAskPacket(AdminBankAskPacket.Action.CANCEL_ORDER,
            player, 0, 0, 0, false, o.id()));
        return true;
      }
    }
    return super.m_6375_(mx, my, button);
  }

  @Override
  public boolean m_6050_(double mx, double my, double delta) {
    int x = left(), y = top();
    // Moves by one row per event whatever the size of delta; a positive delta lowers the offset.
    int step = -(int) Math.signum(delta);
    // The lot and request areas scroll their own lists; a scroll anywhere else, even outside the
    // panel, moves the log.
    if (over(mx, my, x + RX, y + TOP + ROW, RW, LOTS_SHOWN * ENTRY)) lotScroll += step;
    else if (over(mx, my, x + RX, orderY(y, 0), RW, ORDERS_SHOWN * ENTRY)) orderScroll += step;
    else logScroll += step;
    clampScrolls();
    return true;
  }

  @Override
  public void m_7379_() {
    // The parent is restored before the server is told the view has closed.
    Minecraft.m_91087_().m_91152_(parent);
    // tell the server the admin view is closed
    BSPNetwork.CHANNEL.sendToServer(new AdminActionPacket(0));
  }

  /**
   * With y = 0, lot row i starts at 38 + 18i.
   */
  private static int lotY(int y, int i) { return y + TOP + ROW + i * ENTRY; }
  /**
   * Requests start below the lot block (5 * 18 = 90) plus a 16-pixel gap for their header, so with
   * y = 0 the first one is at 144.
   */
  private static int orderY(int y, int i) { return y + TOP + ROW + LOTS_SHOWN * ENTRY + 16 + i * ENTRY; }

  // ── drawing helpers ──

  void small(GuiGraphics g, Component text, int x, int y, int colour) {
    g.m_280168_().m_85836_();
    g.m_280168_().m_252880_(x, y, 0);
    g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
    g.m_280614_(f_96547_, text, 0, 0, colour, false);
    g.m_280168_().m_85849_();
  }

  /** Truncated at 0.75f so the clip point lands exactly on the draw boundary. */
  void smallFit(GuiGraphics g, String text, int x, int y, int w, int colour) {
    // The cut width is in unscaled pixels, so room w = 54 allows 72 pixels of text before scaling.
    small(g, Component.m_237113_(CashMachine.cut(f_96547_, text, Math.round(w / 0.75f))), x, y, colour);
  }

  /** A string drawn at 0.75f so it ENDS at {@code right}. */
  void smallRight(GuiGraphics g, String text, int right, int y, int colour) {
    // The text is measured at full size and scaled by 0.75; a 40-pixel string then starts 30
    // pixels left of right.
    int w = f_96547_.m_92895_(text);
    small(g, Component.m_237113_(text), right - Math.round(w * 0.75f), y, colour);
  }

  /**
   * A one-pixel border in colour (DIM when disabled) around a fill that turns HOVER only when the
   * button is enabled and under the mouse. Buttons under 14 pixels high use small text, centred
   * with 0.375, which is half of the 0.75 scale.
   */
  void button(GuiGraphics g, int x, int y, int w, int h, Component label,
              boolean enabled, int colour, int mx, int my) {
    boolean hover = enabled && over(mx, my, x, y, w, h);
    g.m_280509_(x, y, x + w, y + h, enabled ? colour : DIM);
    g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, hover ? HOVER : SLOT_BG);
    if (h < 14) {
      small(g, label, x + w / 2 - Math.round(f_96547_.m_92852_(label) * 0.375f), y + (h - 6) / 2,
          enabled ? colour & 0xFFFFFF : 0x6B7385);
    } else {
      g.m_280614_(f_96547_, label, x + w / 2 - f_96547_.m_92852_(label) / 2, y + (h - 8) / 2,
          enabled ? colour & 0xFFFFFF : 0x6B7385, false);
    }
  }

  void box(GuiGraphics g, int x, int y, int w, int h) {
    g.m_280509_(x, y, x + w, y + h, DIM);
    g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, SLOT_BG);
  }

  /** A tag colour (and a log line's too) from what the row was. */
  static int typeColour(String type) {
    // The mask applies to the whole switch result, so every case returns a colour without alpha,
    // ready for text.
    return switch (type) {
      case "PAID", "RECEIVED", "LOTTERY" -> VIO;
      case "BOUGHT", "SOLD", "MARKET" -> TQ;
      case "CONVERT", "DEPOSIT", "WITHDRAW" -> GOLD;
      case "GRANT", "REFUND" -> GOOD;
      case "ADMIN" -> BAD;
      default -> 0xFF9AA3B5;
    } & 0xFFFFFF;
  }

  /**
   * SimpleDateFormat uses the JVM default time zone; Locale.ROOT fixes the month names.
   */
  static String day(long ms) {
    return new SimpleDateFormat("d MMM", Locale.ROOT).format(new Date(ms));
  }

  static String when(long ms) {
    return new SimpleDateFormat("d MMM HH:mm", Locale.ROOT).format(new Date(ms));
  }

  /**
   * For example, -1234 gives "-1,234", 5 gives "+5" and 0 gives "0".
   */
  static String signed(long n) {
    return (n > 0 ? "+" : n < 0 ? "-" : "") + String.format(Locale.ROOT, "%,d", Math.abs(n));
  }

  /**
   * An index outside the CoinTier range gives "?" instead of throwing.
   */
  static String tierName(int tier) {
    if (tier < 0 || tier >= CoinTier.values().length) return "?";
    return Bank.tierName(CoinTier.values()[tier]);
  }

  /** A log row's amount, in its own currency, so a coin movement does not read as a zero. */
  static String amount(BspBank.Row r) {
    if (r.pieces() != 0) return signed(r.pieces());
    if (r.coinCount() != 0) return signed(r.coinCount()) + " " + tierName(r.coinTier()).charAt(0);
    return "";
  }

  /** Every field of a row, for its tooltip: the log line can only elide. */
  static List<Component> rowTip(BspBank.Row r) {
    List<Component> tip = new ArrayList<>();
    tip.add(Component.m_237113_(r.type()).m_130938_(s -> s.m_178520_(typeColour(r.type()))));
    tip.add(tr("tip.when", when(r.ms()), r.serverId()));
    if (!r.with().isEmpty()) tip.add(tr("tip.with", r.with()));
    if (!r.detail().isEmpty()) tip.add(Component.m_237113_(r.detail()));
    if (r.pieces() != 0) tip.add(tr("tip.pieces", signed(r.pieces())));
    if (r.coinCount() != 0) tip.add(tr("tip.coins", signed(r.coinCount()), tierName(r.coinTier())));
    // Shows refunded pieces against the row's absolute pieces, and refunded coins against its
    // absolute coin count.
    if (r.refundedPieces() > 0 || r.refundedCoins() > 0) {
      tip.add(tr("tip.refunded",
          String.format(Locale.ROOT, "%,d", r.refundedPieces()),
          String.format(Locale.ROOT, "%,d", Math.abs(r.pieces())),
          r.refundedCoins(), Math.abs(r.coinCount()))
          .m_130938_(s -> s.m_178520_(GOOD & 0xFFFFFF)));
    }
    return tip;
  }

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    // The frame and header are always drawn; the columns are drawn only once a page has arrived
    // and the player was reached.
    m_280273_(g);
    int x = left(), y = top();
    g.m_280509_(x - 1, y - 1, x + W + 1, y + H + 1, VIO);
    g.m_280509_(x, y, x + W, y + H, BG);
    // SHARD: header
    button(g, x + LX, y + 6, 58, 13, tr("back"), true, DIM, mouseX, mouseY);
    g.m_280056_(f_96547_, CashMachine.cut(f_96547_, name, 120), x + 74, y + 9, VIO & 0xFFFFFF, false);
    // Name width is capped at 120 to match the cut above, so the status tag starts 6 pixels after
    // the visible name.
    int after = x + 74 + Math.min(120, f_96547_.m_92895_(name)) + 6;
    if (page != null) {
      small(g, tr(page.online() ? "online" : "offline"), after, y + 11, page.online() ? TQ & 0xFFFFFF : MUTED);
    }
    Component heading = page != null && !page.canEdit() ? tr("heading_view") : tr("heading");
    smallRight(g, heading.getString(),
        x + W - 30, y + 11, (page != null && !page.canEdit() ? GOLD : MUTED) & 0xFFFFFF);
    button(g, x + W - 24, y + 6, 14, 13, Component.m_237113_("↻"), true, TQ, mouseX, mouseY);

    // The early returns still call super so the screen's own widgets are drawn.
    if (page == null) {
      small(g, tr("loading"), x + LX, y + TOP + 4, MUTED);
      super.m_88315_(g, mouseX, mouseY, partialTick);
      return;
    }
    if (!page.reached()) {
      small(g, tr("unreachable_page"), x + LX, y + TOP + 4, BAD & 0xFFFFFF);
      super.m_88315_(g, mouseX, mouseY, partialTick);
      return;
    }

    // SHARD: balances
    drawBalances(g, x + LX, y + TOP, mouseX, mouseY);

    // SHARD: transaction log
    List<Component> logTip = drawLog(g, x + MX, y + TOP, mouseX, mouseY);

    // SHARD: market
    List<Component> marketTip = drawMarket(g, x + RX, y, mouseX, mouseY);

    // the result line
    if (System.currentTimeMillis() < resultUntil && !page.result().isEmpty()) {
      int colour = page.result().equals("ok") ? GOOD : BAD;
      smallFit(g, tr("result." + page.result()).getString(), x + LX, y + H - 9, W - 20, colour & 0xFFFFFF);
    }

    super.m_88315_(g, mouseX, mouseY, partialTick);
    // ONE tooltip per frame: two would draw at the same place and overlap
    if (logTip != null) g.m_280666_(f_96547_, logTip, mouseX, mouseY);
    else if (marketTip != null) g.m_280666_(f_96547_, marketTip, mouseX, mouseY);
  }

  /**
   * Draws three stacked boxes: pieces, a row per coin tier, and a summary of the past week.
   */
  private void drawBalances(GuiGraphics g, int bx, int by, int mx, int my) {
    // [pieces]
    box(g, bx, by, LW, 34);
    small(g, tr("pieces"), bx + 4, by + 4, MUTED);
    // the number is scaled down to fit the box when the balance is wide
    String pieces = String.format(Locale.ROOT, "%,d", page.pieces());
    // Scale is 116 over the text width, capped at 1.5: a 60-pixel number draws at 1.5, a 150-pixel
    // one at about 0.77.
    float k = Math.min(1.5f, 116f / Math.max(1, f_96547_.m_92895_(pieces)));
    g.m_280168_().m_85836_();
    g.m_280168_().m_252880_(bx + 4, by + 14, 0);
    g.m_280168_().m_85841_(k, k, 1f);
    g.m_280056_(f_96547_, pieces, 0, 0, GOLD & 0xFFFFFF, false);
    g.m_280168_().m_85849_();

    // [coins]
    int cy = by + 40;
    // Tall enough for five 18-pixel tier rows under a 14-pixel heading.
    box(g, bx, cy, LW, 5 * 18 + 14);
    small(g, tr("coins"), bx + 4, cy + 4, MUTED);
    for (CoinTier t : CoinTier.values()) {
      int ry = cy + 14 + t.ordinal() * 18;
      g.m_280480_(new ItemStack(t.coin()), bx + 4, ry);
      // A coin array shorter than the tier list reads as zero for the missing tiers.
      int n = t.ordinal() < page.coins().length ? page.coins()[t.ordinal()] : 0;
      g.m_280056_(f_96547_, CashMachine.cut(f_96547_, String.format(Locale.ROOT, "%,d", n), 40),
          bx + 24, ry + 4, n > 0 ? TEXT : MUTED, false);
      smallFit(g, tierName(t.ordinal()), bx + 8 + 60, ry + 5, LW - 8 - 60 - 4, MUTED);
    }

    // [this week]
    int wy = cy + 14 + 5 * 18 + 6;
    box(g, bx, wy, LW, 44);
    small(g, tr("week"), bx + 4, wy + 4, MUTED);
    long now = System.currentTimeMillis();
    long in = 0, out = 0;
    int converted = 0, refunds = 0;
    // rows are newest first, so the first one older than a week ends the count
    for (BspBank.Row r : page.rows()) {
      if (now - r.ms() > WEEK_MS) break;
      // Zero and negative amounts go to out, so out is never positive and is shown with a minus
      // sign or as 0.
      if (r.pieces() > 0) in += r.pieces(); else out += r.pieces();
      if (r.type().equals("CONVERT")) converted++;
      else if (r.type().equals("REFUND")) refunds++;
    }
    smallFit(g, tr("week_in", signed(in)).getString(), bx + 4, wy + 15, LW - 8, GOOD & 0xFFFFFF);
    smallFit(g, tr("week_out", signed(out)).getString(), bx + 4, wy + 24, LW - 8, BAD & 0xFFFFFF);
    smallFit(g, tr("week_counts", converted, refunds).getString(), bx + 4, wy + 33, LW - 8, MUTED);
  }

  /**
   * Returns the hovered row's tooltip, or null when no row is under the mouse.
   */
  private @Nullable List<Component> drawLog(GuiGraphics g, int cx, int cy, int mx, int my) {
    small(g, tr("log", page.rows().size()), cx, cy, MUTED);
    int ly = cy + ROW;
    int lh = LOG_ROWS * ROW + 4;
    box(g, cx, ly, MW, lh);
    List<Component> tip = null;
    if (page.rows().isEmpty()) small(g, tr("log_empty"), cx + 4, ly + 5, MUTED);
    for (int i = 0; i < LOG_ROWS && i + logScroll < page.rows().size(); i++) {
      BspBank.Row r = page.rows().get(i + logScroll);
      int ry = ly + 2 + i * ROW;
      boolean hover = over(mx, my, cx + 1, ry, MW - 2, ROW);
      if (hover) {
        g.m_280509_(cx + 1, ry, cx + MW - 1, ry + ROW, HOVER);
        tip = rowTip(r);
      }
      // a row with nothing left of its amount is drawn faded
      boolean cancelled = r.piecesLeft() == 0 && r.coinsLeft() == 0
          && (r.pieces() != 0 || r.coinCount() != 0);
      // -1 means normal colours; any other value is the faded colour used for every part of the
      // row.
      int fade = cancelled ? 0x6B7385 : -1;
      small(g, Component.m_237113_(day(r.ms())), cx + 3, ry + 2, fade >= 0 ? fade : MUTED);
      small(g, Component.m_237113_(r.type()), cx + 30, ry + 2, fade >= 0 ? fade : typeColour(r.type()));
      // the amount is measured first and the label is cut to the room it leaves
      String what = r.detail().isEmpty() ? r.with() : r.detail();
      String amt = amount(r);
      int amtW = Math.round(f_96547_.m_92895_(amt) * 0.75f);
      // The label room is min(54, 92 - amtW): a 20-pixel amount leaves 54, a 50-pixel one leaves
      // 42.
      smallFit(g, what, cx + 72, ry + 2, Math.min(54, MW - 4 - amtW - 4 - 72), fade >= 0 ? fade : TEXT);
      // Incoming pieces, or positive coins when there are no pieces, show as gain; everything else
      // shows as loss.
      int colour = r.pieces() > 0 || (r.pieces() == 0 && r.coinCount() > 0) ? GOOD : BAD;
      smallRight(g, amt, cx + MW - 4, ry + 2, fade >= 0 ? fade : colour & 0xFFFFFF);
    }
    if (page.rows().size() > LOG_ROWS) {
      int track = lh - 4;
      // For 40 rows the knob is max(8, 170 * 17 / 40) = 72 pixels, and it moves (170 - 72) *
      // logScroll / 23 pixels down the track.
      int knob = Math.max(8, track * LOG_ROWS / page.rows().size());
      int py = (track - knob) * logScroll / (page.rows().size() - LOG_ROWS);
      g.m_280509_(cx + MW - 3, ly + 2 + py, cx + MW - 1, ly + 2 + py + knob, DIM);
    }
    // the edit button sits below the list, spanning the column
    button(g, cx, cy + 194, MW, 16, tr("edit"), true, GOLD, mx, my);
    return tip;
  }

  /**
   * cy here is the panel top, not the column top, because lotY and orderY add TOP themselves.
   */
  private @Nullable List<Component> drawMarket(GuiGraphics g, int cx, int cy, int mx, int my) {
    @Nullable List<Component> tip = null;
    long now = System.currentTimeMillis();
    small(g, tr("for_sale", page.lots().size()), cx, cy + TOP, MUTED);
    box(g, cx, cy + TOP + ROW - 1, RW, LOTS_SHOWN * ENTRY + 2);
    if (page.lots().isEmpty()) small(g, tr("none_lots"), cx + 4, cy + TOP + ROW + 4, MUTED);
    for (int i = 0; i < LOTS_SHOWN && i + lotScroll < page.lots().size(); i++) {
      BspMarket.Lot l = page.lots().get(i + lotScroll);
      int ry = lotY(cy, i);
      if (!l.items().isEmpty()) g.m_280480_(l.items().get(0), cx + 2, ry + 1);
      // The first item's name, with " +N" for any further items; a lot with no items shows "?".
      String what = l.items().isEmpty() ? "?"
          : l.items().get(0).m_41786_().getString()
            + (l.items().size() > 1 ? " +" + (l.items().size() - 1) : "");
      smallFit(g, what, cx + 20, ry + 2, RW - 22, TEXT);
      smallFit(g, String.format(Locale.ROOT, "%,d", l.price()), cx + 20, ry + 10, RW - 20 - 34, GOLD & 0xFFFFFF);
      String id = "lot:" + l.id();
      button(g, cx + RW - 30, ry + 9, 30, 9, tr(arming(id) ? "sure" : "cancel"),
          canEdit(), BAD, mx, my);
      // The hover area stops short of the cancel button so its tooltip does not cover it.
      if (over(mx, my, cx + 1, ry, RW - 32, ENTRY)) {
        tip = new ArrayList<>();
        for (ItemStack s : l.items()) tip.add(Component.m_237113_(s.m_41613_() + " x ").m_7220_(s.m_41786_()));
        tip.add(tr("tip.price", String.format(Locale.ROOT, "%,d", l.price())));
        tip.add(tr("tip.ends", left(l.endsMs() - now), l.serverId()));
      }
    }
    int oy = orderY(cy, 0);
    small(g, tr("requests", page.orders().size()), cx, oy - 7, MUTED);
    box(g, cx, oy - 1, RW, ORDERS_SHOWN * ENTRY + 2);
    if (page.orders().isEmpty()) small(g, tr("none_orders"), cx + 4, oy + 4, MUTED);
    for (int i = 0; i < ORDERS_SHOWN && i + orderScroll < page.orders().size(); i++) {
      BspMarket.Order o = page.orders().get(i + orderScroll);
      int ry = orderY(cy, i);
      g.m_280480_(o.item(), cx + 2, ry + 1);
      smallFit(g, o.item().m_41786_().getString() + " x" + o.wanted(), cx + 20, ry + 2, RW - 22, TEXT);
      smallFit(g, o.filled() + "/" + o.wanted() + "  "
              + String.format(Locale.ROOT, "%,d", o.each()) + tr("each").getString(),
          cx + 20, ry + 10, RW - 20 - 34, TQ & 0xFFFFFF);
      String id = "order:" + o.id();
      button(g, cx + RW - 30, ry + 9, 30, 9, tr(arming(id) ? "sure" : "cancel"),
          canEdit(), BAD, mx, my);
      if (over(mx, my, cx + 1, ry, RW - 32, ENTRY)) {
        tip = new ArrayList<>();
        tip.add(o.item().m_41786_().m_6881_());
        tip.add(tr("tip.order", o.filled(), o.wanted(),
            String.format(Locale.ROOT, "%,d", o.each()),
            String.format(Locale.ROOT, "%,d", o.toGo() * o.each())));
        tip.add(tr("tip.ends", left(o.endsMs() - now), o.serverId()));
      }
    }
    return tip;
  }

  /** Time left, as days and hours, hours and minutes, or minutes. */
  static String left(long ms) {
    long m = Math.max(0, ms) / 60000;
    long h = m / 60, d = h / 24;
    return d > 0 ? d + "d " + (h % 24) + "h" : h > 0 ? h + "h " + (m % 60) + "m" : m + "m";
  }
}
