package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * Builds shop trade reports from the bank's bought and sold transactions, broken
 * down by shop and by item, and writes the item breakdown as a CSV.
 *
 * <p>Money is counted both in pieces and in coins per tier.</p>
 */
public final class ShopReport {

    private ShopReport() {}

    /**
     * One shop row: the transaction plus its player and that player's account name.
     */
    public record Row(UUID player, String name, BankTransaction tx) {}

    /**
     * One line of the breakdown: a shop, a single item inside one, or the total.
     */
    public static final class Line {
        /** The shop id the line belongs to, empty for the total and for rows without one. */
        public final String shop;
        /** The shop's current name, or the name the rows kept. */
        public final String shopName;
        /** The item text, empty on a shop line. */
        public final String item;
        /** Pieces paid out to players for items they sold. */
        public long out;
        /** Pieces players paid for items they bought. */
        public long in;
        /** Items players sold, read off the detail text. */
        public long itemsSold;
        /** Items players bought, read off the detail text. */
        public long itemsBought;
        /** Coins paid out to players, by tier. */
        public final long[] coinsOut = new long[5];
        /** Coins players paid, by tier. */
        public final long[] coinsIn = new long[5];

        Line(String shop, String shopName, String item) {
            this.shop = shop;
            this.shopName = shopName;
            this.item = item;
        }

        /** Pieces paid out minus pieces taken in. */
        public long net() {
            return out - in;
        }
    }

    /**
     * A finished report.
     *
     * @param days          the number of days covered
     * @param capped        whether the rows were capped
     * @param shops         per-shop totals, busiest first
     * @param items         per-item totals, busiest first
     * @param sellers       the top ten sellers by pieces received
     * @param total         the all-shops line
     * @param rows          shop rows that matched
     * @param file          the CSV file name, or empty when none was written
     */
    public record Report(int days, boolean capped, List<Line> shops, List<Line> items,
            List<Map.Entry<String, Long>> sellers, Line total, int rows, String file) {}

    /**
     * The source label: "network" when connected, "unreachable" when the network is
     * wanted but not connected, and "local" otherwise.
     */
    public static String source(boolean connected, boolean wanted)
    {
        // Connected wins over wanted.
        return connected ? "network" : wanted ? "unreachable" : "local";
    }

    // ---- the scan ----

    /**
     * Reads the shop rows since {@code since} and hands them to {@code then}.
     *
     * <p>The local branch scans every bank account's log. When the network is wanted
     * but unreachable, {@code then} gets {@code null} instead of a local reading.</p>
     */
    public static void rows(MinecraftServer server, long since, Consumer<List<Row>> then)
    {
        // The case labels must match the strings source returns; anything else falls through to
        // the local scan.
        switch (source(NetworkStorage.enabled(), NetworkStorage.countsWanted()))
        {
            case "network" -> NetworkStorage.shopTrades(since, then);

            // Null, unlike an empty list, tells the caller the network could not be read.
            case "unreachable" -> then.accept(null);

            default ->
            {
                List<Row> out = new ArrayList<>();
                BankLedger ledger = BankLedger.get(server);

                for (Map.Entry<UUID, BankAccount> e : ledger.all().entrySet())
                {
                    for (BankTransaction tx : ledger.log(e.getKey()))
                    {
                        // Rows at exactly since are included.
                        if (tx.ms() < since)
                        {
                            continue;
                        }

                        // Only purchases and sales are shop rows; other transaction types are
                        // skipped.
                        if (tx.type() == BankTransaction.Type.BOUGHT || tx.type() == BankTransaction.Type.SOLD)
                        {
                            out.add(new Row(e.getKey(), e.getValue().name, tx));
                        }
                    }
                }

                then.accept(out);
            }
        }
    }

    // ---- the breakdown ----

    /** {@link #build(MinecraftServer, List, int, boolean, List, Shop, boolean)} for one shop or all of them. */
    public static Report build(MinecraftServer server, List<Row> rows, int days, boolean capped,
            @Nullable Shop shop)
    {
        // A single shop sets both the filter and the CSV name. Null reports every shop with no id
        // in the file name. The CSV is always written.
        return build(server, rows, days, capped, shop == null ? null : List.of(shop), shop, true);
    }

    /**
     * Builds the report's numbers, and optionally writes its CSV.
     *
     * @param days      the number of days covered, also used in the CSV name
     * @param only      the shops to report on, or null for all; rows of other shops are skipped
     * @param fileShop  a shop whose id is added to the CSV name, or null
     * @param csv       false skips writing the file
     */
    public static Report build(MinecraftServer server, List<Row> rows, int days, boolean capped,
            @Nullable List<Shop> only, @Nullable Shop fileShop, boolean csv)
    {
        // Names are kept so that rows with an empty shop id can still match a chosen shop by the
        // name they kept.
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();

        if (only != null)
        {
            only.forEach(s -> {
                ids.add(s.id);
                names.add(s.name);
            });
        }

        Map<String, Line> byShop = new LinkedHashMap<>();
        Map<String, Line> byItem = new LinkedHashMap<>();
        Map<String, Long> sold = new HashMap<>();
        Line total = new Line("", "all shops", "");
        int counted = 0;

        for (Row r : rows)
        {
            BankTransaction tx = r.tx();

            // A row passes if its shop id is chosen, or if it has no id and its kept name matches
            // a chosen shop.
            if (only != null && !ids.contains(tx.shopId()) && !(tx.shopId().isEmpty() && names.contains(tx.with())))
            {
                continue;
            }

            // Only rows that pass the filter count; this becomes Report.rows.
            counted++;

            // Rows without a shop id group by the shop name they kept.
            String shopKey = tx.shopId().isEmpty() ? "name:" + tx.with() : tx.shopId();
            // The current shop name is preferred. A deleted shop falls back to the kept name, and
            // rows without an id are marked "(older rows)".
            Shop now = tx.shopId().isEmpty() ? null : Shops.ledger(server).shop(tx.shopId());
            String shopName = now != null ? now.name
                    : tx.shopId().isEmpty() ? tx.with() + " (older rows)" : tx.with();
            // Rows without an item id fall back to the item text from the detail.
            String item = tx.itemId().isEmpty() ? itemText(tx.detail()) : tx.itemId();

            Line s = byShop.computeIfAbsent(shopKey, k -> new Line(tx.shopId(), shopName, ""));
            // The item key includes the shop key, so the same item in two shops stays on two
            // lines, e.g. "farm|diamond".
            Line i = byItem.computeIfAbsent(shopKey + "|" + item, k -> new Line(tx.shopId(), shopName, item));

            // Every row counts three times: in its shop line, its item line and the total.
            for (Line l : List.of(s, i, total))
            {
                add(l, tx);
            }

            // The seller ranking counts only sales that paid something. A player without an
            // account name shows as the first 8 characters of their UUID.
            if (tx.type() == BankTransaction.Type.SOLD && tx.pieces() > 0)
            {
                sold.merge(r.name().isEmpty() ? r.player().toString().substring(0, 8) : r.name(),
                        tx.pieces(), Long::sum);
            }
        }

        List<Line> shops = new ArrayList<>(byShop.values());
        List<Line> items = new ArrayList<>(byItem.values());
        // Busiest first by pieces moved in both directions. List.sort is stable, so ties keep
        // first-seen order from the LinkedHashMap.
        shops.sort(Comparator.comparingLong((Line l) -> l.out + l.in).reversed());
        items.sort(Comparator.comparingLong((Line l) -> l.out + l.in).reversed());

        List<Map.Entry<String, Long>> sellers = new ArrayList<>(sold.entrySet());
        sellers.sort(Map.Entry.<String, Long>comparingByValue().reversed());

        String file = csv ? csv(days, fileShop, items, total) : "";

        // Top ten sellers at most; fewer when fewer players sold.
        return new Report(days, capped, shops, items, sellers.subList(0, Math.min(10, sellers.size())), total,
                counted, file);
    }

    /**
     * Adds one row to a line: pieces and coins from the transaction, the item count
     * from the front of the detail text.
     */
    private static void add(Line l, BankTransaction tx)
    {
        // The item count comes from the front of the detail for both sales and purchases.
        long items = leadingCount(tx.detail());

        if (tx.type() == BankTransaction.Type.SOLD)
        {
            // Negative amounts on a sale are ignored rather than subtracted.
            l.out += Math.max(0, tx.pieces());
            l.itemsSold += items;

            // Tiers outside 0..4 would index past the five-slot arrays, so those coins are
            // dropped.
            if (tx.coinTier() >= 0 && tx.coinTier() < 5)
            {
                l.coinsOut[tx.coinTier()] += Math.max(0, tx.coinCount());
            }
        }
        else
        {
            // Purchases are logged with negative amounts.
            l.in += Math.max(0, -tx.pieces());
            l.itemsBought += items;

            if (tx.coinTier() >= 0 && tx.coinTier() < 5)
            {
                l.coinsIn[tx.coinTier()] += Math.max(0, -tx.coinCount());
            }
        }
    }

    /**
     * Reads the count off the detail's front ("312 leather, 0 coins" gives 312), or
     * zero when there is none or it does not fit a long.
     */
    public static long leadingCount(String detail)
    {
        int end = 0;

        // "abc" stops at once and gives 0.
        while (end < detail.length() && Character.isDigit(detail.charAt(end)))
        {
            end++;
        }

        try
        {
            // A digit run over 19 digits throws and gives 0.
            return end == 0 ? 0 : Long.parseLong(detail.substring(0, end));
        }
        catch (NumberFormatException e)
        {
            // A digit run too long for a long.
            return 0;
        }
    }

    /**
     * Strips the leading count and the trailing coins from a detail line,
     * leaving the item text: "64 diamond, 0 coins" reads as "diamond".
     */
    public static String itemText(String detail)
    {
        String s = detail.replaceFirst("^\\d+\\s*", "");
        int comma = s.lastIndexOf(", ");
        // The coins are removed only when the text ends in " coins" and something comes before the
        // last ", ". "12 stone" stays "stone".
        return comma > 0 && s.endsWith(" coins") ? s.substring(0, comma) : s;
    }

    // ---- the CSV ----

    /**
     * Writes the item breakdown plus the total line as a UTF-8 CSV into the import
     * folder. Returns the file name, or empty when the write failed.
     */
    private static String csv(int days, @Nullable Shop shop, List<Line> items, Line total)
    {
        // For example, "report-7d-" plus the local date in the shops' zone, plus "-farm" when the
        // shop's id is farm.
        String name = "report-" + days + "d-" + LocalDate.now(Shops.zone())
                + (shop == null ? "" : "-" + shop.id) + ".csv";
        List<String> lines = new ArrayList<>();
        lines.add("shop,shop_name,item,items_bought,items_sold,pieces_in,pieces_out,net_out,coins_in,coins_out");

        for (Line l : items)
        {
            lines.add(String.join(",",
                    quote(l.shop), quote(l.shopName), quote(l.item),
                    "" + l.itemsBought, "" + l.itemsSold, "" + l.in, "" + l.out, "" + l.net(),
                    quote(coins(l.coinsIn)), quote(coins(l.coinsOut))));
        }

        // The total row always comes last, with empty shop and item fields.
        lines.add(String.join(",", quote(""), quote("all shops"), quote(""),
                "" + total.itemsBought, "" + total.itemsSold, "" + total.in, "" + total.out, "" + total.net(),
                quote(coins(total.coinsIn)), quote(coins(total.coinsOut))));

        Path path = ShopImport.folder().resolve(name);

        try
        {
            Files.createDirectories(path.getParent());
            // A second report with the same name on the same day overwrites the first.
            Files.write(path, lines, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            BSPCore.LOGGER.warn("BSP-Core shops: could not write the report {}: {}", path, e.toString());
            return "";
        }

        return name;
    }

    /** The tier counts as "5 bronze 2 silver", empty tiers left out. */
    public static String coins(long[] c)
    {
        StringBuilder b = new StringBuilder();
        CoinTier[] tiers = CoinTier.values();

        // Bounded by both the count array and the tier list, so neither can be overrun.
        for (int t = 0; t < c.length && t < tiers.length; t++)
        {
            if (c[t] > 0)
            {
                // A space goes only between entries, so there is never a leading one.
                b.append(b.length() > 0 ? " " : "").append(c[t]).append(' ').append(tiers[t].key);
            }
        }

        return b.toString();
    }

    /** CSV-quotes one field. */
    private static String quote(String s)
    {
        // Inner quotes are doubled: a"b becomes "a""b".
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    // ---- shared helpers ----

    /** Clamps a requested number of days to between one and the bank log length. */
    public static int days(int asked)
    {
        // With the log at 90 days, 0 → 1 and 365 → 90.
        return Math.max(1, Math.min(asked, BSPConfig.getOr(BSPConfig.BANK_LOG_DAYS, 90)));
    }

    /** A formatted money figure. */
    public static String n(long v)
    {
        return Bank.format(v);
    }
}
