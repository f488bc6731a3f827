package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.api.event.ShopEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankResult;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.CoinWallet;
import com.tortavik.bsp_core.compat.InventorySyncPlaceholders;
import com.tortavik.bsp_core.credit.CreditPlace;
import com.tortavik.bsp_core.credit.CreditSpend;
import com.tortavik.bsp_core.credit.StoreCredit;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The rules shared by shop screens, commands and admin editors: editing, stock limits,
 * rotations, buying and selling.
 */
public final class Shops {

    private Shops() {}

    /**
     * Result of a buy or sell request.
     *
     * @param lots   lots traded.
     * @param amount total price of those lots.
     * @param pieces the player's bank balance afterwards; negative means unknown.
     */
    public record Outcome(boolean ok, String key, int lots, long amount, long pieces) {
        static Outcome fail(String key) {
            return new Outcome(false, key, 0, 0, -1);
        }
    }

    // -------------------------------------------------------------------------
    // Editing
    // -------------------------------------------------------------------------

    public static ShopLedger ledger(MinecraftServer server) {
        return ShopLedger.get(server);
    }

    /**
     * Create a blank, stopped shop.
     *
     * <p>The id must be simple and not yet used; the name is cleaned and cut to 64
     * characters. The optional setup function runs before the shop is saved.
     */
    @Nullable
    public static Shop create(MinecraftServer server, String id, String name, Shop.Kind kind) {
        return create(server, id, name, kind, s -> {});
    }

    @Nullable
    public static Shop create(MinecraftServer server, String id, String name, Shop.Kind kind,
                              Consumer<Shop> before) {
        id = id.toLowerCase(Locale.ROOT);
        // The id is lowercased before checking. It must be 1 to 32 of a-z, 0-9 and underscore, and
        // "all" is reserved. An id already taken returns null.
        if (!id.matches("[a-z0-9_]{1,32}") || "all".equals(id) || ledger(server).shop(id) != null) return null;
        Shop s = new Shop(id);
        String n = ShopRules.clean(name);
        // A blank name falls back to the id with underscores as spaces, so "my_shop" is named "my
        // shop".
        s.name = n.isEmpty() ? id.replace('_', ' ') : (n.length() > 64 ? n.substring(0, 64) : n);
        s.kind = kind;
        s.enabled = false;               // new shops start stopped
        // Changes made here go into the first save.
        before.accept(s);
        save(server, s);
        return s;
    }

    /** The shop that controls a group, walking all steps up to the nested limit. */
    public static Shop top(MinecraftServer server, Shop shop) {
        List<Shop> up = parents(server, shop);
        // When the walk stops early at a cycle or a missing shop, the last shop reached is taken
        // as the top.
        return up.isEmpty() ? shop : up.get(up.size() - 1);
    }

    /** Open or stop a whole group; nested shops cannot change this alone. */
    public static String setEnabled(MinecraftServer server, Shop shop, boolean on) {
        // Only a shop with no parent set may open or stop its group; this also refuses a shop
        // whose parent is missing.
        if (top(server, shop) != shop || !shop.parent.isEmpty())
            return "not_top";
        shop.enabled = on;
        save(server, shop);
        return "saved";
    }

    /** True when the group this shop belongs to is stopped, or its top cannot be found. */
    public static boolean off(MinecraftServer server, Shop shop) {
        Shop top = top(server, shop);
        // A top that still has a parent means the walk stopped early, so the group counts as
        // stopped.
        return !top.enabled || !top.parent.isEmpty();
    }

    /** A shop's id followed by the ids of every shop nested under it. */
    public static List<String> tree(MinecraftServer server, String id) {
        List<String> out = new ArrayList<>();
        if (ledger(server).shop(id) == null) return out;
        out.add(id);
        // The 4096 cap bounds the walk even for a very large or tangled set of shops.
        for (int at = 0; at < out.size() && out.size() <= 4096; at++) {
            String parent = out.get(at);
            for (Shop s : ledger(server).all().values())
                if (s.parent.equals(parent) && !out.contains(s.id)) out.add(s.id);
        }
        return out;
    }

    /**
     * Copy a whole group, keeping its layout and leaving the copy stopped.
     *
     * <p>Returns the map from old ids to new ones.
     */
    public static LinkedHashMap<String, String> copy(MinecraftServer server, Shop top,
                                                    String newId, String name) {
        List<String> ids = tree(server, top.id);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put(top.id, newId);
        int n = 1;
        for (String old : ids.subList(1, ids.size())) {
            String made;
            // One counter runs across all children, so the new ids are "_1", "_2" and onward. An
            // id that exists, or was already given out in this copy, is skipped. A 32-character
            // new id is cut to 30 before "_1".
            do {
                String tail = "_" + (n++);
                made = (newId.length() > 32 - tail.length()
                        ? newId.substring(0, 32 - tail.length()) : newId) + tail;
            } while (ledger(server).shop(made) != null || map.containsValue(made));
            map.put(old, made);
        }
        long now = now();
        for (Map.Entry<String, String> e : map.entrySet()) {
            Shop from = ledger(server).shop(e.getKey());
            CompoundTag t = from.save();
            t.m_128359_("Id", e.getValue());
            Shop c = Shop.load(t);
            // Only the top is renamed and stopped. Nested copies keep their own flags, but off()
            // reads the top, so the whole copy stays closed.
            if (from == top) { c.name = name; c.enabled = false; }
            else c.parent = map.getOrDefault(from.parent, from.parent);
            // Inside links must point at the same shops inside the copy, not the original.
            for (ShopItem it : c.all())
                if (!it.section.isEmpty() && map.containsKey(it.section))
                    it.section = map.get(it.section);
            // A fixed-time copy starts its rotation now, so boundaries before the copy are not
            // due.
            c.rotateSince = c.rotateAt.fixedTime() ? now : 0L;
            // Zeroed so the save stamps the copy with the current time instead of one past the
            // original.
            c.edited = 0L;
            save(server, c);
        }
        return map;
    }

    /** Levels a shop still has below it; shops already in a cycle stay bounded too. */
    public static int height(MinecraftServer server, Shop shop) {
        int most = 0;
        for (String id : tree(server, shop.id)) {
            Shop s = ledger(server).shop(id);
            if (s == null || s == shop) continue;
            int d = 0;
            // Counts the steps up from each descendant to this shop. Because parents is bounded,
            // so is the result.
            for (Shop p : parents(server, s)) { d++; if (p == shop) break; }
            most = Math.max(most, d);
        }
        return most;
    }

    /** Move one section into, or out of, a group without deleting its children. */
    public static String setParent(MinecraftServer server, Shop shop, String parent) {
        parent = parent.trim().toLowerCase(Locale.ROOT);
        if (parent.equals(shop.parent))
            return "saved";
        Shop to = parent.isEmpty() ? null : ledger(server).shop(parent);
        if (!parent.isEmpty() && to == null)
            return "no_parent";
        // Refused if the move makes a cycle or goes too deep. The depth is the new parent's
        // ancestors, plus one, plus the levels under the shop: 3 + 1 + 2 = 6 passes the limit of
        // 16.
        if (loops(shop.id, parent, id -> {
                    Shop s = ledger(server).shop(id);
                    return s == null ? null : s.parent;
                })
                || to != null && parents(server, to).size() + 1 + height(server, shop) > MAX_DEPTH) {
            return "parent_loop";
        }
        ShopItem card = null;
        // The card that opened this shop in the old parent is kept and reused in the new one, so
        // its settings carry over.
        Shop from = shop.parent.isEmpty() ? null : ledger(server).shop(shop.parent);
        if (from != null) {
            for (ShopItem it : from.all())
                if (it.section.equals(shop.id)) { card = it; break; }
            if (dropSectionCards(server, from, List.of(shop.id)))
                save(server, from);
        }
        // A shop moved to the top level starts stopped, as new shops do.
        if (parent.isEmpty()) shop.enabled = false;
        shop.parent = parent;
        // A card is added only when the new parent has none for this shop.
        if (to != null && to.all().stream().noneMatch(it -> it.section.equals(shop.id))) {
            if (card == null) {
                card = new ShopItem();
                card.stack = new ItemStack(Items.f_42009_);
                card.section = shop.id;
            }
            to.add(card);
            save(server, to);
        }
        return "saved";
    }

    /** Remove cards that only open the listed child shops. */
    public static boolean dropSectionCards(MinecraftServer server, Shop shop,
                                           Collection<String> sections) {
        boolean dropped = false;
        // Walks backward so that removing a card does not shift the indexes still to be visited.
        for (int i = shop.all().size() - 1; i >= 0; i--) {
            ShopItem it = shop.item(i);
            if (it == null || it.section.isEmpty() || !sections.contains(it.section)) continue;
            // Taken before the removal so cardsMoved can map each old index to its new one.
            List<ShopItem> before = shop.all();
            shop.remove(i);
            // Counts are kept by card index and every later card moves down one place. Counts from
            // the removed index to the old end are reset so no card inherits a neighbour's. With
            // five cards and index 1 removed, cards 1 to 5 are reset.
            resetCounts(server, shop, i, before.size());
            cardsMoved(server, shop, before);
            dropped = true;
        }
        return dropped;
    }

    /** Keep fixed-size editor lines readable by cutting the front off long text. */
    public static String fit(String text, int max) {
        return text.length() <= max ? text : "…" + text.substring(text.length() - (max - 1));
    }

    /** Save everywhere and tell other running servers. */
    public static void save(MinecraftServer server, Shop shop) {
        // The stamp and the local mark come before the ledger and shared writes, so
        // changedHereSince is already true once either copy has the new version.
        touch(shop);
        changedHere(shop.id);
        ledger(server).put(shop);
        NetworkStorage.shopWrite(shop.id, shop.name, shop.save().toString());
        changed(server, shop.id, false, false);
    }

    // -----------------------------------------------------------------------
    // Versions
    // -----------------------------------------------------------------------

    /** Marks for saves made here, so the reload can tell them from another server's. */
    private static final AtomicLong LOCAL_MARK = new AtomicLong();
    private static final Map<String, Long> CHANGED_HERE = new ConcurrentHashMap<>();

    /** The newest local save mark. */
    public static long localChangeMark() {
        return LOCAL_MARK.get();
    }

    /** True if the shop was saved here after that mark. */
    public static boolean changedHereSince(String id, long mark) {
        Long at = CHANGED_HERE.get(id);
        return at != null && at > mark;
    }

    private static void changedHere(String id) {
        CHANGED_HERE.put(id, LOCAL_MARK.incrementAndGet());
    }

    /** Stamp the save's time, moving it only forward of the version it replaced. */
    static long touch(Shop shop) {
        // The stamp always rises. With edited 1000 and a clock reading 900, the new stamp is 1001.
        shop.edited = Math.max(now(), shop.edited + 1);
        return shop.edited;
    }

    /** Delete a shop and every shop under it, and drop its card from its parent. */
    public static List<String> delete(MinecraftServer server, String id) {
        // Read before the removal, because the parent must still be found afterwards.
        Shop shop = ledger(server).shop(id);
        List<String> ids = tree(server, id);
        // tree lists parents before children, so walking it backward removes the deepest shops
        // first.
        for (int i = ids.size() - 1; i >= 0; i--) {
            String gone = ids.get(i);
            changedHere(gone);
            ledger(server).remove(gone);
            NetworkStorage.shopDelete(gone);
            changed(server, gone, true, false);
        }
        Shop parent = shop == null || shop.parent.isEmpty()
                ? null : ledger(server).shop(shop.parent);
        if (parent != null && dropSectionCards(server, parent, ids)) save(server, parent);
        return ids;
    }

    /** A shop changed: close menus of stopped shops and post the change event. */
    public static void changed(MinecraftServer server, String id, boolean deleted, boolean heard) {
        ShopOpener.closeOff(server);
        MinecraftForge.EVENT_BUS.post(new ShopEvent.Changed(server, id, deleted, heard));
    }

    // -------------------------------------------------------------------------
    // Pricing
    // -------------------------------------------------------------------------

    /** What a lot costs right now; an active offer discounts buying only. */
    public static long price(Shop shop, ShopItem item, boolean buy, long now) {
        long p = buy ? item.buy : item.sell;
        // Integer division rounds down. A price of 199 with 25% off costs 199 * 75 / 100 = 149.
        if (buy && shop.offerActive(now)) p = p * (100 - shop.offerPercent) / 100;
        return p;
    }

    // -------------------------------------------------------------------------
    // Stock
    // -------------------------------------------------------------------------

    /** The clock every decision is measured against; it returns epoch milliseconds. */
    private static LongSupplier clock = System::currentTimeMillis;

    /** The deepest a shop may be nested. */
    public static final int MAX_DEPTH = 16;

    public static long now() {
        return clock.getAsLong();
    }

    /** Give the shop its own time for a test, or {@code null} to use the real one. */
    public static void useClock(@Nullable LongSupplier c) {
        clock = c == null ? System::currentTimeMillis : c;
    }

    /**
     * The zone fixed limits and rotations are reckoned in: {@code shop.timeZone} when it
     * names a valid zone, otherwise the server's own.
     */
    public static ZoneId zone() {
        String z = BSPConfig.SHOP_TIME_ZONE.get().trim();
        if (!z.isEmpty()) {
            try { return ZoneId.of(z); }
            catch (Exception e) {
                if (!badZoneTold) {
                    badZoneTold = true;
                    BSPCore.LOGGER.warn("shop.timeZone \"{}\" is not a time zone; using the server's own ({})",
                            z, ZoneId.systemDefault());
                }
            }
        }
        return ZoneId.systemDefault();
    }

    private static boolean badZoneTold;

    /** This shop's buying stock for this player, {@code -1} when nothing is limited. */
    public static int stockLeft(MinecraftServer server, Shop shop, int index, UUID player, long now) {
        ShopItem item = shop.item(index);
        if (item == null) return 0;
        ShopLedger.Stock st = ledger(server).stock(shop.id, index);
        return room(server, shop, st.stock, st.buyers, player,
                item.stockGlobal, item.stockPlayer, item.stockRefill, item.stockPlayerRule(), now);
    }

    /** How much of this shop's selling room is left for this player. */
    public static int sellLeft(MinecraftServer server, Shop shop, int index, UUID player, long now) {
        ShopItem item = shop.item(index);
        if (item == null) return 0;
        ShopLedger.Stock st = ledger(server).stock(shop.id, index);
        return room(server, shop, st.sell, st.sellers, player,
                item.sellGlobal, item.sellPlayer, item.sellRefill, item.sellPlayerRule(), now);
    }

    /**
     * The shop-wide limit alone, without any player's own quota; {@code -1} for a
     * missing card or an unlimited side.
     */
    public static int everyoneLeft(MinecraftServer server, Shop shop, int index,
                                   boolean selling, long now) {
        ShopItem item = shop.item(index);
        if (item == null) return -1;
        ShopLedger.Stock st = ledger(server).stock(shop.id, index);
        // A player limit of -1 means the player id is never looked up and no player row is made.
        // NEVER fills the unused player rule.
        return selling
                ? room(server, shop, st.sell, st.sellers, Util.f_137441_,
                item.sellGlobal, -1, item.sellRefill, Refill.NEVER, now)
                : room(server, shop, st.stock, st.buyers, Util.f_137441_,
                item.stockGlobal, -1, item.stockRefill, Refill.NEVER, now);
    }

    /**
     * One side of one trade card: what is left of both limits for this player.
     *
     * <p>-1 means unlimited. Whichever limit is tighter answers.
     */
    private static int room(MinecraftServer server, Shop shop,
                            ShopLedger.Count all, Map<UUID, ShopLedger.Count> players,
                            UUID player, int maxAll, int maxPlayer,
                            Refill allRule, Refill playerRule, long now) {
        // Runs first so that a rotation draw due now is made before the counts are compared
        // against its time.
        long drawn = drawStamp(server, shop, allRule, playerRule, now);
        boolean changed = false;
        int left = -1;
        if (maxAll >= 0) {
            changed = refill(all, maxAll, allRule, now, drawn);
            // -1 stays for an unlimited shop-wide side; otherwise the shop-wide room is the
            // starting answer.
            left = all.left;
        }
        if (maxPlayer >= 0) {
            ShopLedger.Count mine = players.get(player);
            if (mine != null) {
                changed |= refill(mine, maxPlayer, playerRule, now, drawn);
                // A full player room holds nothing worth keeping, so forget it.
                if (mine.left >= maxPlayer) { players.remove(player); mine = null; changed = true; }
            }
            // A player with no row has the whole per-player limit.
            int m = mine == null ? maxPlayer : mine.left;
            left = left < 0 ? m : Math.min(left, m);
        }
        if (changed) ledger(server).m_77762_();
        return left;
    }

    private static long drawStamp(MinecraftServer server, Shop shop, Refill a, Refill b,
                                  long now) {
        // Zero means no rotation stamp applies: the shop does not rotate, or neither limit resets
        // on rotation.
        if (shop.kind != Shop.Kind.ROTATING
                || a.kind() != Refill.Kind.ROTATION && b.kind() != Refill.Kind.ROTATION)
            return 0;
        visible(server, shop, now);          // finish a due draw before reading counts
        return ledger(server).draw(shop.id).drawnAt;
    }

    /** Apply any due reset; returns whether the count changed. */
    private static boolean refill(ShopLedger.Count c, int max, Refill rule, long now,
                                  long drawn) {
        // For daily and weekly limits the stamp is the start of the current period. For rotation
        // limits it is the draw time, so each new period or draw counts as one refill.
        long stamp = switch (rule.kind()) {
            case DAILY, WEEKLY -> rule.periodStart(now, zone());
            case ROTATION -> drawn;
            default -> 0L;
        };
        // A negative count was never set, so it starts full.
        boolean due = c.left < 0
                || rule.kind() == Refill.Kind.AFTER && c.left == 0 && c.at > 0 && now >= c.at
                || rule.fixedTime() && c.at < stamp
                || rule.kind() == Refill.Kind.ROTATION && c.at < stamp;
        if (due) { c.left = max; c.at = stamp; return true; }
        // An emptied time-after room with no timer yet starts its timer now.
        if (rule.kind() == Refill.Kind.AFTER && c.left == 0 && c.at == 0) {
            // For example, 30 minutes gives a timer 1,800,000 ms from now.
            c.at = now + rule.minutes() * 60_000L;
            return true;
        }
        // Trims a room that holds more than a lowered limit now allows.
        if (c.left > max) { c.left = max; return true; }
        return false;
    }

    /**
     * Take up to {@code want} from a card's two rooms, under the same rules as
     * {@link #room}, and return what was taken.
     */
    static int take(ShopLedger.Count all, ShopLedger.Count mine, int maxAll, int maxPlayer,
                    Refill allRule, Refill playerRule, int want, long now, long drawn) {
        if (maxAll >= 0) refill(all, maxAll, allRule, now, drawn);
        if (maxPlayer >= 0) refill(mine, maxPlayer, playerRule, now, drawn);
        // The tighter room decides. With 5 left shop-wide, 3 left for the player and 10 wanted, 3
        // lots are taken from both rooms.
        int room = maxAll >= 0 ? all.left : -1;
        if (maxPlayer >= 0) room = room < 0 ? mine.left : Math.min(room, mine.left);
        int n = room < 0 ? want : Math.min(want, room);
        if (n > 0) {
            if (maxAll >= 0) use(all, n, allRule, now);
            if (maxPlayer >= 0) use(mine, n, playerRule, now);
        }
        // A player room that is still full holds nothing worth keeping.
        if (maxPlayer >= 0 && mine.left == maxPlayer) { mine.left = -1; mine.at = 0; }
        return n;
    }

    /** Return unfinished lots to both rooms after a trade fails. */
    static void giveBack(ShopLedger.Count all, ShopLedger.Count mine,
                         int maxAll, int maxPlayer, Refill allRule, Refill playerRule, int lots) {
        back(all, maxAll, allRule, lots);
        back(mine, maxPlayer, playerRule, lots);
        // A full player room is returned to the unset state, which refill treats as full, so no
        // row is kept for it.
        if (maxPlayer >= 0 && mine.left == maxPlayer) { mine.left = -1; mine.at = 0; }
    }

    private static void back(ShopLedger.Count c, int max, Refill rule, int lots) {
        // An unlimited room, or one never set (and so already full), has nothing to give back
        // into.
        if (max < 0 || c.left < 0) return;
        // Capped at the limit, so giving back never raises a room above its maximum.
        c.left = Math.min(max, c.left + lots);
        // A room that is no longer empty needs no refill timer.
        if (c.left > 0 && rule.kind() == Refill.Kind.AFTER) c.at = 0;
    }

    private static void use(ShopLedger.Count c, int lots, Refill rule, long now) {
        // Never drops below zero. Emptying a time-after room starts its timer here.
        c.left = Math.max(0, c.left - lots);
        if (c.left == 0 && rule.kind() == Refill.Kind.AFTER)
            c.at = now + rule.minutes() * 60_000L;
    }

    // -------------------------------------------------------------------------
    // Shared counts
    // -------------------------------------------------------------------------

    /** A plain count store used by tests instead of the network's. */
    @Nullable private static CountStore testStore;

    public static void useCountStore(@Nullable CountStore store) {
        testStore = store;
    }

    /** True when counts go through a shared store rather than this server's ledger. */
    public static boolean sharedCounts() {
        return testStore != null || NetworkStorage.countsWanted();
    }

    /**
     * Run one count-store task through the network storage, or at once against a
     * test store; {@code then} gets the answer, or {@code null} on failure.
     */
    private static <T> void counted(String what, NetworkStorage.CountWork<T> work,
                                    @Nullable String notifyShop,
                                    Consumer<T> then) {
        CountStore t = testStore;
        if (t == null) {
            NetworkStorage.shopCounts(what, work, notifyShop, then);
            return;
        }
        // A test store answers at once on this thread. A failing task hands on null, just like an
        // unreachable network store.
        T out = null;
        try { out = work.run(t); }
        catch (Exception e) { BSPCore.LOGGER.warn("BSP-Core shops: could not {}: {}", what, e.toString()); }
        then.accept(out);
    }

    /** The lots a trade got, and copies of both rooms after it. */
    private record Held(int lots, ShopLedger.Count all, ShopLedger.Count mine) {}

    /**
     * Take what a trade needs from both rooms in one step, then hand on the lots
     * taken — or {@code -1} when the shared store could not be reached.
     */
    public static void hold(MinecraftServer server, Shop shop, int index, UUID player,
                            boolean selling, int want, long now, IntConsumer then) {
        ShopItem item = shop.item(index);
        if (item == null) { then.accept(0); return; }
        int maxAll = selling ? item.sellGlobal : item.stockGlobal;
        int maxPlayer = selling ? item.sellPlayer : item.stockPlayer;
        Refill allRule = selling ? item.sellRefill : item.stockRefill;
        Refill playerRule = selling ? item.sellPlayerRule() : item.stockPlayerRule();
        // With both sides unlimited the whole amount is granted and no count is touched.
        if (maxAll < 0 && maxPlayer < 0) { then.accept(want); return; }
        long drawn = drawStamp(server, shop, allRule, playerRule, now);
        // Without shared counts this server's ledger is the only count.
        if (!sharedCounts()) {
            ShopLedger.Stock st = ledger(server).stock(shop.id, index);
            Map<UUID, ShopLedger.Count> players = selling ? st.sellers : st.buyers;
            // A row is made only for this take and removed again when take leaves it unset, so
            // full players leave nothing behind.
            ShopLedger.Count mine = players.computeIfAbsent(player, k -> new ShopLedger.Count());
            int got = take(selling ? st.sell : st.stock, mine, maxAll, maxPlayer,
                            allRule, playerRule, want, now, drawn);
            if (mine.left < 0) players.remove(player);
            ledger(server).m_77762_();
            then.accept(got);
            return;
        }
        counted("hold shop stock",
                store -> store.locked(shop.id, index, selling, player,
                        (all, mine) -> new Held(
                                take(all, mine, maxAll, maxPlayer, allRule, playerRule, want, now, drawn),
                                all.copy(), mine.copy())),
                countNotice(shop.id, index, selling, player),
                h -> {
                    // -1 tells the caller that the store could not be reached, which is not the
                    // same as having no stock (0).
                    if (h == null) { then.accept(-1); return; }
                    cache(server, shop, index, selling, player, h.all(), h.mine());
                    then.accept(h.lots());
                });
    }

    /** Put taken lots back into both rooms. */
    public static void release(MinecraftServer server, Shop shop, int index, UUID player,
                               boolean selling, int lots) {
        ShopItem item = shop.item(index);
        if (item == null || lots <= 0) return;
        int maxAll = selling ? item.sellGlobal : item.stockGlobal;
        int maxPlayer = selling ? item.sellPlayer : item.stockPlayer;
        Refill allRule = selling ? item.sellRefill : item.stockRefill;
        Refill playerRule = selling ? item.sellPlayerRule() : item.stockPlayerRule();
        // With both sides unlimited nothing was held, so there is nothing to give back.
        if (maxAll < 0 && maxPlayer < 0) return;
        if (!sharedCounts()) {
            ShopLedger.Stock st = ledger(server).stock(shop.id, index);
            Map<UUID, ShopLedger.Count> players = selling ? st.sellers : st.buyers;
            ShopLedger.Count mine = players.computeIfAbsent(player, k -> new ShopLedger.Count());
            giveBack(selling ? st.sell : st.stock, mine, maxAll, maxPlayer, allRule, playerRule, lots);
            if (mine.left < 0) players.remove(player);
            ledger(server).m_77762_();
            return;
        }
        counted("give back shop stock",
                store -> store.locked(shop.id, index, selling, player, (all, mine) -> {
                    giveBack(all, mine, maxAll, maxPlayer, allRule, playerRule, lots);
                    return new Held(lots, all.copy(), mine.copy());
                }),
                countNotice(shop.id, index, selling, player),
                h -> { if (h != null) cache(server, shop, index, selling, player, h.all(), h.mine()); });
    }

    /** Copy the shared store's answer for one card into this server's ledger. */
    private static void cache(MinecraftServer server, Shop shop, int index, boolean selling,
                              UUID player, ShopLedger.Count all, ShopLedger.Count mine) {
        ShopLedger.Stock st = ledger(server).stock(shop.id, index);
        ShopLedger.Count here = selling ? st.sell : st.stock;
        here.left = all.left;
        here.at = all.at;
        Map<UUID, ShopLedger.Count> players = selling ? st.sellers : st.buyers;
        // An unset player row is removed rather than cached.
        if (mine.left < 0) players.remove(player);
        else players.put(player, mine.copy());
        ledger(server).m_77762_();
    }

    /**
     * Read a shop's counts (and, for a rotating shop, its draw) from the shared store
     * and replace what this server held. {@code then} runs once the counts read has
     * answered, whether or not it succeeded.
     */
    public static void pull(MinecraftServer server, Shop shop, Runnable then) {
        if (!sharedCounts()) { then.run(); return; }
        // The draw is not read while this server has its own draw request open, so the request's
        // answer is not overtaken. That read answers on its own and may arrive after then has run.
        if (shop.kind == Shop.Kind.ROTATING
                && !ledger(server).draw(shop.id).asking)
            counted("read a rotating shop's draw", store -> store.readDraw(shop.id), null, row -> {
                // A row with neither a draw time nor a shop version is empty and is not adopted.
                if (row != null && (row.drawnAt != 0 || row.forShop != 0))
                    took(server, shop, row);
            });
        counted("read shop counts", store -> store.read(shop.id), null, rows -> {
            if (rows != null) {
                ShopLedger ledger = ledger(server);
                // Cleared first so that rows removed in the store also disappear here, instead of
                // surviving from an older read.
                ledger.clearCounts(shop.id);
                for (Map.Entry<String, ShopLedger.Count> e : rows.entrySet()) {
                    // Shared row keys are "card:S|B:player". An empty player part is the card's
                    // shop-wide total; anything else is one player's row. A row that fails to
                    // parse is skipped without stopping the rest.
                    String[] k = e.getKey().split(":", 3);
                    try {
                        ShopLedger.Stock st = ledger.stock(shop.id, Integer.parseInt(k[0]));
                        boolean selling = k[1].equals("S");
                        if (k[2].isEmpty()) {
                            ShopLedger.Count here = selling ? st.sell : st.stock;
                            here.left = e.getValue().left;
                            here.at = e.getValue().at;
                        } else {
                            (selling ? st.sellers : st.buyers)
                                    .put(UUID.fromString(k[2]), e.getValue().copy());
                        }
                    } catch (RuntimeException ignored) { /* malformed row */ }
                }
            }
            then.run();
        });
    }

    /** The notice that tells other servers which card's row changed. */
    public static String countNotice(String shopId, int card, boolean selling, UUID player) {
        return shopId + "|" + card + "|" + (selling ? "S" : "B") + "|" + player;
    }

    /**
     * Apply another server's changed row. A notice naming no single row refreshes
     * the whole shop.
     */
    public static void heard(MinecraftServer server, String notice) {
        // A full notice has the four parts made by countNotice. Anything shorter re-reads the
        // whole shop, and a notice for an unknown shop is ignored.
        String[] p = notice.split("\\|");
        Shop shop = ledger(server).shop(p[0]);
        if (shop == null)
            return;
        if (p.length != 4) {
            pull(server, shop, () -> ShopOpener.resyncOpen(server, shop.id));
            return;
        }
        boolean selling = p[2].equals("S");
        int card;
        UUID player;
        try { card = Integer.parseInt(p[1]); player = UUID.fromString(p[3]); }
        catch (RuntimeException e) { return; }
        counted("read a card's counts", store -> store.readCard(shop.id, card, selling, player),
                null, rows -> {
            if (rows == null) return;
            ShopLedger.Stock st = ledger(server).stock(shop.id, card);
            ShopLedger.Count all = rows.get(CountStore.key(card, selling, null));
            ShopLedger.Count mine = rows.get(CountStore.key(card, selling, player));
            ShopLedger.Count here = selling ? st.sell : st.stock;
            // A total missing from the store means that side was never counted here either, so it
            // goes back to the unset value of -1.
            here.left = all == null ? -1 : all.left;
            here.at = all == null ? 0 : all.at;
            if (mine == null) (selling ? st.sellers : st.buyers).remove(player);
            else (selling ? st.sellers : st.buyers).put(player, mine.copy());
            ledger(server).m_77762_();
            ShopOpener.resyncOpen(server, shop.id);
        });
    }

    /** Start a replaced shop over: wipe its counts and its draw, here and in the shared store. */
    public static void restart(MinecraftServer server, Shop shop) {
        // The shop's version is written as the draw row's forShop, so only this version or a newer
        // one may draw for it again.
        resetCounts(server, shop, 0, Integer.MAX_VALUE);
        ledger(server).clearCounts(shop.id);
        ledger(server).clearDraw(shop.id);
        if (sharedCounts()) {
            long record = shop.edited;
            counted("start a replaced shop's draw again", store -> store.drawLocked(shop.id, row -> {
                row.clear();
                row.forShop = record;
                return row;
            }), shop.id, row -> {});
        }
    }

    /** Reset the counts of cards {@code from} to {@code to}, here and in the shared store. */
    public static void resetCounts(MinecraftServer server, Shop shop, int from, int to) {
        ShopLedger ledger = ledger(server);
        // Count keys are "shopId:index". The colon in the prefix keeps shop "a" from matching shop
        // "ab", and keys with a non-number after it are skipped.
        for (Map.Entry<String, ShopLedger.Stock> e : ledger.counts().entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(shop.id + ":")) continue;
            try {
                int i = Integer.parseInt(k.substring(shop.id.length() + 1));
                if (i >= from && i <= to) e.getValue().reset();
            } catch (NumberFormatException ignored) {}
        }
        ledger.m_77762_();
        if (sharedCounts())
            counted("reset shop counts", store -> { store.reset(shop.id, from, to); return true; },
                    shop.id, ok -> {});
    }

    // -----------------------------------------------------------------------
    // One-time transfer when this server joins shared counting.
    // The store accepts only the first server's counts; a later server drops its own.
    // -----------------------------------------------------------------------
    public static void moveCountsOnce(MinecraftServer server, String serverId) {
        ShopLedger ledger = ledger(server);
        // Runs once per ledger. Until a definite answer comes back, countsMoved stays false and
        // the next call tries again.
        if (ledger.countsMoved || !sharedCounts()) return;
        // Offer existing rotating draws before the counts.
        for (Shop shop : List.copyOf(ledger.all().values()))
            offerDraw(server, shop);
        Map<String, Map<String, ShopLedger.Count>> mine = new HashMap<>();
        for (Map.Entry<String, ShopLedger.Stock> e : ledger.counts().entrySet()) {
            // The last colon splits the key, giving the shop id before it and the card index after
            // it.
            int cut = e.getKey().lastIndexOf(':');
            String shopId = e.getKey().substring(0, cut);
            int card;
            try { card = Integer.parseInt(e.getKey().substring(cut + 1)); }
            catch (NumberFormatException ex) { continue; }
            Map<String, ShopLedger.Count> rows = mine.computeIfAbsent(shopId, k -> new HashMap<>());
            ShopLedger.Stock st = e.getValue();
            // Shop-wide rows are sent only when set. Player rows are sent as kept.
            if (st.stock.left >= 0) rows.put(CountStore.key(card, false, null), st.stock.copy());
            if (st.sell.left >= 0) rows.put(CountStore.key(card, true, null), st.sell.copy());
            st.buyers.forEach((p, c) -> rows.put(CountStore.key(card, false, p), c.copy()));
            st.sellers.forEach((p, c) -> rows.put(CountStore.key(card, true, p), c.copy()));
        }
        counted("move this server's shop counts to the database",
                store -> store.moveOnce(serverId, mine), null, won -> {
            if (won == null) return;              // unreachable — try again later
            ledger.countsMoved = true;
            // On a lost race every local count is cleared, so this server then reads the
            // network's.
            if (!won) for (String id : List.copyOf(ledger.all().keySet()))
                ledger.clearCounts(id);
            ledger.m_77762_();
            BSPCore.LOGGER.info("BSP-Core shops: {}", won
                    ? "this server's shop counts are now the network's"
                    : "another server's shop counts were moved first; this server's were dropped");
        });
    }

    /** Offer this server's existing draw for one rotating shop to the shared store. */
    public static void offerDraw(MinecraftServer server, Shop shop) {
        ShopLedger.Draw mine = ledger(server).draw(shop.id);
        if (shop.kind != Shop.Kind.ROTATING || !sharedCounts()
                || mine.asking || mine.shown.isEmpty()) return;
        syncDraw(server, shop, now(), mine.copy());
    }

    /**
     * Drop shared per-player rows that hold nothing: full after any due refill, or
     * for cards that no longer exist or have no per-player limit.
     */
    public static void sweep(MinecraftServer server) {
        if (!sharedCounts()) return;
        long now = now();
        for (Shop shop : List.copyOf(ledger(server).all().values())) {
            // Only shops with per-player limits have such rows.
            boolean perPlayer = shop.all().stream()
                    .anyMatch(it -> it.stockPlayer >= 0 || it.sellPlayer >= 0);
            if (!perPlayer) continue;
            counted("read shop counts", store -> store.read(shop.id), null, rows -> {
                if (rows == null) return;
                for (Map.Entry<String, ShopLedger.Count> e : rows.entrySet()) {
                    String[] k = e.getKey().split(":", 3);
                    if (k.length < 3 || k[2].isEmpty()) continue;        // a total, not a player
                    try {
                        int card = Integer.parseInt(k[0]);
                        boolean selling = k[1].equals("S");
                        ShopItem it = shop.item(card);
                        int max = it == null ? -1 : selling ? it.sellPlayer : it.stockPlayer;
                        ShopLedger.Count c = e.getValue().copy();
                        if (it != null && max >= 0) {
                            Refill rule = selling ? it.sellPlayerRule() : it.stockPlayerRule();
                            // The refill runs on a copy, so this check never changes the row that
                            // was read.
                            refill(c, max, rule, now, drawStamp(server, shop, rule, rule, now));
                        }
                        // Rows still partly used are kept. A row that is full, on a card that no
                        // longer exists, or on a card without a per-player limit is dropped.
                        if (it != null && max >= 0 && c.left >= 0 && c.left < max) continue;
                        // Drop only if the row still holds exactly what was read.
                        UUID p = UUID.fromString(k[2]);
                        ShopLedger.Count read = e.getValue();
                        counted("sweep a shop count", store -> {
                            store.dropIf(shop.id, card, selling, p, read.left, read.at);
                            return true;
                        }, null, ok -> {});
                    } catch (RuntimeException ignored) {}
                }
            });
        }
    }

    /**
     * The limit marker for one side of one trade card: what is left, out of what, and
     * when it refills. The tighter of the shop-wide and per-player limits is shown.
     */
    public static ShopMenu.Limit limit(MinecraftServer server, Shop shop, int index,
                                       UUID player, boolean selling, long now) {
        ShopItem item = shop.item(index);
        if (item == null) return ShopMenu.Limit.NONE;
        int left = selling ? sellLeft(server, shop, index, player, now)
                : stockLeft(server, shop, index, player, now);
        if (left < 0) return ShopMenu.Limit.NONE;
        ShopLedger.Stock st = ledger(server).stock(shop.id, index);
        int maxAll = selling ? item.sellGlobal : item.stockGlobal;
        int maxPlayer = selling ? item.sellPlayer : item.stockPlayer;
        ShopLedger.Count all = selling ? st.sell : st.stock;
        ShopLedger.Count mine = (selling ? st.sellers : st.buyers).get(player);
        int mineLeft = maxPlayer < 0 ? -1 : mine == null ? maxPlayer : mine.left;
        // The player's figure is shown when there is no shop-wide limit, or when it is no larger
        // than the shop-wide room. With 2 left for the player and 7 shop-wide, the player's 2 out
        // of the player limit is shown, with the 7 alongside.
        boolean perPlayer = maxPlayer >= 0 && (maxAll < 0 || mineLeft <= all.left);
        Refill rule = perPlayer
                ? selling ? item.sellPlayerRule() : item.stockPlayerRule()
                : selling ? item.sellRefill : item.stockRefill;
        ShopLedger.Count shown = perPlayer ? mine : all;
        long refillIn = switch (rule.kind()) {
            case DAILY, WEEKLY -> rule.nextAt(now, zone()) - now;
            case ROTATION -> shop.kind == Shop.Kind.ROTATING
                    ? Math.max(0, nextChange(server, shop, now) - now) : -1;
            // A time-after countdown shows only while the room is empty and its timer is still in
            // the future.
            case AFTER -> shown == null || shown.left != 0 || shown.at <= now
                    ? -1 : shown.at - now;
            default -> -1;
        };
        // The third value is the shop-wide room, given only when the per-player figure is shown
        // and a shop-wide limit exists.
        return new ShopMenu.Limit(left, perPlayer ? maxPlayer : maxAll,
                perPlayer && maxAll >= 0 ? all.left : -1, rule.text(), refillIn);
    }

    // -------------------------------------------------------------------------
    // Rotation
    // -------------------------------------------------------------------------

    /** The card indices a player may see right now. */
    public static List<Integer> visible(MinecraftServer server, Shop shop, long now) {
        List<ShopItem> all = shop.all();
        List<Integer> out = new ArrayList<>();
        if (shop.kind != Shop.Kind.ROTATING) {
            for (int i = 0; i < all.size(); i++) if (!all.get(i).hidden) out.add(i);
            return out;
        }
        ShopLedger.Draw d = ledger(server).draw(shop.id);
        Pool pool = Pool.of(shop);
        // A single server draws for itself; with shared counts the draw is asked of the store.
        if (due(d, pool, now)) {
            // A single server draws and announces at once. With shared counts the store is asked
            // instead, at most one request at a time and not before the backoff after a failure.
            if (!sharedCounts()) {
                redraw(d, pool, now);
                ledger(server).m_77762_();
                announce(server, shop, d);
            } else if (!d.asking && now >= d.askAfter) {
                syncDraw(server, shop, now, null);
            }
        }
        List<Integer> shown = new ArrayList<>();
        // Indexes past the end of the current cards are left out even before a redraw corrects
        // them.
        for (int i : d.shown) if (i < all.size()) shown.add(i);
        return shown;
    }

    /** What decides a rotation, captured whole so the decision can also run off-thread. */
    record Pool(int size, int[] weights, int slots, boolean noRepeat, Refill rotateAt,
                long rotateSince, long intervalMs, long edited, int seed) {
        static Pool of(Shop shop) {
            List<ShopItem> all = shop.all();
            int[] w = new int[all.size()];
            // Hidden cards get weight -1, so they are never drawn, and a weight of 0 also keeps a
            // card out of the pool.
            for (int i = 0; i < w.length; i++) w[i] = all.get(i).hidden ? -1 : all.get(i).weight;
            return new Pool(w.length, w, shop.displaySlots, shop.noRepeat, shop.rotateAt,
                    shop.rotateSince, shop.intervalMs, shop.edited, shop.id.hashCode());
        }
        boolean any() {
            for (int w : weights) if (w > 0) return true;
            return false;
        }
    }

    private static boolean due(ShopLedger.Draw d, Pool pool, long now) {
        // A shop never drawn for is always due.
        if (d.drawnAt == 0) return true;
        // A card index off the end of the deck makes the draw stale.
        if (d.shown.stream().anyMatch(i -> i >= pool.size())) return true;
        // An empty draw with drawable cards draws again.
        if (d.shown.isEmpty() && pool.any()) return true;
        // For example, with a daily rotation a draw is due once today's boundary is later than
        // both the last draw and rotateSince. Boundaries before a copy was made do not count for
        // the copy.
        if (pool.rotateAt().fixedTime()) {
            // Due once a boundary has passed since both the last draw and the rotation's start.
            long last = pool.rotateAt().periodStart(now, zone());
            return last > d.drawnAt && last > pool.rotateSince();
        }
        return now >= d.nextAt;
    }

    /** The next moment this rotating shop's draw changes. */
    public static long nextChange(MinecraftServer server, Shop shop, long now) {
        return shop.rotateAt.fixedTime()
                ? shop.rotateAt.nextAt(now, zone()) : ledger(server).draw(shop.id).nextAt;
    }

    /** Redraw the list, preferring unused cards when repeats are not allowed. */
    private static void redraw(ShopLedger.Draw d, Pool p, long now) {
        List<Integer> pool = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) if (p.weights()[i] > 0) pool.add(i);
        // Seeded by the clock and the shop, so copied shops do not draw alike.
        Random random = new Random(now ^ p.seed());
        // Fewer drawable cards than display slots shows every drawable card.
        int slots = Math.min(p.slots(), pool.size());
        List<Integer> picks;
        if (p.noRepeat()) {
            List<Integer> left = new ArrayList<>(pool);
            // Cards already shown in this cycle are left out.
            left.removeAll(d.used);
            if (left.size() >= slots) {
                picks = pick(p.weights(), left, slots, random);
                // Cards that left the pool are forgotten from the cycle.
                d.used.retainAll(pool);
                d.used.addAll(picks);
            } else {
                // Not enough unused cards left: exhaust them, then start a fresh cycle.
                picks = pick(p.weights(), left, left.size(), random);
                // With cards 0 to 5 drawable, 3 slots, and 0 to 4 already used, card 5 is shown
                // first. The other two come from cards 0 to 4, and only those two start the new
                // cycle's used list.
                List<Integer> fresh = new ArrayList<>(pool);
                fresh.removeAll(picks);
                List<Integer> more = pick(p.weights(), fresh, slots - picks.size(), random);
                picks.addAll(more);
                d.used.clear();
                d.used.addAll(more);
            }
        } else {
            picks = pick(p.weights(), pool, slots, random);
            d.used.clear();
        }
        d.shown.clear();
        d.shown.addAll(picks);
        d.drawnAt = now;
        // A fixed-time rotation changes at its next boundary. Otherwise it changes after the
        // interval, which is never shorter than one minute.
        d.nextAt = p.rotateAt().fixedTime()
                ? p.rotateAt().nextAt(now, zone()) : now + Math.max(60_000L, p.intervalMs());
    }

    /** Bring every broadcasting rotating shop's draw up to date. */
    public static void tickRotations(MinecraftServer server) {
        long now = now();
        for (Shop shop : List.copyOf(ledger(server).all().values()))
            if (shop.kind == Shop.Kind.ROTATING && shop.broadcast)
                visible(server, shop, now);
    }

    // -------------------------------------------------------------------------
    // A shared draw: with shared counts, a due draw is made once in the store and
    // every server shows that one.
    // -------------------------------------------------------------------------

    private static void syncDraw(MinecraftServer server, Shop shop, long now,
                                 @Nullable ShopLedger.Draw adopt) {
        ShopLedger.Draw d = ledger(server).draw(shop.id);
        // Set before asking so that visible, pull and offerDraw do not send a second request while
        // this one is open. The answer always clears it, and a failed answer also holds off new
        // asks for 10 seconds.
        d.asking = true;
        Pool pool = Pool.of(shop);
        AtomicBoolean made = new AtomicBoolean();
        // The lambda runs against the store's row while the store holds it, so the due check and
        // any redraw happen on the shared copy and not on this server's. The flag records whether
        // this call changed that row, so only a changed row is announced to other servers.
        counted("draw a rotating shop", store -> store.drawLocked(shop.id, row -> {
            // A store with no draw yet adopts the one offered.
            if (adopt != null && row.shown.isEmpty() && row.drawnAt == 0
                    && row.forShop <= pool.edited() && !adopt.shown.isEmpty()) {
                row.set(adopt);
                row.forShop = pool.edited();
                made.set(true);
            }
            // Only a shop version at least as new as the row's may redraw it.
            if (pool.edited() >= row.forShop && due(row, pool, now)) {
                // The row is stamped with this shop version. From then on, a server still holding
                // an older version fails the check above and shows this draw instead of replacing
                // it.
                redraw(row, pool, now);
                row.forShop = pool.edited();
                made.set(true);
            }
            return row;
        }), null, row -> {
            d.asking = false;
            if (row == null) { d.askAfter = now + 10_000; return; }
            if (made.get()) tell(shop.id);
            took(server, shop, row);
        });
    }

    /** Adopt the store's draw, announce it if new, and resync open menus when it changed. */
    private static void took(MinecraftServer server, Shop shop, ShopLedger.Draw row) {
        ShopLedger.Draw d = ledger(server).draw(shop.id);
        // Compared before the store's draw replaces this one, so open menus resync only when the
        // cards or draw time really changed.
        boolean changed = row.drawnAt != d.drawnAt || !row.shown.equals(d.shown);
        d.set(row);
        ledger(server).m_77762_();
        announce(server, shop, d);
        if (changed) ShopOpener.resyncOpen(server, shop.id);
    }

    /** Tell other servers about a new draw; a test store has no one to tell. */
    private static void tell(String id) {
        if (testStore == null) NetworkStorage.tellShopCount(id);
    }

    /** Where rotation announcements are sent; {@code null} means public chat. */
    @Nullable private static Consumer<Component> announcements;

    /** Send rotation announcements somewhere other than public chat, or {@code null} to reset. */
    public static void listenAnnouncements(@Nullable Consumer<Component> listener) {
        announcements = listener;
    }

    /** Announce a draw not yet announced, if the shop broadcasts and is open. */
    private static void announce(MinecraftServer server, Shop shop, ShopLedger.Draw d) {
        // First sighting: adopt it and say nothing.
        if (d.announcedAt == 0) { d.announcedAt = d.drawnAt; ledger(server).m_77762_(); return; }
        // The draw is marked as announced before the broadcast and open checks. A draw made while
        // the shop was stopped or silent is therefore never announced later.
        if (d.drawnAt <= d.announcedAt) return;
        d.announcedAt = d.drawnAt;
        ledger(server).m_77762_();
        if (!shop.broadcast || d.shown.isEmpty() || off(server, shop)) return;
        Component line = announcement(shop, d, d.drawnAt);
        if (announcements != null) announcements.accept(line);
        else server.m_6846_().m_240416_(line, false);
    }

    /** The announcement of a new draw: the cards shown, and when they change next. */
    public static Component announcement(Shop shop, ShopLedger.Draw d, long now) {
        List<ShopItem> cards = new ArrayList<>();
        for (int i : d.shown) {
            ShopItem it = shop.item(i);
            if (it != null && it.section.isEmpty() && !it.stack.m_41619_()) cards.add(it);
        }
        // The shop "buys" when every card can only be sold to it, and "sells" when every
        // card can only be bought.
        boolean buys = cards.stream().allMatch(it -> it.sellable() && !it.buyable());
        // With no item cards among those shown, both checks are true and the verb is "buys".
        boolean sells = cards.stream().allMatch(it -> it.buyable() && !it.sellable());
        MutableComponent names = Component.m_237119_();
        for (int k = 0; k < cards.size(); k++) {
            if (k > 0) names.m_7220_(Component.m_237113_(
                    k == cards.size() - 1 ? " and " : ", ").m_130940_(ChatFormatting.WHITE));
            ItemStack stack = cards.get(k).stack;
            names.m_7220_(stack.m_41786_().m_6881_().m_130938_(st -> st.m_131140_(ChatFormatting.AQUA)
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130832_,
                            new HoverEvent.ItemStackInfo(stack)))));
        }
        String verb = buys ? "buys" : sells ? "sells" : "trades";
        // For example, 90 minutes left is (5,400,000 + 3,599,999) / 3,600,000 = 2 hours. The hours
        // round up and are never below 1.
        Component next = shop.rotateAt.fixedTime()
                ? Component.m_237110_("message.bsp_core.shop.rotated_next_at",
                    (shop.rotateAt.kind() == Refill.Kind.WEEKLY
                            ? shop.rotateAt.day().getDisplayName(
                                TextStyle.FULL, Locale.ENGLISH) + " "
                            : "") + shop.rotateAt.clock())
                : Component.m_237110_("message.bsp_core.shop.rotated_next_in",
                    Math.max(1, (d.nextAt - now + 3_599_999L) / 3_600_000L));
        return Component.m_237115_("message.bsp_core.shop.rotated_tag").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237110_("message.bsp_core.shop.rotated_" + verb,
                        shop.name, names).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" ")).m_7220_(next.m_6881_().m_130940_(ChatFormatting.GRAY));
    }

    /** Weighted sampling without replacement, using the shop's card weights. */
    public static List<Integer> pick(Shop shop, List<Integer> from, int n, Random random) {
        return pick(Pool.of(shop).weights(), from, n, random);
    }

    private static List<Integer> pick(int[] weights, List<Integer> from, int n, Random random) {
        List<Integer> left = new ArrayList<>(from);
        List<Integer> out = new ArrayList<>();
        while (out.size() < n && !left.isEmpty()) {
            int total = 0;
            for (int i : left) total += Math.max(0, weights[i]);
            // The pick is weighted. With weights 3 and 1 the total is 4; r values 0 to 2 pick the
            // first card and 3 picks the second, a 3 in 4 chance. When every weight is zero, all
            // cards are equally likely.
            int r = total <= 0 ? random.nextInt(left.size()) : random.nextInt(total);
            int at = 0;
            if (total > 0) {
                for (int k = 0; k < left.size(); k++) {
                    r -= Math.max(0, weights[left.get(k)]);
                    if (r < 0) { at = k; break; }
                }
            } else at = r;
            out.add(left.remove(at));
        }
        return out;
    }

    /**
     * Carry a rotating shop's draw across a card move, rather than redrawing, here
     * and in the shared store.
     */
    public static void cardsMoved(MinecraftServer server, Shop shop, List<ShopItem> before) {
        if (shop.kind != Shop.Kind.ROTATING) return;
        List<ShopItem> after = shop.all();
        int[] to = new int[before.size()];
        for (int i = 0; i < to.length; i++) {
            to[i] = -1;
            // Cards are matched by identity, not equality, so two identical-looking cards each
            // keep their own place. A card missing from the new list maps to -1 and is dropped
            // from the draw.
            for (int k = 0; k < after.size(); k++)
                if (after.get(k) == before.get(i)) { to[i] = k; break; }
        }
        // A card move counts as a new shop version. Its stamp is written as the row's forShop, so
        // a server that still has the old card order cannot redraw over the moved draw.
        long record = touch(shop);
        move(ledger(server).draw(shop.id), to);
        ledger(server).m_77762_();
        if (sharedCounts()) counted("move a rotating shop's draw with its cards",
                store -> store.drawLocked(shop.id, row -> {
                    move(row, to);
                    row.forShop = record;
                    return row;
                }), shop.id, row -> {});
    }

    /** Re-point every shown or used card at its new index, dropping removed ones. */
    private static void move(ShopLedger.Draw d, int[] to) {
        for (List<Integer> places : List.of(d.shown, d.used)) {
            List<Integer> moved = new ArrayList<>();
            for (int i : places) if (i >= 0 && i < to.length && to[i] >= 0) moved.add(to[i]);
            places.clear();
            places.addAll(moved);
        }
    }

    // -------------------------------------------------------------------------
    // Nesting and requirements
    // -------------------------------------------------------------------------

    /** The shops above this one, nearest first, stopping at a missing shop or a cycle. */
    public static List<Shop> parents(MinecraftServer server, Shop shop) {
        List<Shop> out = new ArrayList<>();
        Shop p = shop;
        // Bounded by MAX_DEPTH, so a broken chain still ends.
        while (out.size() < MAX_DEPTH && !p.parent.isEmpty()) {
            p = ledger(server).shop(p.parent);
            // The walk stops at a missing shop, a return to the starting shop, or any shop already
            // seen.
            if (p == null || p == shop || out.contains(p)) break;
            out.add(p);
        }
        return out;
    }

    /** True if giving {@code id} this parent would make a cycle or nest too deep. */
    public static boolean loops(String id, String parent, Function<String, String> parentOf) {
        String p = parent;
        // Checks at most MAX_DEPTH + 1 links. A chain still going after that counts as too deep.
        for (int step = 0; step <= MAX_DEPTH; step++) {
            if (p == null || p.isEmpty()) return false;
            if (p.equals(id)) return true;
            p = parentOf.apply(p);
        }
        return true;
    }

    /** The first unmet requirement of this shop or any shop above it. */
    @Nullable
    public static Requirement.Lock shopLock(@Nullable MinecraftServer server, Shop shop, Player player) {
        Requirement.Lock l = shop.requires.check(player);
        if (l != null || server == null) return l;
        for (Shop p : parents(server, shop)) {
            l = p.requires.check(player);
            if (l != null) return l;
        }
        return null;
    }

    @Nullable
    public static Requirement.Lock lock(Shop shop, int index, Player player) {
        MinecraftServer server = player.m_20194_();
        return cardLock(server, shopLock(server, shop, player), shop, index, player);
    }

    /** The shop's lock, else the card's own, else the lock of the section it opens. */
    @Nullable
    public static Requirement.Lock cardLock(@Nullable MinecraftServer server, @Nullable Requirement.Lock shopLock,
                                            Shop shop, int index, Player player) {
        if (shopLock != null) return shopLock;
        ShopItem it = shop.item(index);
        if (it == null) return null;
        Requirement.Lock l = it.requires.check(player);
        if (l == null && !it.section.isEmpty() && server != null) {
            Shop opens = ledger(server).shop(it.section);
            return opens == null ? null : shopLock(server, opens, player);
        }
        return l;
    }

    /** True when a requirement may hide this card from some players. */
    public static boolean hiddenFromSome(MinecraftServer server, Shop shop, int index) {
        if (hides(shop.requires) || parents(server, shop).stream().anyMatch(p -> hides(p.requires)))
            return true;
        ShopItem it = shop.item(index);
        return it != null && hides(it.requires);
    }

    private static boolean hides(Requirement r) {
        return r.any() && r.hide();
    }

    /** True when the player has left or been removed. */
    public static boolean gone(Player player) {
        return player.m_213877_() || player instanceof ServerPlayer sp && sp.m_9232_();
    }

    // -------------------------------------------------------------------------
    // Buying and selling
    // -------------------------------------------------------------------------

    /** Lets a test replace the bank's answers; {@code null} uses them as they are. */
    @Nullable private static UnaryOperator<BankResult> bankAnswer;

    public static void useBankAnswer(@Nullable UnaryOperator<BankResult> answer) {
        bankAnswer = answer;
    }

    private static BankResult answered(BankResult r) {
        UnaryOperator<BankResult> a = bankAnswer;
        return a == null ? r : a.apply(r);
    }

    /** Give items back: into the inventory, or delivered later to a player who left. */
    private static void owe(MinecraftServer server, Player player, List<ItemStack> items) {
        if (gone(player)) {
            AdminService.deliver(server, player.m_20148_(), items, "message.bsp_core.shop.owed");
            return;
        }
        for (ItemStack s : items)
            if (!player.m_150109_().m_36054_(s)) player.m_36176_(s, false);
        player.f_36095_.m_38946_();
    }

    /** How many of {@code lots} lots of the stack fit in the player's inventory. */
    public static int fits(Player player, ItemStack stack, int lots) {
        if (stack.m_41619_() || lots <= 0) return 0;
        Inventory inv = player.m_150109_();
        int room = 0;
        int size = stack.m_41613_();
        for (int i = 0; i < inv.f_35974_.size(); i++) {
            ItemStack s = inv.f_35974_.get(i);
            if (s.m_41619_()) room += stack.m_41741_();
            else if (ItemStack.m_150942_(s, stack)) room += Math.max(0, s.m_41741_() - s.m_41613_());
        }
        // Whole lots only. 88 free items of room with a lot of 16 fits 5 lots.
        return Math.min(lots, room / size);
    }

    /** Buy up to {@code lots} lots of one card; {@code test} only checks and prices. */
    public static void buy(MinecraftServer server, Player player, Shop shop, int index, int lots,
                           boolean test, Consumer<Outcome> then) {
        long now = now();
        // A test only checks and prices, so it still answers while the shop is stopped.
        if (!test && off(server, shop)) { then.accept(Outcome.fail("closed_for_changes")); return; }
        ShopItem item = shop.item(index);
        if (item == null || !item.buyable() || item.hidden) { then.accept(Outcome.fail("not_for_sale")); return; }
        if (InventorySyncPlaceholders.is(item.stack)) { then.accept(Outcome.fail("placeholder")); return; }
        if (lock(shop, index, player) != null) { then.accept(Outcome.fail("locked")); return; }
        if (shop.kind == Shop.Kind.ROTATING && !visible(server, shop, now).contains(index)) {
            then.accept(Outcome.fail("not_drawn"));
            return;
        }
        int left = stockLeft(server, shop, index, player.m_20148_(), now);
        if (left == 0) { then.accept(Outcome.fail("sold_out")); return; }
        // Zero or negative requests ask for one lot.
        int n = Math.max(1, lots);
        // -1 from stockLeft means unlimited, so only a non-negative stock narrows the request.
        if (left > 0) n = Math.min(n, left);
        n = fits(player, item.stack, n);
        if (n <= 0) { then.accept(Outcome.fail("no_room")); return; }
        if (test) {
            long cost = price(shop, item, true, now) * n;
            if (!canPay(server, shop, player, item.currency, cost)) { then.accept(Outcome.fail("short")); return; }
            then.accept(new Outcome(true, "test_bought", n, cost, Bank.pieces(server, player.m_20148_())));
            return;
        }
        hold(server, shop, index, player.m_20148_(), false, n, now, held -> {
            if (held < 0) { then.accept(Outcome.fail("counts_unreachable")); return; }
            if (held == 0) { then.accept(Outcome.fail("sold_out")); return; }
            // The player may have left while the hold was pending. The held lots are returned so
            // the stock is not lost.
            if (gone(player)) {
                release(server, shop, index, player.m_20148_(), false, held);
                then.accept(Outcome.fail("gone"));
                return;
            }
            pay(server, player, shop, item, index, held, now, then);
        });
    }

    /** Charge for held lots and hand over the items; a failed charge releases the hold. */
    private static void pay(MinecraftServer server, Player player, Shop shop, ShopItem item, int index,
                            int count, long now, Consumer<Outcome> then) {
        // Priced again at the same moment as the hold, so an offer that ends during the hold does
        // not change the cost.
        long cost = price(shop, item, true, now) * count;
        String what = count * item.stack.m_41613_() + " " + item.stack.m_41786_().getString();
        // Coin prices become bank pieces for the lottery share. With a cost of 5 and a tier value
        // of 100, the share base is 500 * 1000 = 500,000 pieces, and the coin value is capped at
        // Integer.MAX_VALUE.
        long worth = item.currency < 0 ? cost
                : Math.min(Integer.MAX_VALUE, cost * CoinTier.values()[item.currency].value())
                  * BSPConfig.getOr(BSPConfig.BANK_PIECES_PER_COPPER, 1000);
        Consumer<BankResult> paid = answer -> {
            BankResult r = answered(answer);
            if (!r.ok()) {
                release(server, shop, index, player.m_20148_(), false, count);
                then.accept(Outcome.fail(r.key().equals("short") ? "short" : r.key()));
                return;
            }
            if (gone(player)) {
                List<ItemStack> items = new ArrayList<>();
                for (int i = 0; i < count; i++) items.add(StoreCredit.blank(item.stack.m_41777_()));
                owe(server, player, items);
            } else {
                for (int i = 0; i < count; i++) {
                    ItemStack give = StoreCredit.blank(item.stack.m_41777_());
                    if (!player.m_150109_().m_36054_(give)) player.m_36176_(give, false);
                }
            }
            Market.toPot(server, lotteryShare(worth), player.m_7755_().getString(),
                    "shop share: " + what + " at " + shop.name);
            then.accept(new Outcome(true, "bought", count, cost, r.pieces()));
        };
        if (item.currency < 0) {
            // Store credit is tried only for bank-piece cards, and only when the player chose to
            // spend it and has some usable here.
            if (player instanceof ServerPlayer sp
                    && CreditSpend.wants(sp.m_20148_()) && CreditSpend.available(sp, creditPlace(server, shop)) > 0L) {
                CreditSpend.pay(sp, cost, creditPlace(server, shop), shop.name, what, shop.id, itemId(item),
                        r -> paid.accept(r.ok() ? BankResult.ok(Bank.pieces(server, player.m_20148_()))
                                : BankResult.fail(r.failKey())));
                return;
            }
            Bank.take(server, player.m_20148_(), cost, BankTransaction.Type.BOUGHT, shop.name, what, shop.id,
                    itemId(item), paid);
        } else {
            CoinTier tier = CoinTier.values()[item.currency];
            // Coins are taken before the purchase is recorded. If they fall short, the hold is
            // released and nothing is recorded.
            if (!CoinWallet.pay(player, (int) Math.min(Integer.MAX_VALUE, cost * tier.value()))) {
                release(server, shop, index, player.m_20148_(), false, count);
                then.accept(Outcome.fail("coins_short"));
                return;
            }
            Bank.record(server, player.m_20148_(),
                    new BankTransaction(now, BankTransaction.Type.BOUGHT, shop.name,
                            what + ", " + cost + " " + Bank.tierName(tier) + " coins", 0L, item.currency, (int) -cost,
                            Bank.serverId(), shop.id, itemId(item)));
            paid.accept(BankResult.ok(Bank.pieces(server, player.m_20148_())));
        }
    }

    /** Where store credit may be spent: this shop and every shop above it. */
    public static CreditPlace creditPlace(MinecraftServer server, Shop shop) {
        List<String> ids = new ArrayList<>();
        ids.add(shop.id);
        for (Shop p : parents(server, shop)) ids.add(p.id);
        return CreditPlace.shop(ids);
    }

    /** Store credit the player has chosen to spend and may spend here. */
    public static long credit(MinecraftServer server, Shop shop, Player player) {
        return player instanceof ServerPlayer sp && CreditSpend.wants(sp.m_20148_())
                ? CreditSpend.available(sp, creditPlace(server, shop)) : 0L;
    }

    /** The configured percentage of a purchase that goes to the lottery pot. */
    public static long lotteryShare(long pieces) {
        // For 1234 pieces at 50%: 12 * 50 = 600, plus 34 * 50 / 100 = 17, for 617, the same as the
        // exact result rounded down.
        int pct = BSPConfig.getOr(BSPConfig.SHOP_LOTTERY_PERCENT, 50);
        // Split so the multiplication cannot overflow.
        return pieces <= 0L ? 0L : pieces / 100L * pct + pieces % 100L * pct / 100L;
    }

    /** Sell up to {@code lots} lots of one card; {@code test} only checks and prices. */
    public static void sell(MinecraftServer server, Player player, Shop shop, int index, int lots,
                            boolean test, Consumer<Outcome> then) {
        long now = now();
        if (!test && off(server, shop)) { then.accept(Outcome.fail("closed_for_changes")); return; }
        ShopItem item = shop.item(index);
        if (item == null || shop.buyOnly || !item.sellable() || item.hidden) { then.accept(Outcome.fail("not_bought")); return; }
        if (InventorySyncPlaceholders.is(item.stack)) { then.accept(Outcome.fail("placeholder")); return; }
        if (lock(shop, index, player) != null) { then.accept(Outcome.fail("locked")); return; }
        if (shop.kind == Shop.Kind.ROTATING && !visible(server, shop, now).contains(index)) {
            then.accept(Outcome.fail("not_drawn"));
            return;
        }
        // Capped by the items the card would take from the inventory, in whole lots.
        // Integer.MAX_VALUE therefore sells everything held.
        int want = Math.min(Math.max(1, lots), held(player, shop, index) / item.stack.m_41613_());
        if (want <= 0) { then.accept(Outcome.fail(refused(player, shop, index))); return; }
        int room = sellLeft(server, shop, index, player.m_20148_(), now);
        if (room == 0) { then.accept(Outcome.fail("sell_full")); return; }
        // -1 from sellLeft means unlimited room.
        int n = room > 0 ? Math.min(want, room) : want;
        long unit = price(shop, item, false, now);
        if (test) {
            then.accept(new Outcome(true, "test_sold", n, unit * n, Bank.pieces(server, player.m_20148_())));
            return;
        }
        hold(server, shop, index, player.m_20148_(), true, n, now, got -> {
            if (got < 0) { then.accept(Outcome.fail("counts_unreachable")); return; }
            if (got == 0) { then.accept(Outcome.fail("sell_full")); return; }
            if (gone(player)) {
                release(server, shop, index, player.m_20148_(), true, got);
                then.accept(Outcome.fail("gone"));
                return;
            }
            // The inventory may have changed while the hold was pending.
            int sold = Math.min(got, held(player, shop, index) / item.stack.m_41613_());
            if (sold < got) release(server, shop, index, player.m_20148_(), true, got - sold);
            if (sold <= 0) { then.accept(Outcome.fail("none_held")); return; }
            String done = sold < want ? "sold_capped" : "sold";
            long paid = unit * sold;
            List<ItemStack> taken = takeItems(player, shop, index, sold * item.stack.m_41613_());
            player.f_36095_.m_38946_();
            String what = sold * item.stack.m_41613_() + " " + item.stack.m_41786_().getString();
            if (item.currency < 0) {
                Bank.give(server, player.m_20148_(), paid, BankTransaction.Type.SOLD, shop.name, what, shop.id,
                        itemId(item), answer -> {
                    BankResult r = answered(answer);
                    if (!r.ok()) {
                        // The payment failed after the items were taken, so the items go back and
                        // the room is released.
                        owe(server, player, taken);
                        release(server, shop, index, player.m_20148_(), true, sold);
                        then.accept(Outcome.fail("credit_failed"));
                        return;
                    }
                    then.accept(new Outcome(true, done, sold, paid, r.pieces()));
                });
            } else {
                CoinTier tier = CoinTier.values()[item.currency];
                // The coin amount is capped at Integer.MAX_VALUE.
                CoinWallet.give(player, (int) Math.min(Integer.MAX_VALUE, paid * tier.value()));
                Bank.record(server, player.m_20148_(),
                        new BankTransaction(now, BankTransaction.Type.SOLD, shop.name,
                                what + ", " + paid + " " + Bank.tierName(tier) + " coins", 0L, item.currency, (int) paid,
                                Bank.serverId(), shop.id, itemId(item)));
                then.accept(new Outcome(true, done, sold, paid, Bank.pieces(server, player.m_20148_())));
            }
        });
    }

    /** The registry id of a card's item, or an empty string. */
    public static String itemId(ShopItem item) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item.stack.m_41720_());
        return key == null ? "" : key.toString();
    }

    /** How many items the player holds that this card would buy. */
    private static int held(Player player, Shop shop, int index) {
        int held = 0;
        for (ItemStack s : player.m_150109_().f_35974_)
            if (sells(shop, index, s)) held += s.m_41613_();
        return held;
    }

    private static List<ItemStack> takeItems(Player player, Shop shop, int index, int count) {
        List<ItemStack> taken = new ArrayList<>();
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (count <= 0) break;
            if (sells(shop, index, s)) {
                ItemStack part = s.m_41620_(Math.min(count, s.m_41613_()));
                count -= part.m_41613_();
                taken.add(part);
            }
        }
        return taken;
    }

    /**
     * True when this card takes the stack. A card matching by item alone leaves stacks
     * that an exact sellable card elsewhere in the shop takes.
     */
    public static boolean sells(Shop shop, int index, ItemStack s) {
        // A card that matches by item alone yields the stack to an exact-match sellable card, so
        // sellAll does not count the same items twice.
        ShopItem item = shop.item(index);
        if (item == null || s.m_41619_() || !item.takes(s) || item.refusal(s) != null) return false;
        if (item.matchItem) {
            for (List<ShopItem> page : shop.pages)
                for (ShopItem other : page)
                    if (other != item && !other.matchItem && other.sellable() && ItemStack.m_150942_(s, other.stack))
                        return false;
        }
        return true;
    }

    /** Why the card refused the player's items, or {@code "none_held"}. */
    private static String refused(Player player, Shop shop, int index) {
        ShopItem item = shop.item(index);
        for (ItemStack s : player.m_150109_().f_35974_)
            if (!s.m_41619_() && item.takes(s) && item.refusal(s) != null) return item.refusal(s);
        return "none_held";
    }

    /** Sell everything the shop buys for bank pieces, exact-match cards first. */
    public static void sellAll(MinecraftServer server, Player player, Shop shop, boolean test,
                               Consumer<Outcome> then) {
        if (!test && off(server, shop)) { then.accept(Outcome.fail("closed_for_changes")); return; }
        List<Integer> indexes = new ArrayList<>();
        List<ShopItem> all = shop.all();
        List<Integer> shown = shop.kind == Shop.Kind.ROTATING ? visible(server, shop, now()) : null;
        Requirement.Lock shopLock = shopLock(server, shop, player);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).sellable() && all.get(i).currency < 0 && !InventorySyncPlaceholders.is(all.get(i).stack)
                    && (shown == null || shown.contains(i)) && cardLock(server, shopLock, shop, i, player) == null)
                indexes.add(i);
        }
        // Cards that match exactly sort first, since false sorts before true, so they take their
        // stacks before item-only cards. The sort is stable, so the order is otherwise kept.
        indexes.sort((x, y) -> Boolean.compare(all.get(x).matchItem, all.get(y).matchItem));
        sellNext(server, player, shop, indexes, 0, 0, 0L, false, test, then);
    }

    private static void sellNext(MinecraftServer server, Player player, Shop shop, List<Integer> indexes,
                                 int at, int lots, long total, boolean capped, boolean test,
                                 Consumer<Outcome> then) {
        if (at >= indexes.size()) {
            String key = lots > 0 ? test ? "test_sold" : capped ? "sold_all_capped" : "sold_all"
                    : capped ? "sell_full" : "none_held";
            then.accept(new Outcome(lots > 0, key, lots, total, Bank.pieces(server, player.m_20148_())));
            return;
        }
        // Each sale starts only after the previous one answers. A player who left ends the chain,
        // and any capped sale marks the whole result capped.
        sell(server, player, shop, indexes.get(at), Integer.MAX_VALUE, test,
                o -> sellNext(server, player, shop, indexes, o.key().equals("gone") ? indexes.size() : at + 1,
                        lots + (o.ok() ? o.lots() : 0), total + (o.ok() ? o.amount() : 0L),
                        capped || o.key().equals("sold_capped") || o.key().equals("sell_full"), test, then));
    }

    private static boolean canPay(MinecraftServer server, Shop shop, Player player, int currency, long cost) {
        if (currency < 0)
            return Bank.pieces(server, player.m_20148_()) + credit(server, shop, player) >= cost;
        // A bank card may also be paid with usable store credit. A coin card compares the wallet's
        // value with the cost in that tier.
        return CoinWallet.totalValue(player) >= cost * CoinTier.values()[currency].value();
    }

    // -------------------------------------------------------------------------
    // Reachable cards
    // -------------------------------------------------------------------------

    /** True when any card reachable from this shop can still be traded. */
    public static boolean anyStock(MinecraftServer server, Shop shop) {
        long now = now();
        for (Card c : reachable(server, shop, now))
            if (live(server, c.shop(), c.index(), now)) return true;
        return false;
    }

    public record Card(Shop shop, int index) {}

    /** Every visible item card in this shop and the open sections it leads to. */
    public static List<Card> reachable(MinecraftServer server, Shop top, long now) {
        List<Card> out = new ArrayList<>();
        walk(server, top, now, 0, new HashSet<>(), out);
        return out;
    }

    private static void walk(MinecraftServer server, Shop shop, long now, int depth, Set<String> seen,
                             List<Card> out) {
        // The depth limit and the seen set keep cyclic links from looping.
        if (depth > MAX_DEPTH || !seen.add(shop.id)) return;
        // Sections are walked after this shop's own cards, so a shop's own cards come before its
        // sections' cards.
        List<Shop> sections = new ArrayList<>();
        for (int i : visible(server, shop, now)) {
            ShopItem it = shop.item(i);
            if (it == null) continue;
            if (it.section.isEmpty()) {
                if (!it.stack.m_41619_()) out.add(new Card(shop, i));
                continue;
            }
            // Sections that some players may not see, or that are stopped, are not followed.
            if (!hiddenFromSome(server, shop, i)) {
                Shop sub = ledger(server).shop(it.section);
                if (sub != null && !off(server, sub)) sections.add(sub);
            }
        }
        for (Shop sub : sections) walk(server, sub, now, depth + 1, seen, out);
    }

    /** True when an item card shown to everyone still has stock or selling room. */
    public static boolean live(MinecraftServer server, Shop shop, int index, long now) {
        ShopItem it = shop.item(index);
        if (it == null || !it.section.isEmpty() || it.stack.m_41619_() || hiddenFromSome(server, shop, index))
            return false;
        boolean buys = it.buyable();
        boolean sells = it.sellable() && !shop.buyOnly;
        // A card that can be bought is live only while it has buying stock. Otherwise it is live
        // while it has selling room, or when the shop cannot buy it at all.
        if (buys) return stockLeft(server, shop, index, Util.f_137441_, now) != 0;
        return !sells || sellLeft(server, shop, index, Util.f_137441_, now) != 0;
    }

    /** The item of the first reachable card shown to everyone, or an empty stack. */
    public static ItemStack firstItem(MinecraftServer server, Shop shop) {
        for (Card c : reachable(server, shop, now()))
            if (!hiddenFromSome(server, c.shop(), c.index()))
                return c.shop().item(c.index()).stack.m_41777_();
        return ItemStack.f_41583_;
    }
}
