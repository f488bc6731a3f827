package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.coin.CoinTier;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * One shop: a paged grid of {@link ShopItem}s plus its rotation, offer, gating and
 * opening-hours settings. Saved to and loaded from NBT.
 */
public final class Shop {

    /** Base menu grid: 7 columns, 3 rows. */
    public static final int COLUMNS = 7, ROWS = 3, PER_PAGE = COLUMNS * ROWS;

    /** Gap between grid cells (px). */
    public static final int GRID_GAP = 1;

    /** Fewest columns the automatic layout picks (see {@link #effectiveColumns}). */
    public static final int MIN_COLUMNS = 4;

    /** Most columns any layout uses. */
    public static final int MAX_COLUMNS = 7;

    /** Grid width (px) the automatic column count divides. */
    public static final int GRID_WIDTH = 194;

    /** Longest allowed shop name. */
    public static final int NAME_MAX = 64;

    public enum Kind { SHOP, SUB, ROTATING, OFFER }

    public final String id;
    public String name = "";
    public Kind kind = Kind.SHOP;
    /** For {@link Kind#SUB}: the parent shop id. Empty otherwise. */
    public String parent = "";
    /** Whether the shop can be opened remotely. */
    public boolean remote;
    /** Only buying is offered. */
    public boolean buyOnly;
    /** False = the shop is switched off. */
    public boolean enabled = true;
    /** Box style id. */
    public String style = "cash_machine";

    public final List<List<ShopItem>> pages = new ArrayList<>();

    // ── Rotation ──────────────────────────────────────────────────────────
    /** Items shown at once for a ROTATING shop. */
    public int displaySlots = 4;

    /** Rotation interval (ms). */
    public long intervalMs = 12L * 60 * 60 * 1000;

    /** Fixed rotation time, or {@link Refill#NEVER}. */
    public Refill rotateAt = Refill.NEVER;

    /** Anchor for interval rotation (epoch ms). */
    public long rotateSince;

    /** Rotation avoids repeating cards. */
    public boolean noRepeat;

    /** Announce rotations to the server. */
    public boolean broadcast;

    // ── Gating ────────────────────────────────────────────────────────────
    public Requirement requires = Requirement.NONE;

    // ── Offer ─────────────────────────────────────────────────────────────
    /** Discount percent while the offer is active. */
    public int offerPercent;
    /** End of the offer (epoch ms); 0 = open-ended. */
    public long offerEndMs;

    // ── Hours & grid ──────────────────────────────────────────────────────
    /** The shop's own hours, used when the venue has no schedule (see {@link #effectiveHours}). */
    public OpenHours hours = OpenHours.ALWAYS;

    /** Grid columns; below {@link #MIN_COLUMNS} the count is worked out from the price labels. */
    public int columns;

    /** Grid rows; {@link #rows()} clamps this to 2..3. */
    public int rows = ROWS;

    public long edited;

    /**
     * Every shop starts with one empty page, so add() can always take the last page.
     */
    public Shop(String id) {
        this.id = id;
        pages.add(new ArrayList<>());
    }

    // ── Pages ─────────────────────────────────────────────────────────────

    /** Every item of every page, in page order. */
    public List<ShopItem> all() {
        List<ShopItem> out = new ArrayList<>();
        pages.forEach(out::addAll);
        return out;
    }

    /** The item at flat index {@code index} (page-major order); null past the end. */
    public ShopItem item(int index) {
        // A negative index never matches an item.
        if (index < 0) return null;
        for (List<ShopItem> page : pages) {
            // Walks pages in order and subtracts each page's size. With pages of 21 and 5 items,
            // index 23 is item 2 of the second page.
            if (index < page.size()) return page.get(index);
            index -= page.size();
        }
        return null;
    }

    /** Appends to the last page, opening a new one when it is full. Returns the flat index. */
    public int add(ShopItem item) {
        // Needs at least one page, which the constructor and load() guarantee.
        List<ShopItem> last = pages.get(pages.size() - 1);
        // Only the last page is checked. Space freed by remove() on earlier pages is not refilled.
        // A full last page (PER_PAGE = 21) starts a new one.
        if (last.size() >= PER_PAGE) {
            last = new ArrayList<>();
            pages.add(last);
        }
        last.add(item);
        // The item was appended last, so its flat index is the total count minus one.
        return all().size() - 1;
    }

    /** Removes by flat index; false when out of range. */
    public boolean remove(int index) {
        if (index < 0) return false;
        for (List<ShopItem> page : pages) {
            if (index < page.size()) {
                // Pages are not rebalanced after a removal. A page can end up empty and stay in
                // the list.
                page.remove(index);
                return true;
            }
            index -= page.size();
        }
        return false;
    }

    // ── Display ───────────────────────────────────────────────────────────

    /** A price label: verb, formatted price and, for a coin currency, the tier's initial. */
    public static String priceLabel(String verb, long price, int currency) {
        // A negative currency means no tier letter. Any other value indexes CoinTier.values() and
        // must be a valid ordinal.
        return verb + " " + Bank.format(price)
                + (currency < 0 ? "" : " " + Bank.tierName(CoinTier.values()[currency]).charAt(0));
    }

    // ── Rows ──────────────────────────────────────────────────────────────

    /** Clamped grid rows: 2..3. */
    public int rows() {
        // For example, a stored 0 gives 2 and a stored 5 gives 3.
        return Math.max(2, Math.min(3, rows));
    }

    /** Columns the grid renders: a stored count of at least {@link #MIN_COLUMNS} (capped at
     *  {@link #MAX_COLUMNS}), otherwise as many as fit the longest price label, clamped to
     *  {@link #MIN_COLUMNS}..{@link #MAX_COLUMNS}. */
    public int effectiveColumns(List<ShopItem> items) {
        if (columns >= MIN_COLUMNS) return Math.min(MAX_COLUMNS, columns);
        // Six characters is the narrowest label the layout allows for.
        int longest = 6;
        for (ShopItem it : items) {
            if (it == null || !it.section.isEmpty()) continue; // section headers carry no price
            if (it.buy >= 0) longest = Math.max(longest, priceLabel("buy", it.buy, it.currency).length());
            if (it.sell >= 0) longest = Math.max(longest, priceLabel("sell", it.sell, it.currency).length());
        }
        // Estimated label width plus padding. With a 6-character label: ceil(6*6*0.75)+4 = 31, and
        // (194+1)/(31+1) = 6 columns. With a 12-character label: 58, and 195/59 = 3, which is
        // raised to 4.
        int need = (int) Math.ceil(longest * 6 * 0.75) + 4;
        return Math.max(MIN_COLUMNS, Math.min(MAX_COLUMNS, (GRID_WIDTH + GRID_GAP) / (need + GRID_GAP)));
    }

    // ── Hours ─────────────────────────────────────────────────────────────

    /** The venue's hours when it has a schedule other than ALWAYS, else the shop's own. */
    public OpenHours effectiveHours(@Nullable OpenHours venue) {
        // A null venue, or one that is always open, falls back to the shop's own hours.
        return venue == null || venue.mode() == OpenHours.Mode.ALWAYS ? hours : venue;
    }

    // ── Offers ────────────────────────────────────────────────────────────

    /** True while this shop's offer discount is in effect. */
    public boolean offerActive(long now) {
        // Only OFFER shops with a positive percent qualify. An end of 0 never expires. At exactly
        // offerEndMs the offer has already ended.
        return kind == Kind.OFFER && offerPercent > 0
                && (offerEndMs == 0 || now < offerEndMs);
    }

    // ── Persistence ───────────────────────────────────────────────────────

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Id", id);
        t.m_128359_("Name", name);
        t.m_128359_("Kind", kind.name());
        t.m_128359_("Parent", parent);
        t.m_128379_("Remote", remote);
        t.m_128379_("BuyOnly", buyOnly);
        t.m_128379_("Enabled", enabled);
        t.m_128359_("Style", style);
        // Each page is saved as its own compound, so load() rebuilds the same page split.
        ListTag pl = new ListTag();
        for (List<ShopItem> page : pages) {
            ListTag il = new ListTag();
            page.forEach(i -> il.add(i.save()));
            CompoundTag p = new CompoundTag();
            p.m_128365_("Items", il);
            pl.add(p);
        }
        t.m_128365_("Pages", pl);
        t.m_128405_("DisplaySlots", displaySlots);
        t.m_128405_("Columns", columns);
        t.m_128405_("Rows", rows);
        t.m_128356_("Interval", intervalMs);
        t.m_128359_("RotateAt", rotateAt.text());
        t.m_128356_("RotateSince", rotateSince);
        t.m_128379_("NoRepeat", noRepeat);
        t.m_128379_("Broadcast", broadcast);
        t.m_128365_("Requires", requires.save());
        t.m_128405_("OfferPercent", offerPercent);
        t.m_128356_("OfferEnd", offerEndMs);
        t.m_128365_("Hours", hours.save());
        t.m_128356_("Edited", edited);
        return t;
    }

    public static Shop load(CompoundTag t) {
        Shop s = new Shop(t.m_128461_("Id"));
        s.name = t.m_128461_("Name");
        try {
            // An unknown or empty kind name makes valueOf throw, and the shop loads as SHOP.
            s.kind = Kind.valueOf(t.m_128461_("Kind"));
        } catch (IllegalArgumentException e) {
            s.kind = Kind.SHOP;
        }
        s.parent = t.m_128461_("Parent");
        s.remote = t.m_128471_("Remote");
        s.buyOnly = t.m_128471_("BuyOnly");
        // A tag with no Enabled key loads as enabled, matching the field default.
        s.enabled = !t.m_128441_("Enabled") || t.m_128471_("Enabled");
        s.style = t.m_128441_("Style") ? t.m_128461_("Style") : "cash_machine";
        // Drops the empty page the constructor added before the saved pages are read back.
        s.pages.clear();
        // 10 is the NBT compound type, so only compound entries are read as pages and items.
        for (Tag p : t.m_128437_("Pages", 10)) {
            List<ShopItem> page = new ArrayList<>();
            for (Tag i : ((CompoundTag) p).m_128437_("Items", 10))
                page.add(ShopItem.load((CompoundTag) i));
            s.pages.add(page);
        }
        // Restores the one-page minimum that add() relies on.
        if (s.pages.isEmpty()) s.pages.add(new ArrayList<>());
        s.displaySlots = t.m_128441_("DisplaySlots") ? t.m_128451_("DisplaySlots") : 4;
        s.columns = t.m_128451_("Columns"); // absent = 0 = auto, see effectiveColumns
        s.rows = t.m_128441_("Rows") ? t.m_128451_("Rows") : ROWS; // pre-rows shops keep the roomiest grid
        s.intervalMs = t.m_128441_("Interval") ? t.m_128454_("Interval") : 12L * 60 * 60 * 1000;
        Refill at = Refill.parse(t.m_128461_("RotateAt"));
        // Only fixed-time rules are kept. Unparseable text and other rule kinds become NEVER.
        s.rotateAt = at != null && at.fixedTime() ? at : Refill.NEVER;
        s.rotateSince = t.m_128454_("RotateSince");
        s.noRepeat = t.m_128471_("NoRepeat");
        s.broadcast = t.m_128471_("Broadcast");
        s.requires = Requirement.load(t.m_128469_("Requires"));
        s.offerPercent = t.m_128451_("OfferPercent");
        s.offerEndMs = t.m_128454_("OfferEnd");
        s.hours = OpenHours.load(t.m_128469_("Hours"));
        s.edited = t.m_128454_("Edited");
        return s;
    }
}
