/*
 * Holds one store credit kind's settings, checks them with problem(), normalises values sent by a
 * client with tidy(), and converts to and from a CompoundTag with save and load. load does no
 * validation of its own, so problem() is what enforces the limits, and copy() is simply a save
 * followed by a load.
 */
package com.tortavik.bsp_core.credit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.DyeColor;

/** A KIND of store credit ticket: what it is worth, where it works, and for
 * how long it runs. Tickets are individual and numbered; a kind is the
 * wording behind a group of them. */
public final class CreditKind {
    /**
     * These limits are enforced only in problem().
     */
    public static final int ID_MAX = 32;
    public static final int NAME_MAX = 32;
    public static final int PLACES_MAX = 64;     // shops and plots together
    public static final int PLACE_NAME_MAX = 64;
    /**
     * The value is counted in pieces.
     */
    public static final long VALUE_MAX = 1_000_000_000L;
    /**
     * 3650 days at 86,400,000 ms a day; problem() reports it back as 3650 days.
     */
    public static final long DURATION_MAX = 3650L * 86_400_000L;

    public final String id;
    public String name = "";
    public long value;
    /**
     * The colour is stored as a dye name string; an unknown name is caught by problem() and shown
     * as purple by dye().
     */
    public String colour = DyeColor.PURPLE.m_41065_();
    public String mark = ""; // the ticket letter: "", "C" or "D"
    public long durationMs; // 0: no time limit

    public boolean bind;
    public final List<String> shops = new ArrayList<>();
    public boolean anyPlot;
    public final List<String> plots = new ArrayList<>();
    public boolean teleports;

    /**
     * Saved and loaded together with the other fields; nothing in this class sets it.
     */
    public long edited;

    public CreditKind(String id) {
        this.id = id;
    }

    /**
     * Only lowercase ASCII letters, digits, _ and - are allowed, in 1 to 32 characters; "Shop-1"
     * fails because of its capital letter.
     */
    public static boolean validId(@Nullable String id) {
        return id != null && !id.isEmpty() && id.length() <= ID_MAX
                && id.chars().allMatch(c -> (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-');
    }

    /** Normalises a mark: "C" or "D", "" for none (blank or "NONE"), or null
     * when it is not recognised. */
    @Nullable
    public static String mark(@Nullable String s) {
        if (s == null) return null;
        // For example " d " becomes "D", "none" and "   " become "", and "X" becomes null.
        String t = s.trim().toUpperCase(Locale.ROOT);
        if (t.equals("C") || t.equals("D")) return t;
        return t.isEmpty() || t.equals("NONE") ? "" : null;
    }

    public DyeColor dye() {
        // An unrecognised colour name falls back to purple, so a bad stored value still has a
        // colour to show.
        DyeColor dye = DyeColor.m_41057_(colour, null);
        return dye == null ? DyeColor.PURPLE : dye;
    }

    public boolean anyPlace() {
        // True when at least one place is set; the teleports flag counts as a place.
        return !shops.isEmpty() || anyPlot || !plots.isEmpty() || teleports;
    }

    /** The first thing wrong with this kind, or null when it is valid. */
    @Nullable
    public String problem() {
        // The checks run in a fixed order, and only the first failure is reported.
        if (!validId(id)) return "The id must be 1 to " + ID_MAX + " letters a-z, digits, _ or -.";
        if (name.isBlank()) return "The kind needs a name.";
        if (name.length() > NAME_MAX) return "The name is longer than " + NAME_MAX + " characters.";
        // A value of 0 is rejected, so every valid kind is worth at least one piece.
        if (value <= 0L || value > VALUE_MAX)
            return "The value must be 1 to " + VALUE_MAX + " pieces.";
        // A duration of 0 passes, meaning no time limit.
        if (durationMs < 0L || durationMs > DURATION_MAX)
            return "The time limit must be between none and " + (DURATION_MAX / 86_400_000L) + " days.";
        if (DyeColor.m_41057_(colour, null) == null)
            return "The colour must be one of the 16 dye colours.";
        if (mark(mark) == null) return "The mark must be C, D or none.";
        // The combined cap is checked before walking the entries.
        if (shops.size() + plots.size() > PLACES_MAX)
            return "A kind may list at most " + PLACES_MAX + " shops and plot names.";
        // Entries that are only whitespace count as empty; the length check applies to the string
        // as stored.
        for (String s : shops) if (s.isBlank() || s.length() > PLACE_NAME_MAX)
            return "A shop id is empty or too long.";
        for (String s : plots) if (s.isBlank() || s.length() > PLACE_NAME_MAX)
            return "A plot name is empty or too long.";
        return null;
    }

    /** Tidies a kind that has come over the wire: names and marks lose
     * their padding and duplicates go. Plot names compare ignoring case. */
    public void tidy() {
        name = name.trim();
        String mapped = mark(mark);
        // An unrecognised mark becomes none instead of staying invalid, so after tidy() the mark
        // check in problem() cannot fail.
        mark = mapped == null ? "" : mapped;
        dedupe(shops, false);
        dedupe(plots, true);
    }

    /**
     * Entries are trimmed, nulls and blanks are dropped, and the first occurrence is kept in its
     * order; with case ignored, ["Farm", " farm", ""] becomes ["Farm"].
     */
    private static void dedupe(List<String> list, boolean ignoreCase) {
        List<String> seen = new ArrayList<>();
        List<String> out = new ArrayList<>();
        for (String s : list) {
            String t = s == null ? "" : s.trim();
            String key = ignoreCase ? t.toLowerCase(Locale.ROOT) : t;
            if (t.isEmpty() || seen.contains(key)) continue;
            seen.add(key);
            out.add(t);
        }
        list.clear();
        list.addAll(out);
    }

    public CreditKind copy() {
        // Going through a tag gives the copy its own shop and plot lists.
        return load(save());
    }

    /**
     * The keys here must match the ones load() reads.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", id);
        tag.m_128359_("Name", name);
        tag.m_128356_("Value", value);
        tag.m_128359_("Colour", colour);
        tag.m_128359_("Mark", mark);
        tag.m_128356_("Duration", durationMs);
        tag.m_128379_("Bind", bind);
        tag.m_128365_("Shops", strings(shops));
        tag.m_128379_("AnyPlot", anyPlot);
        tag.m_128365_("Plots", strings(plots));
        tag.m_128379_("Teleports", teleports);
        tag.m_128356_("Edited", edited);
        return tag;
    }

    public static CreditKind load(CompoundTag tag) {
        CreditKind kind = new CreditKind(tag.m_128461_("Id"));
        kind.name = tag.m_128461_("Name");
        kind.value = tag.m_128454_("Value");
        // When the Colour key is missing, purple is used.
        kind.colour = tag.m_128441_("Colour") ? tag.m_128461_("Colour")
                : DyeColor.PURPLE.m_41065_();
        kind.mark = tag.m_128461_("Mark");
        kind.durationMs = tag.m_128454_("Duration");
        kind.bind = tag.m_128471_("Bind");
        for (Tag s : tag.m_128437_("Shops", 8)) kind.shops.add(s.m_7916_());
        kind.anyPlot = tag.m_128471_("AnyPlot");
        for (Tag s : tag.m_128437_("Plots", 8)) kind.plots.add(s.m_7916_());
        kind.teleports = tag.m_128471_("Teleports");
        kind.edited = tag.m_128454_("Edited");
        return kind;
    }

    private static ListTag strings(List<String> list) {
        ListTag tags = new ListTag();
        // Each string becomes its own string tag, in the list's order.
        list.forEach(s -> tags.add(StringTag.m_129297_(s)));
        return tags;
    }
}
