package com.tortavik.bsp_core.api;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_core.compat.InventorySyncPlaceholders;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.KitAdmin;
import com.tortavik.bsp_core.kit.KitCondition;
import com.tortavik.bsp_core.kit.KitLedger;
import com.tortavik.bsp_core.kit.Kits;
import com.tortavik.bsp_core.shop.ShopRules;
import com.tortavik.bsp_core.storage.NetworkStorage;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** Facade over kits and the redeem ledger. */
public final class BspKits {
    /** Facade version. */
    public static final int VERSION = 3;
    /**
     * Upper bound on the length of an item row's snbt text. stackOf refuses longer text before it
     * ever reaches the parser.
     */
    public static final int SNBT_MAX = 32768;
    /**
     * Tighter bound for the icon's snbt. setIcon checks it before the row goes through stackOf.
     */
    public static final int ICON_SNBT_MAX = 4096;

    private BspKits() {
    }

    /** One offered kit: the contents a redeem grants and its gates. */
    public record Info(
            String id, String name, String description, ItemStack icon, List<ItemStack> items,
            boolean inBrowser, boolean once, long cooldownSeconds, long price,
            List<String> ranks, List<String> servers, String grant, boolean enabled, List<String> conditions) {
    }

    /** A player's status for a kit: state, number and text as the kit module reports them. */
    public record Status(String state, long number, String text) {
        /**
         * Only the exact, case-sensitive state READY counts. A null state is simply not ready.
         */
        public boolean ready() {
            return "READY".equals(state);
        }
    }

    /** Whether the network storage is up and the kits have been read. */
    public static boolean ready(MinecraftServer server) {
        // Both are needed: storage being up says nothing about whether the kits have been read
        // yet.
        return !NetworkStorage.down() && NetworkStorage.kitsRead();
    }

    /** A stored item written out: its id, stack size, and snbt. Empty in every field for an empty stack. */
    public record ItemRow(String item, int count, String nbt) {
    }

    /** One kit in full, for the admin surfaces: contents, every gate, and the bookkeeping. */
    public record Detail(
            String id, String name, String description, ItemRow icon, List<ItemRow> items,
            boolean enabled, boolean inBrowser, boolean once, long cooldownSeconds, long price,
            List<String> ranks, List<String> servers, List<String> conditions,
            String grant, List<String> grantServers, long created, long edited,
            int taken, String lastTakenBy, long lastTakenMs, int missing, int owed) {
    }

    /** One reward condition the admin editor can check, with the name a player sees beside it. */
    public record Condition(String key, String label) {
    }

    /** The bounded choices the admin editor offers in lists. */
    public record Choices(
            List<String> ranks, boolean ranksFromLadder, List<String> servers, String thisServer,
            List<Condition> conditions, List<String> grants, int maxItems, boolean kitsOn) {
    }

    static ItemRow row(ItemStack stack) {
        // An empty stack never reaches Kit.rowOf; it becomes the all-empty row.
        if (stack.m_41619_()) return new ItemRow("", 0, "");
        var r = Kit.rowOf(stack);
        return new ItemRow(r.item(), r.count(), r.nbt());
    }

    /** Owed-player counts per kit, from the held ledger, one pass for the whole list. */
    private static Map<String, Integer> owedCounts(MinecraftServer server) {
        // Counts players, not ledger rows.
        var out = new HashMap<String, Integer>();
        for (var rows : KitLedger.get(server).allRedeems().values()) {
            // The per-player set makes several owed rows for one kit count once. For example, two
            // owed rows for one kit give 1, not 2.
            var kits = new HashSet<String>();
            for (var r : rows) if (r.owed > 0) kits.add(r.kit);
            for (var id : kits) out.merge(id, 1, Integer::sum);
        }
        return out;
    }

    private static Detail detailOf(Kit k, Map<String, Integer> owed) {
        var items = new ArrayList<ItemRow>(k.items.size());
        for (var s : k.items) items.add(row(s));
        // Every list is copied, so a Detail shares no list with the live kit. A kit with nothing
        // owed reads 0.
        return new Detail(k.id, k.name, k.description, row(k.icon), List.copyOf(items), k.enabled,
                k.inBrowser, k.once, k.cooldownSeconds, k.price, List.copyOf(k.ranks), List.copyOf(k.servers),
                List.copyOf(k.conditions), k.grant.name(), List.copyOf(k.grantServers), k.createdMs,
                k.edited, k.taken, k.lastTakenBy, k.lastTakenMs, k.missing,
                owed.getOrDefault(k.id, 0));
    }

    /** Every kit, every gate, the bookkeeping, and what is owed. */
    public static List<Detail> details(MinecraftServer server) {
        var out = new ArrayList<Detail>();
        var owed = owedCounts(server);
        for (var k : Kits.all(server)) out.add(detailOf(k, owed));
        return out;
    }

    /** One kit in full, by id. */
    public static Optional<Detail> detail(MinecraftServer server, String id) {
        // Ids are matched lower-cased. A null id is looked up as an empty one rather than
        // throwing.
        var k = Kits.kit(server, id == null ? "" : id.toLowerCase(Locale.ROOT));
        return k == null ? Optional.empty() : Optional.of(detailOf(k, owedCounts(server)));
    }

    /** The bounded lists the admin editor offers. */
    public static Choices choices(MinecraftServer server) {
        var ranks = Kits.rankNames();
        var conditions = new ArrayList<Condition>();
        var lang = Language.m_128107_();
        // Labels come from the server's current language at call time, under gui.bsp_core.kit.cond
        // plus the key.
        for (var c : KitCondition.values()) conditions.add(new Condition(c.key, lang.m_6834_("gui.bsp_core.kit.cond." + c.key)));
        var grants = new ArrayList<String>();
        for (var g : Kit.Grant.values()) grants.add(g.name());
        return new Choices(List.copyOf(ranks.names()), ranks.ladder(), List.copyOf(KitAdmin.knownServers(server)),
                Kits.serverId(), List.copyOf(conditions), List.copyOf(grants), Kits.maxItems(), Kits.enabled());
    }

    /** The fields a targeted edit may name, and nothing else. */
    public static final List<String> FIELDS = List.of("name", "description", "inBrowser", "once",
            "cooldownSeconds", "price", "ranks", "servers", "conditions", "grant", "grantServers");

    /**
     * Cap on a kit's size as a network buffer would carry it; save answers too_large above it.
     */
    public static final int KIT_BYTES_MAX = 30000;

    /**
     * What one kit edit meant: a stable {@code key}, the kit's id, and its
     * fresh edit stamp to thread the next move through. {@code owed} carries
     * the verb's count on a delete, reset or give.
     */
    public record Answer(boolean ok, String key, String kit, long edited, int owed) {
        static Answer no(String key, @Nullable Kit k) {
            // With no kit, the answer carries an empty id and a stamp of 0.
            return new Answer(false, key, k == null ? "" : k.id, k == null ? 0L : k.edited, 0);
        }
        static Answer done(String key, Kit k) {
            return new Answer(true, key, k.id, k.edited, 0);
        }
    }

    /** The kit by id only when its stamp still matches: a changed kit answers {@code stale}. */
    @Nullable
    private static Kit stamped(MinecraftServer server, String id, long edited, Answer[] why) {
        // The caller passes the stamp it last saw. Any change since makes the call answer stale
        // instead of editing over it.
        var k = Kits.kit(server, id == null ? "" : id.toLowerCase(Locale.ROOT));
        if (k == null) {
            why[0] = Answer.no("no_kit", null);
            return null;
        }
        if (k.edited != edited) {
            // The stale answer carries the current stamp so the caller can reread and retry.
            why[0] = Answer.no("stale", k);
            return null;
        }
        return k;
    }

    /** Like {@link #stamped}, but refuses a kit with missing items. */
    @Nullable
    private static Kit editable(MinecraftServer server, String id, long edited, Answer[] why) {
        var k = stamped(server, id, edited, why);
        // A kit with missing items may be read or deleted but not edited.
        if (k != null && k.missing > 0) {
            why[0] = Answer.no("missing_items", k);
            return null;
        }
        return k;
    }

    /** The audit line every mutating verb writes to the server log. */
    private static void log(String by, String what, String id, String detail) {
        // Only the actor name is cleaned; id and detail are written as given.
        BSPCore.LOGGER.info("BSP-Core kits: {} {} {}{}", ShopRules.clean(by), what, id,
                detail.isEmpty() ? "" : " (" + detail + ")");
    }

    /** The kit's size as written to a network buffer. */
    static int bytes(Kit kit) {
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // The size is measured as the kit's saved tag written the way the network writes it.
            buf.m_130079_(kit.save());
            return buf.readableBytes();
        } finally {
            // Released in finally so the buffer is freed even if saving or writing throws.
            buf.release();
        }
    }

    /** The save every mutating verb ends in: size, contents, then {@code Kits.put}. */
    private static Answer save(MinecraftServer server, Kit draft, String key) {
        // The order is size, then contents, then the store. Every refusal carries the stored kit,
        // not the draft. For a kit not yet created, that is empty with stamp 0.
        if (bytes(draft) > KIT_BYTES_MAX)
            return Answer.no("too_large", Kits.kit(server, draft.id));
        // Any failed check reads as bad_item unless the draft simply holds more than maxItems
        // stacks.
        if (Kits.check(draft) != null)
            return Answer.no(draft.items.size() > Kits.maxItems() ? "too_many_items" : "bad_item",
                    Kits.kit(server, draft.id));
        if (!Kits.put(server, draft).ok())
            return Answer.no("bad_value", Kits.kit(server, draft.id));
        // Read back after put, so the answer carries the stored stamp the next edit must match.
        return Answer.done(key, Kits.kit(server, draft.id));
    }

    @Nullable
    private static String name(String text) {
        var n = ShopRules.clean(text);
        // A name is 1 to 24 characters after cleaning; anything else is refused.
        return n.isEmpty() || n.length() > Kit.NAME_MAX ? null : n;
    }

    /**
     * A row as a stack, or null when it cannot be honored: an unknown or air
     * item, a count outside the item's stack size, snbt too long or
     * unparseable, a compound that is too deep, or an inventory sync placeholder.
     */
    @Nullable
    static ItemStack stackOf(@Nullable ItemRow row) {
        // Any null field refuses the row.
        if (row == null || row.item() == null || row.nbt() == null) return null;
        if (row.nbt().length() > SNBT_MAX) return null;
        // A malformed id parses to null and is refused like an unknown one.
        var id = ResourceLocation.m_135820_(row.item());
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) return null;
        // Built with one item first so the item's own max stack size bounds the count. For
        // example, 17 of a 16-stack item is refused.
        var stack = new ItemStack(item, 1);
        if (row.count() < 1 || row.count() > stack.m_41741_()) return null;
        stack.m_41764_(row.count());
        if (!row.nbt().isEmpty()) {
            CompoundTag tag;
            try {
                tag = TagParser.m_129359_(row.nbt());
            } catch (CommandSyntaxException | RuntimeException | StackOverflowError e) {
                return null;
            }
            // The parsed tag must also pass the shallow-depth check before it is attached.
            if (!ShopRules.shallow(tag)) return null;
            stack.m_41751_(tag);
        }
        // Checked last, on the finished stack with its tag, so a placeholder is caught whatever
        // its tag holds.
        return InventorySyncPlaceholders.is(stack) ? null : stack;
    }

    /** Make an empty, disabled kit under a fresh id and name. */
    public static Answer create(MinecraftServer server, String id, String name, String by) {
        // Lower-cased before the pattern check, so mixed-case input is stored lower-case.
        var key = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if (!Kit.ID.matcher(key).matches()) return Answer.no("bad_id", null);
        // The taken answer carries the existing kit, so the caller sees its id and stamp.
        if (Kits.kit(server, key) != null) return Answer.no("taken", Kits.kit(server, key));
        var n = name(name);
        if (n == null) return Answer.no("bad_value", null);
        var k = new Kit(key, n, System.currentTimeMillis());
        // New kits start off; enabling them is a separate verb.
        k.enabled = false;
        var out = save(server, k, "created");
        if (out.ok()) log(by, "created", key, "");
        return out;
    }

    /**
     * Copy another kit under a fresh id and name; the copy starts disabled.
     * A kit with missing items refuses the copy outright.
     */
    public static Answer copy(MinecraftServer server, String id, String newId, String name, String by) {
        var from = Kits.kit(server, id == null ? "" : id.toLowerCase(Locale.ROOT));
        if (from == null) return Answer.no("no_kit", null);
        // The source is refused before the new id is even checked.
        if (from.missing > 0) return Answer.no("missing_items", from);
        var key = newId == null ? "" : newId.toLowerCase(Locale.ROOT);
        if (!Kit.ID.matcher(key).matches()) return Answer.no("bad_id", null);
        if (Kits.kit(server, key) != null) return Answer.no("taken", Kits.kit(server, key));
        var n = name(name);
        if (n == null) return Answer.no("bad_value", null);
        var k = new Kit(key, n, System.currentTimeMillis());
        k.description = from.description;
        // The icon is copied so the two kits never share one stack.
        k.icon = from.icon.m_41777_();
        k.items.addAll(from.copies());
        k.inBrowser = from.inBrowser;
        k.once = from.once;
        k.cooldownSeconds = from.cooldownSeconds;
        k.price = from.price;
        k.ranks.addAll(from.ranks);
        k.servers.addAll(from.servers);
        k.conditions.addAll(from.conditions);
        k.grant = from.grant;
        k.grantServers.addAll(from.grantServers);
        // Starts off whatever the source's state.
        k.enabled = false;
        var out = save(server, k, "created");
        if (out.ok()) log(by, "copied", from.id, "as " + key);
        return out;
    }

    /** Delete a kit; the answer's {@code owed} counts the players who were owed it. */
    public static Answer delete(MinecraftServer server, String id, long edited, String by) {
        Answer[] why = new Answer[1];
        var k = stamped(server, id, edited, why);
        if (k == null) return why[0];
        // Counted before the delete, so the answer reports who was owed at that moment.
        var owed = owedCounts(server).getOrDefault(k.id, 0);
        if (!Kits.delete(server, k.id).ok()) return Answer.no("no_kit", null);
        log(by, "deleted", k.id, owed > 0 ? owed + " players were owed it" : "");
        // Stamp 0: the kit is gone, so there is nothing left to thread an edit through.
        return new Answer(true, "deleted", k.id, 0L, owed);
    }

    /** Turn a kit on or off. A kit with missing items cannot be changed. */
    public static Answer setEnabled(
            MinecraftServer server, String id, boolean on, long edited, String by) {
        Answer[] why = new Answer[1];
        var k = editable(server, id, edited, why);
        if (k == null) return why[0];
        // Edits go to a draft; the stored kit changes only if save accepts it.
        var draft = k.copy();
        draft.enabled = on;
        var out = save(server, draft, "saved");
        if (out.ok()) log(by, on ? "turned on" : "turned off", k.id, "");
        return out;
    }

    /** Set one {@link #FIELDS} field; the icon and items go through their own verbs. */
    public static Answer set(
            MinecraftServer server, String id, String field, String value, long edited, String by) {
        Answer[] why = new Answer[1];
        var k = editable(server, id, edited, why);
        if (k == null) return why[0];
        // Only FIELDS names get through; the default branch below answers bad_field all the same.
        if (field == null || !FIELDS.contains(field)) return Answer.no("bad_field", k);
        // Values are trimmed, and null is treated as empty.
        var v = value == null ? "" : value.trim();
        var draft = k.copy();
        switch (field) {
            case "name" -> {
                var n = name(v);
                if (n == null) return Answer.no("bad_value", k);
                draft.name = n;
            }
            case "description" -> {
                var d = ShopRules.clean(v);
                // Up to 80 characters after cleaning; an empty description is allowed, unlike a
                // name.
                if (d.length() > Kit.DESCRIPTION_MAX) return Answer.no("bad_value", k);
                draft.description = d;
            }
            case "inBrowser", "once" -> {
                // Only the exact lower-case words true and false are accepted.
                if (!v.equals("true") && !v.equals("false")) return Answer.no("bad_value", k);
                if (field.equals("once")) draft.once = v.equals("true");
                else draft.inBrowser = v.equals("true");
            }
            case "cooldownSeconds", "price" -> {
                long n;
                try {
                    n = Long.parseLong(v);
                } catch (NumberFormatException e) {
                    return Answer.no("bad_value", k);
                }
                // Whole numbers from 0 to 1,000,000,000,000 inclusive. Text such as 1e3 fails to
                // parse and is refused.
                if (n < 0 || n > 1_000_000_000_000L) return Answer.no("bad_value", k);
                if (field.equals("price")) draft.price = n;
                else draft.cooldownSeconds = n;
            }
            case "ranks", "servers", "grantServers" -> {
                var names = new ArrayList<String>();
                // Each entry is cleaned and its spaces removed; empty entries and repeats are
                // dropped and order is kept. For example, ranks "Vip, vip ,Admin" become vip and
                // admin.
                for (var part : Kit.split(v)) {
                    var one = ShopRules.clean(part).replace(" ", "");
                    if (field.equals("ranks")) one = one.toLowerCase(Locale.ROOT);
                    if (!one.isEmpty() && !names.contains(one)) names.add(one);
                }
                // The joined list may not exceed 512 characters.
                if (Kit.joined(names).length() > 512) return Answer.no("bad_value", k);
                var into = field.equals("ranks") ? draft.ranks
                        : field.equals("servers") ? draft.servers : draft.grantServers;
                into.clear();
                into.addAll(names);
            }
            case "conditions" -> {
                var keys = new ArrayList<String>();
                for (var part : Kit.split(v)) {
                    var c = KitCondition.of(part);
                    // One unknown condition fails the whole field, and the old list stays.
                    if (c == null) return Answer.no("bad_value", k);
                    keys.add(c.key);
                }
                draft.conditions.clear();
                draft.conditions.addAll(keys);
            }
            case "grant" -> {
                Kit.Grant g;
                try {
                    // Grant names match regardless of case.
                    g = Kit.Grant.valueOf(v.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    return Answer.no("bad_value", k);
                }
                draft.grant = g;
            }
            default -> { return Answer.no("bad_field", k); }
        }
        var out = save(server, draft, "saved");
        if (out.ok())
            log(by, "set " + field + " of", k.id,
                    field.equals("name") || field.equals("description") ? "" : ShopRules.clean(v));
        return out;
    }

    /**
     * Replace the kit's contents: every row is turned into a stack first and
     * the save gates run before the kit changes, so one bad row fails the whole edit.
     */
    public static Answer setItems(MinecraftServer server, String id, List<ItemRow> items, long edited, String by) {
        Answer[] why = new Answer[1];
        var k = editable(server, id, edited, why);
        if (k == null) return why[0];
        // A null list is refused, while an empty list clears the contents.
        if (items == null) return Answer.no("bad_value", k);
        // The count is checked before any row is parsed.
        if (items.size() > Kits.maxItems()) return Answer.no("too_many_items", k);
        var stacks = new ArrayList<ItemStack>(items.size());
        for (var row : items) {
            var s = stackOf(row);
            if (s == null) return Answer.no("bad_item", k);
            stacks.add(s);
        }
        var draft = k.copy();
        draft.items.clear();
        draft.items.addAll(stacks);
        var out = save(server, draft, "saved");
        if (out.ok()) log(by, "set the items of", k.id, stacks.size() + " stacks");
        return out;
    }

    /** Clear the icon (null row or empty item) or set it from one item row, with a count of one. */
    public static Answer setIcon(MinecraftServer server, String id, @Nullable ItemRow icon, long edited, String by) {
        Answer[] why = new Answer[1];
        var k = editable(server, id, edited, why);
        if (k == null) return why[0];
        var s = ItemStack.f_41583_;
        if (icon != null && icon.item() != null && !icon.item().isEmpty()) {
            // Checked before stackOf so the icon gets the tighter cap.
            if (icon.nbt() != null && icon.nbt().length() > ICON_SNBT_MAX)
                return Answer.no("bad_item", k);
            // The icon always has a count of one, and a null snbt counts as none.
            s = stackOf(new ItemRow(icon.item(), 1, icon.nbt() == null ? "" : icon.nbt()));
            if (s == null) return Answer.no("bad_item", k);
        }
        var draft = k.copy();
        draft.icon = s;
        var out = save(server, draft, "saved");
        if (out.ok()) log(by, s.m_41619_() ? "cleared the icon of" : "set the icon of", k.id, "");
        return out;
    }

    /**
     * One line of a player's redeem history: times taken, the last time, and
     * the grants still owed. {@code kitName} is empty when the kit no longer exists.
     */
    public record Record(String kit, String kitName, String scope, int count, long lastMs, int owed) {
    }

    /** A player's redeem history; the callback's flag says whether the ledger was fresh. */
    public static void records(MinecraftServer server, UUID player, BiConsumer<List<Record>, Boolean> then) {
        // The ledger is read only once storage answers, and fresh is passed on unchanged.
        NetworkStorage.kitRedeemsFresh(player, fresh -> {
            var out = new ArrayList<Record>();
            for (var r : KitLedger.get(server).redeems(player)) {
                var k = Kits.kit(server, r.kit);
                // A kit that no longer exists leaves kitName empty.
                out.add(new Record(r.kit, k == null ? "" : k.name, r.scope, r.count, r.lastMs, r.owed));
            }
            then.accept(List.copyOf(out), fresh);
        });
    }

    /**
     * Clear one player's redeem records for one kit, or every kit when
     * {@code kitId} is null; the answer's {@code owed} carries the number of
     * records cleared.
     */
    public static Answer reset(
            MinecraftServer server, UUID player, @Nullable String kitId, String by) {
        var id = kitId == null ? null : kitId.toLowerCase(Locale.ROOT);
        if (player == null) return Answer.no("bad_value", null);
        // An id with no kit is still accepted when the player has ledger rows under it, so records
        // of deleted kits can be cleared.
        if (id != null && Kits.kit(server, id) == null
                && KitLedger.get(server).redeems(player).stream().noneMatch(r -> r.kit.equals(id)))
            return Answer.no("no_kit", null);
        int n = Kits.reset(server, player, id);
        log(by, "reset the kit records of", player.toString(),
                (id == null ? "every kit" : id) + ", " + n + " records");
        // Read after the reset to return the kit's current stamp, or 0 when it has no kit.
        var still = id == null ? null : Kits.kit(server, id);
        return new Answer(true, "reset", id == null ? "" : id, still == null ? 0L : still.edited, n);
    }

    /**
     * Grant a kit straight to a player as an admin; the answer's {@code owed}
     * is the player's owed count for the kit afterwards.
     */
    public static Answer give(MinecraftServer server, UUID player, String id, String by) {
        var k = Kits.kit(server, id == null ? "" : id.toLowerCase(Locale.ROOT));
        // A missing kit answers no_kit ahead of a null player.
        if (k == null || player == null) return Answer.no(k == null ? "no_kit" : "bad_value", k);
        if (!Kits.give(server, player, k.id, KitEvent.How.ADMIN).ok())
            return Answer.no("no_kit", null);
        // Reads the player's ledger row under the empty scope, after the grant.
        var row = KitLedger.get(server).redeem(player, k.id, "");
        int owed = row == null ? 0 : row.owed;
        log(by, "gave", k.id, "to " + player + (owed > 0 ? ", owed" : ""));
        return new Answer(true, "given", k.id, k.edited, owed);
    }

    private static Info view(Kit k) {
        // The icon falls back to the first item and is copied.
        return new Info(k.id, k.name, k.description, k.iconOrFirst().m_41777_(), k.copies(),
                k.inBrowser, k.once, k.cooldownSeconds, k.price, List.copyOf(k.ranks),
                List.copyOf(k.servers), k.grant.name(), k.enabled, List.copyOf(k.conditions));
    }

    /** All kits; {@code enabled} tells which are live. */
    public static List<Info> kits(MinecraftServer server) {
        var out = new ArrayList<Info>();
        for (var k : Kits.all(server)) out.add(view(k));
        return out;
    }

    public static Optional<Info> kit(MinecraftServer server, String id) {
        // Looked up as given, without the lower-casing that detail and the edit verbs apply.
        var k = Kits.kit(server, id);
        return k == null ? Optional.empty() : Optional.of(view(k));
    }

    /** A player's live status for a kit here; empty when the kit is not here. */
    public static Optional<Status> status(ServerPlayer player, String id) {
        var k = Kits.kit(player.f_8924_, id);
        if (k == null) return Optional.empty();
        var s = Kits.status(player, k);
        return Optional.of(new Status(s.state().name(), s.number(), s.text()));
    }

    /** Fire one redeem under the module's own gates and economy; a refusal says why to the player itself. */
    public static void redeem(ServerPlayer player, String id, Consumer<Boolean> then) {
        Kits.redeem(player, id, out -> {
            // The player hears the refusal first; then always runs, on success and refusal alike.
            if (!out.ok() && out.message() != null) player.m_5661_(out.message(), false);
            then.accept(out.ok());
        });
    }

    /** Grant a kit to a player as a reward. */
    public static boolean give(MinecraftServer server, UUID player, String id) {
        // Marked REWARD, unlike the admin give, which is marked ADMIN.
        return Kits.give(server, player, id, KitEvent.How.REWARD).ok();
    }

    /** The kits this player is owed. */
    public static List<String> owed(MinecraftServer server, UUID player) {
        return Kits.owed(server, player);
    }

    /** Times a player has taken a kit, from the ledger. */
    public static int timesTaken(MinecraftServer server, UUID player, String id) {
        // Counts only the row under the empty scope.
        var row = KitLedger.get(server).redeem(player, id, "");
        return row == null ? 0 : row.count;
    }
}
