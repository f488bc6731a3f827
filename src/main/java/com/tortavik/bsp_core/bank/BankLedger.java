package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.BSPConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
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
 * Saved bank accounts and their transaction logs, stored with the overworld's data.
 */
public class BankLedger extends SavedData {

    private static final String DATA_NAME = "bsp_core_bank";

    private final Map<UUID, BankAccount> accounts = new HashMap<>();
    private final Map<UUID, List<BankTransaction>> logs = new HashMap<>();
    /** Next id stamped onto a recorded transaction that has none. */
    private long nextId = 1;

    public static BankLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(BankLedger::load, BankLedger::new, DATA_NAME);
    }

    public BankAccount account(UUID id) {
        // Creates an account on first lookup without marking the data dirty, so has() becomes true
        // after any account() call.
        return accounts.computeIfAbsent(id, k -> new BankAccount());
    }

    /** Drops a player's whole bank footprint (account + log). Returns whether anything existed. */
    public boolean forget(UUID id) {
        // The non-short-circuit | makes both maps get cleared even when the account removal
        // already succeeded.
        boolean had = accounts.remove(id) != null | logs.remove(id) != null;
        if (had) m_77762_();
        return had;
    }

    /** Every account except {@code keep} goes back to the starting balance with no coins, stamps or
     *  remote access, and a fresh log. Returns how many were reset. */
    public int seasonReset(long startingPieces, Collection<UUID> keep) {
        int n = 0;
        for (Map.Entry<UUID, BankAccount> e : accounts.entrySet()) {
            // Kept accounts are untouched. Names, pay settings and box fields of reset accounts
            // survive. The data is marked dirty even when none are reset.
            if (keep.contains(e.getKey())) continue;
            BankAccount a = e.getValue();
            a.pieces = startingPieces;
            Arrays.fill(a.coins, 0);
            a.stamps.clear();
            a.remoteShops = false;
            a.remoteMarket = false;
            logs.remove(e.getKey());
            n++;
        }
        m_77762_();
        return n;
    }

    /** Does this player have an account here? */
    public boolean has(UUID id) {
        return accounts.containsKey(id);
    }

    /** Every tracked account. Read-only use. */
    public Map<UUID, BankAccount> all() {
        // This is the live map, and changes made through it are not marked dirty.
        return accounts;
    }

    public List<BankTransaction> log(UUID id) {
        return logs.getOrDefault(id, List.of());
    }

    /** Prepends, stamping a counter id if the caller left it 0, and trims the retained log by age and size. */
    public BankTransaction record(UUID id, BankTransaction tx) {
        // Explicit ids push the counter past themselves so stamped ids never collide. An id of 40
        // with nextId 10 leaves nextId at 41.
        if (tx.id() == 0) tx = tx.withId(nextId++);
        else nextId = Math.max(nextId, tx.id() + 1);
        List<BankTransaction> list = logs.computeIfAbsent(id, k -> new ArrayList<>());
        // The log is newest first, so trimming from the end drops the oldest rows.
        list.add(0, tx);
        long oldest = System.currentTimeMillis()
                - BSPConfig.<Integer>getOr(BSPConfig.BANK_LOG_DAYS, 90) * 86_400_000L;
        int max = BSPConfig.<Integer>getOr(BSPConfig.BANK_LOG_ENTRIES, 500);
        // The age filter runs before the size cap. A row whose own ms is older than the window is
        // dropped straight away, yet it is still returned.
        list.removeIf(t -> t.ms() < oldest);
        while (list.size() > max) list.remove(list.size() - 1);
        m_77762_();
        return tx;
    }

    /** Finds a retained log row by id, or null if there is none. */
    @Nullable
    public BankTransaction find(UUID player, long rowId) {
        // Returns the first match in newest-first order.
        for (BankTransaction t : logs.getOrDefault(player, List.of())) if (t.id() == rowId) return t;
        return null;
    }

    /** Replaces the retained row with the same id, in place; never creates one. Returns whether it
     *  existed. */
    public boolean replace(UUID player, BankTransaction row) {
        List<BankTransaction> list = logs.get(player);
        if (list == null) return false;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).id() == row.id()) {
                list.set(i, row);
                m_77762_();
                return true;
            }
        return false;
    }

    /** Overwrites a player's retained log wholesale, keeping the rows' own ids. */
    public void replaceLog(UUID id, List<BankTransaction> newestFirst) {
        // Copies the list, so later edits to the caller's list do not reach the log. nextId only
        // ever grows.
        logs.put(id, new ArrayList<>(newestFirst));
        for (BankTransaction t : newestFirst) nextId = Math.max(nextId, t.id() + 1);
        m_77762_();
    }

    /** Case-insensitive name lookup; null if no account has that name. */
    public UUID byName(String name) {
        for (var e : accounts.entrySet())
            if (e.getValue().name.equalsIgnoreCase(name)) return e.getKey();
        return null;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, BankAccount> e : accounts.entrySet()) {
            CompoundTag a = e.getValue().save();
            // Only accounts are iterated, so a log with no account is not saved. An account with
            // no log saves an empty Log list.
            a.m_128362_("Id", e.getKey());
            ListTag log = new ListTag();
            for (BankTransaction t : logs.getOrDefault(e.getKey(), List.of())) log.add(t.save());
            a.m_128365_("Log", log);
            list.add(a);
        }
        tag.m_128365_("Accounts", list);
        tag.m_128356_("NextId", nextId);
        return tag;
    }

    public static BankLedger load(CompoundTag tag) {
        BankLedger l = new BankLedger();
        // Type 10 is the NBT compound type, so only compound entries are read.
        for (Tag t : tag.m_128437_("Accounts", 10)) {
            CompoundTag a = (CompoundTag) t;
            UUID id = a.m_128342_("Id");
            l.accounts.put(id, BankAccount.load(a));
            List<BankTransaction> log = new ArrayList<>();
            for (Tag x : a.m_128437_("Log", 10)) log.add(BankTransaction.load((CompoundTag) x));
            l.logs.put(id, log);
        }
        // max with 1 keeps a missing NextId, which reads as 0, starting at 1. The counter is then
        // raised past every stored id. Zero-id rows are stamped from the end of each list, which
        // is the oldest first.
        l.nextId = Math.max(1, tag.m_128454_("NextId"));
        for (List<BankTransaction> log : l.logs.values())
            for (BankTransaction t : log) l.nextId = Math.max(l.nextId, t.id() + 1);
        // Rows still carrying id 0 get stamped on load, oldest first.
        for (List<BankTransaction> log : l.logs.values())
            for (int i = log.size() - 1; i >= 0; i--)
                if (log.get(i).id() == 0) log.set(i, log.get(i).withId(l.nextId++));
        return l;
    }
}
