/*
 * Writes shops to a JSON file on disk. run resolves the file name through ShopImport.file, picks
 * shops with shops, refuses an existing file unless overwrite is set, and writes the
 * pretty-printed document from write as UTF-8. write adds a format number and a coin-payout flag,
 * then shop turns each shop into an object whose pages hold card objects; rule, hours and requires
 * build the nested parts. Each outcome comes back as a Result key rather than an exception.
 */
package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.BSPCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * Exports shops to a JSON file: the selected shops with their settings and
 * every page of cards.
 */
public final class ShopExport {

    private ShopExport() {
    }

    /** One export's result. {@code file} is the file name (or the rejected input). */
    public record Result(String key, int shops, int cards, String file) {
        /**
         * Only the "exported" key counts as success; bad_name, no_shop, exists and unwritable all
         * come back with zero shop and card counts.
         */
        public boolean ok() {
            return key.equals("exported");
        }
    }

    /**
     * Runs the export to disk.
     *
     * @param which {@code all}, or the id of a shop — it travels with every
     *              descendant shop
     * @param name  the file name, resolved through {@link ShopImport#file}
     */
    public static Result run(MinecraftServer server, String which, String name,
                             boolean overwrite) {
        Path path = ShopImport.file(name);
        // A null path means the name was rejected, so the raw input is echoed back as the file.
        if (path == null) {
            return new Result("bad_name", 0, 0, name);
        }
        List<Shop> shops = shops(Shops.ledger(server), which);
        // No matching shop: the selection text itself is returned in the file slot.
        if (shops.isEmpty()) {
            return new Result("no_shop", 0, 0, which);
        }
        if (Files.exists(path) && !overwrite) {
            return new Result("exists", 0, 0, path.getFileName().toString());
        }
        try {
            // Parent folders are created before writing, so a first export into a folder that does
            // not yet exist does not fail.
            Files.createDirectories(path.getParent());
            Files.writeString(path, new com.google.gson.GsonBuilder()
                            .setPrettyPrinting().disableHtmlEscaping().create()
                            .toJson(write(shops)) + "\n",
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Write failures are logged and reported as unwritable rather than thrown to the
            // caller.
            BSPCore.LOGGER.warn("BSP-Core shops: could not write the export {}: {}", path, e.toString());
            return new Result("unwritable", 0, 0, path.getFileName().toString());
        }
        // The card count sums all() per shop, so section headers are counted as cards too.
        return new Result("exported", shops.size(),
                shops.stream().mapToInt(s -> s.all().size()).sum(),
                path.getFileName().toString());
    }

    /** The shops an id selects: that one plus every descendant, or all of them. */
    public static List<Shop> shops(ShopLedger ledger, String which) {
        List<Shop> out = new ArrayList<>();
        // "all" matches case-insensitively and copies the ledger's values, in the ledger map's
        // iteration order.
        if (which.equalsIgnoreCase("all")) {
            out.addAll(ledger.all().values());
            return out;
        }
        // The id is lowercased before lookup; parent links below are compared exactly.
        Shop top = ledger.shop(which.toLowerCase(java.util.Locale.ROOT));
        if (top == null) {
            return out;
        }
        out.add(top);
        // out grows while it is scanned, so each added shop is later scanned for its own children.
        // Example: top a, b with parent a, c with parent b: i=0 adds b, i=1 adds c, i=2 adds
        // nothing and the loop ends. The contains check keeps duplicates out and stops parent
        // cycles from looping forever.
        for (int i = 0; i < out.size(); i++) {
            String parent = out.get(i).id;
            for (Shop s : ledger.all().values()) {
                if (s.parent.equals(parent) && !out.contains(s)) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    /** The JSON document for the given shops. */
    public static com.google.gson.JsonObject write(List<Shop> shops) {
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.addProperty("format", 1);
        // flag set when any sell card pays out in a coin tier
        boolean coins = shops.stream().flatMap(s -> s.all().stream())
                .anyMatch(it -> it.sell >= 0 && it.currency >= 0 && it.section.isEmpty());
        if (coins) {
            root.addProperty("allowCoinPayouts", true);
        }
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        shops.forEach(s -> list.add(shop(s)));
        root.add("shops", list);
        return root;
    }

    private static com.google.gson.JsonObject shop(Shop s) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("name", s.name);
        // Kind names are lowercased, e.g. ROTATING becomes "rotating".
        o.addProperty("kind", s.kind.name().toLowerCase(java.util.Locale.ROOT));
        o.addProperty("parent", s.parent);
        o.addProperty("remote", s.remote);
        o.addProperty("buyOnly", s.buyOnly);
        o.addProperty("enabled", s.enabled);
        o.addProperty("style", s.style);
        // columns below Shop.MIN_COLUMNS mean an automatic column count
        o.addProperty("columns", s.columns);
        o.addProperty("rows", s.rows);
        o.add("hours", hours(s.hours));
        o.addProperty("displaySlots", s.displaySlots);
        // Integer division truncates to whole hours: 5,400,000 ms (90 min) gives 1, and 1,800,000
        // ms gives 0, which is raised to 1.
        o.addProperty("intervalHours", Math.max(1, s.intervalMs / 3_600_000L));
        // Only fixed-time rotation rules are written; other rules leave the key out.
        if (s.rotateAt.fixedTime()) o.add("rotateAt", rule(s.rotateAt));
        o.addProperty("noRepeat", s.noRepeat);
        o.addProperty("broadcast", s.broadcast);
        if (s.requires.any()) o.add("requires", requires(s.requires));
        o.addProperty("offerPercent", s.offerPercent);
        // 0 (open-ended) becomes an empty string; otherwise the end is shown as a local date-time
        // in Shops.zone(), cut to minutes, so the ISO text has no seconds part.
        o.addProperty("offerEnd", s.offerEndMs == 0 ? ""
                : java.time.LocalDateTime.ofInstant(
                        java.time.Instant.ofEpochMilli(s.offerEndMs), Shops.zone())
                .truncatedTo(java.time.temporal.ChronoUnit.MINUTES).toString());
        com.google.gson.JsonArray pages = new com.google.gson.JsonArray();
        // Each page becomes its own array, so page boundaries survive, empty pages included.
        for (List<ShopItem> page : s.pages) {
            com.google.gson.JsonArray cards = new com.google.gson.JsonArray();
            page.forEach(it -> cards.add(card(it)));
            pages.add(cards);
        }
        o.add("pages", pages);
        return o;
    }

    private static com.google.gson.JsonObject card(ShopItem it) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        net.minecraft.resources.ResourceLocation key =
                net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(it.stack.m_41720_());
        // An item missing from the Forge registry is written as minecraft:air.
        o.addProperty("item", key == null ? "minecraft:air" : key.toString());
        // Section headers carry only the item and section text and return early, with no price,
        // stock or rules.
        if (!it.section.isEmpty()) {
            o.addProperty("section", it.section);
            return o;
        }
        o.addProperty("count", it.stack.m_41613_());
        // NBT is written only when the stack has a non-empty tag, as that tag's text form.
        if (it.stack.m_41783_() != null && !it.stack.m_41783_().m_128456_()) {
            o.addProperty("nbt", it.stack.m_41783_().toString());
        }
        o.addProperty("buy", it.buy);
        o.addProperty("sell", it.sell);
        // A negative currency means "pieces"; otherwise the value indexes CoinTier.values(), so it
        // must be a valid ordinal.
        o.addProperty("currency", it.currency < 0 ? "pieces"
                : com.tortavik.bsp_core.coin.CoinTier.values()[it.currency]
                .name().toLowerCase(java.util.Locale.ROOT));
        o.addProperty("stockGlobal", it.stockGlobal);
        o.addProperty("stockPlayer", it.stockPlayer);
        o.add("stockRefill", rule(it.stockRefill));
        o.add("stockPlayerRefill", rule(it.stockPlayerRefill));
        o.addProperty("sellGlobal", it.sellGlobal);
        o.addProperty("sellPlayer", it.sellPlayer);
        o.add("sellRefill", rule(it.sellRefill));
        o.add("sellPlayerRefill", rule(it.sellPlayerRefill));
        o.addProperty("instant", it.instant);
        o.addProperty("hidden", it.hidden);
        o.addProperty("match", it.matchItem ? "item" : "exact");
        o.addProperty("weight", it.weight);
        com.google.gson.JsonArray lore = new com.google.gson.JsonArray();
        // The note lines are exported under the "lore" key.
        it.note.forEach(lore::add);
        o.add("lore", lore);
        if (it.requires.any()) o.add("requires", requires(it.requires));
        return o;
    }

    private static com.google.gson.JsonObject requires(Requirement r) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        // Permission, playtime and reason appear only when set; whenLocked is always written.
        if (!r.permission().isEmpty()) o.addProperty("permission", r.permission());
        if (r.playtimeHours() > 0) o.addProperty("playtimeHours", r.playtimeHours());
        o.addProperty("whenLocked", r.hide() ? "hide" : "show");
        if (!r.reason().isEmpty()) o.addProperty("reason", r.reason());
        return o;
    }

    /** A refill rule: {@code {after}} or {@code {every, at}} objects, other kinds as
     *  their bare text. */
    static com.google.gson.JsonElement rule(Refill r) {
        // AFTER becomes {"after": minutes}; DAILY becomes {"every": "day", "at": clock}; WEEKLY
        // puts the lowercased weekday (e.g. "monday") in every; any other kind is written as its
        // plain text.
        return switch (r.kind()) {
            default -> new com.google.gson.JsonPrimitive(r.text());
            case AFTER -> {
                com.google.gson.JsonObject o = new com.google.gson.JsonObject();
                o.addProperty("after", r.minutes());
                yield o;
            }
            case DAILY, WEEKLY -> {
                com.google.gson.JsonObject o = new com.google.gson.JsonObject();
                o.addProperty("every", r.kind() == Refill.Kind.DAILY
                        ? "day" : r.day().name().toLowerCase(java.util.Locale.ROOT));
                o.addProperty("at", r.clock());
                yield o;
            }
        };
    }

    /** Opening hours: the mode, plus open/close as HH:mm for real time or as raw
     *  numbers for game time. */
    @Nullable
    private static com.google.gson.JsonObject hours(OpenHours h) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("mode", switch (h.mode()) {
            case ALWAYS -> "always";
            case REAL -> "real";
            case GAME -> "game";
        });
        // REAL hours are minutes of the day shown as HH:mm: 570 gives 570/60 = 9 and 570%60 = 30,
        // so "09:30". GAME values are written as raw numbers, and ALWAYS writes the mode alone.
        if (h.mode() == OpenHours.Mode.REAL) {
            o.addProperty("open", String.format(java.util.Locale.ROOT, "%02d:%02d", h.openMin() / 60, h.openMin() % 60));
            o.addProperty("close", String.format(java.util.Locale.ROOT, "%02d:%02d", h.closeMin() / 60, h.closeMin() % 60));
        } else if (h.mode() == OpenHours.Mode.GAME) {
            o.addProperty("open", h.openMin());
            o.addProperty("close", h.closeMin());
        }
        return o;
    }
}
