/*
 * Holds the lottery's look-back window in days and the ranks it leaves out. The compact
 * constructor normalizes both, so every instance, whether built directly, by withDays or withRank,
 * or by load, has days within MIN_DAYS..MAX_DAYS and a sorted, duplicate-free, lowercase rank
 * list. Settings persist as a CompoundTag or its SNBT text. A missing key falls back to that part
 * of DEFAULT, and blank or unparsable text falls back to DEFAULT entirely.
 */
package com.tortavik.bsp_core.lottery;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/**
 * The lottery's rules: how many days back it reaches and which ranks are left out.
 */
public record LotterySettings(int days, List<String> leftOut) {

    public static final String STATE_KEY = "lottery_settings";
    public static final int MIN_DAYS = 1;
    public static final int MAX_DAYS = 90;

    /** A week, with the usual staff ranks left out. */
    public static final LotterySettings DEFAULT = new LotterySettings(7,
            List.of("admin", "mod", "moderator", "owner", "staff"));

    public LotterySettings {
        // Clamps days, so 0 becomes 1 and 365 becomes 90.
        days = Math.max(MIN_DAYS, Math.min(MAX_DAYS, days));
        // Commas are stripped because save joins the ranks with commas. The TreeSet sorts the
        // ranks and removes duplicates, so ["Mod", " mod ", "admin"] becomes ["admin", "mod"].
        leftOut = leftOut == null ? List.of()
                : List.copyOf(new TreeSet<>(leftOut.stream()
                .map(r -> r.replace(",", "").trim().toLowerCase(Locale.ROOT))
                .filter(r -> !r.isEmpty()).toList()));
    }

    /**
     * The long literal keeps the multiplication in long: 90 days is 7,776,000,000 ms, which
     * exceeds the int range.
     */
    public long windowMs() { return days * 86_400_000L; }

    public LotterySettings withDays(int d) { return new LotterySettings(d, leftOut); }

    /**
     * The rank is normalized exactly as the constructor does it and removed first. Adding it twice
     * therefore leaves one copy, and out=false takes it off the list.
     */
    public LotterySettings withRank(String rank, boolean out) {
        String r = rank.replace(",", "").trim().toLowerCase(Locale.ROOT);
        List<String> next = new ArrayList<>(leftOut);
        next.remove(r);
        if (out && !r.isEmpty()) next.add(r);
        return new LotterySettings(days, next);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Days", days);
        tag.m_128359_("LeftOut", String.join(",", leftOut));
        return tag;
    }

    /**
     * Each missing key falls back to DEFAULT separately. A present but empty LeftOut string gives
     * an empty list, not the default ranks.
     */
    public static LotterySettings load(CompoundTag tag) {
        return new LotterySettings(
                tag.m_128441_("Days") ? tag.m_128451_("Days") : DEFAULT.days(),
                tag.m_128441_("LeftOut") ? List.copyOf(LotteryPlayer.ranksOf(tag.m_128461_("LeftOut")))
                        : DEFAULT.leftOut());
    }

    public String text() { return save().toString(); }

    public static LotterySettings fromText(String text) {
        if (text == null || text.isBlank()) return DEFAULT;
        // Parse errors yield DEFAULT instead of propagating.
        try { return load(TagParser.m_129359_(text)); } catch (CommandSyntaxException e) { return DEFAULT; }
    }
}
