/*
 * Keeps the lottery's saved state: the players seen, keyed by id, the current settings, and the
 * past wins. get returns the stored instance, built by load from saved tags or fresh by the
 * constructor under DATA_NAME. Each method that changes state calls m_77762_, and m_7176_ writes
 * all three parts back to a tag.
 */
package com.tortavik.bsp_core.lottery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The lottery's saved data: the players seen and when, the settings, and the
 * past wins.
 */
public class LotteryLedger extends SavedData {
    private static final String DATA_NAME = "bsp_core_lottery";

    private final Map<UUID, LotteryPlayer> players = new HashMap<>();
    private LotterySettings settings = LotterySettings.DEFAULT;
    private List<LotteryWin> wins = new ArrayList<>();

    public static LotteryLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(LotteryLedger::load, LotteryLedger::new, DATA_NAME);
    }

    /** Records a sighting whose ranks were read. */
    public void seen(LotteryPlayer player) {
        seen(player, true);
    }

    /**
     * Records a sighting, keeping the latest seen time. When the caller did
     * not read the ranks, the ranks already stored are kept.
     */
    public void seen(LotteryPlayer player, boolean ranksKnown) {
        LotteryPlayer old = players.get(player.id());
        // Keeps the later seen time, so a late, older sighting never moves it back: with 5000
        // stored and 3000 arriving, 5000 stays.
        long ms = old != null ? Math.max(old.seenMs(), player.seenMs()) : player.seenMs();
        // New ranks replace the stored ones only when they were read or nobody was stored yet;
        // name, op and server always come from the new sighting.
        players.put(player.id(), new LotteryPlayer(player.id(), player.name(), ms,
                ranksKnown || old == null ? player.ranks() : old.ranks(), player.op(), player.server()));
        m_77762_();
    }

    /** Forgets everyone. Returns how many it let go. */
    public int forgetAll() {
        int n = players.size();
        players.clear();
        m_77762_();
        return n;
    }

    public void forget(UUID id) {
        // m_77762_ is called only when an entry was actually removed.
        if (players.remove(id) != null) m_77762_();
    }

    public List<LotteryPlayer> since(long sinceMs) {
        List<LotteryPlayer> out = new ArrayList<>();
        for (LotteryPlayer p : players.values()) {
            // The bound is inclusive: a player seen exactly at sinceMs is included.
            if (p.seenMs() >= sinceMs) out.add(p);
        }
        return out;
    }

    public LotterySettings settings() {
        return settings;
    }

    public void settings(LotterySettings settings) {
        this.settings = settings;
        m_77762_();
    }

    public List<LotteryWin> wins() {
        // Callers get a copy they cannot change.
        return List.copyOf(wins);
    }

    public void won(LotteryWin win) {
        wins = LotteryWin.prepend(win, wins);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        players.values().forEach(p -> list.add(p.save()));
        tag.m_128365_("Players", list);
        tag.m_128365_("Settings", settings.save());
        // All wins go into one text string, which load turns back into a list with
        // LotteryWin.fromText.
        tag.m_128359_("Wins", LotteryWin.text(wins));
        return tag;
    }

    public static LotteryLedger load(CompoundTag tag) {
        LotteryLedger ledger = new LotteryLedger();
        // Type 10 is the compound tag, so only compound entries of the list are read.
        for (Tag t : tag.m_128437_("Players", 10)) {
            LotteryPlayer p = LotteryPlayer.load((CompoundTag) t);
            ledger.players.put(p.id(), p);
        }
        // With no saved Settings the default from the field stays.
        if (tag.m_128441_("Settings")) ledger.settings = LotterySettings.load(tag.m_128469_("Settings"));
        ledger.wins = LotteryWin.fromText(tag.m_128461_("Wins"));
        return ledger;
    }
}
