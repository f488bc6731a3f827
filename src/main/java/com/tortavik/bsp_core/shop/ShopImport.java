/*
 * Imports shops from a JSON file in the config shops folder. run reads the whole file and checks
 * every shop and card, collecting errors and warnings as one line each. It also checks parent
 * loops against the shops on the server and marks the replaced shops whose cards are unchanged. It
 * always tries to write a report next to the file. Only when there are no errors and it is not a
 * test does finish save each shop and then reset counts, restart or resync it.
 */
package com.tortavik.bsp_core.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.compat.InventorySyncPlaceholders;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads a whole set of shops from one JSON file.
 * Two passes: read and check every shop, and only when the file is clean write
 * the result to the ledger. A file with one error or more changes nothing; the
 * problems are named, one line each, in a separate report file next to
 * the import. Reimporting a shop with the identical cards keeps its counts and
 * draw; changed cards start them again and the report says so.
 */
public final class ShopImport {

    /**
     * The only value accepted for the top-level "format" key; any other value, or a missing one,
     * is an error.
     */
    public static final int FORMAT = 1;

    /**
     * Holds only static methods and is never instantiated.
     */
    private ShopImport() {
    }

    /**
     * Keys a shop object may hold; any other key is only a warning, so a file with extra keys
     * still imports.
     */
    private static final Set<String> SHOP_KEYS = Set.of("id", "name", "kind", "parent", "remote", "buyOnly", "style",
            "columns", "rows", "displaySlots", "intervalHours", "rotateAt", "noRepeat", "broadcast", "offerPercent",
            "offerEnd", "hours", "pages", "requires", "note", "enabled");
    /**
     * Keys a card object may hold; an unknown card key gives a warning, not an error.
     */
    private static final Set<String> CARD_KEYS = Set.of("item", "count", "nbt", "buy", "sell", "currency",
            "stockGlobal", "stockPlayer", "restockMinutes", "stockRefill", "stockPlayerRefill", "sellGlobal",
            "sellPlayer", "sellRefill", "sellPlayerRefill", "instant", "hidden", "section", "match", "weight", "lore",
            "requires", "note");
    /**
     * The order matters: a card's currency code is its index here minus one, so "pieces" is -1 and
     * "copper" is 0.
     */
    private static final List<String> CURRENCIES = List.of("pieces", "copper", "gold", "diamond", "netherite", "illyrium");
    /**
     * The accepted "style" values, compared after lower-casing.
     */
    private static final List<String> STYLES = List.of("cash_machine", "passbook", "market_board");

    /**
     * The verdict on one file.
     *
     * @param read     whether the file was readable JSON of the right shape at all
     * @param shops    the shops that read without error
     * @param replaced the ids of shops that already exist on the server
     * @param kept     replaced shops whose cards read back identical: counts and draw kept
     * @param errors   every problem, one per line, naming where in the file it is
     * @param warnings what imported anyway, with what actually happens
     * @param reportFile the report file's name, empty when none was written
     */
    public record Result(boolean read, List<Shop> shops, Set<String> replaced, Set<String> kept,
                         List<String> errors, List<String> warnings, String reportFile) {
        /**
         * A result counts as clean only if the file parsed into the expected shape and no error
         * was collected; finish saves nothing otherwise.
         */
        public boolean ok() {
            return read && errors.isEmpty();
        }

        /**
         * Sums the card count of every shop that read without error, across all of its pages.
         */
        public int cards() {
            return shops.stream().mapToInt(s -> s.all().size()).sum();
        }
    }

    /**
     * The folder shop files are imported from.
     */
    public static Path folder() {
        // Resolves config/bsp_core/shops under the Forge config directory; write creates it when
        // needed.
        return FMLPaths.CONFIGDIR.get().resolve("bsp_core").resolve("shops");
    }

    /**
     * One named file in the folder, with .json added when missing. Only plain
     * file names reach it - no folders, no leading dots: a shop command never
     * opens anything outside the folder.
     *
     * @return the path, or null when the name is not one plain file name
     */
    @Nullable
    public static Path file(String name) {
        // A trailing ".json" is stripped first, so "spring" and "spring.json" both name
        // spring.json.
        String n = name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
        // The character class has no slash, so no folder can be named. Together with the ".." and
        // leading-dot checks, "../x" and ".hidden" give null.
        if (!n.matches("[A-Za-z0-9_.-]{1,64}") || n.contains("..") || n.startsWith(".")) return null;
        return folder().resolve(n + ".json");
    }

    /**
     * Checks the file and, unless {@code test}, writes the shops to the ledger
     * and brings open screens up to date. A broken file is an error result.
     */
    public static Result run(MinecraftServer server, String name, boolean test) {
        // Both lists fill as the checks run and go unchanged into the Result and the report.
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        Path path = file(name);
        if (path == null) {
            // A bad name returns before any report is written, since there is no safe path to
            // write one to.
            errors.add("\"" + name + "\" is not a file name here: letters, digits, _ - and . only, no folders.");
            return new Result(false, List.of(), Set.of(), Set.of(), errors, warnings, "");
        }
        // The report sits beside the import, so spring.json gets spring-report.txt.
        Path report = path.resolveSibling(path.getFileName().toString().replace(".json", "-report.txt"));
        JsonObject root;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            root = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            // The exists check tells a missing file apart from a file that failed to read or
            // parse.
            errors.add(Files.exists(path) ? "The file is not readable JSON: " + e.getMessage()
                    : "No file " + folder().relativize(path) + " in config/bsp_core/shops/.");
            // A report is written only when the file exists; for a missing file the report name
            // stays empty.
            return finish(server, test, new Result(false, List.of(), Set.of(), Set.of(), errors, warnings,
                    Files.exists(path) ? write(report, path, test, List.of(), Set.of(), Set.of(), errors, warnings) : ""));
        }
        if (root == null) {
            errors.add("The file must hold one JSON object with \"format\" and \"shops\".");
            return finish(server, test, new Result(false, List.of(), Set.of(), Set.of(), errors, warnings,
                    write(report, path, test, List.of(), Set.of(), Set.of(), errors, warnings)));
        }
        // A missing "format" defaults to -1 and so fails; a non-number adds both "must be a
        // number" and "must be 1".
        if (lng(root, "format", -1, "The top", errors) != FORMAT) errors.add("\"format\" must be 1.");
        // The top-level opt-in that readCard needs before a card may have a sell price in coins.
        boolean coinPayouts = bool(root, "allowCoinPayouts", false, "The top", errors);
        for (String k : root.keySet()) {
            // Only these four top-level keys are known; others are warned about and ignored.
            if (!Set.of("format", "shops", "allowCoinPayouts", "note").contains(k)) {
                warnings.add("Unknown key \"" + k + "\" at the top: ignored.");
            }
        }
        JsonArray shops = root.has("shops") && root.get("shops").isJsonArray()
                ? root.getAsJsonArray("shops") : null;
        if (shops == null) {
            errors.add("\"shops\" must be a list.");
            return finish(server, test, new Result(false, List.of(), Set.of(), Set.of(), errors, warnings,
                    write(report, path, test, List.of(), Set.of(), Set.of(), errors, warnings)));
        }

        // ids of the file itself, so a shop can name a parent or section this file declares
        Set<String> ids = new LinkedHashSet<>();
        // This first pass gathers every id before any shop is read, so a parent or section may
        // name a shop that comes later in the file.
        for (JsonElement e : shops) {
            if (e.isJsonObject() && e.getAsJsonObject().has("id")
                    && e.getAsJsonObject().get("id").isJsonPrimitive()) {
                ids.add(e.getAsJsonObject().get("id").getAsString());
            }
        }
        // The ledger holds the shops already on the server. Ids are checked against it for parents
        // and sections, and it marks shops as replaced.
        ShopLedger ledger = Shops.ledger(server);
        List<Shop> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Set<String> replaced = new LinkedHashSet<>();
        // n is the shop's 1-based position in the list. Non-object entries also count, so error
        // messages point at the right entry.
        int n = 0;
        // Reading goes on after a bad shop so that one report lists every problem in the file.
        for (JsonElement e : shops) {
            n++;
            if (!e.isJsonObject()) {
                errors.add("Shop " + n + ": not an object.");
                continue;
            }
            Shop shop;
            // Any runtime exception while reading a shop turns into one error for that shop rather
            // than stopping the import.
            try {
                shop = readShop(e.getAsJsonObject(), n, ids, ledger, coinPayouts, seen, errors, warnings);
            } catch (RuntimeException ex) {
                errors.add("Shop " + n + ": could not be read (" + ex.getMessage() + ").");
                shop = null;
            }
            if (shop != null) {
                out.add(shop);
                // Replaced ids are recorded even when errors exist, so the report of a refused
                // file still tells new shops from replacements.
                if (ledger.shop(shop.id) != null) replaced.add(shop.id);
            }
        }
        // parent cycles, across the file and the shops on the server
        Map<String, String> parents = new HashMap<>();
        // Server shops go in first and the file's shops overwrite them, so a loop is checked
        // against the parents the file would set.
        ledger.all().values().forEach(known -> parents.put(known.id, known.parent));
        out.forEach(shop -> parents.put(shop.id, shop.parent));
        for (Shop s : out) {
            // Every shop that read without error is checked, including ones whose parent is only
            // on the server.
            if (Shops.loops(s.id, s.parent, parents::get)) {
                errors.add("Shop " + s.id + ": its parents go round in a loop back to it (or more than 16 deep): "
                        + s.id + " > " + s.parent + " > ...");
            }
        }
        // cards identical to the shop on the server -> counts and draw stay
        Set<String> kept = new LinkedHashSet<>();
        // A shop counts as kept only if it is already on the server and its cards match in number,
        // order and content.
        for (Shop s : out) {
            Shop old = ledger.shop(s.id);
            if (old != null && sameCards(old, s)) kept.add(s.id);
        }

        // read is true here even when errors were found; ok() then fails, and finish returns
        // without saving.
        return finish(server, test, new Result(true, out, replaced, kept, errors, warnings,
                write(report, path, test, out, replaced, kept, errors, warnings)));
    }

    /**
     * Whether both shops hold the same cards in the same order.
     */
    static boolean sameCards(Shop old, Shop now) {
        // The cards are compared position by position, so the same cards in a new order count as
        // changed.
        List<ShopItem> a = old.all();
        List<ShopItem> b = now.all();
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).sameCard(b.get(i))) return false;
        }
        return true;
    }

    /**
     * Saves the shops of a clean result (unless {@code test}) and resyncs open
     * screens: kept shops reset only the cards whose counts differ, changed
     * shops start again.
     */
    private static Result finish(MinecraftServer server, boolean test, Result r) {
        // A test run or a result with errors returns untouched, so nothing reaches the ledger.
        if (test || !r.ok()) return r;
        for (Shop shop : r.shops()) {
            // The old shop is looked up before Shops.save is called, so old refers to the shop as
            // it stood before this import.
            Shop old = Shops.ledger(server).shop(shop.id);
            if (old != null) {
                // The edited value comes from the server's shop rather than the file.
                shop.edited = old.edited;
                // The rotation start carries over only when the rotate rule is unchanged.
                // Otherwise the start set by readShop stays, which is the import time when
                // "rotateAt" was given.
                if (old.rotateAt.equals(shop.rotateAt)) shop.rotateSince = old.rotateSince;
            }
            Shops.save(server, shop);
            if (old != null && r.kept().contains(shop.id)) {
                // A kept shop has the same number of cards as the old one, so index i is valid in
                // both. Only cards whose counts differ are reset, each as the range i to i.
                for (int i = 0; i < shop.all().size(); i++) {
                    if (!old.item(i).countsAlike(shop.item(i))) Shops.resetCounts(server, shop, i, i);
                }
            } else if (old != null) {
                // Replacing a shop with changed cards restarts its counts and draw; a new shop
                // (old is null) needs neither.
                Shops.restart(server, shop); // changed cards start again
            }
            // Every saved shop is resynced, new ones included, so open screens show the imported
            // state.
            ShopOpener.resyncOpen(server, shop.id);
        }
        return r;
    }

    @Nullable
    private static Shop readShop(JsonObject o, int n, Set<String> ids, ShopLedger ledger, boolean coinPayouts,
                                 Set<String> seen, List<String> errors, List<String> warnings) {
        // A missing or non-text id becomes "", which fails the pattern below.
        String id = str(o, "id", "");
        // Labels messages such as "Shop 3 (spring)"; the id part is left out when no id was given.
        String where = "Shop " + n + (id.isEmpty() ? "" : " (" + id + ")");
        // "all" is reserved because it names every shop.
        if (!id.matches("[a-z0-9_]{1,32}") || id.equals("all")) {
            errors.add(where + ": \"id\" must be 1 to 32 of a-z, 0-9 and _, and not \"all\" (which names every shop).");
            return null;
        }
        // The set spans the whole file, so the second shop with an id is rejected and the first
        // stays.
        if (!seen.add(id)) {
            errors.add(where + ": the id is in the file twice.");
            return null;
        }
        for (String k : o.keySet()) {
            if (!SHOP_KEYS.contains(k)) warnings.add(where + ": unknown key \"" + k + "\": ignored.");
        }
        // The shop is returned only if no error was added after this point. Errors reported by
        // readCard for its cards count too.
        int before = errors.size();
        Shop s = new Shop(id);
        // The new shop's page list is emptied so it holds only the pages read from the file.
        s.pages.clear();
        // The default name is the id with underscores as spaces, so "gold_shop" is named "gold
        // shop".
        s.name = ShopRules.clean(str(o, "name", id.replace('_', ' ')));
        // A name that cleans to nothing falls back to the id-based name as well.
        if (s.name.isEmpty()) s.name = id.replace('_', ' ');
        if (s.name.length() > 64) {
            errors.add(where + ": \"name\" is " + s.name.length() + " characters; a shop's name holds 64.");
        }
        try {
            // The kind is matched upper-cased against the enum, so "rotating" gives ROTATING. A
            // missing kind means "shop".
            s.kind = Shop.Kind.valueOf(str(o, "kind", "shop").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            errors.add(where + ": \"kind\" must be shop, sub, rotating or offer.");
        }
        s.parent = str(o, "parent", "");
        // Any kind may name a parent, but it must be an id in this file or a shop on the server.
        if (s.kind == Shop.Kind.SUB && s.parent.isEmpty()) {
            errors.add(where + ": a sub-shop needs a \"parent\".");
        } else if (!s.parent.isEmpty() && !ids.contains(s.parent) && ledger.shop(s.parent) == null) {
            errors.add(where + ": its parent \"" + s.parent + "\" is neither in the file nor on the server.");
        }
        s.remote = bool(o, "remote", false, where, errors);
        s.buyOnly = bool(o, "buyOnly", false, where, errors);
        Shop here = ledger.shop(id);
        // Without an "enabled" key, a replaced shop keeps its current flag and a new shop is
        // enabled.
        s.enabled = bool(o, "enabled", here == null || here.enabled, where, errors);
        s.style = str(o, "style", "cash_machine").toLowerCase(Locale.ROOT);
        if (!STYLES.contains(s.style)) {
            errors.add(where + ": \"style\" must be cash_machine, passbook or market_board.");
        }
        // 0 is allowed as well as 4 to 7; any other value is an error.
        s.columns = num(o, "columns", 0, where, errors);
        if (s.columns != 0 && (s.columns < 4 || s.columns > 7)) {
            errors.add(where + ": \"columns\" must be 0 (automatic) or 4 to 7.");
        }
        s.rows = num(o, "rows", 3, where, errors);
        if (s.rows < 2 || s.rows > 3) {
            errors.add(where + ": \"rows\" must be 2 or 3.");
        }
        // at least one card on show
        s.displaySlots = Math.max(1, num(o, "displaySlots", 4, where, errors));
        // Hours are clamped to at least 1 and then multiplied by a long. For example 12 gives
        // 43200000 ms, and large values cannot overflow int arithmetic.
        s.intervalMs = Math.max(1, num(o, "intervalHours", 12, where, errors)) * 3600000L;
        // Only a fixed day or weekday time is accepted here; a rule such as "after" minutes is an
        // error.
        if (o.has("rotateAt")) {
            Refill at = rule(o.get("rotateAt"));
            if (at != null && at.fixedTime()) {
                s.rotateAt = at; // the timer counts from the import
                s.rotateSince = Shops.now();
            } else {
                errors.add(where + ": \"rotateAt\" must be a day or weekday time, such as"
                        + " {\"every\": \"monday\", \"at\": \"00:00\"}.");
            }
        }
        s.noRepeat = bool(o, "noRepeat", false, where, errors);
        s.requires = requires(o, where, errors);
        s.broadcast = bool(o, "broadcast", false, where, errors);
        // The percent is clamped to 0 to 99 without an error, so 150 gives 99 and -5 gives 0.
        s.offerPercent = Math.max(0, Math.min(99, num(o, "offerPercent", 0, where, errors)));
        String end = str(o, "offerEnd", "");
        if (!end.isEmpty()) {
            try {
                // The text is read as a local date and time in Shops.zone() and stored as epoch
                // milliseconds.
                s.offerEndMs = LocalDateTime.parse(end).atZone(Shops.zone()).toInstant().toEpochMilli();
            } catch (RuntimeException ex) {
                errors.add(where + ": \"offerEnd\" must be a date and time such as 2026-12-31T23:59, or empty.");
            }
        }
        if (o.has("hours")) {
            // A present but malformed "hours" is an error, while a missing one leaves the shop's
            // default.
            OpenHours h = hours(o.get("hours"));
            if (h == null) {
                errors.add(where + ": \"hours\" must be {\"mode\": \"always\"}, {\"mode\": \"real\", \"open\": \"09:00\","
                        + " \"close\": \"21:00\"} or {\"mode\": \"game\", \"open\": 0, \"close\": 12000}.");
            } else {
                s.hours = h;
            }
        }

        // pages, in file order
        JsonArray pages = o.has("pages") && o.get("pages").isJsonArray() ? o.getAsJsonArray("pages") : new JsonArray();
        // A missing "pages" gives no pages, but a "pages" that is not a list is an error.
        if (o.has("pages") && !o.get("pages").isJsonArray()) errors.add(where + ": \"pages\" must be a list of pages.");
        // Maps each exactly matched sellable item to the number of the first card that sells it,
        // for the duplicate warning below.
        Map<String, Integer> sellable = new HashMap<>();
        int p = 0;
        for (JsonElement pe : pages) {
            p++;
            if (!pe.isJsonArray()) {
                errors.add(where + ", page " + p + ": not a list of cards.");
                continue;
            }
            // An overfull page is an error, but its cards are still read so that their own
            // problems appear in the report as well.
            if (pe.getAsJsonArray().size() > 21) {
                errors.add(where + ", page " + p + ": " + pe.getAsJsonArray().size() + " cards; a page holds 21.");
            }
            List<ShopItem> page = new ArrayList<>();
            int c = 0;
            for (JsonElement ce : pe.getAsJsonArray()) {
                c++;
                String at = where + ", page " + p + " card " + c;
                if (!ce.isJsonObject()) {
                    errors.add(at + ": not an object.");
                    continue;
                }
                // readCard runs after kind is set, since its refill check needs to know whether
                // this shop rotates.
                ShopItem it = readCard(ce.getAsJsonObject(), at, s, ids, ledger, coinPayouts, errors, warnings);
                if (it != null) {
                    page.add(it);
                    // Cards that match by item alone are left out of the duplicate check.
                    if (it.sellable() && !it.matchItem) {
                        // The key joins two values taken from the stack with "|".
                        String key = it.stack.m_41720_() + "|" + it.stack.m_41783_();
                        if (sellable.containsKey(key)) {
                            warnings.add(at + ": the same item as card " + sellable.get(key)
                                    + " is sold to this shop twice; the first card takes it in Sell all.");
                        } else sellable.put(key, s.all().size() + page.size());
                    }
                }
            }
            // The page is added even if some of its cards failed; such errors already make the
            // shop return null.
            s.pages.add(page);
        }
        // A shop always ends with at least one page, even if that page is empty.
        if (s.pages.isEmpty()) s.pages.add(new ArrayList<>());
        return errors.size() == before ? s : null;
    }

    @Nullable
    private static ShopItem readCard(JsonObject o, String at, Shop shop, Set<String> ids, ShopLedger ledger,
                                     boolean coinPayouts, List<String> errors, List<String> warnings) {
        for (String k : o.keySet()) {
            if (!CARD_KEYS.contains(k)) warnings.add(at + ": unknown key \"" + k + "\": ignored.");
        }
        // As in readShop, the card counts as valid only if no error is added after this point.
        int before = errors.size();
        ShopItem it = new ShopItem();
        String itemId = str(o, "item", "");
        ResourceLocation rl = ResourceLocation.m_135820_(itemId);
        // A null location or an id not in the item registry leaves item null and is reported as
        // unknown.
        Item item = rl != null && ForgeRegistries.ITEMS.containsKey(rl)
                ? ForgeRegistries.ITEMS.getValue(rl) : null;
        // air counts as no item
        if (item == null || item == Items.f_41852_) {
            // The mod hint names the location's namespace and is left out when the id did not
            // parse.
            errors.add(at + ": unknown item \"" + itemId + "\""
                    + (rl == null ? "" : " (is the mod \"" + rl.m_135827_() + "\" on this server?)") + ".");
            return null;
        }
        int count = num(o, "count", 1, at, errors);
        // The stack gets at least one item so it can be built. A count of 0 still gives an error
        // below, using the item's real maximum stack size.
        it.stack = new ItemStack(item, Math.max(1, count));
        if (count < 1 || count > item.getMaxStackSize(it.stack)) {
            errors.add(at + ": \"count\" must be 1 to " + item.getMaxStackSize(it.stack) + " for " + itemId + ".");
        }
        if (o.has("nbt")) {
            // "nbt" must be a text value; anything else, or text that ShopRules.itemData rejects,
            // gives null and an error.
            CompoundTag tag = o.get("nbt").isJsonPrimitive() ? ShopRules.itemData(o.get("nbt").getAsString()) : null;
            if (tag == null) {
                errors.add(at + ": \"nbt\" is not readable SNBT of up to 4096 characters nesting at most 64 deep.");
            } else it.stack.m_41751_(tag.m_128456_() ? null : tag);
        }
        if (InventorySyncPlaceholders.is(it.stack)) {
            errors.add(at + ": a placeholder for a missing mod's item; shops never take or sell one.");
        }

        // Section ids are lower-cased here, but the shop id pattern only allows lower case anyway.
        it.section = str(o, "section", "").toLowerCase(Locale.ROOT);
        if (!it.section.isEmpty()) {
            if (!ids.contains(it.section) && ledger.shop(it.section) == null) {
                errors.add(at + ": its section \"" + it.section + "\" is neither in the file nor on the server.");
            }
            // a section card only opens its section
            List<String> unused = o.keySet().stream().filter(k -> CARD_KEYS.contains(k)
                    && !Set.of("item", "count", "nbt", "section", "note").contains(k)).toList();
            if (!unused.isEmpty()) {
                warnings.add(at + ": a section card only opens its section, so "
                        + String.join(", ", unused) + " " + (unused.size() == 1 ? "is" : "are") + " ignored.");
            }
            // A section card returns here, so no price, stock or refill rule is read for it.
            return errors.size() == before ? it : null;
        }

        // -1 is the default and means the price is off.
        it.buy = lng(o, "buy", -1, at, errors);
        it.sell = lng(o, "sell", -1, at, errors);
        String currency = str(o, "currency", "pieces").toLowerCase(Locale.ROOT);
        // For example, "gold" gives 1 and "pieces" gives -1; an unknown currency gives -2 and the
        // error below.
        it.currency = CURRENCIES.indexOf(currency) - 1;
        if (!CURRENCIES.contains(currency)) {
            errors.add(at + ": \"currency\" must be one of " + String.join(", ", CURRENCIES) + ".");
        }
        // ShopRules.prices returning non-null counts as a price problem. It is only asked when the
        // currency is known.
        if (CURRENCIES.contains(currency) && ShopRules.prices(it) != null) {
            errors.add(at + ": a price is -1 (off) or 0 to 1000000000000 pieces, or up to 10000 coins.");
        }
        if (it.sell >= 0 && it.currency >= 0 && !coinPayouts) {
            // selling for coins pays out coins, which needs the top-level opt-in
            errors.add(at + ": a sell price in " + currency + " coins pays out coins made outside the Coin Factory;"
                    + " use pieces, or put \"allowCoinPayouts\": true at the top.");
        }
        // -1 is the default for all four limits.
        it.stockGlobal = num(o, "stockGlobal", -1, at, errors);
        it.stockPlayer = num(o, "stockPlayer", -1, at, errors);
        it.sellGlobal = num(o, "sellGlobal", -1, at, errors);
        it.sellPlayer = num(o, "sellPlayer", -1, at, errors);
        // "restockMinutes" sets stockRefill first; a "stockRefill" key, read next with this value
        // as its default, overrides it.
        if (o.has("restockMinutes")) it.stockRefill = Refill.after(num(o, "restockMinutes", 0, at, errors));
        it.stockRefill = ruleKey(o, "stockRefill", it.stockRefill, false, shop, at, errors);
        // The per-player rules default to SAME and are the only ones that accept it.
        it.stockPlayerRefill = ruleKey(o, "stockPlayerRefill", Refill.SAME, true, shop, at, errors);
        it.sellRefill = ruleKey(o, "sellRefill", Refill.NEVER, false, shop, at, errors);
        it.sellPlayerRefill = ruleKey(o, "sellPlayerRefill", Refill.SAME, true, shop, at, errors);
        it.instant = bool(o, "instant", false, at, errors);
        it.requires = requires(o, at, errors);
        it.hidden = bool(o, "hidden", false, at, errors);
        String match = str(o, "match", "exact").toLowerCase(Locale.ROOT);
        if (!match.equals("exact") && !match.equals("item")) {
            errors.add(at + ": \"match\" must be exact or item.");
        }
        it.matchItem = match.equals("item");
        // Weight defaults to 1 and must be 0 to 100.
        it.weight = num(o, "weight", 1, at, errors);
        if (it.weight < 0 || it.weight > 100) {
            errors.add(at + ": \"weight\" must be 0 to 100.");
        }
        if (o.has("lore")) {
            if (!o.get("lore").isJsonArray()) {
                errors.add(at + ": \"lore\" must be a list of up to three lines.");
            } else {
                List<String> lines = new ArrayList<>();
                // Each line has "|" replaced with "/", because "|" joins the lines; non-text
                // entries become empty lines. For example, ["a|b", "c"] gives "a/b|c".
                o.getAsJsonArray("lore").forEach(l -> lines.add(l.isJsonPrimitive()
                        ? l.getAsString().replace("|", "/") : ""));
                it.setNote(String.join("|", lines));
                // This only warns; the warning says the note is cut to 3 lines of 60 characters.
                if (lines.size() > 3 || lines.stream().anyMatch(l -> l.strip().length() > 60)) {
                    warnings.add(at + ": the note is cut to 3 lines of 60 characters.");
                }
            }
        }
        // Only pieces prices (currency -1) with both prices on are compared.
        if (it.buy >= 0 && it.sell >= 0 && it.currency < 0) {
            if (it.sell >= it.buy) {
                warnings.add(at + ": it sells back at " + it.sell + ", at or above its buy price " + it.buy + ": a buy-and-sell-back loop.");
            } else if (it.sell * 3 > it.buy) {
                warnings.add(at + ": its sell price " + it.sell + " is above a third of its buy price " + it.buy + ".");
            }
        }
        return errors.size() == before ? it : null;
    }

    private static Requirement requires(JsonObject o, String at, List<String> errors) {
        // Without "requires" there is no requirement; a malformed one is an error and also falls
        // back to NONE.
        if (!o.has("requires")) return Requirement.NONE;
        if (!o.get("requires").isJsonObject()) {
            errors.add(at + ": \"requires\" must be an object such as"
                    + " {\"permission\": \"bsp.shop.gold\", \"playtimeHours\": 10, \"whenLocked\": \"show\"}.");
            return Requirement.NONE;
        }
        JsonObject r = o.getAsJsonObject("requires");
        String when = str(r, "whenLocked", "show").toLowerCase(Locale.ROOT);
        // Anything other than "show" or "hide" is an error; the default is "show".
        if (!when.equals("show") && !when.equals("hide")) errors.add(at + ": \"whenLocked\" must be show or hide.");
        int hours = num(r, "playtimeHours", 0, at, errors);
        if (hours < 0) errors.add(at + ": \"playtimeHours\" cannot be below 0.");
        String node = str(r, "permission", "").trim();
        String reason = ShopRules.clean(str(r, "reason", ""));
        // The node's characters are only checked when both lengths are within their limits, so an
        // overlong node gives one error, not two.
        if (node.length() > Requirement.NODE_MAX || reason.length() > Requirement.REASON_MAX) {
            errors.add(at + ": a requirement's \"permission\" holds up to 128 characters and its \"reason\" up to 64.");
        } else if (!ShopRules.node(node)) {
            errors.add(at + ": a requirement's \"permission\" is letters, digits and . _ - * only.");
        }
        if (hours > 100000) errors.add(at + ": \"playtimeHours\" goes up to 100000.");
        // Negative hours are clamped to 0 here, but the error above still rejects the card.
        return new Requirement(node, Math.max(0, hours), when.equals("hide"), reason);
    }

    private static Refill ruleKey(JsonObject o, String key, Refill otherwise, boolean perPlayer, Shop shop,
                                  String at, List<String> errors) {
        // A missing key keeps the given default without an error.
        if (!o.has(key)) return otherwise;
        Refill r = rule(o.get(key));
        // SAME is accepted only for per-player rules, and an unreadable rule is an error; both
        // keep the default.
        if (r == null || (!perPlayer && r.kind() == Refill.Kind.SAME)) {
            errors.add(at + ": \"" + key + "\" is not a refill rule: {\"after\": 720}, {\"every\": \"day\","
                    + " \"at\": \"06:00\"}, {\"every\": \"monday\", \"at\": \"00:00\"}, \"rotation\""
                    + (perPlayer ? ", \"same\"" : "") + ", or text such as \"12h\".");
            return otherwise;
        }
        // A rule that refills each rotation is allowed only on a rotating shop.
        if (r.kind() == Refill.Kind.ROTATION && shop.kind != Shop.Kind.ROTATING) {
            errors.add(at + ": \"" + key + "\" refills each rotation, but this shop does not rotate.");
            return otherwise;
        }
        return r;
    }

    /** A refill rule from JSON {@code {"every": day|weekday, "at": "HH:MM"}} / {@code {"after": minutes}}, or its text form. */
    @Nullable
    static Refill rule(JsonElement e) {
        try {
            // A plain text value goes straight to Refill.parse, so text such as "12h" works.
            if (e.isJsonPrimitive()) return Refill.parse(e.getAsString());
            if (!e.isJsonObject()) return null;
            JsonObject o = e.getAsJsonObject();
            // "after" is read first, so an object with both "after" and "every" is treated as an
            // after-minutes rule.
            if (o.has("after")) return Refill.after(o.get("after").getAsLong());
            if (!o.has("every") || !o.has("at")) return null;
            // The object form is turned into text such as "monday 00:00" and parsed the same way.
            return Refill.parse(o.get("every").getAsString() + " " + o.get("at").getAsString());
        } catch (RuntimeException ex) {
            // Any parse failure, such as a non-text "every", turns into null, and callers report
            // it.
            return null;
        }
    }

    @Nullable
    private static OpenHours hours(JsonElement e) {
        try {
            JsonObject o = e.getAsJsonObject();
            // A missing mode or wrong types throw and become null through the catch below.
            OpenHours.Mode mode = switch (o.get("mode").getAsString().toLowerCase(Locale.ROOT)) {
                case "always" -> OpenHours.Mode.ALWAYS;
                case "real" -> OpenHours.Mode.REAL;
                case "game" -> OpenHours.Mode.GAME;
                default -> null;
            };
            if (mode == null) return null;
            if (mode == OpenHours.Mode.ALWAYS) return OpenHours.ALWAYS;
            if (mode == OpenHours.Mode.GAME) {
                // Game times are clamped to 0 to 23999 without an error, so 30000 gives 23999.
                return new OpenHours(mode, Math.max(0, Math.min(23999, o.get("open").getAsInt())),
                        Math.max(0, Math.min(23999, o.get("close").getAsInt())));
            }
            // Real times are minutes after midnight from clock; a bad time throws and the hours
            // are rejected.
            return new OpenHours(mode, clock(o.get("open").getAsString()), clock(o.get("close").getAsString()));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static int clock(String hhmm) {
        // "09:30" gives 570 and "9" gives 540 because missing minutes count as 0. "24:00" throws.
        String[] p = hhmm.trim().split(":");
        int h = Integer.parseInt(p[0]);
        int m = p.length > 1 ? Integer.parseInt(p[1]) : 0;
        if (h < 0 || h > 23 || m < 0 || m > 59) throw new IllegalArgumentException(hhmm);
        return h * 60 + m;
    }

    private static String str(JsonObject o, String key, String otherwise) {
        // A non-text value quietly gives the default without an error, while a number or boolean
        // gives its text.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : otherwise;
    }

    private static boolean bool(JsonObject o, String key, boolean otherwise, String at, List<String> errors) {
        if (!o.has(key)) return otherwise;
        // Only a real JSON boolean counts; the text "true" is an error and gives the default.
        if (o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isBoolean()) return o.get(key).getAsBoolean();
        errors.add(at + ": \"" + key + "\" must be true or false.");
        return otherwise;
    }

    private static int num(JsonObject o, String key, int otherwise, String at, List<String> errors) {
        // Clamps the long into int range, so 5000000000 becomes 2147483647 instead of wrapping.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, lng(o, key, otherwise, at, errors)));
    }

    private static long lng(JsonObject o, String key, long otherwise, String at, List<String> errors) {
        if (!o.has(key)) return otherwise;
        // Any JSON number is accepted; a string such as "5" is an error and gives the default.
        if (o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isNumber()) return o.get(key).getAsLong();
        errors.add(at + ": \"" + key + "\" must be a number.");
        return otherwise;
    }

    /**
     * Writes the report next to the imported file, also when the file holds errors.
     *
     * @return the report's file name, or empty when it could not be written
     */
    private static String write(Path report, Path file, boolean test, List<Shop> shops, Set<String> replaced,
                                Set<String> kept, List<String> errors, List<String> warnings) {
        List<String> lines = new ArrayList<>();
        // A test run is marked in the header so the report cannot be read as an import that took
        // place.
        lines.add("BSP-Core shop import report: " + file.getFileName() + (test ? " (test: nothing changed)" : ""));
        lines.add("Written " + LocalDateTime.now().withNano(0));
        lines.add("");
        // New shops are those read minus those replaced. For example, 5 shops with 2 already on
        // the server create 3 and replace 2.
        lines.add(errors.isEmpty()
                ? (test ? "The file is clean: an import would" : "Imported:")
                        + " create " + (shops.size() - replaced.size()) + " shop(s) and replace " + replaced.size() + "."
                : "Refused: " + errors.size() + " error(s). Nothing was changed.");
        lines.add("");
        Map<String, Integer> cards = new LinkedHashMap<>();
        // Lists the cards of shops that read without error, in file order. This happens even for a
        // refused file.
        shops.forEach(s -> cards.put(s.id, s.all().size()));
        if (!cards.isEmpty()) {
            lines.add("Shops (cards):");
            cards.forEach((id, c) -> lines.add("  " + id + (!replaced.contains(id) ? " (new)"
                    : kept.contains(id) ? " (replaces the shop on the server; the same cards:"
                            + " counts and draw kept)"
                            : " (replaces the shop on the server; cards changed:"
                                    + " counts and draw start again)")
                    + ": " + c));
            lines.add("");
        }
        if (!errors.isEmpty()) {
            lines.add("Errors (" + errors.size() + "):");
            errors.forEach(error -> lines.add("  " + error));
            lines.add("");
        }
        if (!warnings.isEmpty()) {
            lines.add("Warnings (" + warnings.size() + "):");
            warnings.forEach(w -> lines.add("  " + w));
        }
        try {
            // Creates the shops folder if needed before writing.
            Files.createDirectories(report.getParent());
            Files.write(report, lines, StandardCharsets.UTF_8);
            return report.getFileName().toString();
        } catch (IOException e) {
            // A failed write is only logged; the import result stands and the report name is
            // empty.
            BSPCore.LOGGER.warn("BSP-Core shops: could not write the import report {}: {}", report, e.toString());
            return "";
        }
    }
}
