/*
 * Shows the bounty board as a 320×220 wooden panel with four pages: the public board (0), the
 * hunts you accepted (1), your own bounties (2), and a placing form (3) run by BountyPlacePage.
 * Server views arrive through take, which hands them to accept; accept stores the view, the clock
 * offset, the result banner and the refresh timer. Each frame, rendering reads that view through
 * shown, browse, detailPage and poster. Clicks become BountyActionPacket messages sent by send
 * along with the current page. Whenever the view carries items to collect, the collect popup takes
 * all input until it is dismissed.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.BountyScreens;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BountyActionPacket;
import com.tortavik.bsp_core.network.BountyViewPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The bounty board screen: browse the board, your hunts and your own bounties, or place one.
 * Text fitting goes through {@link CashMachine}'s helpers.
 */
public class BountyBoardScreen extends Screen implements ScreenFit.Fitted {

	/**
	 * Panel size; left() and top() centre it, and every hit box in the input handlers repeats the
	 * offsets used when drawing, so a layout change must be made in both places.
	 */
	static final int W = 320;
	static final int H = 220;

	// wood frame and parchment palette
	static final int WOOD = 0xFF6B4426, WOOD_D = 0xFF4A2E18, WOOD_L = 0xFF8A5A32, BRASS = 0xFFC9A24A;
	static final int SCR = 0xFF140D07, SCR2 = 0xFF21160B, CARD = 0xFF2A1B0D, PAPER = 0xFFECD9AB;
	static final int INK = 0xFF3B2412, AMBER = 0xFFF2B544, AMBER_D = 0xFF8F6420, RED = 0xFFD0452E;
	static final int GREEN = 0xFF7BD88F, MUTE = 0xFFA88D64, DIM = 0xFF5E4A30;
	static final int SEL = 0xFF3A2812, BOX = 0xFF0C0804, TRACK = 0xFF3A2614;

	/** Coin colours in tier order. */
	static final int[] TIER_COLOURS = {0xFFD27D46, 0xFFF5C542, 0xFF5FE3E3, 0xFF9C8A92, 0xFFC08CFF};

	/**
	 * Grid layout of three columns by two rows: card i sits at column i % 3 and row i / 3, so card
	 * 4 lands at x + 12 + 100, y + 42 + 80.
	 */
	private static final int GRID_X = 12, GRID_Y = 42;
	private static final int PW = 96, PH = 76, GAP = 4;
	private static final int PER_PAGE = 6; // two rows of three
	/**
	 * How long a result banner stays up, and how often the screen asks the server for fresh rows
	 * when no packet has arrived.
	 */
	private static final long RESULT_MS = 6000;
	private static final long REFRESH_MS = 10_000;

	/**
	 * Indexed by sort; shown() only reorders for index 1 and 2, so index 0 keeps the server's
	 * order.
	 */
	private static final String[] SORTS = {"reward", "ending", "newest"};

	/**
	 * The latest server view, replaced whole on each accept and read fresh every frame.
	 */
	private BountyViewPacket view;
	/** server clock = client clock + this */
	private long offset;
	/**
	 * page 0 is the board, 1 hunts, 2 mine, 3 the placing form; gridPage is the zero-based grid
	 * page, clamped again in browse and on scroll.
	 */
	private int page;
	private int gridPage;
	private int sort;
	/**
	 * Id of the bounty whose detail is open, or null for the grid; it is looked up through row()
	 * every frame, so a bounty that vanishes from the view drops back to the list.
	 */
	@Nullable private String detail;
	/**
	 * Only a view with open() set resets this, so a later refresh that still carries items does
	 * not bring the popup back.
	 */
	private boolean popupDismissed;
	/**
	 * Result key from the server, shown as a banner until resultUntil in client milliseconds.
	 */
	private String result = "";
	private long resultUntil;
	private long refreshAt;
	@Nullable private EditBox search;
	@Nullable private BountyPlacePage place;

	/**
	 * page is set before accept runs because accept compares it when deciding whether a placement
	 * just succeeded.
	 */
	private BountyBoardScreen(BountyViewPacket view) {
		super(Component.m_237115_("block.bsp_core.bounty_board"));
		this.page = view.page();
		accept(view);
	}

	/** Takes a server view: opens the board if asked to, otherwise updates an open one. */
	public static void take(BountyViewPacket msg) {
		Minecraft mc = Minecraft.m_91087_();
		// An open() view resets the page, the detail and the popup so a reopened board starts
		// fresh; a view without open() arriving when no board is shown is dropped.
		if (mc.f_91080_ instanceof BountyBoardScreen s) {
			if (msg.open()) {
				s.page = msg.page();
				s.detail = null;
				s.popupDismissed = false;
			}
			s.accept(msg);
		} else if (msg.open()) {
			mc.m_91152_(new BountyBoardScreen(msg));
		}
	}

	private void accept(BountyViewPacket v) {
		this.view = v;
		// Offset between clocks, e.g. server 1,000,500 and client 1,000,000 give 500, which now()
		// adds back.
		offset = v.now() - System.currentTimeMillis();
		// An empty result leaves any running banner as it is.
		if (!v.result().isEmpty()) {
			result = v.result();
			resultUntil = System.currentTimeMillis() + RESULT_MS;
			// the shown bounty is gone: back to the list
			if (v.result().equals("ok") && detail != null && row(detail) == null) detail = null;
		}
		// Any incoming view pushes back the auto refresh, so REFRESH only goes out after ten
		// seconds with no packet.
		refreshAt = System.currentTimeMillis() + REFRESH_MS;
		// place is null until the first init, so a view arriving earlier only updates the board
		// fields.
		if (place != null) {
			place.accept(v);
			// a bounty was just placed: back to your board, which now holds it.
			if (!v.open() && "ok".equals(v.result()) && page == 3 && v.page() == 2) {
				page = 2;
				gridPage = 0;
				place.reset();
			}
		}
	}

	@Nullable BountyPlacePage placePage() { return place; }

	/** The server's clock, estimated from our own. */
	long now() {
		return System.currentTimeMillis() + offset;
	}

	BountyViewPacket view() { return view; }

	/**
	 * e.g. a window 480 wide gives (480 - 320) / 2 = 80.
	 */
	int left() { return (f_96543_ - W) / 2; }

	int top() { return (f_96544_ - H) / 2; }

	@Override public int panelWidth() { return W; }

	@Override public int panelHeight() { return H; }

	@Override public boolean m_7043_() { return false; }

	@Override
	protected void m_7856_() {
		// Init rebuilds the box, so the typed query is carried over from the old one.
		String old = search == null ? "" : search.m_94155_();
		search = new EditBox(f_96547_, left() + 13, top() + GRID_Y - 15, 148, 10,
				Component.m_237115_("gui.bsp_core.bounty.search"));
		search.m_94182_(false);
		search.m_94199_(16);
		search.m_94202_(0xECD9AB);
		search.m_94144_(old);
		search.m_257771_(Component.m_237115_("gui.bsp_core.bounty.search").m_130938_(s -> s.m_178520_(0x5E4A30)));
		// Any edit to the query returns to the first grid page, so the filtered results start at
		// page 1.
		search.m_94151_(s -> gridPage = 0);
		m_142416_(search);

		// The placing page is made once and reused so its entries survive re-init; its widgets are
		// added again on each init.
		if (place == null) {
			place = new BountyPlacePage(this);
		}
		place.init(this::m_142416_);
		showWidgets();
	}

	/** Shows only the widgets the current page needs. */
	private void showWidgets() {
		// The search box is live only while browsing the board page with no detail and no popup.
		boolean browse = detail == null && page != 3 && !popup();
		if (search != null) {
			search.f_93624_ = browse && page == 0;
			// Hiding the box also drops its focus, so keyPressed stops treating keys as typing
			// into a hidden box.
			if (!search.f_93624_) search.m_93692_(false);
		}
		if (place != null) {
			place.setVisible(page == 3 && !popup());
		}
	}

	@Override
	public void m_86600_() {
		if (search != null) search.m_94120_();
		if (place != null) place.tick();
		if (System.currentTimeMillis() > refreshAt) {
			refreshAt = System.currentTimeMillis() + REFRESH_MS;
			send(BountyScreens.Action.REFRESH, "");
		}
	}

	void send(BountyScreens.Action a, String id) {
		// The action goes out as its ordinal, so reordering the enum changes what number is sent;
		// the page rides along with each action.
		BSPNetwork.CHANNEL.sendToServer(new BountyActionPacket(a.ordinal(), id, page));
	}

	/** The collect popup owns the input until dismissed. */
	boolean popup() {
		// The popup is active while the view has collect items and the player has not dismissed
		// it.
		return !popupDismissed && !view.collect().isEmpty();
	}

	@Nullable BountyScreens.Row row(String id) {
		// Linear scan of the current rows; null when the id is no longer present.
		for (BountyScreens.Row r : view.rows()) if (r.id().equals(id)) return r;
		return null;
	}

	/** What the current page shows, filtered and sorted. */
	private List<BountyScreens.Row> shown() {
		List<BountyScreens.Row> out = new ArrayList<>();
		// The query is trimmed and lower-cased with Locale.ROOT and matched against lower-cased
		// target names; only the default branch uses it, so hunts and mine ignore the search.
		String q = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
		for (BountyScreens.Row r : view.rows()) {
			boolean in = switch (page) {
				case 1 -> r.accepted();
				case 2 -> r.mine();
				default -> q.isEmpty() || r.targetName().toLowerCase(Locale.ROOT).contains(q);
			};
			if (in) out.add(r);
		}
		// sort 1 puts the soonest ending first and sort 2 the most recently placed first;
		// List.sort is stable, so ties keep the server's order.
		if (sort == 1) out.sort(Comparator.comparingLong(BountyScreens.Row::endsMs));
		else if (sort == 2) out.sort(Comparator.comparingLong(BountyScreens.Row::placedMs).reversed());
		return out; // the reward sort keeps the order as received
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
		m_280273_(g);
		// Run every frame because clicks change page, detail and popup without a re-init.
		showWidgets();
		int x = left(), y = top();
		frame(g, x, y);

		boolean modal = popup();
		// While the popup is up, hover is drawn at (-1, -1) so no card or key behind it lights up.
		int hmx = modal ? -1 : mx, hmy = modal ? -1 : my;
		if (page == 3) {
			tabs(g, x, y, hmx, hmy);
			place.render(g, x, y, hmx, hmy);
		} else if (detail != null && row(detail) != null) {
			detailPage(g, x, y, row(detail), hmx, hmy);
		} else {
			detail = null;
			tabs(g, x, y, hmx, hmy);
			browse(g, x, y, hmx, hmy);
		}
		if (System.currentTimeMillis() < resultUntil && !result.isEmpty()) {
			Component m = resultText(result);
			// The banner width is capped at W - 40 and its backing box is padded 4 pixels on each
			// side.
			int tw = Math.min(f_96547_.m_92852_(m), W - 40);
			g.m_280509_(x + W / 2 - tw / 2 - 4, y + H - 18, x + W / 2 + tw / 2 + 4, y + H - 7, 0xE0140D07);
			CashMachine.fit(g, f_96547_, m.getString(), x + W / 2 - tw / 2, y + H - 16, W - 40,
					(result.equals("ok") || result.equals("collected") ? GREEN : AMBER) & 0xFFFFFF);
		}
		// Widgets draw after the panel so the search box sits on top, and the popup draws after
		// the widgets so it covers them.
		super.m_88315_(g, mx, my, pt); // widgets
		if (modal) collectPopup(g, x, y, mx, my);
	}

	// --- the board itself ----------------------------------------------------------------

	static Component resultText(String key) {
		return Component.m_237115_("message.bsp_core.bounty.result." + key);
	}

	private void frame(GuiGraphics g, int x, int y) {
		g.m_280509_(x, y, x + W, y + H, WOOD_D);
		g.m_280509_(x + 1, y + 1, x + W - 1, y + H - 1, WOOD);
		for (int i = 0; i < 14; i++) { // wood grain lines
			// Grain rows are spread by (i * 17 + 5) mod 218, e.g. i = 13 gives 226 mod 218 = 8, a
			// line at y + 9.
			int yy = y + 1 + (i * 17 + 5) % (H - 2);
			g.m_280509_(x + 1, yy, x + W - 1, yy + 1, i % 2 == 0 ? WOOD_L : WOOD_D);
		}
		g.m_280509_(x + 5, y + 5, x + W - 5, y + H - 5, WOOD_D);
		g.m_280509_(x + 6, y + 6, x + W - 6, y + H - 6, SCR);
		// Brass studs at the four corners of the frame.
		for (int[] b : new int[][]{{2, 2}, {W - 5, 2}, {2, H - 5}, {W - 5, H - 5}}) {
			g.m_280509_(x + b[0], y + b[1], x + b[0] + 3, y + b[1] + 3, BRASS);
		}
	}

	/** A push-button; state 1 is lit, 2 is red, 3 is disabled. */
	void key(GuiGraphics g, int bx, int by, int w, int h, Component label, int state, boolean hot) {
		// Hover only changes the look of state 0, since lit, red and disabled keys take fixed
		// colours.
		int edge = state == 1 ? AMBER : state == 2 ? RED : hot && state != 3 ? AMBER_D : DIM;
		int fill = state == 1 ? 0xFF3A2610 : state == 2 ? 0xFF4A140C : hot && state != 3 ? SEL : SCR2;
		g.m_280509_(bx, by, bx + w, by + h, edge);
		g.m_280509_(bx + 1, by + 1, bx + w - 1, by + h - 1, fill);
		int colour = state == 3 ? DIM : state == 1 ? AMBER : state == 2 ? 0xFFFF8A70 : PAPER;
		String s = label.getString().toUpperCase(Locale.ROOT);
		// Label scale is at most 0.75, shrunk to fit w - 4: an 80 px label in a 44 wide key gets
		// 40 / 80 = 0.5; Math.max(1, …) avoids dividing by zero on an empty label.
		float k = Math.min(0.75f, (float) (w - 4) / Math.max(1, f_96547_.m_92895_(s)));
		g.m_280168_().m_85836_();
		// The offsets centre the scaled label, using its scaled width and 4 * k vertically.
		g.m_280168_().m_252880_(bx + w / 2f - f_96547_.m_92895_(s) * k / 2f, by + h / 2f - 4f * k + 0.5f, 0);
		g.m_280168_().m_85841_(k, k, 1);
		g.m_280056_(f_96547_, s, 0, 0, colour & 0xFFFFFF, false);
		g.m_280168_().m_85849_();
	}

	static boolean over(int mx, int my, int x, int y, int w, int h) {
		// Half-open box: a point on the right or bottom edge is outside.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/** Draws small text at a fixed scale, fitted to a width. */
	void small(GuiGraphics g, String s, float x, float y, int colour, float maxW, boolean centre) {
		// Base scale 0.75, shrunk further to fit: a 100 px string is 75 wide, and with maxW 60 the
		// scale becomes 0.6.
		float k = 0.75f, w = f_96547_.m_92895_(s) * k;
		if (w > maxW) {
			k *= maxW / w;
			w = maxW;
		}
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(centre ? x - w / 2f : x, y, 0);
		g.m_280168_().m_85841_(k, k, 1);
		g.m_280056_(f_96547_, s, 0, 0, colour & 0xFFFFFF, false);
		g.m_280168_().m_85849_();
	}

	/**
	 * Same as small but with the caller's scale and always centred on cx.
	 */
	void centred(GuiGraphics g, String s, float cx, float y, float k, int colour, float maxW) {
		float w = f_96547_.m_92895_(s) * k;
		if (w > maxW) {
			k *= maxW / w;
			w = maxW;
		}
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(cx - w / 2, y, 0);
		g.m_280168_().m_85841_(k, k, 1);
		g.m_280056_(f_96547_, s, 0, 0, colour & 0xFFFFFF, false);
		g.m_280168_().m_85849_();
	}

	private void tabs(GuiGraphics g, int x, int y, int mx, int my) {
		int tx = x + 12;
		for (int i = 0; i < 3; i++) {
			Component t = tabName(i);
			// The mouse handler computes the same tab widths; both must use this formula or clicks
			// will miss the drawn tabs.
			int w = Math.round(f_96547_.m_92895_(t.getString().toUpperCase(Locale.ROOT)) * 0.75f) + 10;
			key(g, tx, y + 11, w, 11, t, page == i && detail == null ? 1 : 0,
					over(mx, my, tx, y + 11, w, 11));
			tx += w + 2;
		}
		// The placing tab stands out in red unless it is the active page.
		int px = x + W - 12 - 84;
		key(g, px, y + 11, 84, 11, Component.m_237115_("gui.bsp_core.bounty.tab.place"),
				page == 3 ? 1 : 2, over(mx, my, px, y + 11, 84, 11));
	}

	private static Component tabName(int i) {
		return Component.m_237115_(i == 0 ? "gui.bsp_core.bounty.tab.board"
				: i == 1 ? "gui.bsp_core.bounty.tab.hunts" : "gui.bsp_core.bounty.tab.mine");
	}

	private void browse(GuiGraphics g, int x, int y, int mx, int my) {
		List<BountyScreens.Row> rows = shown();
		// Ceiling division with at least one page: 0 rows give 1 page, 7 rows give 2.
		int pages = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
		// Rows can shrink after a refresh or a new filter, so the page is clamped before use.
		gridPage = Mth.m_14045_(gridPage, 0, pages - 1);

		// the search line, on the board; a simple counter under the others.
		if (page == 0) {
			g.m_280509_(x + 12, y + 25, x + 164, y + 38, DIM);
			g.m_280509_(x + 13, y + 26, x + 163, y + 37, BOX);
			key(g, x + 168, y + 26, 62, 11, Component.m_237115_("gui.bsp_core.bounty.sort." + SORTS[sort]),
					0, over(mx, my, x + 168, y + 26, 62, 11));
		} else {
			small(g, Component.m_237110_(page == 1 ? "gui.bsp_core.bounty.hunts_count"
					: "gui.bsp_core.bounty.mine_count",
					page == 1 ? view.rules().accepted() : view.rules().open(),
					page == 1 ? view.rules().maxAccepted() : view.rules().maxOpen()).getString(),
					x + 12, y + 28, MUTE, 220, false);
		}
		// The count is right-aligned by subtracting its 0.75-scaled width from the right margin.
		small(g, Component.m_237110_("gui.bsp_core.bounty.count", rows.size()).getString(),
				x + W - 12 - f_96547_.m_92895_(Component.m_237110_("gui.bsp_core.bounty.count", rows.size()).getString()) * 0.75f,
				y + 28, MUTE, 80, false);

		if (rows.isEmpty()) {
			// Message for an empty list: hunts and mine have their own, and the board tells a
			// failed search apart from an empty board.
			String k = page == 1 ? "gui.bsp_core.bounty.empty_hunts"
					: page == 2 ? "gui.bsp_core.bounty.empty_mine"
					: search != null && !search.m_94155_().isBlank()
						? "gui.bsp_core.bounty.empty_search" : "gui.bsp_core.bounty.empty_board";
			CashMachine.wrap(g, f_96547_, Component.m_237115_(k), x + 40, y + GRID_Y + 58, W - 80, 0xA88D64);
			return;
		}

		for (int i = 0; i < PER_PAGE; i++) {
			// Index into the filtered list; the last page stops at the first missing row.
			int at = gridPage * PER_PAGE + i;
			if (at >= rows.size()) break;
			int cx = x + GRID_X + (i % 3) * (PW + GAP), cy = y + GRID_Y + (i / 3) * (PH + GAP);
			poster(g, rows.get(at), cx, cy, PW, PH, false, over(mx, my, cx, cy, PW, PH));
		}
		// Arrows are drawn only with more than one page and look disabled at the ends; the click
		// handler checks the same bounds itself.
		if (pages > 1) {
			key(g, x + W / 2 - 52, y + H - 18, 18, 10, Component.m_237113_("\u25C0"),
					gridPage > 0 ? 0 : 3, over(mx, my, x + W / 2 - 52, y + H - 18, 18, 10));
			key(g, x + W / 2 + 34, y + H - 18, 18, 10, Component.m_237113_("\u25B6"),
					gridPage < pages - 1 ? 0 : 3, over(mx, my, x + W / 2 + 34, y + H - 18, 18, 10));
		}
		// Shown one-based, e.g. gridPage 0 of 2 pages reads 1 of 2.
		centred(g, Component.m_237110_("gui.bsp_core.bounty.page", gridPage + 1, pages).getString(),
				x + W / 2f, y + H - 16, 0.75f, DIM, 60);
	}

	/** A wanted-poster card: the target's face, reward, time left and placer. */
	void poster(GuiGraphics g, BountyScreens.Row r, int cx, int cy, int w, int h, boolean big, boolean hot) {
		long now = now();
		g.m_280509_(cx, cy, cx + w, cy + h, hot ? AMBER : AMBER_D);
		g.m_280509_(cx + 1, cy + 1, cx + w - 1, cy + h - 1, CARD);
		float k = big ? 1.0f : 0.75f;
		centred(g, Component.m_237115_("gui.bsp_core.bounty.wanted").getString(), cx + w / 2f, cy + 3, k, AMBER, w - 34);
		int face = big ? 48 : 24, fx = cx + w / 2 - face / 2, fy = cy + (big ? 15 : 11);
		g.m_280509_(fx - 1, fy - 1, fx + face + 1, fy + face + 1, INK);
		PlayerFaceRenderer.m_280354_(g,
				Minecraft.m_91087_().m_91109_().m_240306_(BountyBoardRenderer.profile(r.target(), r.targetName())),
				fx, fy, face);
		int yy = fy + face + 3;
		centred(g, r.targetName(), cx + w / 2f, yy, big ? 1.0f : 0.75f, PAPER, w - 6);
		yy += big ? 12 : 8;
		centred(g, reward(r.coinTier(), r.amount()), cx + w / 2f, yy, big ? 1.2f : 1.0f,
				rewardColour(r.coinTier()), w - 6);
		yy += big ? 14 : 10;
		// The bar shows left / span clamped to 0–1: with a 3-day span and 1.5 days left, a 96 wide
		// card fills round(86 × 0.5) = 43 px; span is at least 1 ms to avoid dividing by zero.
		long left = r.endsMs() - now, span = Math.max(1L, r.endsMs() - r.placedMs());
		g.m_280509_(cx + 5, yy, cx + w - 5, yy + 2, TRACK);
		g.m_280509_(cx + 5, yy, cx + 5 + Math.round((w - 10) * Mth.m_14036_((float) left / span, 0f, 1f)), yy + 2,
				left < 86_400_000L ? RED : AMBER); // under a day left
		yy += 4;
		centred(g, ClientBounties.left(left).getString(), cx + w / 2f, yy, 0.75f, MUTE, w - 6);
		yy += 7;
		centred(g, Component.m_237110_("gui.bsp_core.bounty.by", r.placerName()).getString(),
				cx + w / 2f, yy, big ? 0.75f : 0.6f, DIM, w - 6);
		// The bonus badge shows only while the bonus window is still running by the server clock.
		if (r.bonus() > 0 && now < r.bonusEndsMs()) {
			int bw = big ? 30 : 22;
			g.m_280509_(cx + w - bw - 2, cy + 2, cx + w - 2, cy + (big ? 11 : 9), RED);
			centred(g, Component.m_237115_("gui.bsp_core.bounty.bonus").getString(),
					cx + w - 2 - bw / 2f, cy + 3.5f, big ? 0.6f : 0.5f, 0xFFFFE0C0, bw - 2);
		}
		if (r.accepted() || r.mine()) {
			// A bounty you accepted is tagged as hunting even if it is also yours.
			Component tag = Component.m_237115_(r.accepted()
					? "gui.bsp_core.bounty.hunting" : "gui.bsp_core.bounty.yours");
			int c = r.accepted() ? GREEN : BRASS;
			int tw = Math.round(f_96547_.m_92852_(tag) * 0.5f) + 4;
			g.m_280509_(cx + 2, cy + 2, cx + 2 + tw, cy + 9, c);
			g.m_280509_(cx + 3, cy + 3, cx + 1 + tw, cy + 8, CARD);
			centred(g, tag.getString(), cx + 2 + tw / 2f, cy + 3.5f, 0.5f, c, tw - 2);
		}
	}

	/** Coin tier -1 means a bank amount rather than coins. */
	static String reward(int coinTier, long amount) {
		// Tier -1 is a bank amount formatted by Bank; an unknown tier ordinal shows "?" in place
		// of a name.
		if (coinTier == -1) return Bank.format(amount);
		CoinTier t = CoinTier.byOrdinal(coinTier);
		return amount + " " + (t == null ? "?" : Bank.tierName(t));
	}

	static int rewardColour(int coinTier) {
		if (coinTier == -1) return AMBER;
		// Out-of-range tiers take the nearest end colour rather than throwing.
		return TIER_COLOURS[Mth.m_14045_(coinTier, 0, TIER_COLOURS.length - 1)];
	}

	// --- the dossier ---------------------------------------------------------------------

	private void detailPage(GuiGraphics g, int x, int y, BountyScreens.Row r, int mx, int my) {
		long now = now();
		key(g, x + 12, y + 11, 40, 11, Component.m_237115_("gui.bsp_core.bounty.back"), 0,
				over(mx, my, x + 12, y + 11, 40, 11));
		CashMachine.fit(g, f_96547_, Component.m_237110_("gui.bsp_core.bounty.on", r.targetName())
				.getString().toUpperCase(Locale.ROOT), x + 60, y + 13, W - 72, 0xECD9AB);

		// the poster, large on the left; the ledger beside it; the notes below.
		poster(g, r, x + 12, y + 28, 118, 176, true, false);
		int lx = x + 138, rx = x + W - 12, ly = y + 30;
		// Each ledger line returns the next y, 10 pixels lower, so lines stack in call order.
		ly = line(g, lx, rx, ly, "gui.bsp_core.bounty.reward", describe(r.coinTier(), r.amount()),
				rewardColour(r.coinTier()));
		if (r.bonus() > 0) {
			// A past bonus is still listed, dimmed, so the player can see it existed.
			boolean live = now < r.bonusEndsMs();
			ly = line(g, lx, rx, ly, "gui.bsp_core.bounty.bonus_line",
					live ? Component.m_237110_("gui.bsp_core.bounty.bonus_in",
						"+" + describe(r.coinTier(), r.bonus()), Bounties.span(r.bonusEndsMs() - now)).getString()
					: Component.m_237115_("gui.bsp_core.bounty.bonus_over").getString(),
					live ? RED : DIM);
		}
		ly = line(g, lx, rx, ly, "gui.bsp_core.bounty.ends_in", Bounties.span(r.endsMs() - now), PAPER);
		ly = line(g, lx, rx, ly, "gui.bsp_core.bounty.hunters",
				Component.m_237110_("gui.bsp_core.bounty.hunters_n", r.hunters()).getString(), PAPER);
		ly = line(g, lx, rx, ly, "gui.bsp_core.bounty.placed",
				Component.m_237110_("gui.bsp_core.bounty.ago", Bounties.span(now - r.placedMs())).getString(), PAPER);
		g.m_280509_(lx, ly + 1, rx, ly + 2, DIM);
		// The notes box fills from below the ledger down to just above the button at y + 186.
		notes(g, r, lx, ly + 5, rx - lx, y + 186 - ly - 9);

		boolean hot = over(mx, my, x + 138, y + 186, 170, 16);
		// The button depends on the row in this order: your own bounty (cancel only with no
		// hunters), one you hunt (abandon), a server refusal shown disabled, else accept; the
		// click handler uses the same order.
		if (r.mine()) {
			key(g, x + 138, y + 186, 170, 16,
					Component.m_237115_(r.hunters() == 0 ? "gui.bsp_core.bounty.cancel"
						: "gui.bsp_core.bounty.cannot_cancel"), r.hunters() == 0 ? 2 : 3, hot);
		} else if (r.accepted()) {
			key(g, x + 138, y + 186, 170, 16,
					Component.m_237115_("gui.bsp_core.bounty.abandon"), 0, hot);
		} else if (!r.refusal().isEmpty()) {
			key(g, x + 138, y + 186, 170, 16, resultText(r.refusal()), 3, false);
		} else {
			key(g, x + 138, y + 186, 170, 16,
					Component.m_237115_("gui.bsp_core.bounty.accept"), 1, hot);
		}
	}

	/**
	 * The label is fitted into 60 px on the left, and the value is right-aligned into whatever
	 * space is left after 64 px.
	 */
	private int line(GuiGraphics g, int lx, int rx, int ly, String labelKey, String value, int colour) {
		small(g, Component.m_237115_(labelKey).getString(), lx, ly, MUTE, 60, false);
		float vw = Math.min(f_96547_.m_92895_(value) * 0.75f, rx - lx - 64);
		small(g, value, rx - vw, ly, colour, rx - lx - 64, false);
		return ly + 10;
	}

	static String describe(int coinTier, long amount) {
		// Coin rewards use the singular key only when amount is exactly 1.
		if (coinTier == -1) return Component.m_237110_("gui.bsp_core.bounty.pieces",
				Bank.format(amount)).getString();
		CoinTier t = CoinTier.byOrdinal(coinTier);
		return Component.m_237110_(amount == 1 ? "gui.bsp_core.bounty.coin" : "gui.bsp_core.bounty.coins",
				amount, t == null ? "?" : Bank.tierName(t)).getString();
	}

	private void notes(GuiGraphics g, BountyScreens.Row r, int x, int y, int w, int h) {
		g.m_280509_(x, y, x + w, y + h, DIM);
		g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, BOX);
		small(g, Component.m_237115_("gui.bsp_core.bounty.notes").getString(), x + 4, y + 3, MUTE, w - 8, false);

		// notes stay hidden until you accept the bounty or placed it yourself.
		if (!r.accepted() && !r.mine()) {
			// (h - 16) / 9 rules, each shortened by (i * 23) % 30 so the lines look uneven.
			for (int i = 0; i < (h - 16) / 9; i++) { // hairline rules, where ink would go
				g.m_280509_(x + 4, y + 14 + i * 9, x + w - 8 - (i * 23) % 30, y + 18 + i * 9, 0xFF2A1C10);
			}
			int bw = w - 16, by = y + h / 2 - 9;
			g.m_280509_(x + 8, by, x + 8 + bw, by + 20, AMBER_D);
			g.m_280509_(x + 9, by + 1, x + 7 + bw, by + 19, BOX);
			CashMachine.smallWrap(g, f_96547_, Component.m_237115_("gui.bsp_core.bounty.notes_locked"),
					x + 12, by + 3, bw - 8, 0xF2B544);
			return;
		}
		Component body = r.notes().isEmpty()
				? Component.m_237115_("gui.bsp_core.bounty.no_notes") : Component.m_237113_(r.notes());
		// Clipped so long notes cannot spill past the box.
		ScreenFit.scissor(g, x + 1, y + 11, x + w - 1, y + h - 1);
		CashMachine.smallWrap(g, f_96547_, body, x + 4, y + 12, w - 8,
				(r.notes().isEmpty() ? DIM : PAPER) & 0xFFFFFF);
		g.m_280618_();
	}

	// --- the collect popup ---------------------------------------------------------------

	private void collectPopup(GuiGraphics g, int x, int y, int mx, int my) {
		// everything behind it goes dark
		g.m_280168_().m_85836_();
		// Raised by 400 on z so the shade and box cover items and widgets drawn earlier.
		g.m_280168_().m_252880_(0, 0, 400);
		g.m_280509_(x + 6, y + 6, x + W - 6, y + H - 6, 0xC0000000);
		int bx = x + 44, by = y + 51, bw = W - 88, bh = 118;
		g.m_280509_(bx, by, bx + bw, by + bh, AMBER);
		g.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, CARD);
		centred(g, Component.m_237115_("gui.bsp_core.bounty.collect_title").getString(),
				bx + bw / 2f, by + 6, 1.0f, AMBER, bw - 12);
		CashMachine.smallWrap(g, f_96547_, Component.m_237115_("gui.bsp_core.bounty.collect_text"),
				bx + 8, by + 18, bw - 16, 0xECD9AB);

		List<ItemStack> items = view.collect();
		// At most 22 items in two rows of 11: item 13 sits at column 2, row 1; the rest show as a
		// "+n" count.
		int shown = Math.min(items.size(), 22);
		for (int i = 0; i < shown; i++) {
			int ix = bx + 8 + (i % 11) * 20, iy = by + 36 + (i / 11) * 20;
			g.m_280509_(ix, iy, ix + 18, iy + 18, BOX);
			g.m_280480_(items.get(i), ix + 1, iy + 1);
			g.m_280370_(f_96547_, items.get(i), ix + 1, iy + 1);
		}
		if (items.size() > shown) {
			small(g, "+" + (items.size() - shown), bx + bw - 22, by + 78, MUTE, 20, false);
		}
		int ky = by + bh - 22;
		key(g, bx + 8, ky, 120, 15, Component.m_237115_("gui.bsp_core.bounty.claim_all"), 1,
				over(mx, my, bx + 8, ky, 120, 15));
		key(g, bx + bw - 8 - 70, ky, 70, 15, Component.m_237115_("gui.bsp_core.bounty.later"), 0,
				over(mx, my, bx + bw - 78, ky, 70, 15));
		// tooltips last, over the items
		for (int i = 0; i < shown; i++) {
			int ix = bx + 8 + (i % 11) * 20, iy = by + 36 + (i / 11) * 20;
			if (over(mx, my, ix, iy, 18, 18)) g.m_280153_(f_96547_, items.get(i), mx, my);
		}
		g.m_280168_().m_85849_();
	}

	// --- input -----------------------------------------------------------------------------

	@Override
	public boolean m_6375_(double dx, double dy, int button) {
		// Click handling repeats the drawing coordinates; e.g. the detail button is the same
		// 170×16 box at (x + 138, y + 186).
		int mx = (int) dx, my = (int) dy, x = left(), y = top();

		if (popup()) {
			// The same popup geometry as collectPopup; the two must match.
			int bx = x + 44, by = y + 51, bw = W - 88, bh = 118;
			int ky = by + bh - 22;
			if (over(mx, my, bx + 8, ky, 120, 15)) {
				// Claiming sends COLLECT and hides the popup at once; "later" only hides it
				// locally.
				send(BountyScreens.Action.COLLECT, "");
				popupDismissed = true;
			} else if (over(mx, my, bx + bw - 78, ky, 70, 15)) {
				popupDismissed = true;
			}
			// Any click, even outside the box, is swallowed while the popup is up.
			return true; // modal: nothing behind it answers
		}

		if (detail != null && page != 3) {
			BountyScreens.Row r = row(detail);
			// A detail whose row is gone goes back to the grid on any click.
			if (over(mx, my, x + 12, y + 11, 40, 11) || r == null) {
				detail = null;
				return true;
			}
			if (over(mx, my, x + 138, y + 186, 170, 16)) {
				// Your own bounty with hunters, or a refused one, swallows the click without
				// sending anything.
				if (r.mine()) {
					if (r.hunters() == 0) send(BountyScreens.Action.CANCEL, r.id());
				} else if (r.accepted()) {
					send(BountyScreens.Action.ABANDON, r.id());
				} else if (r.refusal().isEmpty()) {
					send(BountyScreens.Action.ACCEPT, r.id());
				}
				return true;
			}
			return super.m_6375_(dx, dy, button);
		}

		// tabs
		int tx = x + 12;
		// Tab hit boxes are rebuilt with the same widths tabs() draws.
		for (int i = 0; i < 3; i++) {
			int w = Math.round(f_96547_.m_92895_(tabName(i).getString().toUpperCase(Locale.ROOT)) * 0.75f) + 10;
			if (over(mx, my, tx, y + 11, w, 11)) {
				page = i;
				gridPage = 0;
				return true;
			}
			tx += w + 2;
		}
		if (over(mx, my, x + W - 12 - 84, y + 11, 84, 11)) {
			// Switching to the placing page keeps gridPage, unlike the other tabs.
			page = 3;
			return true;
		}

		// On the placing page the form gets the click first, then the screen's widgets.
		if (page == 3) return place.mouseClicked(mx, my, button) || super.m_6375_(dx, dy, button);

		if (page == 0 && over(mx, my, x + 168, y + 26, 62, 11)) {
			// Cycles reward → ending → newest → reward and restarts at the first page.
			sort = (sort + 1) % SORTS.length;
			gridPage = 0;
			return true;
		}

		List<BountyScreens.Row> rows = shown();
		int pages = Math.max(1, (rows.size() + PER_PAGE - 1) / PER_PAGE);
		// With a single page both bound checks fail, so clicks where the arrows would be do
		// nothing.
		if (over(mx, my, x + W / 2 - 52, y + H - 18, 18, 10) && gridPage > 0) {
			gridPage--;
			return true;
		}
		if (over(mx, my, x + W / 2 + 34, y + H - 18, 18, 10) && gridPage < pages - 1) {
			gridPage++;
			return true;
		}
		for (int i = 0; i < PER_PAGE; i++) {
			int at = gridPage * PER_PAGE + i;
			int cx = x + GRID_X + (i % 3) * (PW + GAP), cy = y + GRID_Y + (i / 3) * (PH + GAP);
			// Only slots that hold a row open a detail.
			if (at < rows.size() && over(mx, my, cx, cy, PW, PH)) {
				detail = rows.get(at).id();
				return true;
			}
		}
		return super.m_6375_(dx, dy, button);
	}

	@Override
	public boolean m_6050_(double dx, double dy, double d) {
		// Scrolling is swallowed while the popup is up.
		if (popup()) return true;
		if (page == 3) return place.mouseScrolled(dx, dy, d) || super.m_6050_(dx, dy, d);
		if (detail == null) {
			int pages = Math.max(1, (shown().size() + PER_PAGE - 1) / PER_PAGE);
			// Scrolling down (d < 0) goes to the next grid page, clamped to the valid range.
			gridPage = Mth.m_14045_(gridPage + (d < 0 ? 1 : -1), 0, pages - 1);
			return true;
		}
		return super.m_6050_(dx, dy, d);
	}

	@Override
	public boolean m_7933_(int key, int scan, int mods) {
		// Key 256 is Escape, taken in order: popup first, then the detail, then the screen's own
		// handling.
		if (key == 256 && popup()) { // escape dismisses the collect box first
			popupDismissed = true;
			return true;
		}
		if (key == 256 && detail != null) { // then backs out of a detail
			detail = null;
			return true;
		}
		if (page == 3 && place.keyPressed(key, scan, mods)) return true;
		// While the search box or the placing form is taking text, every key but Escape is
		// consumed, so keys such as the inventory key cannot close the screen.
		if (((search != null && search.m_93696_()) || (place != null && place.typing())) && key != 256) {
			if (super.m_7933_(key, scan, mods)) return true;
			return true;
		}
		return super.m_7933_(key, scan, mods);
	}

	@Nullable static UUID me() {
		// Null when there is no local player.
		return Minecraft.m_91087_().f_91074_ == null ? null : Minecraft.m_91087_().f_91074_.m_20148_();
	}

	/** Switches page without rebuilding, leaving any open detail. */
	void showPage(int newPage) {
		// gridPage is kept, and widget visibility catches up in showWidgets on the next render.
		this.page = newPage;
		this.detail = null;
	}
}
