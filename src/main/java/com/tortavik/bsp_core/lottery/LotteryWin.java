/*
 * Records one past draw result and stores lists of them, newest first, as an SNBT string holding a
 * Wins list of compound tags. After a draw, prepend builds the new list, text writes it out, and
 * fromText reads it back. fromText skips entries that fail to load and returns an empty list for
 * blank or unparsable text instead of throwing.
 */
package com.tortavik.bsp_core.lottery;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

/**
 * One past lottery result. Lists are newest-first, capped at {@link #KEEP}.
 */
public record LotteryWin(UUID id, String name, long pieces, long ms, int entrants, String draw) {

    /** How many results the list keeps. */
    public static final int KEEP = 10;
    /**
     * Key under which the serialized win list is stored.
     */
    public static final String STATE_KEY = "lottery_wins";

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128359_("Name", name);
        tag.m_128356_("Pieces", pieces);
        tag.m_128356_("Ms", ms);
        tag.m_128405_("Entrants", entrants);
        tag.m_128359_("Draw", draw);
        return tag;
    }

    /**
     * Reads back exactly the keys written by save.
     */
    public static LotteryWin load(CompoundTag tag) {
        return new LotteryWin(tag.m_128342_("Id"), tag.m_128461_("Name"), tag.m_128454_("Pieces"),
                tag.m_128454_("Ms"), tag.m_128451_("Entrants"), tag.m_128461_("Draw"));
    }

    /** The list after adding {@code win} on top, capped at {@link #KEEP}. */
    public static List<LotteryWin> prepend(LotteryWin win, List<LotteryWin> wins) {
        // Builds a new list and leaves the input untouched. The new win goes first, then older
        // results until KEEP is reached, so with 10 results already stored, the oldest one drops
        // off.
        List<LotteryWin> out = new ArrayList<>();
        out.add(win);
        for (LotteryWin w : wins) if (out.size() < KEEP) out.add(w);
        return out;
    }

    /** Whole-list serialization as one SNBT string. */
    public static String text(List<LotteryWin> wins) {
        ListTag list = new ListTag();
        wins.forEach(w -> list.add(w.save()));
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Wins", list);
        return tag.toString();
    }

    public static List<LotteryWin> fromText(String text) {
        List<LotteryWin> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        try {
            // 10 is the NBT compound tag type, which matches the tags that save writes into the
            // list.
            for (Tag t : TagParser.m_129359_(text).m_128437_("Wins", 10)) {
                // Each entry has its own catch, so one bad entry does not discard the rest.
                try { out.add(load((CompoundTag) t)); } catch (RuntimeException ignored) {}
            }
        } catch (CommandSyntaxException ignored) {}
        // If the whole text fails to parse, the loop never runs and the list is empty.
        return out;
    }
}
