package com.tortavik.bsp_core.kit;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_core.credit.StoreCredit;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.TotemMint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** One kit's definition - the items, its claim rules and its first-join grant. */
public final class Kit {

    /**
     * How a kit's first-join grant is scoped: NONE gives none, NETWORK grants once under a scope
     * shared by all servers, SERVERS grants per server (see grantsOn).
     */
    public enum Grant {
        NONE, NETWORK, SERVERS;

        public static Grant of(String name) {
            try {
                // Matching ignores case, so "servers" and "SERVERS" both load; any unknown name
                // falls back to NONE instead of failing the load.
                return valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return NONE;
            }
        }
    }

    /**
     * Kit ids are 2 to 24 characters of lowercase letters, digits and underscores, e.g.
     * "starter_1".
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9_]{2,24}");
    public static final int NAME_MAX = 24;
    public static final int DESCRIPTION_MAX = 80;

    public final String id;
    public String name;
    public String description = "";

    /** The browser icon - the item the screen shows. Empty means use the first real item. */
    public ItemStack icon = ItemStack.f_41583_;
    /**
     * Stored templates; hand players copies() rather than these instances.
     */
    public final List<ItemStack> items = new ArrayList<>();

    public boolean inBrowser = true;

    /** Whether the kit may be taken only once per player. */
    public boolean once;

    /** Cooldown between claims, in seconds. */
    public long cooldownSeconds;

    public long price;

    /** Ranks allowed to take the kit. */
    public final List<String> ranks = new ArrayList<>();

    /** Server ids the kit works on. Empty (the default) allows everywhere. */
    public final List<String> servers = new ArrayList<>();

    /** Condition keys a claimer must pass. */
    public final List<String> conditions = new ArrayList<>();

    public Grant grant = Grant.NONE;

    /** For SERVERS grants: the servers that grant first-join. Empty means every server. */
    public final List<String> grantServers = new ArrayList<>();

    public boolean enabled = true;

    public final long createdMs;
    /**
     * Compared when an admin saves an existing kit; a mismatch with the stored kit is refused as
     * stale.
     */
    public long edited;

    /** Running counters for the browser. */
    public int taken;
    public String lastTakenBy = "";
    public long lastTakenMs;

    /** Items that failed to load. */
    public int missing;

    public Kit(String id, String name, long createdMs) {
        this.id = id;
        this.name = name;
        this.createdMs = createdMs;
    }

    /** The visible item: the set icon, or the first loaded item when none is set. */
    public ItemStack iconOrFirst() {
        if (!icon.m_41619_()) {
            return icon;
        }
        // A kit with no icon and no items shows EMPTY.
        return items.isEmpty() ? ItemStack.f_41583_ : items.get(0);
    }

    /** Whether the kit may be taken on {@code serverId}. An empty list allows every server. */
    public boolean redeemableOn(String serverId) {
        // With servers ["hub"] only "hub" passes; with [] every id passes.
        return servers.isEmpty() || servers.contains(serverId);
    }

    /** Whether the first-join grant may be given on {@code serverId}. */
    public boolean grantsOn(String serverId) {
        // Always false for NETWORK and NONE grants; only SERVERS grants are scoped per server
        // here.
        return grant == Grant.SERVERS && (grantServers.isEmpty() || grantServers.contains(serverId));
    }

    /** Rewrites live totems (and minted store credit) to the blank mint. Returns whether anything changed. */
    public boolean blankTotems() {
        boolean changed = false;
        Item totem = ModItems.SHATTER_TOTEM.get();
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            // Only totem stacks that also pass the second check are rewritten, keeping their
            // count.
            if (s.m_150930_(totem) && s.m_41782_()) {
                items.set(i, TotemMint.blank(s.m_41613_()));
                changed = true;
            } else if (StoreCredit.minted(s)) {
                items.set(i, StoreCredit.blank(s));
                changed = true;
            }
        }
        // The icon becomes a blank totem of count 1, whatever count it had.
        if (icon.m_150930_(totem) && icon.m_41782_()) {
            icon = TotemMint.blank(1);
            changed = true;
        }
        return changed;
    }

    /** Fresh copies of the reward items, each safe to hand to a player. */
    public List<ItemStack> copies() {
        List<ItemStack> out = new ArrayList<>(items.size());
        for (ItemStack s : items) {
            // Copied so a player's stack can change without touching the template.
            out.add(s.m_41777_());
        }
        return out;
    }

    /** A deep copy, so edits never touch this instance. */
    public Kit copy() {
        // The lists are new and filled by value, so edits to the copy's lists never reach this
        // kit.
        Kit k = new Kit(id, name, createdMs);
        k.description = description;
        k.icon = icon.m_41777_();
        for (ItemStack s : items) {
            k.items.add(s.m_41777_());
        }
        k.inBrowser = inBrowser;
        k.once = once;
        k.cooldownSeconds = cooldownSeconds;
        k.price = price;
        k.ranks.addAll(ranks);
        k.servers.addAll(servers);
        k.conditions.addAll(conditions);
        k.grant = grant;
        k.grantServers.addAll(grantServers);
        k.enabled = enabled;
        k.edited = edited;
        k.taken = taken;
        k.lastTakenBy = lastTakenBy;
        k.lastTakenMs = lastTakenMs;
        k.missing = missing;
        return k;
    }

    /** NBT form of the kit; the missing count is not saved. */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Id", id);
        t.m_128359_("Name", name);
        t.m_128359_("Description", description);
        // The icon is written only when set; load leaves the EMPTY default when the key is absent.
        if (!icon.m_41619_()) {
            t.m_128365_("Icon", icon.m_41739_(new CompoundTag()));
        }
        ListTag list = new ListTag();
        for (ItemStack s : items) {
            list.add(s.m_41739_(new CompoundTag()));
        }
        t.m_128365_("Items", list);
        t.m_128379_("InBrowser", inBrowser);
        t.m_128379_("Once", once);
        t.m_128356_("Cooldown", cooldownSeconds);
        t.m_128356_("Price", price);
        t.m_128365_("Ranks", strings(ranks));
        t.m_128365_("Servers", strings(servers));
        t.m_128365_("Conditions", strings(conditions));
        t.m_128359_("Grant", grant.name());
        t.m_128365_("GrantServers", strings(grantServers));
        t.m_128379_("Enabled", enabled);
        t.m_128356_("Created", createdMs);
        t.m_128356_("Edited", edited);
        t.m_128405_("Taken", taken);
        t.m_128359_("LastBy", lastTakenBy);
        t.m_128356_("LastMs", lastTakenMs);
        return t;
    }

    /** Items that do not load are dropped from the loaded copy and counted in {@code missing}. */
    public static Kit load(CompoundTag t) {
        Kit k = new Kit(t.m_128461_("Id"), t.m_128461_("Name"), t.m_128454_("Created"));
        k.description = t.m_128461_("Description");
        if (t.m_128441_("Icon")) {
            k.icon = ItemStack.m_41712_(t.m_128469_("Icon"));
        }
        // 10 and 8 below are the NBT compound and string tag type ids.
        for (Tag x : t.m_128437_("Items", 10)) {
            ItemStack s = ItemStack.m_41712_((CompoundTag) x);
            // Items that no longer load are counted and dropped, so positions in the loaded list
            // can differ from the saved list.
            if (s.m_41619_()) {
                k.missing++;
                continue;
            }
            k.items.add(s);
        }
        k.inBrowser = t.m_128471_("InBrowser");
        k.once = t.m_128471_("Once");
        k.cooldownSeconds = t.m_128454_("Cooldown");
        k.price = t.m_128454_("Price");
        k.ranks.addAll(strings(t.m_128437_("Ranks", 8)));
        k.servers.addAll(strings(t.m_128437_("Servers", 8)));
        k.conditions.addAll(strings(t.m_128437_("Conditions", 8)));
        k.grant = Grant.of(t.m_128461_("Grant"));
        k.grantServers.addAll(strings(t.m_128437_("GrantServers", 8)));
        // Enabled defaults to true when the key is absent.
        k.enabled = !t.m_128441_("Enabled") || t.m_128471_("Enabled");
        k.edited = t.m_128454_("Edited");
        k.taken = t.m_128451_("Taken");
        k.lastTakenBy = t.m_128461_("LastBy");
        k.lastTakenMs = t.m_128454_("LastMs");
        // Runs on every load, including kits submitted from the admin editor, so a loaded kit
        // never holds a live totem.
        k.blankTotems();
        return k;
    }

    /**
     * One item as a flat row: registry id, count and NBT text ("" when there is none).
     */
    public record ItemRow(String item, int count, String nbt) {}

    public static ItemRow rowOf(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key is written with an empty id.
        return new ItemRow(id == null ? "" : id.toString(), stack.m_41613_(),
                stack.m_41782_() ? stack.m_41783_().toString() : "");
    }

    /** The stack a row describes, or EMPTY when the item or its payload no longer loads. */
    public static ItemStack stackOf(ItemRow row) {
        ResourceLocation id = ResourceLocation.m_135820_(row.item());
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // Unparseable ids, unresolved items and counts of zero or less all give EMPTY rather than
        // throwing.
        if (item == null || item == Items.f_41852_ || row.count() <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(item, row.count());
        if (!row.nbt().isEmpty()) {
            try {
                // A payload that no longer parses discards the whole stack rather than giving the
                // bare item.
                stack.m_41751_(TagParser.m_129359_(row.nbt()));
            } catch (CommandSyntaxException e) {
                return ItemStack.f_41583_;
            }
        }
        return stack;
    }

    /**
     * Values must not contain commas to survive split; e.g. ["a","b"] gives "a,b".
     */
    public static String joined(List<String> values) {
        return String.join(",", values);
    }

    /**
     * Blank entries are dropped and the rest trimmed: "a, ,b " gives ["a","b"], and "" gives [].
     */
    public static List<String> split(String column) {
        List<String> out = new ArrayList<>();
        for (String v : column.split(",")) {
            if (!v.isBlank()) {
                out.add(v.trim());
            }
        }
        return out;
    }

    static ListTag strings(List<String> values) {
        ListTag list = new ListTag();
        for (String v : values) {
            list.add(StringTag.m_129297_(v));
        }
        return list;
    }

    static List<String> strings(ListTag list) {
        List<String> out = new ArrayList<>();
        for (Tag x : list) {
            out.add(x.m_7916_());
        }
        return out;
    }
}
