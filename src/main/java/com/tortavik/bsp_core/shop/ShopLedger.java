/*
 * Holds every shop in insertion order, the per-card counts under "shopId:index" keys, and one Draw
 * per shop id, and is reached through get. Shop changes go through put and remove, which bump
 * version and call m_77762_; count and draw edits mostly call m_77762_ without bumping version.
 * m_7176_ writes the shops, counts and draws as three lists plus the CountsMoved flag, and load
 * rebuilds the same maps from those lists. Per-card counts and draws are created lazily by stock
 * and draw, so a missing entry means nothing has been counted or drawn yet.
 */
package com.tortavik.bsp_core.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data holding every shop, the stock counts of its cards and the
 * rotation draw of each shop.
 */
public class ShopLedger extends SavedData {

    /**
     * The name get passes when looking the ledger up, so it must stay fixed for existing worlds to
     * find their data.
     */
    private static final String DATA_NAME = "bsp_core_shops";

    /** One count and the time that goes with it. */
    public static final class Count {
        /** -1 = not counted yet. */
        public int left = -1;
        /**
         * Saved as RestockAt, SellAt or At, depending on which count it belongs to.
         */
        public long at;
        public Count() {}
        public Count(int left, long at) { this.left = left; this.at = at; }
        public Count copy() { return new Count(left, at); }
    }

    /** Counts for one card: the shop's buy and sell stock, and each player's. */
    public static final class Stock {
        /**
         * stock and sell are the shop-wide counts for buying and selling, while buyers and sellers
         * hold one Count per player UUID.
         */
        public final Count stock = new Count();
        public final Count sell = new Count();
        public final Map<UUID, Count> buyers = new HashMap<>();
        public final Map<UUID, Count> sellers = new HashMap<>();

        /**
         * Returns every count to the uncounted state: left -1, time 0, and no per-player entries.
         */
        public void reset() {
            stock.left = -1; stock.at = 0;
            sell.left = -1; sell.at = 0;
            buyers.clear();
            sellers.clear();
        }
    }

    public static final class Draw {
        public final List<Integer> shown = new ArrayList<>();
        public final List<Integer> used = new ArrayList<>();
        public long drawnAt;
        public long nextAt;

        /** When this turn was announced, or 0 = not yet. */
        public long announcedAt;

        /**
         * asking and askAfter are not written by m_7176_ and not taken over by copy or set, so
         * after a reload they start as false and 0.
         */
        public boolean asking;
        public long askAfter;
        public long forShop;
        /**
         * Leaves forShop, announcedAt and the asking marks untouched.
         */
        public void clear() {
            shown.clear(); used.clear();
            drawnAt = 0; nextAt = 0;
        }

        /**
         * Copies the drawn state and forShop, but the copy starts with announcedAt 0 and asking
         * false.
         */
        public Draw copy() {
            Draw c = new Draw();
            c.shown.addAll(shown);
            c.used.addAll(used);
            c.drawnAt = drawnAt;
            c.nextAt = nextAt;
            c.forShop = forShop;
            return c;
        }
        /** Take over the drawn state of {@code from}; the announce and asking
            marks stay as they are. */
        public void set(Draw from) {
            shown.clear(); shown.addAll(from.shown);
            used.clear(); used.addAll(from.used);
            drawnAt = from.drawnAt;
            nextAt = from.nextAt;
            forShop = from.forShop;
        }
    }

    private final Map<String, Shop> shops = new LinkedHashMap<>();
    /**
     * Keys end in ":" plus the card index, so shop "a" card 2 is "a:2".
     */
    private final Map<String, Stock> stock = new HashMap<>();   // "shopId:index"
    private final Map<String, Draw> draws = new HashMap<>();
    /** Whether the stock counts have been moved over; saved with the ledger. */
    public boolean countsMoved;
    /** Bumped on every shop change. */
    public long version;

    /**
     * Loads the stored data through load, or starts an empty ledger through the constructor when
     * none exists.
     */
    public static ShopLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                ShopLedger::load, ShopLedger::new, DATA_NAME);
    }

    @Nullable
    public Shop shop(String id) { return shops.get(id); }

    public Map<String, Shop> all() { return shops; }

    public void put(Shop shop) {
        shops.put(shop.id, shop);
        version++;
        m_77762_();
    }

    /**
     * The ":" in the prefix keeps removing shop "a" from touching "ab:0", while "a:0" and "a:5"
     * both go.
     */
    public void remove(String id) {
        shops.remove(id);
        version++;
        // The shop's counts and draw go with it.
        stock.keySet().removeIf(key -> key.startsWith(id + ":"));
        draws.remove(id);
        m_77762_();
    }

    /** Clears every player's counts in every shop; returns how many went. */
    public int forgetAllPlayers() {
        // Each per-player entry counts once, so a player who both bought and sold on two cards
        // adds 4. m_77762_ is called even when n ends at 0.
        int n = 0;
        for (Stock s : stock.values()) {
            n += s.buyers.size() + s.sellers.size();
            s.buyers.clear();
            s.sellers.clear();
        }
        m_77762_();
        return n;
    }

    /** Clears one player's counts in every shop; returns how many went. */
    public int forgetPlayer(UUID who) {
        int n = 0;
        for (Stock s : stock.values()) {
            // Each card adds 0, 1 or 2, depending on whether the player had a buy entry, a sell
            // entry, or both.
            n += (s.buyers.remove(who) != null ? 1 : 0) + (s.sellers.remove(who) != null ? 1 : 0);
        }
        if (n > 0)
            m_77762_();
        return n;
    }

    /** The counts for one card, created on first use. */
    public Stock stock(String shopId, int index) {
        // A new Stock starts uncounted. Creating it does not call m_77762_; callers that change it
        // must do that.
        return stock.computeIfAbsent(shopId + ":" + index, k -> new Stock());
    }

    public Map<String, Stock> counts() { return stock; }

    /** Forgets every card count of a shop. */
    public void clearCounts(String shopId) {
        // Iterates a copy of the keys because removing from the map while walking its live key set
        // would fail.
        for (String k : List.copyOf(stock.keySet()))
            if (k.startsWith(shopId + ":")) stock.remove(k);
        m_77762_();
    }

    /** Forgets a shop's draw, keeping when its turn was announced. */
    public void clearDraw(String shopId) {
        // If the old draw had been announced, draw recreates an empty Draw holding only that time.
        // Otherwise no entry is left for the shop.
        Draw old = draws.remove(shopId);
        if (old != null && old.announcedAt != 0)
            draw(shopId).announcedAt = old.announcedAt;
        m_77762_();
    }

    public Draw draw(String shopId) {
        // Like stock, creates an empty Draw on first use without calling m_77762_.
        return draws.computeIfAbsent(shopId, k -> new Draw());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag shopList = new ListTag();
        shops.values().forEach(shop -> shopList.add(shop.save()));
        tag.m_128365_("Shops", shopList);

        ListTag stockList = new ListTag();
        for (Map.Entry<String, Stock> entry : stock.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Key", entry.getKey());
            t.m_128405_("Left", entry.getValue().stock.left);
            t.m_128356_("RestockAt", entry.getValue().stock.at);
            t.m_128365_("Players", saveCounts(entry.getValue().buyers));
            t.m_128405_("SellLeft", entry.getValue().sell.left);
            t.m_128356_("SellAt", entry.getValue().sell.at);
            t.m_128365_("Sellers", saveCounts(entry.getValue().sellers));
            stockList.add(t);
        }
        tag.m_128365_("Stock", stockList);

        ListTag drawList = new ListTag();
        for (Map.Entry<String, Draw> entry : draws.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Shop", entry.getKey());
            // The index lists are stored as int arrays and read back element by element in load.
            t.m_128385_("Shown", entry.getValue().shown.stream().mapToInt(Integer::intValue).toArray());
            t.m_128356_("DrawnAt", entry.getValue().drawnAt);
            t.m_128385_("Used", entry.getValue().used.stream().mapToInt(Integer::intValue).toArray());
            t.m_128356_("AnnouncedAt", entry.getValue().announcedAt);
            t.m_128356_("NextAt", entry.getValue().nextAt);
            t.m_128356_("ForShop", entry.getValue().forShop);
            drawList.add(t);
        }
        tag.m_128365_("Draws", drawList);
        tag.m_128379_("CountsMoved", countsMoved);
        return tag;
    }

    public static ShopLedger load(CompoundTag tag) {
        ShopLedger ledger = new ShopLedger();
        // Entries are rebuilt straight into the maps, so loading bumps no version and calls no
        // m_77762_.
        ledger.countsMoved = tag.m_128471_("CountsMoved");
        for (Tag element : tag.m_128437_("Shops", 10)) {
            Shop shop = Shop.load((CompoundTag) element);
            ledger.shops.put(shop.id, shop);
        }
        for (Tag element : tag.m_128437_("Stock", 10)) {
            CompoundTag t = (CompoundTag) element;
            Stock s = new Stock();
            s.stock.left = t.m_128451_("Left");
            s.stock.at = t.m_128454_("RestockAt");
            loadCounts(t.m_128437_("Players", 10), s.buyers);
            // A missing SellLeft reads as -1, the same as a fresh uncounted Count.
            s.sell.left = t.m_128441_("SellLeft") ? t.m_128451_("SellLeft") : -1;
            s.sell.at = t.m_128454_("SellAt");
            loadCounts(t.m_128437_("Sellers", 10), s.sellers);
            ledger.stock.put(t.m_128461_("Key"), s);
        }
        for (Tag element : tag.m_128437_("Draws", 10)) {
            CompoundTag t = (CompoundTag) element;
            // Only the saved fields are restored. asking and askAfter keep their defaults.
            Draw d = new Draw();
            for (int x : t.m_128465_("Shown")) d.shown.add(x);
            d.drawnAt = t.m_128454_("DrawnAt");
            for (int x : t.m_128465_("Used")) d.used.add(x);
            d.announcedAt = t.m_128454_("AnnouncedAt");
            d.nextAt = t.m_128454_("NextAt");
            d.forShop = t.m_128454_("ForShop");
            ledger.draws.put(t.m_128461_("Shop"), d);
        }
        return ledger;
    }

    /**
     * Writes each player as a compound of Id, Left and At, matching what loadCounts reads.
     */
    private static ListTag saveCounts(Map<UUID, Count> map) {
        ListTag out = new ListTag();
        for (Map.Entry<UUID, Count> e : map.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.m_128362_("Id", e.getKey());
            p.m_128405_("Left", e.getValue().left);
            p.m_128356_("At", e.getValue().at);
            out.add(p);
        }
        return out;
    }

    /**
     * A UUID that appears twice in the list keeps only its last entry, since put replaces the
     * earlier one.
     */
    private static void loadCounts(ListTag list, Map<UUID, Count> into) {
        for (Tag e : list) {
            Count c = new Count();
            c.left = ((CompoundTag) e).m_128451_("Left");
            c.at = ((CompoundTag) e).m_128454_("At");
            into.put(((CompoundTag) e).m_128342_("Id"), c);
        }
    }
}
