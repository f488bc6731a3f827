package com.tortavik.bsp_core.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Search backend. Knows the folder tree and visibility rules, and flattens it into
 * a list of entries the widget can paint. Never touches the widget itself.
 */
public final class ShopSearch {

    private ShopSearch() {}

    /** One match. Carries the shop/index so picking it opens the slot detail. */
    public record Entry(String shop, String path, String section, int index,
            ItemStack stack, long buy, long sell, int currency, boolean locked) {}

    /** Per-shop cache of searchable(), dropped whenever the ledger or its version changes. */
    private static final Map<String, Boolean> SEARCHABLE = new HashMap<>();
    private static ShopLedger searchableOf;
    private static long searchableAt = -1;

    /** A tree needs more than this many unsectioned items before search is offered. */
    private static final int SEARCH_CAP = 21;

    public static boolean searchable(MinecraftServer server, Shop shop) {
        ShopLedger ledger = Shops.ledger(server);
        // A new ledger object or a bumped version drops every cached answer, since any shop's
        // items may have changed. Answers are cached per shop id.
        if (ledger != searchableOf || ledger.version != searchableAt) {
            SEARCHABLE.clear();
            searchableOf = ledger;
            searchableAt = ledger.version;
        }
        // Counts unsectioned items across every shop ShopExport.shops yields for this id. For
        // example, 22 such items turns search on and 21 does not.
        return SEARCHABLE.computeIfAbsent(shop.id, k -> {
            int n = 0;
            for (Shop s : ShopExport.shops(ledger, shop.id))
                n += (int) s.all().stream()
                        .filter(it -> it.section.isEmpty()).count();
            return n > SEARCH_CAP;
        });
    }

    /** Whether the slot a menu names may be opened from the GUI the player is in. */
    public static boolean findable(MinecraftServer server, Shop top, Shop target, int index, Player player) {
        // The target must be the top shop or have it among its parents, so a slot outside the open
        // tree can't be reached from this GUI.
        if (target != top && !Shops.parents(server, target).contains(top)) return false;
        Requirement.Lock shopLock = Shops.shopLock(server, target, player);
        if (shopLock != null && shopLock.hide()) return false;
        ShopItem it = target.item(index);
        // These are the same filters tree() applies, so a menu link resolves only to a slot search
        // could list.
        if (it == null || !it.section.isEmpty() || it.stack.m_41619_()
                || !Shops.visible(server, target, Shops.now()).contains(index)) return false;
        Requirement.Lock lock = Shops.cardLock(server, shopLock, target, index, player);
        return lock == null || !lock.hide();
    }
    /**
     * Everything findable under `top`, hidden and locked rules applied.
     */
    public static List<Entry> tree(MinecraftServer server, Shop top, Player player) {
        List<Entry> out = new ArrayList<>();
        long now = Shops.now();
        for (Shop s : ShopExport.shops(Shops.ledger(server), top.id)) {
            Requirement.Lock shopLock = Shops.shopLock(server, s, player);
            if (shopLock != null && shopLock.hide()) continue;
            String path = path(server, s, top);
            for (int i : Shops.visible(server, s, now)) {
                ShopItem it = s.item(i);
                if (it == null || !it.section.isEmpty() || it.stack.m_41619_()) continue;
                Requirement.Lock lock = Shops.cardLock(server, shopLock, s, i, player);
                if (lock != null && lock.hide()) continue;
                // A buy or sell of -1 marks a side that can't trade, including selling in a
                // buy-only shop. A lock that doesn't hide still lists the entry, flagged as
                // locked.
                out.add(new Entry(s.id, path, s.name, i, it.stack.m_41777_(),
                        it.buyable() ? Shops.price(s, it, true, now) : -1L,
                        it.sellable() && !s.buyOnly ? it.sell : -1L, it.currency, lock != null));
            }
        }
        return out;
    }
    /**
     * Breadcrumb from the top shop down to the shop the slot lives in. Just the
     * shop's own name when it is the top shop.
     */
    private static String path(MinecraftServer server, Shop s, Shop top) {
        StringBuilder b = new StringBuilder(s.name);
        if (s == top) return b.toString();
        // Each parent is prepended, so the loop stops at top and leaves out any shops above it.
        for (Shop p : Shops.parents(server, s)) {
            b.insert(0, p.name + " > ");
            if (p == top) break; //the breadcrumb starts at the top shop
        }
        return Shops.fit(b.toString(), 160);
    }

    /**
     * The page that holds the slot a menu deep-links to.
     */
    public static int pageOf(MinecraftServer server, Shop shop, Player player, int index) {
        List<Integer> shown = new ArrayList<>(Shops.visible(server, shop, Shops.now()));
        Requirement.Lock shopLock = Shops.shopLock(server, shop, player);
        // Cards hidden from this player are removed before counting, so the page matches what they
        // see.
        shown.removeIf(i -> {
            Requirement.Lock l = Shops.cardLock(server, shopLock, shop, i, player);
            return l != null && l.hide();
        });
        List<ShopItem> items = new ArrayList<>();
        shown.forEach(i -> items.add(shop.item(i)));
        int perPage = shop.effectiveColumns(items) * shop.rows();
        // A slot not among the shown cards lands on page 0. For example, position 25 with 4
        // columns by 3 rows (12 per page) is on page 2.
        int at = shown.indexOf(index);
        return at < 0 ? 0 : at / perPage;
    }

}
