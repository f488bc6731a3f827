/*
 * Takes one configurator request from a client, acts on it on the server thread and answers with a
 * fresh snapshot of every shop. handle only queues work when the sender has a ShopConfigMenu open.
 * run then lets anyone select, open or test a shop, sends non-admins a read_only reply, and passes
 * every other action to apply. apply edits the shop held as the menu's selection and returns a
 * message key, which sync sends back with the new selection. Card counts are kept by position, so
 * place, REMOVE_ITEM and MOVE_ITEM reset counts over the span of indexes that shifted.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.compat.InventorySyncPlaceholders;
import com.tortavik.bsp_core.shop.OpenHours;
import com.tortavik.bsp_core.shop.Refill;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopConfigMenu;
import com.tortavik.bsp_core.shop.ShopItem;
import com.tortavik.bsp_core.shop.ShopLedger;
import com.tortavik.bsp_core.shop.ShopOpener;
import com.tortavik.bsp_core.shop.ShopRules;
import com.tortavik.bsp_core.shop.Shops;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Apply one admin edit to the shop open in the configurator, then reply with the updated data.
 *  Selecting and testing a shop need no admin rights. */
public record ShopConfigActionPacket(Action action, String a, String b, int i, int j) {

    /**
     * What the four payload fields mean depends on the action: for CREATE a is the id and b the
     * kind; for SET a names the field and b the typed value; card actions take the card index in
     * i; ADD_ITEM takes the item id in a and a count in j; MOVE_ITEM takes the target index in j.
     */
    public enum Action { SELECT, CREATE, DELETE, SET, ADD_HAND, ADD_ITEM, SET_ITEM, REMOVE_ITEM, MOVE_ITEM, TEST, OPEN_SHOP, REFILL_ITEM }

    /**
     * Writes the action and then the four fields in declaration order, and decode must read them
     * back in that order with the same 128 limit on both strings.
     */
    public static void encode(ShopConfigActionPacket p, FriendlyByteBuf buf) {
        buf.m_130068_(p.action);
        buf.m_130072_(p.a, 128);
        buf.m_130072_(p.b, 128);
        buf.m_130130_(p.i);
        buf.m_130130_(p.j);
    }

    /**
     * The constructor arguments are read left to right, so their order here is the wire order and
     * must match encode.
     */
    public static ShopConfigActionPacket decode(FriendlyByteBuf buf) {
        return new ShopConfigActionPacket(buf.m_130066_(Action.class), buf.m_130136_(128), buf.m_130136_(128),
                buf.m_130242_(), buf.m_130242_());
    }

    /**
     * A sender whose f_36096_ is not a ShopConfigMenu is ignored, but the packet is marked handled
     * either way.
     */
    public static void handle(ShopConfigActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null && player.f_36096_ instanceof ShopConfigMenu menu) {
            // enqueueWork defers the action to the main server thread, where the shop data is
            // changed.
            ctx.get().enqueueWork(() -> run(player, menu, msg));
        }
        ctx.get().setPacketHandled(true);
    }

    private static void run(ServerPlayer player, ShopConfigMenu menu, ShopConfigActionPacket msg) {
        MinecraftServer server = player.f_8924_;
        // Checked once up front, but SELECT, TEST and OPEN_SHOP below do not need it.
        boolean admin = Admins.isAdmin(player);
        // The selected shop is server-side state; the reply carries it back so the
        // screen has tabs to list and a shop to draw.
        String selected = menu.shop == null ? "" : menu.shop.id;

        // Selecting needs no rights and changes nothing stored; sync sets the menu's shop from
        // this id, which leaves it null when the id names no shop.
        if (msg.action == Action.SELECT) {
            selected = msg.a;
            sync(player, menu, selected, "", null);
            return;
        }

        // Anyone in the configurator may open a shop, optionally as a test run.
        if (msg.action == Action.TEST || msg.action == Action.OPEN_SHOP) {
            // An unknown id does nothing, and unlike the other actions no reply is sent; the last
            // argument to open is true only for TEST.
            Shop shop = Shops.ledger(server).shop(msg.a);
            if (shop != null) ShopOpener.open(player, shop, null, false, null, msg.action == Action.TEST);
            return;
        }

        // Non-admins get the current state back unchanged with the read_only key, so their edit is
        // not applied.
        if (!admin) {
            sync(player, menu, selected, "read_only", null);
            return;
        }

        // apply works on the shop that is currently selected, not on one named in the packet; only
        // CREATE uses a as a shop id.
        String key = apply(server, player, msg, selected);

        // A shop that was just made is where the admin was going.
        if (msg.action == Action.CREATE && key.equals("created")) selected = msg.a.toLowerCase(Locale.ROOT);
        else if (msg.action == Action.DELETE) selected = "";
        // msg.a goes back as the single message argument, for example the new id after CREATE or
        // the field name after SET.
        sync(player, menu, selected, key, new String[] {msg.a});
    }

    /** Applies one edit directly. Returns the message key. */
    public static String apply(MinecraftServer server, @Nullable ServerPlayer player, ShopConfigActionPacket msg, String selected) {
        if (msg.action == Action.CREATE) {
            Shop.Kind kind;
            // An unrecognised kind falls back to SHOP instead of failing: b "rotating" gives
            // ROTATING, while "xyz" gives SHOP.
            try { kind = Shop.Kind.valueOf(msg.b.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { kind = Shop.Kind.SHOP; }
            // The display name is the id with underscores turned into spaces, so "gem_store"
            // becomes "gem store"; a null result from create is reported as bad_id.
            return Shops.create(server, msg.a, msg.a.replace('_', ' '), kind) == null ? "bad_id" : "created";
        }

        // Every other action edits the selected shop, so with nothing selected the result is
        // no_shop.
        Shop shop = Shops.ledger(server).shop(selected);
        if (shop == null) return "no_shop";
        switch (msg.action) {
            case DELETE -> {
                // Returns here, so the final save is skipped for the deleted shop.
                Shops.delete(server, shop.id);
                return "deleted";
            }
            case SET -> {
                String v = msg.b;
                // The catch covers both number parsing and enum lookups, since
                // NumberFormatException is a kind of IllegalArgumentException; either one gives
                // bad_value.
                try {
                    switch (msg.a) {
                        case "name" -> {
                            // The length is checked on the cleaned text, before ShopRules.name
                            // decides whether the name is replaced.
                            if (ShopRules.clean(v).length() > 64) return "too_long";
                            String name = ShopRules.name(v);       // null keeps the old name
                            shop.name = name == null ? shop.name : name;
                        }
                        case "kind" -> {
                            Shop.Kind kind = Shop.Kind.valueOf(v.toUpperCase(Locale.ROOT));
                            // Cards that refill each rotation need a rotating shop.
                            if (kind != Shop.Kind.ROTATING && shop.all().stream().anyMatch(ShopItem::refillsEachRotation))
                                return "rotation_cards";
                            shop.kind = kind;
                        }
                        case "parent" -> { String key = Shops.setParent(server, shop, v); if (!key.equals("saved")) return key; }
                        case "enabled" -> {                       // only a top-level shop is on or off
                            // Both checks must pass: Shops.top must return the shop itself, and
                            // its parent id must be empty.
                            if (Shops.top(server, shop) != shop || !shop.parent.isEmpty()) return "not_top";
                            shop.enabled = Boolean.parseBoolean(v);
                        }
                        case "remote" -> shop.remote = Boolean.parseBoolean(v);
                        case "buyonly" -> shop.buyOnly = Boolean.parseBoolean(v);
                        case "style" -> shop.style = v.trim();
                        // Values below 4 mean 0, and larger values are capped at 7: "3" gives 0,
                        // "5" gives 5 and "12" gives 7.
                        case "columns" -> shop.columns = Integer.parseInt(v.trim()) < 4 ? 0
                                : Math.min(7, Integer.parseInt(v.trim()));
                        // Clamped to 2..3, so "1" gives 2 and "8" gives 3.
                        case "rows" -> shop.rows = Math.max(2, Math.min(3, Integer.parseInt(v.trim())));
                        case "slots" -> shop.displaySlots = Math.max(1, Integer.parseInt(v.trim()));
                        case "rotateat" -> {                   // a fixed time of day, or never
                            Refill at = v.trim().equalsIgnoreCase("none") ? Refill.NEVER : Refill.parse(v);
                            // Only a fixed time of day or a NEVER result is accepted; anything
                            // else, or text Refill.parse cannot read, is bad_value.
                            if (at == null || !at.fixedTime() && at.kind() != Refill.Kind.NEVER) return "bad_value";
                            shop.rotateAt = at.fixedTime() ? at : Refill.NEVER;
                            // Changing the schedule restarts it from now.
                            shop.rotateSince = Shops.now();
                        }
                        case "norepeat" -> shop.noRepeat = Boolean.parseBoolean(v);
                        case "broadcast" -> shop.broadcast = Boolean.parseBoolean(v);
                        // Typed in hours and stored in milliseconds, with a floor of one hour: "6"
                        // gives 21,600,000 and "0" gives 3,600,000.
                        case "interval" -> shop.intervalMs = Math.max(1, Long.parseLong(v.trim())) * 3_600_000L;
                        // Clamped to 0..99, so "150" gives 99.
                        case "offer" -> shop.offerPercent = Math.max(0, Math.min(99, Integer.parseInt(v.trim())));
                        // Only the mode changes; the open and close numbers are kept exactly as
                        // they are.
                        case "hoursmode" -> shop.hours = new OpenHours(
                                OpenHours.Mode.valueOf(v.toUpperCase(Locale.ROOT)),
                                shop.hours.openMin(), shop.hours.closeMin());
                        // The typed time is read by clock in the shop's current mode.
                        case "hoursopen" -> shop.hours = new OpenHours(
                                shop.hours.mode(), clock(v, shop.hours.mode()), shop.hours.closeMin());
                        case "hoursclose" -> shop.hours = new OpenHours(
                                shop.hours.mode(), shop.hours.openMin(), clock(v, shop.hours.mode()));
                        // Zero or less clears the offer end to 0; otherwise the offer ends that
                        // many hours from the wall clock, so "2" gives now plus 7,200,000 ms.
                        case "offerhours" -> shop.offerEndMs = Long.parseLong(v.trim()) <= 0 ? 0 : System.currentTimeMillis() + Long.parseLong(v.trim()) * 3_600_000L;
                        default -> { return "bad_field"; }
                    }
                } catch (IllegalArgumentException e) { return "bad_value"; }
            }
            case ADD_HAND -> {
                // A null player also gets hold_item.
                if (player == null || player.m_21205_().m_41619_()) return "hold_item";
                // Inventory-sync placeholder items are refused.
                if (InventorySyncPlaceholders.is(player.m_21205_())) return "placeholder";
                ShopItem it = new ShopItem();
                it.stack = player.m_21205_().m_41777_();
                // The card is inserted at index i, which place clamps to the shop's size.
                place(server, shop, it, msg.i);
            }
            case ADD_ITEM -> {
                // a is parsed as a registry id; a missing item, or one whose new stack fails the
                // same check used on the held item, is bad_item.
                Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(msg.a));
                if (item == null || new ItemStack(item).m_41619_()) return "bad_item";
                ShopItem it = new ShopItem();
                it.stack = new ItemStack(item, 1);
                // The count comes from j and is kept between 1 and the value m_41741_ gives: j of
                // 0 gives 1, and j of 100 gives 64 when that value is 64.
                it.stack.m_41764_(Math.max(1, Math.min(it.stack.m_41741_(), msg.j)));
                place(server, shop, it, msg.i);
            }
            case SET_ITEM -> {
                // i picks the card, and an index with no card gives no_item.
                ShopItem it = shop.item(msg.i);
                if (it == null) return "no_item";
                String v = msg.b;
                // Kept so a price the rules reject can be rolled back.
                long buyWas = it.buy;
                long sellWas = it.sell;
                int currencyWas = it.currency;
                // Rotation refills are only allowed on a rotating shop.
                if ((msg.a.endsWith("refill") || msg.a.equals("restock")) && Refill.parse(v) != null
                        && Refill.parse(v).kind() == Refill.Kind.ROTATION
                        && shop.kind != Shop.Kind.ROTATING)
                    return "rotation_only";
                // Only NumberFormatException is caught here, and refill throws that type on
                // purpose so a rejected schedule also ends as bad_value.
                try {
                    switch (msg.a) {
                        case "buy" -> it.buy = Long.parseLong(v.trim());
                        case "sell" -> it.sell = Long.parseLong(v.trim());
                        // Clamped to -1..4, so "7" gives 4.
                        case "currency" -> it.currency = Math.max(-1, Math.min(4, Integer.parseInt(v.trim())));
                        case "stockglobal" -> it.stockGlobal = limit(v);
                        case "stockplayer" -> it.stockPlayer = limit(v);
                        // restock and stockrefill are two names for the same field.
                        case "restock", "stockrefill" -> it.stockRefill = refill(v, false);
                        case "stockplayerrefill" -> it.stockPlayerRefill = refill(v, true);
                        case "sellglobal" -> it.sellGlobal = limit(v);
                        case "sellplayer" -> it.sellPlayer = limit(v);
                        case "sellrefill" -> it.sellRefill = refill(v, false);
                        case "sellplayerrefill" -> it.sellPlayerRefill = refill(v, true);
                        // Kept between 1 and the stack's limit, the same way as in ADD_ITEM.
                        case "count" -> it.stack.m_41764_(Math.max(1, Math.min(it.stack.m_41741_(), Integer.parseInt(v.trim()))));
                        case "instant" -> it.instant = Boolean.parseBoolean(v);
                        case "hidden" -> it.hidden = Boolean.parseBoolean(v);
                        case "section" -> it.section = v.trim().toLowerCase(Locale.ROOT);
                        case "note" -> it.setNote(v);
                        // True only for "item" in any letter case; any other text sets false.
                        case "match" -> it.matchItem = v.trim().equalsIgnoreCase("item");
                        // Clamped to 0..100.
                        case "weight" -> it.weight = Math.max(0, Math.min(100, Integer.parseInt(v.trim())));
                        default -> { return "bad_field"; }
                    }
                } catch (NumberFormatException e) { return "bad_value"; }

                // Roll back a price the rules reject.
                if (PRICED.contains(msg.a) && ShopRules.prices(it) != null) {
                    it.buy = buyWas;
                    it.sell = sellWas;
                    it.currency = currencyWas;
                    return "bad_price";
                }
                // Only this card's counts are reset, with i given as both the start and the end of
                // the range.
                if (COUNTING.contains(msg.a)) Shops.resetCounts(server, shop, msg.i, msg.i);
            }
            case REFILL_ITEM -> {
                // Resets one card's counts and returns without the final save, because no shop
                // field is touched.
                if (shop.item(msg.i) == null) return "no_item";
                Shops.resetCounts(server, shop, msg.i, msg.i);
                return "refilled";
            }
            case REMOVE_ITEM -> {
                // The old order is captured before removing so cardsMoved can compare it with the
                // new one; counts then reset from the removed index up to the old size, so
                // removing card 1 of 5 resets from 1 up to 5.
                List<ShopItem> before = shop.all();
                if (!shop.remove(msg.i)) return "no_item";
                Shops.resetCounts(server, shop, msg.i, before.size());
                Shops.cardsMoved(server, shop, before);
            }
            case MOVE_ITEM -> {
                // Counts are kept by index, so every card between the two positions resets.
                List<ShopItem> before = shop.all();
                List<ShopItem> all = new ArrayList<>(before);
                // Both indexes must name existing cards; moving a card to its own index still
                // rebuilds the pages and resets that one card.
                if (msg.i < 0 || msg.i >= all.size() || msg.j < 0 || msg.j >= all.size()) return "no_item";
                ShopItem moved = all.remove(msg.i);
                all.add(msg.j, moved);
                // The pages are rebuilt from the reordered list, starting from one empty page,
                // with shop.add placing each card in turn.
                shop.pages.clear();
                shop.pages.add(new ArrayList<>());
                all.forEach(shop::add);
                // Moving card 4 to index 1, for example, resets indexes 1 to 4.
                Shops.resetCounts(server, shop, Math.min(msg.i, msg.j), Math.max(msg.i, msg.j));
                Shops.cardsMoved(server, shop, before);
            }
            // SELECT, TEST and OPEN_SHOP get here only when apply is called directly; they change
            // nothing and return an empty key.
            default -> { return ""; }
        }
        // This one save covers every edit that leaves the switch.
        Shops.save(server, shop);
        return "saved";
    }

    // Fields checked against the price rules, and fields whose change resets stock counts.
    private static final Set<String> PRICED = Set.of("buy", "sell", "currency");
    private static final Set<String> COUNTING = Set.of(
            "stockglobal", "stockplayer", "restock", "stockrefill", "stockplayerrefill",
            "sellglobal", "sellplayer", "sellrefill", "sellplayerrefill", "count", "match");

    /** A typed opening/closing time: game ticks in GAME mode, otherwise minutes of the day from "hh:mm". */
    static int clock(String v, OpenHours.Mode mode) {
        // "8:30" gives 510, "9" gives 540 and "25:00" is clamped to 1439. In GAME mode only the
        // part before any colon is read, so "6000" gives 6000. Text that is not a number throws,
        // and the SET branch reports that as bad_value.
        String[] p = v.trim().split(":");
        if (mode == OpenHours.Mode.GAME)
            return Math.max(0, Math.min(23_999, Integer.parseInt(p[0])));
        return Math.max(0, Math.min(1439, Integer.parseInt(p[0]) * 60 + (p.length > 1 ? Integer.parseInt(p[1]) : 0)));
    }

    /** Inserts a card at the given index, clamped to the shop's size. */
    public static void place(MinecraftServer server, Shop shop, ShopItem it, int index) {
        List<ShopItem> before = shop.all();
        List<ShopItem> all = new ArrayList<>(before);
        // A negative index goes to 0, and index 99 on a four-card shop appends at 4.
        int at = Math.max(0, Math.min(index, all.size()));
        all.add(at, it);
        shop.pages.clear();
        shop.pages.add(new ArrayList<>());
        all.forEach(shop::add);
        // Counts are kept by index, so every card from the insert point on resets.
        if (at < before.size()) {
            Shops.resetCounts(server, shop, at, before.size());
            Shops.cardsMoved(server, shop, before);
        }
    }

    /**
     * Rebuilds everything the screen shows: a summary of every shop, then the selected shop and
     * its per-card capacities. Setting menu.shop here is what keeps the selection for the next
     * action. An unknown or empty id leaves it null, so no shop tag is sent and both arrays are
     * empty.
     */
    public static void sync(ServerPlayer player, ShopConfigMenu menu, String selected, String key, @Nullable String[] args) {
        ShopLedger ledger = Shops.ledger(player.f_8924_);
        List<ShopConfigMenu.Summary> list = new ArrayList<>();
        // The on flag is the inverse of Shops.off for each shop.
        for (Shop s : ledger.all().values()) list.add(new ShopConfigMenu.Summary(s.id, s.name, s.kind, s.all().size(), s.remote, s.parent, !Shops.off(player.f_8924_, s)));
        Shop s = ledger.shop(selected);
        menu.shop = s;
        // Stock and sell capacity left for everyone, per card.
        int n = s == null ? 0 : s.all().size();
        // Both arrays are indexed by card position, in the order s.all() returns.
        int[] stockLeft = new int[n];
        int[] sellLeft = new int[n];
        long now = Shops.now();
        for (int i = 0; i < n; i++) {
            stockLeft[i] = Shops.everyoneLeft(player.f_8924_, s, i, false, now);
            sellLeft[i] = Shops.everyoneLeft(player.f_8924_, s, i, true, now);
        }
        // Null args are sent as an empty array.
        BSPNetwork.sendTo(player, new ShopConfigDataPacket(list, s == null ? null : s.save(), stockLeft, sellLeft,
                key, args == null ? new String[0] : args));
    }

    /** Stock limits: empty or "none" means no limit (-1). */
    private static int limit(String v) {
        // "" or "None" give -1, "-5" is raised to -1 and "20" stays 20; any other text throws
        // NumberFormatException.
        String t = v.trim().toLowerCase(Locale.ROOT);
        return t.isEmpty() || t.equals("none") ? -1 : Math.max(-1, Integer.parseInt(t));
    }

    /** A refill schedule from what an admin typed; SAME is only accepted for per-player refills. */
    private static Refill refill(String v, boolean perPlayer) {
        Refill r = Refill.parse(v);
        // The failure is raised as NumberFormatException so that SET_ITEM's catch turns it into
        // bad_value.
        if (r == null || !perPlayer && r.kind() == Refill.Kind.SAME) throw new NumberFormatException(v);
        return r;
    }
}
