/*
 * Exposes the shop ledger to code outside the mod as immutable records, and accepts text-based
 * edits that are checked before they change a Shop and save it through Shops. Reads turn Shop
 * objects into Summary, Card and Detail views, all computed against a single `now` per call. Each
 * write that changes an existing shop, or a section's parent, first goes through stamped. That
 * lookup lower-cases the id and compares the caller's `edited` stamp with the shop's, so a caller
 * must re-read the shop, or reuse the last Answer's `edited`, before its next write. Card moves,
 * removals, refills and field sets go through ShopConfigActionPacket.apply rather than editing the
 * card directly. Reports arrive later through a callback, and every successful write is logged
 * through log.
 */
package com.tortavik.bsp_core.api;

import com.google.gson.GsonBuilder;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.compat.InventorySyncPlaceholders;
import com.tortavik.bsp_core.network.ShopConfigActionPacket;
import com.tortavik.bsp_core.shop.OpenHours;
import com.tortavik.bsp_core.shop.Refill;
import com.tortavik.bsp_core.shop.Requirement;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopExport;
import com.tortavik.bsp_core.shop.ShopItem;
import com.tortavik.bsp_core.shop.ShopLedger;
import com.tortavik.bsp_core.shop.ShopReport;
import com.tortavik.bsp_core.shop.ShopRules;
import com.tortavik.bsp_core.shop.Shops;
import com.tortavik.bsp_core.shop.VenueRegister;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The shop surface for an app beside the mod: reads of the shop ledger and edits to it.
 * Writes on an existing shop are refused as stale when the caller's `edited` stamp no
 * longer matches the shop's.
 */
public final class BspShops {
    public static final int VERSION = 1;

    /**
     * No instances; every member is static.
     */
    private BspShops() {
    }

    /* ---------------------------------------------------------------- reply shapes */

    /** A shop's opening hours: the mode and its open and close times. */
    public record Hours(String mode, int open, int close) {
        /**
         * Copies the mode's enum name and the raw open and close values as they are; no conversion
         * is applied, so GAME and REAL hours keep their own units.
         */
        static Hours of(OpenHours h) {
            return new Hours(h.mode().name(), h.openMin(), h.closeMin());
        }
    }

    /** Access rules on a shop or a card. */
    public record Needs(String permission, int playtimeHours, boolean hide, String reason) {
        /**
         * Straight field copy, so a Needs read from a shop can be handed back to setRequires or
         * setItemRequires unchanged.
         */
        static Needs of(Requirement r) {
            return new Needs(r.permission(), r.playtimeHours(), r.hide(), r.reason());
        }
    }

    /** One thing a shop shows: its item id and potion, enough to draw a picture. */
    public record Peek(String item, String v) {
    }

    /** A shop as a listing sees it. */
    public record Summary(String id, String name, String kind, String parent, boolean enabled, boolean remote,
                          boolean buyOnly, String style, int columns, int rows, int cards, Hours hours,
                          boolean openNow, String opensAt, Needs requires, int offerPercent, long offerEnd,
                          int displaySlots, long intervalHours, String rotateAt, boolean noRepeat,
                          boolean broadcast, long nextChange, long edited, List<Peek> peek) {
        /**
         * List.copyOf makes the peek list unmodifiable and rejects a null list or null elements,
         * so summary must always pass a real list.
         */
        public Summary {
            peek = List.copyOf(peek);
        }
    }

    /** One card of a shop, at its index, so it can be handed back to every operation below. */
    public record Card(int i, String item, String v, String nbt, int count, long buy, long sell, int currency,
                       int stockGlobal, int stockPlayer, int sellGlobal, int sellPlayer, String stockRefill,
                       String stockPlayerRefill, String sellRefill, String sellPlayerRefill, boolean instant,
                       boolean hidden, String section, String match, int weight, List<String> note,
                       Needs requires, int stockLeft, int sellLeft) {
        /**
         * The note list is copied for the same reason; a card whose note list is null would make
         * read throw here.
         */
        public Card {
            note = List.copyOf(note);
        }
    }

    /** A rotating shop's draw: when it happened and which cards it showed. */
    public record Draw(long at, List<Integer> cards) {
        public Draw {
            cards = List.copyOf(cards);
        }
    }

    /**
     * A shop in full: summary, cards, and the rotation picture. `cycleLeft` counts the
     * cards a no-repeat cycle has not used yet, -1 when there is none.
     */
    public record Detail(Summary shop, List<Card> cards, List<Integer> onShow, int cycleLeft, List<Draw> draws) {
        /**
         * All three lists are copied; read passes List.of() for onShow and draws on shops that are
         * not rotating, so they are empty rather than null.
         */
        public Detail {
            cards = List.copyOf(cards);
            onShow = List.copyOf(onShow);
            draws = List.copyOf(draws);
        }
    }

    /** Whether the network storage is up and the shops have been read from it. */
    public static boolean ready(MinecraftServer server) {
        // The server argument is not used; readiness depends only on NetworkStorage's static
        // state.
        return !NetworkStorage.down() && NetworkStorage.shopsRead();
    }

    /** The zone schedules are anchored to, for an app that means to show a time. */
    public static String timeZone() {
        // Returns the zone's id string, for example a region id or an offset, whichever Shops.zone
        // holds.
        return Shops.zone().getId();
    }

    /** Every shop the ledger holds, in id order, as a listing would draw them. */
    public static List<Summary> list(MinecraftServer server) {
        List<Summary> out = new ArrayList<>();
        // One `now` is taken up front so every summary in the list is judged at the same instant.
        long now = Shops.now();
        ShopLedger led = Shops.ledger(server);
        // Sorting by id gives a stable order regardless of how the ledger's map iterates.
        led.all().values().stream().sorted(Comparator.comparing(s -> s.id))
                .forEach(s -> out.add(summary(server, s, now)));
        return out;
    }

    /** A shop in full, or null when the id is unknown to the ledger. */
    @Nullable
    public static Detail read(MinecraftServer server, String id) {
        // Ids are stored lower-case (create lower-cases them), so the lookup is made
        // case-insensitive here.
        Shop s = Shops.ledger(server).shop(id.toLowerCase(Locale.ROOT));
        if (s == null) {
            return null;
        }
        long now = Shops.now();
        Summary sum = summary(server, s, now);
        List<Card> cards = new ArrayList<>();
        List<ShopItem> all = s.all();
        for (int i = 0; i < all.size(); i++) {
            ShopItem it = all.get(i);
            // A card with a non-empty section links to another shop rather than selling an item;
            // such cards get -1 for both stock counts below.
            boolean item = it.section.isEmpty();
            // The card index i is its position in s.all(), which is the same index setItem,
            // moveItem, removeItem and refill expect.
            cards.add(new Card(i, itemId(it), potion(it),
                    it.stack.m_41782_() ? it.stack.m_41783_().toString() : "", it.stack.m_41613_(),
                    it.buy, it.sell, it.currency, it.stockGlobal, it.stockPlayer, it.sellGlobal,
                    it.sellPlayer, it.stockRefill.text(), it.stockPlayerRefill.text(), it.sellRefill.text(),
                    it.sellPlayerRefill.text(), it.instant, it.hidden, it.section,
                    it.matchItem ? "item" : "exact", it.weight, it.note, Needs.of(it.requires),
                    item ? Shops.everyoneLeft(server, s, i, false, now) : -1,
                    item ? Shops.everyoneLeft(server, s, i, true, now) : -1));
        }
        // Defaults for shops that do not rotate: nothing on show, -1 for no cycle and no draws.
        List<Integer> onShow = List.of();
        int cycleLeft = -1;
        List<Draw> draws = List.of();
        if (s.kind == Shop.Kind.ROTATING) {
            onShow = Shops.visible(server, s, now);
            ShopLedger.Draw d = Shops.ledger(server).draw(s.id);
            // The count matches the cards a no-repeat draw could still pick. Those are cards not
            // hidden, with weight above zero, and not yet in the draw's used set. For example,
            // five cards with one hidden and two used leaves 2.
            if (s.noRepeat) {
                int left = 0;
                for (int i = 0; i < all.size(); i++) {
                    if (!all.get(i).hidden && all.get(i).weight > 0 && !d.used.contains(i)) {
                        left++;
                    }
                }
                cycleLeft = left;
            }
            // At most one Draw is reported, the latest; a drawnAt of zero or less means no draw
            // has happened and gives an empty list.
            draws = d.drawnAt > 0 ? List.of(new Draw(d.drawnAt, d.shown)) : List.of();
        }
        return new Detail(sum, cards, onShow, cycleLeft, draws);
    }

    /* ---------------------------------------------------------------- export */

    /**
     * The export file as pretty-printed JSON text. `all` is refused rather than
     * exporting every shop. Null when nothing matches.
     */
    @Nullable
    public static String export(MinecraftServer server, String id) {
        // The lookup runs before the "all" check, so ShopExport.shops is still called for "all"
        // even though the result is then thrown away.
        List<Shop> shops = ShopExport.shops(Shops.ledger(server), id.toLowerCase(Locale.ROOT));
        if (shops.isEmpty() || id.equalsIgnoreCase("all")) {
            return null;
        }
        // HTML escaping is off so characters such as < and & stay readable in names; a trailing
        // newline ends the text.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(ShopExport.write(shops)) + "\n";
    }

    /* ---------------------------------------------------------------- venues */

    /** One network venue: a placed station with the shop behind it and when it is open. */
    public record Venue(String kind, String dim, int x, int y, int z, String shop, @Nullable Hours hours,
                        String pin) {
    }

    /** Every venue the register currently holds. */
    public static List<Venue> venues(MinecraftServer server) {
        List<Venue> out = new ArrayList<>();
        for (VenueRegister.Venue v : VenueRegister.current(server)) {
            // The block position is split into plain x, y, z ints; a venue without hours gets null
            // rather than a default.
            out.add(new Venue(v.kind(), v.dim(), v.pos().m_123341_(), v.pos().m_123342_(), v.pos().m_123343_(),
                    v.shop(), v.hours() == null ? null : Hours.of(v.hours()), v.pin()));
        }
        return out;
    }

    /** When the venue list last changed, for a watcher to decide it needs to ask again. */
    public static long venuesChangedAt(MinecraftServer server) {
        // Compare this with the value seen on the last call; any change means venues should be
        // fetched again.
        return VenueRegister.get(server).changedAt;
    }

    /* ---------------------------------------------------------------- report */

    /** One row of the sales report: a total, a shop, or an item. */
    public record ReportRow(String shop, String shopName, String item, long bought, long sold, long piecesIn,
                            long piecesOut, List<Long> coinsIn, List<Long> coinsOut) {
        public ReportRow {
            coinsIn = List.copyOf(coinsIn);
            coinsOut = List.copyOf(coinsOut);
        }
    }

    /** One player and what they sold across the window. */
    public record Seller(String name, long pieces) {
    }

    /**
     * The sales report over a window of whole days. `ok` is false when the rows could
     * not be read, which is never the same as an empty window.
     */
    public record Report(boolean ok, int days, boolean capped, int rows, ReportRow total, List<ReportRow> shops,
                         List<ReportRow> items, List<Seller> sellers) {
        public Report {
            shops = List.copyOf(shops);
            items = List.copyOf(items);
            sellers = List.copyOf(sellers);
        }
    }

    /**
     * Reads the last `days` of sales and builds the report, handing it to `then`.
     * `shopId` narrows to one shop; null is the whole network.
     */
    public static void report(MinecraftServer server, int days, @Nullable String shopId,
                              Consumer<Report> then) {
        // ShopReport.days may lower the requested window. `capped` below is true exactly when the
        // request was larger than the span used.
        int span = ShopReport.days(days);
        List<Shop> shops = shopId == null ? null
                : ShopExport.shops(Shops.ledger(server), shopId.toLowerCase(Locale.ROOT));
        // An unknown shop id, or "all", answers at once with ok true and an empty report instead
        // of reading rows; shops is only null when shopId is null, so no NullPointerException
        // here.
        if (shopId != null && (shops.isEmpty() || shopId.equalsIgnoreCase("all"))) {
            // The five zero entries per list match the five coin slots line copies, so callers see
            // the same list length either way.
            ReportRow none = new ReportRow("", "", "", 0, 0, 0, 0,
                    List.of(0L, 0L, 0L, 0L, 0L), List.of(0L, 0L, 0L, 0L, 0L));
            then.accept(new Report(true, span, days > span, 0, none, List.of(), List.of(), List.of()));
            return;
        }
        // The window start is now minus span whole days in milliseconds; span is an int but the
        // long literal keeps the product in long, e.g. 7 days gives 604_800_000.
        ShopReport.rows(server, Shops.now() - span * 86_400_000L, rows -> {
            // A null rows list means the read failed; that is answered with ok false so it is not
            // mistaken for a quiet window.
            if (rows == null) {
                ReportRow none = new ReportRow("", "", "", 0, 0, 0, 0,
                        List.of(0L, 0L, 0L, 0L, 0L), List.of(0L, 0L, 0L, 0L, 0L));
                then.accept(new Report(false, span, days > span, 0, none, List.of(), List.of(), List.of()));
                return;
            }
            // The matched shops narrow the build, or null for the whole network; the final two
            // arguments are passed as null and false.
            ShopReport.Report r = ShopReport.build(server, rows, span, days > span, shops, null, false);
            List<Seller> sellers = new ArrayList<>();
            // Seller counts are widened with longValue, whatever numeric type the report holds.
            r.sellers().forEach(e -> sellers.add(new Seller(e.getKey(), e.getValue().longValue())));
            then.accept(new Report(true, span, r.capped(), r.rows(), line(r.total()),
                    r.shops().stream().map(BspShops::line).toList(),
                    r.items().stream().map(BspShops::line).toList(), sellers));
        });
    }

    /**
     * Turns a report line into a row, copying exactly the first five coin slots in and out; the
     * line's arrays must hold at least five entries.
     */
    private static ReportRow line(ShopReport.Line l) {
        List<Long> in = new ArrayList<>();
        List<Long> out = new ArrayList<>();
        for (int t = 0; t < 5; t++) {
            in.add(l.coinsIn[t]);
            out.add(l.coinsOut[t]);
        }
        return new ReportRow(l.shop, l.shopName, l.item, l.itemsBought, l.itemsSold, l.in, l.out, in, out);
    }

    /* ---------------------------------------------------------------- answers */

    /**
     * The answer to a write. `key` is the outcome ("saved", "created", "deleted") or the
     * failure key, such as "no_shop" or "stale". `edited` is the target's stamp after the
     * write, so the caller's next write is not refused as stale against its own work.
     * `parent` names a parent the write changed. `ids` carries the new ids after a copy.
     * `deleted` is what went away with a shop.
     */
    public record Answer(boolean ok, String key, String shop, long edited, String parent, long parentEdited,
                         List<String> deleted, int index, Map<String, String> ids) {
        /**
         * The copies make the answer unmodifiable; the LinkedHashMap keeps the order in which ids
         * were produced by a copy.
         */
        public Answer {
            deleted = List.copyOf(deleted);
            ids = Collections.unmodifiableMap(new LinkedHashMap<>(ids));
        }

        /**
         * A failure answer. When the shop is known its id and current stamp are returned, so a
         * caller refused as "stale" can retry with the fresh stamp.
         */
        static Answer no(String key, @Nullable Shop s) {
            return new Answer(false, key, s == null ? "" : s.id, s == null ? 0 : s.edited, "", 0,
                    List.of(), -1, Map.of());
        }

        /**
         * A success answer carrying the shop's stamp as it stands after the write, and the
         * parent's stamp when a parent is given.
         */
        static Answer done(String key, Shop s, @Nullable Shop parent) {
            return new Answer(true, key, s.id, s.edited, parent == null ? "" : parent.id,
                    parent == null ? 0 : parent.edited, List.of(), -1, Map.of());
        }

        /**
         * Returns a copy with the card index set; the answer is otherwise unchanged.
         */
        Answer at(int index) {
            return new Answer(ok, key, shop, edited, parent, parentEdited, deleted, index, ids);
        }
    }

    /* ---------------------------------------------------------------- helpers */

    /** The shop a write targets, refused while the caller's view of it is older than the shop's. */
    @Nullable
    private static Shop stamped(MinecraftServer server, String id, long edited, Answer[] why) {
        // `why` is a one-slot out-parameter: on null the caller returns why[0], which is "no_shop"
        // or "stale".
        Shop s = Shops.ledger(server).shop(id.toLowerCase(Locale.ROOT));
        if (s == null) {
            why[0] = Answer.no("no_shop", null);
            return null;
        }
        // Any mismatch is refused, newer or older, so a stamp has to be the exact value last seen.
        if (s.edited != edited) {
            why[0] = Answer.no("stale", s);
            return null;
        }
        return s;
    }

    private static void log(String by, String what, String id, String detail) {
        // The `by` name passes through ShopRules.clean before logging; detail is added in
        // parentheses only when it is non-empty.
        BSPCore.LOGGER.info("BSP-Core shops: {} {} {}{}", ShopRules.clean(by), what, id,
                detail.isEmpty() ? "" : " (" + detail + ")");
    }

    /* ---------------------------------------------------------------- create */

    /** A top shop. `kind` is "shop", "rotating" or "offer". */
    public static Answer create(MinecraftServer server, String id, String name, String kind, String by) {
        // Ids are lower-cased first, so "Main" and "main" name the same shop.
        id = id.toLowerCase(Locale.ROOT);
        // An id is 1 to 32 of a-z, 0-9 and underscore; "all" is kept out because export and report
        // refuse that id.
        if (!id.matches("[a-z0-9_]{1,32}") || id.equals("all")) {
            return Answer.no("bad_id", null);
        }
        if (Shops.ledger(server).shop(id) != null) {
            // A clash answers with the existing shop, so the caller learns its stamp.
            return Answer.no("taken", Shops.ledger(server).shop(id));
        }
        // Only top kinds are accepted here; "sub" maps to null and is refused as bad_value.
        Shop.Kind k = topKind(kind);
        String n = ShopRules.name(name);
        if (k == null || n == null) {
            return Answer.no("bad_value", null);
        }
        Shop s = Shops.create(server, id, n, k);
        log(by, "created", id, k.name().toLowerCase(Locale.ROOT));
        return Answer.done("created", s, null);
    }

    /**
     * A section on a parent, enabled, pictured by the given stack, inheriting the
     * parent's remote flag and style. Refused while the caller's view of the parent is
     * older than the parent's.
     */
    public static Answer createSection(MinecraftServer server, String id, String name, String parent,
                                       String pictureItem, String pictureNbt, long parentEdited, String by) {
        // The same id rules as create apply to the new section.
        id = id.toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_]{1,32}") || id.equals("all")) {
            return Answer.no("bad_id", null);
        }
        if (Shops.ledger(server).shop(id) != null) {
            return Answer.no("taken", Shops.ledger(server).shop(id));
        }
        Answer[] why = new Answer[1];
        // The parent, not the new section, is stamped, because the parent gains a card.
        Shop p = stamped(server, parent, parentEdited, why);
        if (p == null) {
            return why[0];
        }
        String n = ShopRules.name(name);
        if (n == null) {
            return Answer.no("bad_value", p);
        }
        // Refused when the parent's chain from Shops.parents plus the new section exceeds 16. For
        // example, a parent whose chain already counts 16 gives 17 and "parent_loop".
        if (Shops.parents(server, p).size() + 1 > 16) {
            return Answer.no("parent_loop", p);
        }
        // The picture is checked before anything is created, so a bad item leaves the ledger
        // unchanged.
        ItemStack picture = stack(pictureItem, pictureNbt);
        if (picture == null) {
            return Answer.no("bad_item", p);
        }
        // The initializer runs on the new SUB shop; remote and style come from the parent, and the
        // section starts enabled.
        Shop s = Shops.create(server, id, n, Shop.Kind.SUB, made -> {
            made.parent = p.id;
            made.enabled = true;
            made.remote = p.remote;
            made.style = p.style;
        });
        // The link card has only its picture stack and the section id set; all other fields keep
        // ShopItem's defaults.
        ShopItem card = new ShopItem();
        card.stack = picture;
        card.section = s.id;
        p.add(card);
        // Saving the parent records the new card; Answer.done then reports the parent's current
        // stamp for the caller's next write on it.
        Shops.save(server, p);
        log(by, "created section", id, "in " + p.id);
        return Answer.done("created", s, p);
    }

    /**
     * A copy of a top shop and everything under it; the answer's `ids` holds the ids
     * the copy made.
     */
    public static Answer copy(MinecraftServer server, String id, String newId, String name, String by) {
        // Copy reads the source without a stamp, since the source is not changed.
        Shop from = Shops.ledger(server).shop(id.toLowerCase(Locale.ROOT));
        if (from == null) {
            return Answer.no("no_shop", null);
        }
        // Only a shop with no parent that is its own top may be copied; sections are copied only
        // with their top.
        if (Shops.top(server, from) != from || !from.parent.isEmpty()) {
            return Answer.no("not_top", from);
        }
        newId = newId.toLowerCase(Locale.ROOT);
        if (!newId.matches("[a-z0-9_]{1,32}") || newId.equals("all")) {
            return Answer.no("bad_id", from);
        }
        if (Shops.ledger(server).shop(newId) != null) {
            return Answer.no("taken", Shops.ledger(server).shop(newId));
        }
        String n = ShopRules.name(name);
        if (n == null) {
            return Answer.no("bad_value", from);
        }
        // The returned map holds one entry per shop the copy made, the top included.
        LinkedHashMap<String, String> ids = Shops.copy(server, from, newId, n);
        Shop made = Shops.ledger(server).shop(newId);
        // The section count leaves out the top shop. For example, three ids log "with 2 sections",
        // and a single id adds nothing.
        log(by, "copied", from.id, "as " + newId
                + (ids.size() > 1 ? " with " + (ids.size() - 1) + " sections" : ""));
        // Built directly rather than with done so that `ids` can be carried.
        return new Answer(true, "created", made.id, made.edited, "", 0, List.of(), -1, ids);
    }

    /** A shop and everything under it. */
    public static Answer delete(MinecraftServer server, String id, long edited, String by) {
        Answer[] why = new Answer[1];
        Shop s = stamped(server, id, edited, why);
        if (s == null) {
            return why[0];
        }
        // The list holds every id removed, the shop itself included.
        List<String> gone = Shops.delete(server, s.id);
        // The parent is looked up after the delete so its stamp reflects any change the delete
        // made to it.
        Shop p = s.parent.isEmpty() ? null : Shops.ledger(server).shop(s.parent);
        log(by, "deleted", s.id, gone.size() > 1 ? "with " + (gone.size() - 1) + " sections" : "");
        // `edited` is 0 because the shop no longer exists; the parent's id and stamp let the
        // caller keep editing the parent.
        return new Answer(true, "deleted", s.id, 0, p == null ? "" : p.id, p == null ? 0 : p.edited,
                gone, -1, Map.of());
    }

    /** Turns a shop on or off. */
    public static Answer setEnabled(MinecraftServer server, String id, boolean on, long edited, String by) {
        Answer[] why = new Answer[1];
        Shop s = stamped(server, id, edited, why);
        if (s == null) {
            return why[0];
        }
        // Any key other than "saved" from Shops.setEnabled becomes the failure key as it stands.
        String key = Shops.setEnabled(server, s, on);
        if (!key.equals("saved")) {
            return Answer.no(key, s);
        }
        log(by, on ? "turned on" : "turned off", s.id, "");
        return Answer.done("saved", s, null);
    }

    /* ---------------------------------------------------------------- set */

    /**
     * Sets one shop field. `parent` moves a section and answers with the new parent,
     * or the old one when the section left it.
     */
    public static Answer set(MinecraftServer server, String id, String field, String value, long edited, String by) {
        Answer[] why = new Answer[1];
        Shop s = stamped(server, id, edited, why);
        if (s == null) {
            return why[0];
        }
        // Most fields use the trimmed value; name passes the raw value to ShopRules.name.
        String v = value.trim();
        Shop movedFrom = null;
        Shop movedTo = null;
        // Integer.parseInt and Long.parseLong throw NumberFormatException, a kind of
        // IllegalArgumentException, so bad numbers, like bool and range failures, all end as
        // "bad_value".
        try {
            switch (field) {
                case "name" -> {
                    String n = ShopRules.name(value);
                    if (n == null) {
                        return Answer.no("bad_value", s);
                    }
                    s.name = n;
                }
                case "kind" -> {
                    // "sub" is accepted only for a shop that already has a parent; other words go
                    // through topKind.
                    Shop.Kind k = v.equalsIgnoreCase("sub") ? Shop.Kind.SUB : topKind(v);
                    if (k == null || (k == Shop.Kind.SUB && s.parent.isEmpty())) {
                        return Answer.no("bad_value", s);
                    }
                    // Leaving ROTATING is refused while any card refills each rotation, because
                    // such a refill would then have nothing to follow.
                    if (k != Shop.Kind.ROTATING && s.all().stream().anyMatch(ShopItem::refillsEachRotation)) {
                        return Answer.no("rotation_cards", s);
                    }
                    s.kind = k;
                }
                case "parent" -> {
                    // Clearing the parent is refused while that parent still exists. A section
                    // whose parent is gone may be cleared to become a top shop.
                    if (v.isEmpty() && !s.parent.isEmpty()
                            && Shops.ledger(server).shop(s.parent) != null) {
                        return Answer.no("bad_value", s);
                    }
                    // The old parent is taken before setParent changes s.parent.
                    movedFrom = s.parent.isEmpty() ? null : Shops.ledger(server).shop(s.parent);
                    String key = Shops.setParent(server, s, v);
                    if (!key.equals("saved")) {
                        return Answer.no(key, s);
                    }
                    // After a successful move, the new parent is looked up from the updated field,
                    // or stays null when the section became a top shop.
                    movedTo = s.parent.isEmpty() ? null : Shops.ledger(server).shop(s.parent);
                }
                case "remote" -> s.remote = bool(v);
                case "buyOnly" -> s.buyOnly = bool(v);
                case "noRepeat" -> s.noRepeat = bool(v);
                case "broadcast" -> s.broadcast = bool(v);
                case "style" -> {
                    if (!List.of("cash_machine", "passbook", "market_board").contains(v)) {
                        return Answer.no("bad_value", s);
                    }
                    s.style = v;
                }
                // Columns accept 0 or 4 to 7; the `also` flag refuses 1 to 3. For example "3"
                // passes the 0..7 range but fails `also`.
                case "columns" -> s.columns = range(Integer.parseInt(v), 0, 7,
                        Integer.parseInt(v) == 0 || Integer.parseInt(v) >= 4);
                case "rows" -> s.rows = range(Integer.parseInt(v), 2, 3, true);
                case "displaySlots" -> s.displaySlots = range(Integer.parseInt(v), 1, 54, true);
                // Hours become milliseconds in long arithmetic, so the top value 8760 gives
                // 31_536_000_000 ms without overflow.
                case "intervalHours" -> s.intervalMs = range(Integer.parseInt(v), 1, 8760, true) * 3_600_000L;
                case "rotateAt" -> {
                    // "none" maps to NEVER; any other text must parse to a fixed-time refill.
                    // Parse results that are neither fixed time nor NEVER, or null, are refused.
                    Refill at = v.equalsIgnoreCase("none") ? Refill.NEVER : Refill.parse(v);
                    if (at == null || !at.fixedTime() && at.kind() != Refill.Kind.NEVER) {
                        return Answer.no("bad_value", s);
                    }
                    s.rotateAt = at;
                    // Resetting rotateSince makes the new schedule count from now.
                    s.rotateSince = Shops.now();
                }
                case "offerPercent" -> s.offerPercent = range(Integer.parseInt(v), 0, 99, true);
                case "offerEnd" -> {
                    long end = Long.parseLong(v);
                    long now = Shops.now();
                    // Zero clears the offer end; any other value must be after now and no further
                    // than the fixed limit past now.
                    if (end != 0 && (end <= now || end > now + 316_224_000_000L)) {
                        return Answer.no("bad_value", s);
                    }
                    s.offerEndMs = end;
                }
                default -> {
                    return Answer.no("bad_field", s);
                }
            }
        } catch (IllegalArgumentException e) {
            return Answer.no("bad_value", s);
        }
        // Reached only when a case did not return early; every accepted field is saved in one
        // call.
        Shops.save(server, s);
        // The log shows the stored name for "name", and otherwise the trimmed value cut to 64
        // characters.
        log(by, "set " + field, s.id, field.equals("name") ? s.name : v.length() > 64 ? v.substring(0, 64) : v);
        // A move reports the new parent; when the section became a top shop the old parent is
        // reported instead. It is fetched again so the stamp is current.
        Shop changedParent = movedTo != null ? movedTo : movedFrom;
        return Answer.done("saved", s, changedParent == null ? null : Shops.ledger(server).shop(changedParent.id));
    }

    /**
     * Replaces a shop's opening hours after checking them with ShopRules.hours. ALWAYS ignores the
     * given open and close values and uses the shared ALWAYS constant.
     */
    public static Answer setHours(MinecraftServer server, String id, Hours hours, long edited, String by) {
        Answer[] why = new Answer[1];
        Shop s = stamped(server, id, edited, why);
        if (s == null) {
            return why[0];
        }
        OpenHours h;
        try {
            // The mode is matched case-insensitively; an unknown name makes valueOf throw, which
            // answers "bad_value".
            OpenHours.Mode mode = OpenHours.Mode.valueOf(hours.mode().toUpperCase(Locale.ROOT));
            h = mode == OpenHours.Mode.ALWAYS ? OpenHours.ALWAYS
                    : new OpenHours(mode, hours.open(), hours.close());
        } catch (IllegalArgumentException e) {
            return Answer.no("bad_value", s);
        }
        if (!ShopRules.hours(h)) {
            return Answer.no("bad_value", s);
        }
        s.hours = h;
        Shops.save(server, s);
        log(by, "set hours", s.id, h.mode() + " " + h.openMin() + "-" + h.closeMin());
        return Answer.done("saved", s, null);
    }

    /** Sets a shop's access rules. */
    public static Answer setRequires(MinecraftServer server, String id, Needs needs, long edited, String by) {
        Answer[] why = new Answer[1];
        Shop s = stamped(server, id, edited, why);
        if (s == null) {
            return why[0];
        }
        // A null result means the rules failed validation; empty rules come back as
        // Requirement.NONE rather than null.
        Requirement r = requirement(needs);
        if (r == null) {
            return Answer.no("bad_value", s);
        }
        s.requires = r;
        Shops.save(server, s);
        log(by, "set requires", s.id, r.text());
        return Answer.done("saved", s, null);
    }

    /* ---------------------------------------------------------------- cards */

    /** The card field names; "requires" is set through its own call. */
    public static final List<String> CARD_FIELDS = List.of("count",
            "buy", "sell", "currency", "stockGlobal", "stockPlayer", "sellGlobal", "sellPlayer",
            "stockRefill", "stockPlayerRefill", "sellRefill", "sellPlayerRefill",
            "instant", "hidden", "section", "match", "weight", "note", "requires");

    /** Adds a card at `at` (clamped to the end); count is capped at the item's stack size. */
    public static Answer addItem(MinecraftServer server, String id, String item, String snbt,
                                 int count, int at, long edited, String by) {
        Answer[] why = new Answer[1];
        Shop s = stamped(server, id, edited, why);
        if (s == null) {
            return why[0];
        }
        // Count is checked against 1..64 before the item is known; at may be past the end but not
        // negative.
        if (count < 1 || count > 64 || at < 0) {
            return Answer.no("bad_value", s);
        }
        ItemStack stack = stack(item, snbt);
        if (stack == null) {
            return Answer.no("bad_item", s);
        }
        // Stacks recognised by InventorySyncPlaceholders are refused like unknown items.
        if (InventorySyncPlaceholders.is(stack)) {
            return Answer.no("bad_item", s);
        }
        // The count is lowered to the item's own stack limit. For example, 64 of an item that
        // stacks to 16 becomes 16.
        stack.m_41764_(Math.min(stack.m_41741_(), count));
        ShopItem it = new ShopItem();
        it.stack = stack;
        // An insertion point past the end is clamped. For example, at 99 on a shop with 5 cards
        // gives 5, the end.
        int place = Math.min(at, s.all().size());
        ShopConfigActionPacket.place(server, s, it, place);
        Shops.save(server, s);
        log(by, "added a card to", s.id, item + " x" + stack.m_41613_() + " at " + place);
        // The answer's index is where the card actually landed after clamping.
        return Answer.done("saved", s, null).at(place);
    }

    /**
     * Sets one card field. The value arrives as text and is checked per field. A note
     * takes up to three lines, joined with pipes; section cards only take "hidden" and
     * "section".
     */
    public static Answer setItem(MinecraftServer server, String id, int index, String field, String value,
                                 long edited, String by) {
        Answer[] why = new Answer[1];
        Shop s = stamped(server, id, edited, why);
        if (s == null) {
            return why[0];
        }
        // s.item returns null for an index outside the card list, which answers "no_item".
        ShopItem it = s.item(index);
        if (it == null) {
            return Answer.no("no_item", s);
        }
        // "requires" is listed in CARD_FIELDS but is set only through setItemRequires.
        if (!CARD_FIELDS.contains(field) || field.equals("requires")) {
            return Answer.no("bad_field", s);
        }
        // Section link cards accept only hidden and section; price and stock fields are refused
        // for them.
        if (!it.section.isEmpty() && !(field.equals("hidden") || field.equals("section"))) {
            return Answer.no("bad_field", s);
        }
        String v = value.trim();
        try {
            switch (field) {
                // Numeric cases only validate; the trimmed text itself is what is passed on to
                // apply below.
                case "count" -> range(Integer.parseInt(v), 1, 64, true);
                case "buy", "sell" -> {
                    long p = Long.parseLong(v);
                    // Prices run from -1 to 1_000_000_000_000; stock limits below run from -1 to
                    // 1_000_000_000.
                    if (p < -1 || p > 1_000_000_000_000L) {
                        return Answer.no("bad_value", s);
                    }
                }
                case "currency" -> range(Integer.parseInt(v), -1, 4, true);
                case "stockGlobal", "stockPlayer", "sellGlobal", "sellPlayer" -> {
                    long n = Long.parseLong(v);
                    if (n < -1 || n > 1_000_000_000L) {
                        return Answer.no("bad_value", s);
                    }
                }
                // Booleans are normalised to "true" or "false", whatever case was sent.
                case "instant", "hidden" -> v = String.valueOf(bool(v));
                case "section" -> {
                    v = v.toLowerCase(Locale.ROOT);
                    // A section must name an existing shop other than this one; an empty value is
                    // allowed and passed on.
                    if (!v.isEmpty() && (Shops.ledger(server).shop(v) == null || v.equals(s.id))) {
                        return Answer.no("bad_value", s);
                    }
                }
                case "match" -> {
                    if (!v.equals("exact") && !v.equals("item")) {
                        return Answer.no("bad_value", s);
                    }
                }
                case "weight" -> range(Integer.parseInt(v), 0, 100, true);
                case "note" -> {
                    // The limit -1 keeps trailing empty lines, so "a\nb\nc\n" splits into four
                    // parts and is refused.
                    String[] lines = value.split("\r?\n", -1);
                    if (lines.length > 3) {
                        return Answer.no("bad_value", s);
                    }
                    StringBuilder b = new StringBuilder();
                    for (String line : lines) {
                        // Pipes inside a line become spaces so the pipe used to join lines stays
                        // unambiguous; the 60-character limit is checked after cleaning.
                        String t = ShopRules.clean(line.replace('|', ' '));
                        if (t.length() > 60) {
                            return Answer.no("bad_value", s);
                        }
                        b.append(b.length() > 0 ? "|" : "").append(t);
                    }
                    v = b.toString();
                }
                default -> {
                }
            }
        } catch (IllegalArgumentException e) {
            return Answer.no("bad_value", s);
        }
        // apply receives the field name lower-cased, e.g. "stockGlobal" arrives as "stockglobal".
        String lowerField = field.toLowerCase(Locale.ROOT);
        // apply does the actual change, and any key other than "saved" is returned as the failure.
        String key = ShopConfigActionPacket.apply(server, null,
                new ShopConfigActionPacket(ShopConfigActionPacket.Action.SET_ITEM, lowerField, v, index, 0), s.id);
        if (!key.equals("saved")) {
            return Answer.no(key, s);
        }
        log(by, "set card " + index + " " + field + " in", s.id, v.length() > 64 ? v.substring(0, 64) : v);
        return Answer.done("saved", s, null).at(index);
    }

    /** Sets a card's purchase access rules. */
    public static Answer setItemRequires(MinecraftServer server, String id, int index, Needs needs, long edited,
                                         String by) {
        Answer[] why = new Answer[1];
        Shop s = stamped(server, id, edited, why);
        if (s == null) {
            return why[0];
        }
        ShopItem it = s.item(index);
        if (it == null) {
            return Answer.no("no_item", s);
        }
        Requirement r = requirement(needs);
        if (r == null) {
            return Answer.no("bad_value", s);
        }
        // The card's rules are replaced on the stamped shop and saved directly, not through apply.
        it.requires = r;
        Shops.save(server, s);
        log(by, "set card " + index + " requires in", s.id, r.text());
        return Answer.done("saved", s, null).at(index);
    }

    /**
     * Moves the card at `from` to `to`; both must be existing indexes, and the answer carries
     * `to`.
     */
    public static Answer moveItem(MinecraftServer server, String id, int from, int to, long edited, String by) {
        return card(server, id, ShopConfigActionPacket.Action.MOVE_ITEM, from, to, edited, by,
                "moved card " + from + " to " + to + " in");
    }

    /**
     * Removes the card at `index`; the answer's index is -1 because that position no longer holds
     * it.
     */
    public static Answer removeItem(MinecraftServer server, String id, int index, long edited, String by) {
        return card(server, id, ShopConfigActionPacket.Action.REMOVE_ITEM, index, 0, edited, by,
                "removed card " + index + " from");
    }

    /** Refills one card. */
    public static Answer refill(MinecraftServer server, String id, int index, long edited, String by) {
        // The answer key is "saved" even when apply reports "refilled".
        return card(server, id, ShopConfigActionPacket.Action.REFILL_ITEM, index, 0, edited, by,
                "refilled card " + index + " in");
    }

    /**
     * Shared path for move, remove and refill: it checks the stamp and the indexes, applies the
     * action, logs, then picks the answer index.
     */
    private static Answer card(MinecraftServer server, String id, ShopConfigActionPacket.Action action,
                               int i, int j, long edited, String by, String what) {
        Answer[] why = new Answer[1];
        Shop s = stamped(server, id, edited, why);
        if (s == null) {
            return why[0];
        }
        // Only a move needs the second index to exist; remove and refill pass 0 for j, which is
        // not checked.
        if (s.item(i) == null || action == ShopConfigActionPacket.Action.MOVE_ITEM && s.item(j) == null) {
            return Answer.no("no_item", s);
        }
        String key = ShopConfigActionPacket.apply(server, null,
                new ShopConfigActionPacket(action, "", "", i, j), s.id);
        // "refilled" counts as success here alongside "saved".
        if (!key.equals("saved") && !key.equals("refilled")) {
            return Answer.no(key, s);
        }
        log(by, what, s.id, "");
        return Answer.done("saved", s, null)
                .at(action == ShopConfigActionPacket.Action.MOVE_ITEM ? j
                        : action == ShopConfigActionPacket.Action.REMOVE_ITEM ? -1 : i);
    }

    /* ---------------------------------------------------------------- parsing */

    /** Builds a Requirement from the given rules; null when they do not pass the checks. */
    @Nullable
    static Requirement requirement(Needs n) {
        // The permission is trimmed; a result with no rules in force is replaced by
        // Requirement.NONE so an empty rule set is always that one value.
        Requirement r = ShopRules.requirement(n.permission().trim(), n.playtimeHours(), n.hide(), n.reason());
        return r == null ? null : r.any() ? r : Requirement.NONE;
    }

    /**
     * Maps the three top kinds, ignoring case and surrounding spaces; "sub" and anything else give
     * null.
     */
    @Nullable
    private static Shop.Kind topKind(String kind) {
        return switch (kind.trim().toLowerCase(Locale.ROOT)) {
            case "shop" -> Shop.Kind.SHOP;
            case "rotating" -> Shop.Kind.ROTATING;
            case "offer" -> Shop.Kind.OFFER;
            default -> null;
        };
    }

    /**
     * Only "true" or "false" in any case is accepted; other text throws, which callers turn into
     * "bad_value".
     */
    private static boolean bool(String v) {
        if (v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equalsIgnoreCase("false")) {
            return false;
        }
        throw new IllegalArgumentException(v);
    }

    /**
     * Returns v when it lies in min..max inclusive and `also` holds, otherwise throws. Callers
     * pass true unless a field has extra rules, as columns does.
     */
    private static int range(int v, int min, int max, boolean also) {
        if (v < min || v > max || !also) {
            throw new IllegalArgumentException(String.valueOf(v));
        }
        return v;
    }

    /** A stack from an item id and NBT text; null when the id is unknown or the NBT is bad or too long. */
    @Nullable
    static ItemStack stack(String item, String snbt) {
        if (item == null || snbt == null) {
            return null;
        }
        // A string that does not parse as a resource location gives a null key and so a null
        // stack.
        ResourceLocation key = ResourceLocation.m_135820_(item.trim());
        Item it = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
        // The item must be registered under exactly that key and must not be the excluded Items
        // constant; NBT text over 4096 characters is refused.
        if (it == null || it == Items.f_41852_ || !ForgeRegistries.ITEMS.containsKey(key)
                || snbt.length() > 4096) {
            return null;
        }
        ItemStack stack = new ItemStack(it);
        // Blank NBT text leaves the stack as created; text that parses to an empty tag sets no
        // data instead of an empty tag.
        if (!snbt.isBlank()) {
            CompoundTag tag = ShopRules.itemData(snbt);
            if (tag == null) {
                return null;
            }
            stack.m_41751_(tag.m_128456_() ? null : tag);
        }
        return stack;
    }

    /* ---------------------------------------------------------------- views */

    private static Summary summary(MinecraftServer server, Shop s, long now) {
        // Opening hours are judged against this level from the server.
        ServerLevel level = server.m_129783_();
        boolean off = Shops.off(server, s);
        // A shop that Shops.off marks off is never open, whatever its hours say.
        boolean open = !off && s.hours.isOpen(level);
        List<Peek> peek = new ArrayList<>();
        // For rotating shops only the cards currently on show may be peeked; null means every card
        // qualifies.
        List<Integer> shown = s.kind == Shop.Kind.ROTATING ? Shops.visible(server, s, now) : null;
        List<ShopItem> all = s.all();
        // At most four peeks are taken, in card order, skipping section links, hidden cards and
        // stacks failing the stack check.
        for (int i = 0; i < all.size() && peek.size() < 4; i++) {
            ShopItem it = all.get(i);
            if (it.section.isEmpty() && !it.hidden && !it.stack.m_41619_()
                    && (shown == null || shown.contains(i))) {
                peek.add(new Peek(itemId(it), potion(it)));
            }
        }
        // opensAt is filled only for a shop that is closed but not off. The interval is shown in
        // whole hours, at least 1, so 1_800_000 ms shows as 1. nextChange is 0 for shops that do
        // not rotate.
        return new Summary(s.id, s.name, s.kind.name().toLowerCase(Locale.ROOT), s.parent, !off, s.remote,
                s.buyOnly, s.style, s.columns, s.rows(), all.size(), Hours.of(s.hours), open,
                !open && !off ? opensAt(s.hours) : "", Needs.of(s.requires), s.offerPercent, s.offerEndMs,
                s.displaySlots, Math.max(1, s.intervalMs / 3_600_000L),
                s.rotateAt.fixedTime() ? s.rotateAt.text() : "none", s.noRepeat, s.broadcast,
                s.kind == Shop.Kind.ROTATING ? Shops.nextChange(server, s, now) : 0, s.edited, peek);
    }

    /** When a closed shop opens next, in the terms its hours are kept in. */
    static String opensAt(OpenHours h) {
        // ALWAYS gives empty text; REAL reads the open value as minutes of the day, so 570 gives
        // "09:30".
        return switch (h.mode()) {
            case ALWAYS -> "";
            case REAL -> String.format(Locale.ROOT, "%02d:%02d", h.openMin() / 60, h.openMin() % 60);
            case GAME -> {
                // The open value is shifted by 6_000, wrapped at 24_000 and scaled by 60/1000. For
                // example, 0 gives 6000*60/1000 = 360 minutes, "06:00 (game)", and 18_000 wraps to
                // 0, "00:00 (game)".
                int minutes = (int) ((h.openMin() + 6_000L) % 24_000L * 60 / 1000);
                yield String.format(Locale.ROOT, "%02d:%02d (game)", minutes / 60, minutes % 60);
            }
        };
    }

    private static String itemId(ShopItem it) {
        // An item missing from the registry reports "minecraft:air" instead of null.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(it.stack.m_41720_());
        return key == null ? "minecraft:air" : key.toString();
    }

    private static String potion(ShopItem it) {
        // Reads "Potion" only when the tag holds it as type 8, a string tag in the NBT format;
        // anything else gives empty text.
        return it.stack.m_41782_() && it.stack.m_41783_().m_128425_("Potion", 8)
                ? it.stack.m_41783_().m_128461_("Potion") : "";
    }
}
