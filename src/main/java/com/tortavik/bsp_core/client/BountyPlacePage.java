/*
 * Builds a new bounty on the board screen: edit boxes hold the target search, reward, bonus,
 * durations and notes, and fields hold the chosen player, the payment kind and the coin tier. tick
 * sends the search text to the server, waiting until typing has paused. The reply comes back
 * through takePlayers and players, and players drops any list that no longer matches the box.
 * problem() checks the form against the server's rules, and render shows its first failure.
 * mouseClicked picks targets and presets, and place sends the request only when problem() finds
 * nothing. init must run before tick, render or clicks, because it creates the boxes those methods
 * read.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.BountyScreens;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BountyPlacePacket;
import com.tortavik.bsp_core.network.BountyPlayersPacket;
import com.tortavik.bsp_core.network.BountyViewPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The page that builds a new bounty: pick a target, set the reward, the time
 * and the notes, then place it.
 */
public class BountyPlacePage {
	/**
	 * Offsets are relative to screen.left()/top(), and render and mouseClicked repeat the same
	 * numbers, so a moved element must be moved in both.
	 */
	private static final int LX = 12; // left column: who, then the reward
	private static final int LW = 152;
	private static final int RX = 172; // right column: when, then the summary
	private static final int RW = 136;
	/**
	 * The list shows ROWS rows of ROW_H pixels from LIST_Y, and render, mouseClicked and
	 * mouseScrolled all rely on these sizes.
	 */
	private static final int ROWS = 5;
	private static final int ROW_H = 12;
	private static final int LIST_Y = 51; // first row of the player list, under the who box

	/**
	 * One hour and one day in milliseconds; every duration on the page is days * D + hours * H.
	 */
	private static final long H = 3_600_000L;
	private static final long D = 86_400_000L;
	/**
	 * Preset keys match their labels by index, and a key is highlighted only when the typed
	 * duration equals its value exactly.
	 */
	private static final long[] END_KEYS = { H, D, 3 * D, 7 * D, 30 * D };
	private static final long[] WITHIN_KEYS = { 6 * H, D, 3 * D };
	private static final String[] END_NAMES = { "1 H", "1 D", "3 D", "7 D", "30 D" };
	private static final String[] WITHIN_NAMES = { "6 H", "1 D", "3 D" };

	private final BountyBoardScreen screen;
	private final List<AbstractWidget> widgets = new ArrayList<>();
	private EditBox who, amount, days, hours, bonus, withinDays, withinHours;
	private MultiLineEditBox notes;
	/**
	 * The last list accepted from the server; only players() replaces it.
	 */
	private List<BountyScreens.Pick> picks = List.of();
	@Nullable
	private BountyScreens.Pick target;
	private boolean coins;
	/**
	 * An index into CoinTier and into the rules' tier values; it only matters while coins is true.
	 */
	private int tier = CoinTier.DIAMOND.ordinal();
	private int listScroll;
	/**
	 * The who filter cannot produce "\0", so the first tick always sends a search, even for an
	 * empty box.
	 */
	private String asked = "\0";
	/**
	 * Earliest time in milliseconds for the next search; keyPressed moves it 250 ms ahead.
	 */
	private long askAt;
	private boolean visible;

	BountyPlacePage(BountyBoardScreen screen) {
		this.screen = screen;
	}

	/**
	 * Hands a player list from the server to the place page of the open board,
	 * if a board is open.
	 */
	public static void takePlayers(BountyPlayersPacket msg) {
		// If the open screen is not a board, or it has no place page, the list is dropped.
		if (Minecraft.m_91087_().f_91080_ instanceof BountyBoardScreen s && s.placePage() != null) {
			s.placePage().players(msg);
		}
	}

	/**
	 * A list from the server, taken only if it answers what is in the search box
	 * now.
	 */
	void players(BountyPlayersPacket msg) {
		// A reply can arrive after more typing. Comparing it, ignoring case, with the trimmed box
		// text discards stale lists, and an accepted list starts again at its top row.
		if (who != null && msg.search().equalsIgnoreCase(who.m_94155_().trim())) {
			picks = msg.players();
			listScroll = 0;
		}
	}

	/**
	 * The box sits 2 px inside the frame that render draws at the same x and y, and the regex must
	 * match the whole text. Each box goes into widgets so that visibility, focus and ticking reach
	 * it.
	 */
	private EditBox box(int x, int y, int w, String text, String filter) {
		EditBox b = new EditBox(Minecraft.m_91087_().f_91062_, screen.left() + x + 2, screen.top() + y + 2, w - 4, 9,
				Component.m_237119_());
		b.m_94182_(false);
		b.m_94202_(0xECD9AB);
		if (filter != null) {
			b.m_94153_(s -> s.matches(filter));
		}
		b.m_94144_(text);
		widgets.add(b);
		return b;
	}

	/**
	 * Reads every field's text before clearing, so a rebuild keeps the input. On first use the
	 * duration defaults to 7 days 0 hours and the bonus window to 1 day 0 hours.
	 */
	void init(Consumer<AbstractWidget> add) {
		// Rebuilding the widgets keeps whatever was already typed.
		String w = who == null ? "" : who.m_94155_(), a = amount == null ? "" : amount.m_94155_();
		String d = days == null ? "7" : days.m_94155_(), hh = hours == null ? "0" : hours.m_94155_();
		String b = bonus == null ? "" : bonus.m_94155_();
		String wd = withinDays == null ? "1" : withinDays.m_94155_(), wh = withinHours == null ? "0"
				: withinHours.m_94155_();
		String n = notes == null ? "" : notes.m_239249_();
		widgets.clear();
		who = box(LX, 37, LW, w, "[A-Za-z0-9_]{0,16}");
		who.m_94199_(16);
		who.m_257771_(Component.m_237115_("gui.bsp_core.bounty.search").m_130938_(s -> s.m_178520_(0x5E4A30)));

		amount = box(98, 125, 66, a, "[0-9,]{0,16}");
		amount.m_94199_(16);
		// Two digits each, and hours are not capped at 23: 1 d 30 h counts as 54 hours.
		days = box(226, 52, 26, d, "[0-9]{0,2}");
		hours = box(262, 52, 26, hh, "[0-9]{0,2}");
		bonus = box(226, 67, 82, b, "[0-9,]{0,16}");
		bonus.m_94199_(16);
		withinDays = box(226, 95, 26, wd, "[0-9]{0,2}");
		withinHours = box(262, 95, 26, wh, "[0-9]{0,2}");

		// A negative limit from the rules is treated as zero.
		int notesMax = Math.max(0, screen.view().rules().notesMax());
		notes = new MultiLineEditBox(Minecraft.m_91087_().f_91062_, screen.left() + LX,
				screen.top() + 164, LW, 40,
				Component.m_237115_("gui.bsp_core.bounty.notes_hint"),
				Component.m_237115_("gui.bsp_core.bounty.notes"));
		// at least one character, even when the rules allow none
		notes.m_239313_(Math.max(1, notesMax));
		notes.m_240159_(n);
		widgets.add(notes);

		// Each widget goes to the caller in creation order; reapplying visibility keeps a rebuilt
		// page hidden if it was hidden.
		widgets.forEach(add);
		setVisible(visible);
	}

	void accept(BountyViewPacket v) {
		// Nothing on this page depends on the view.
	}

	/**
	 * Clears the target, the search, the amounts and the notes.
	 */
	void reset() {
		// The payment kind, tier, durations, bonus window and player list stay as they were.
		target = null;
		for (EditBox b : new EditBox[] { who, amount, bonus })
			if (b != null)
				b.m_94144_("");
		if (notes != null)
			notes.m_240159_("");
	}

	void setVisible(boolean on) {
		visible = on;
		// Hiding also drops focus, so typing() turns false and no hidden box keeps focus.
		for (AbstractWidget w : widgets) {
			w.f_93624_ = on;
			if (!on)
				w.m_93692_(false);
		}
	}

	boolean typing() {
		// True only while the page is shown and one of its widgets has focus.
		return visible && widgets.stream().anyMatch(AbstractWidget::m_93696_);
	}

	void tick() {
		// who is null until init has run.
		if (!visible || who == null) {
			return;
		}
		for (AbstractWidget w : widgets) {
			if (w instanceof EditBox e)
				e.m_94120_();
		}
		notes.m_239213_();
		String q = who.m_94155_().trim();
		// Each distinct search is sent once. With keys at t=0 and t=100 ms, the search goes out on
		// the first tick at or after t=350 ms.
		if (!q.equals(asked) && System.currentTimeMillis() >= askAt) {
			asked = q;
			BSPNetwork.CHANNEL.sendToServer(BountyPlacePacket.search(q));
		}
	}

	// Blank counts as 0, anything that does not parse as -1.
	private static long number(EditBox b) {
		// A missing box counts as blank. Commas are stripped, so "1,500" reads as 1500, and ",,"
		// counts as 0.
		String s = b == null ? "" : b.m_94155_().replace(",", "").trim();
		if (s.isEmpty()) {
			return 0;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	long duration() {
		// For example, 3 days 5 hours gives 3 * 86,400,000 + 5 * 3,600,000 = 277,200,000 ms.
		return number(days) * D + number(hours) * H;
	}

	long within() {
		return number(withinDays) * D + number(withinHours) * H;
	}

	private int tierValue(int t) {
		int[] tv = screen.view().rules().tierValues();
		// Out of range, the value falls back to 2^t: t=3 gives 8, and a negative t gives 1.
		return t >= 0 && t < tv.length ? tv[t] : 1 << Math.max(0, t);
	}

	private long fee(long value) {
		int pct = screen.view().rules().feePercent();
		// Rounded up, and never less than one when there is a fee at all.
		return pct > 0 && value > 0 ? Math.max(1, (value * pct + 99) / 100) : 0;
	}

	private long haveCopper() {
		BountyScreens.Rules r = screen.view().rules();
		long v = 0;
		for (int i = 0; i < r.coins().length; i++) {
			// Coin counts are indexed like tiers. Counts {5, 2} with values {1, 8} give 21 copper.
			v += (long) r.coins()[i] * tierValue(i);
		}
		return v;
	}

	/**
	 * What stands in the way of placing this, as a result key, or null when it
	 * can be placed.
	 */
	@Nullable
	String problem() {
		// The checks run in a fixed order and only the first failure is returned, so the player
		// sees one problem at a time.
		BountyScreens.Rules r = screen.view().rules();
		long a = number(amount), b = number(bonus), dur = duration();
		if (target == null)
			return "pick";
		// A player who cannot be targeted says why.
		if (!target.refusal().isEmpty())
			return target.refusal();
		// Pieces need at least minPieces and at most 10^12. Coins have no minimum beyond 1 and a
		// maximum of 100,000.
		if (a <= 0 || (!coins && a < r.minPieces()) || (coins && a > 100_000) || (!coins && a > 1_000_000_000_000L))
			return "price";
		if (b < 0 || b > (coins ? 100_000 : 1_000_000_000_000L))
			return "bonus";
		// With maxDays 7, 7 d 0 h passes and 7 d 1 h fails; anything under one hour fails.
		if (dur < H || dur > r.maxDays() * D)
			return "time";
		// A bonus needs a window that ends before the bounty does.
		if (b > 0 && (within() <= 0 || within() >= dur))
			return "bonus_time";
		if (r.open() >= r.maxOpen())
			return "too_many";
		// With coins, the cost is priced in copper against the coins held.
		if (coins ? (a + b) * tierValue(tier) + fee((a + b) * tierValue(tier)) > haveCopper()
				: a + b + fee(a + b) > r.pieces()) {
			return "short";
		}
		return null;
	}

	private void place() {
		// problem() is checked again here, so a click can never send a form it rejects.
		if (problem() != null || target == null) {
			return;
		}
		long b = number(bonus);
		// Tier -1 marks a payment in pieces, and the window is sent as 0 when there is no bonus.
		BSPNetwork.CHANNEL.sendToServer(new BountyPlacePacket(false, target.id(), target.name(),
				coins ? tier : -1, number(amount), b, b > 0 ? within() : 0,
				duration(), notes.m_239249_()));
	}

	// A numbered section heading.
	private void head(GuiGraphics g, int n, String key, int x, int y) {
		// A 9 px square badge with the section number centred on it.
		g.m_280509_(x, y, x + 9, y + 9, 0xFFF2B544);
		screen.centred(g, String.valueOf(n), x + 4.5f, y + 1, 0.85f, 0xFF140D07, 8);
		screen.small(g, Component.m_237115_(key).getString().toUpperCase(Locale.ROOT), x + 13, y + 2, 0xFFF2B544, 140,
				false);
	}

	/**
	 * A 1 px border in the dim colour around a dark fill.
	 */
	private static void frameBox(GuiGraphics g, int x, int y, int w, int h) {
		g.m_280509_(x, y, x + w, y + h, 0xFF5E4A30);
		g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF0C0804);
	}

	/**
	 * mouseClicked takes its hit areas from screen.left()/top(), so they match the drawing only
	 * when x and y are those values.
	 */
	void render(GuiGraphics g, int x, int y, int mx, int my) {
		BountyScreens.Rules r = screen.view().rules();

		// who
		head(g, 1, "gui.bsp_core.bounty.who", x + LX, y + 26);
		screen.small(g, Component.m_237115_("gui.bsp_core.bounty.online_first").getString(), x + LX + LW - 50,
				y + 28, 0xFF5E4A30, 50, false);
		frameBox(g, x + LX, y + 37, LW, ROW_H);
		// Draws rows listScroll to listScroll + 4 and stops early at the end of the list.
		for (int i = 0; i < ROWS; i++) {
			int at = listScroll + i;
			if (at >= picks.size())
				break;
			BountyScreens.Pick p = picks.get(at);
			int ry = y + LIST_Y + i * ROW_H;
			// Rows are compared by id, so a selection stays lit after a new list arrives.
			boolean sel = target != null && target.id().equals(p.id());
			boolean hover = BountyBoardScreen.over(mx, my, x + LX, ry, LW, ROW_H - 1);
			if (sel || hover) {
				// A selected row gets a bright 1 px outline; a hovered row shows only the darker
				// fill.
				g.m_280509_(x + LX, ry, x + LX + LW, ry + ROW_H - 1, sel ? 0xFF8F6420 : 0xFF3A2812);
				g.m_280509_(x + LX + 1, ry + 1, x + LX + LW - 1, ry + ROW_H - 2, 0xFF3A2812);
			}
			PlayerFaceRenderer.m_280354_(g,
					Minecraft.m_91087_().m_91109_()
							.m_240306_(BountyBoardRenderer.profile(p.id(), p.name())),
					x + LX + 2, ry + 1, 9);
			// Players who cannot be targeted are greyed, with the reason on the row.
			int nameCol = !p.refusal().isEmpty() ? 0xFF5E4A30 : sel ? 0xFFF2B544 : 0xFFECD9AB;
			// The alpha byte is masked off the colour before it is passed on.
			CashMachine.fit(g, Minecraft.m_91087_().f_91062_, p.name(), x + LX + 14, ry + 2, 90, nameCol & 0x00FF_FFFF);
			if (!p.refusal().isEmpty()) {
				String why = Component.m_237115_("gui.bsp_core.bounty.not_target." + p.refusal()).getString();
				// The reason is drawn at 0.75 scale, at most 44 px wide, and right-aligned so it
				// clears the online dot.
				float w = Math.min(Minecraft.m_91087_().f_91062_.m_92895_(why) * 0.75f, 44);
				screen.small(g, why, x + LX + LW - 12 - w, ry + 3, 0xFF5E4A30, 44, false);
			}
			g.m_280509_(x + LX + LW - 8, ry + 4, x + LX + LW - 5, ry + 7, p.online() ? 0xFF7BD88F : 0xFF5E4A30);
		}
		if (picks.isEmpty()) {
			screen.small(g, Component.m_237115_("gui.bsp_core.bounty.no_players").getString(), x + LX + 4,
					y + LIST_Y + 3, 0xFF5E4A30, LW - 8, false);
		} else if (picks.size() > ROWS) {
			// The track is 58 px and the bar is proportional but at least 6. With 20 players the
			// bar is 14 px, and at the last scroll (15) it sits 44 px down.
			int track = ROWS * ROW_H - 2;
			int bar = Math.max(6, track * ROWS / picks.size());
			int by = y + LIST_Y + (track - bar) * listScroll / Math.max(1, picks.size() - ROWS);
			g.m_280509_(x + LX + LW + 1, by, x + LX + LW + 3, by + bar, 0xFF5E4A30);
		}

		// reward: pieces, or a tier of coins
		head(g, 2, "gui.bsp_core.bounty.reward", x + LX, y + 114);
		screen.key(g, x + LX, y + 125, 40, 12, Component.m_237115_("gui.bsp_core.bounty.kind.pieces"),
				coins ? 0 : 1, BountyBoardScreen.over(mx, my, x + LX, y + 125, 40, 12));
		screen.key(g, x + LX + 42, y + 125, 40, 12, Component.m_237115_("gui.bsp_core.bounty.kind.coins"),
				coins ? 1 : 0, BountyBoardScreen.over(mx, my, x + LX + 42, y + 125, 40, 12));
		frameBox(g, x + 98, y + 125, 66, 12);
		if (coins) {
			// One 30 px key per tier, each with its colour swatch and up to four letters of its
			// name.
			for (int i = 0; i < CoinTier.values().length; i++) {
				int cx = x + LX + i * 30;
				screen.key(g, cx, y + 139, 29, 11, Component.m_237113_(""), i == tier ? 1 : 0,
						BountyBoardScreen.over(mx, my, cx, y + 139, 29, 11));
				g.m_280509_(cx + 3, y + 142, cx + 8, y + 147, BountyBoardScreen.TIER_COLOURS[i]);
				String name = Bank.tierName(CoinTier.values()[i]);
				screen.small(g, name.substring(0, Math.min(4, name.length())), cx + 10, y + 141.5f,
						i == tier ? 0xFFF2B544 : 0xFFA88D64, 18, false);
			}
		} else {
			// pieces held, when paying in pieces
			screen.small(g, Component.m_237110_("gui.bsp_core.bounty.you_have", Bank.format(r.pieces())).getString(),
					x + LX, y + 141, 0xFFA88D64, LW, false);
		}

		// notes
		head(g, 3, "gui.bsp_core.bounty.notes_head", x + LX, y + 153);

		// when: how long it stands
		head(g, 4, "gui.bsp_core.bounty.time_head", x + RX, y + 26);
		for (int i = 0; i < END_KEYS.length; i++) {
			int kx = x + RX + i * 27;
			// Lengths beyond the allowed maximum are shown disabled.
			screen.key(g, kx, y + 38, 25, 11, Component.m_237113_(END_NAMES[i]),
					duration() == END_KEYS[i] ? 1 : END_KEYS[i] > r.maxDays() * D ? 3 : 0,
					BountyBoardScreen.over(mx, my, kx, y + 38, 25, 11));
		}
		screen.small(g, Component.m_237115_("gui.bsp_core.bounty.ends_in").getString(), x + RX, y + 54, 0xFFA88D64, 50,
				false);
		frameBox(g, x + 226, y + 52, 26, 12);
		screen.small(g, "d", x + 254, y + 54, 0xFFA88D64, 6, false);
		frameBox(g, x + 262, y + 52, 26, 12);
		screen.small(g, "h", x + 290, y + 54, 0xFFA88D64, 6, false);

		// bonuses
		screen.small(g,
				Component.m_237115_(coins ? "gui.bsp_core.bounty.bonus_coins" : "gui.bsp_core.bounty.bonus_pieces")
						.getString(),
				x + RX, y + 69, 0xFFA88D64, 50, false);
		frameBox(g, x + 226, y + 67, 82, 12);
		screen.small(g, Component.m_237115_("gui.bsp_core.bounty.within").getString(), x + RX, y + 84, 0xFFA88D64, 50,
				false);
		// A window preset lights up only when within() equals its value exactly.
		for (int i = 0; i < WITHIN_KEYS.length; i++) {
			int kx = x + 226 + i * 27;
			screen.key(g, kx, y + 82, 25, 11, Component.m_237113_(WITHIN_NAMES[i]),
					within() == WITHIN_KEYS[i] ? 1 : 0, BountyBoardScreen.over(mx, my, kx, y + 82, 25, 11));
		}
		frameBox(g, x + 226, y + 95, 26, 12);
		screen.small(g, "d", x + 254, y + 97, 0xFFA88D64, 6, false);
		frameBox(g, x + 262, y + 95, 26, 12);
		screen.small(g, "h", x + 290, y + 97, 0xFFA88D64, 6, false);

		// the worked sum
		summary(g, x + RX, y + 111);

		// The first problem, or what happens to the money when there is none; no
		// prompt to pick while there is nobody to pick from.
		String why = problem();
		// With no target and an empty list, the neutral line shows instead of the pick prompt.
		// Real problems show in red.
		net.minecraft.network.chat.Component line = why == null || (why.equals("pick") && target == null && picks.isEmpty())
				? Component.m_237115_("gui.bsp_core.bounty.comes_back")
				: why.equals("pick") ? Component.m_237115_("gui.bsp_core.bounty.pick") : BountyBoardScreen.resultText(why);
		CashMachine.smallWrap(g, Minecraft.m_91087_().f_91062_, line, x + RX, y + 161, RW,
				(why == null || why.equals("pick") ? 0xFF5E4A30 : 0xFFD0452E) & 0x00FF_FFFF);

		// place
		screen.key(g, x + RX, y + 186, RW, 16, Component.m_237115_("gui.bsp_core.bounty.place"),
				why == null ? 1 : 3, why == null && BountyBoardScreen.over(mx, my, x + RX, y + 186, RW, 16));
	}

	/**
	 * What placing this will cost, line by line.
	 */
	private void summary(GuiGraphics g, int x, int y) {
		frameBox(g, x, y, RW, 46);
		// Negative parses are clamped to 0 so the sum never shows -1. In coins, the fee is shown
		// apart from the coins because it is counted in copper.
		long a = Math.max(0, number(amount)), b = Math.max(0, number(bonus));
		String reward, held, feeText, total;
		if (coins) {
			// The fee is counted on the copper value.
			long value = (a + b) * tierValue(tier);
			long f = fee(value);
			reward = BountyBoardScreen.describe(tier, a);
			held = BountyBoardScreen.describe(tier, b);
			feeText = Component.m_237110_("gui.bsp_core.bounty.fee_coins", f).getString();
			total = Component.m_237110_("gui.bsp_core.bounty.pay_coins", BountyBoardScreen.describe(tier, a + b), f)
					.getString();
		} else {
			long f = fee(a + b);
			reward = Bank.format(a);
			held = Bank.format(b);
			feeText = Bank.format(f);
			total = Bank.format(a + b + f);
		}
		// The percentage appears in the fee label.
		int pct = screen.view().rules().feePercent();
		int ly = y + 4;
		ly = row(g, x, ly, Component.m_237115_("gui.bsp_core.bounty.sum.reward").getString(), reward, 0xFFECD9AB);
		ly = row(g, x, ly, Component.m_237115_("gui.bsp_core.bounty.sum.bonus").getString(), held, 0xFFECD9AB);
		ly = row(g, x, ly, Component.m_237110_("gui.bsp_core.bounty.sum.fee", pct).getString(), feeText, 0xFFECD9AB);
		g.m_280509_(x + 4, ly, x + RW - 4, ly + 1, 0xFF5E4A30);
		row(g, x, ly + 2, Component.m_237115_("gui.bsp_core.bounty.sum.total").getString(), total, 0xFFF2B544);
	}

	/**
	 * The value is right-aligned, at 0.75 scale and at most 66 px, and the label gets the width
	 * left over. The method returns the y for the next row, 9 px lower.
	 */
	private int row(GuiGraphics g, int x, int y, String label, String value, int colour) {
		Font font = Minecraft.m_91087_().f_91062_;
		float vw = Math.min(font.m_92895_(value) * 0.75f, 66);
		screen.small(g, label, x + 4, y, 0xFFA88D64, RW - 12 - vw - 4, false);
		screen.small(g, value, x + RW - 4 - vw, y, colour, 66, false);
		return y + 9;
	}

	boolean mouseClicked(int mx, int my, int button) {
		int x = screen.left(), y = screen.top();
		// The checks run in order, and the first area hit handles the click and returns true.
		for (int i = 0; i < ROWS; i++) {
			int at = listScroll + i;
			if (at < picks.size() && BountyBoardScreen.over(mx, my, x + LX, y + LIST_Y + i * ROW_H, LW, ROW_H - 1)) {
				target = picks.get(at);
				return true;
			}
		}
		// Switching the kind keeps the typed amount, which is then read in the new unit.
		if (BountyBoardScreen.over(mx, my, x + LX, y + 125, 40, 12)) {
			coins = false;
			return true;
		}
		if (BountyBoardScreen.over(mx, my, x + LX + 42, y + 125, 40, 12)) {
			coins = true;
			return true;
		}
		// The tier keys are only drawn, and only take clicks, while paying in coins.
		if (coins) {
			for (int i = 0; i < CoinTier.values().length; i++) {
				if (BountyBoardScreen.over(mx, my, x + LX + i * 30, y + 139, 29, 11)) {
					tier = i;
					return true;
				}
			}
		}
		for (int i = 0; i < END_KEYS.length; i++) {
			if (BountyBoardScreen.over(mx, my, x + RX + i * 27, y + 38, 25, 11)
					&& END_KEYS[i] <= screen.view().rules().maxDays() * D) {
				// The preset is split back into boxes: 30 * D becomes "30" and "0", and 6 * H
				// becomes "0" and "6".
				days.m_94144_(String.valueOf(END_KEYS[i] / D));
				hours.m_94144_(String.valueOf(END_KEYS[i] % D / H));
				return true;
			}
		}
		for (int i = 0; i < WITHIN_KEYS.length; i++) {
			if (BountyBoardScreen.over(mx, my, x + 226 + i * 27, y + 82, 25, 11)) {
				withinDays.m_94144_(String.valueOf(WITHIN_KEYS[i] / D));
				withinHours.m_94144_(String.valueOf(WITHIN_KEYS[i] % D / H));
				return true;
			}
		}
		// The click is consumed even when problem() stops the placing.
		if (BountyBoardScreen.over(mx, my, x + RX, y + 186, RW, 16)) {
			place();
			return true;
		}
		return false;
	}

	boolean mouseScrolled(double mx, double my, double delta) {
		int x = screen.left(), y = screen.top();
		if (BountyBoardScreen.over((int) mx, (int) my, x + LX, y + LIST_Y, LW, ROWS * ROW_H) && picks.size() > ROWS) {
			// Scrolling down moves one row, and the offset is clamped to 0 to size - 5; with 8
			// players that is 0 to 3.
			listScroll = Mth.m_14045_(listScroll + (delta < 0 ? 1 : -1), 0, picks.size() - ROWS);
			return true;
		}
		return false;
	}

	boolean keyPressed(int key, int scan, int mods) {
		// Typing in the search box holds the next search back a little.
		if (who != null && who.m_93696_()) {
			// This happens on any key while the search box has focus, even one that changes
			// nothing.
			askAt = System.currentTimeMillis() + 250;
		}
		// Always false, so the key press is still handled elsewhere.
		return false;
	}
}
