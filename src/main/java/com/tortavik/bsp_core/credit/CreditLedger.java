/*
 * Holds three maps (credit kinds by id in insertion order, tickets by serial, and claim credit by
 * claim key) and writes them to a compound tag as three lists, which load reads back into a fresh
 * ledger. Every mutator calls m_77762_ after changing state, but the removals and forgetPayer call
 * it only when something actually changed. Lookups are public, while most writes are
 * package-private. get fetches the ledger under DATA_NAME, passing load for an existing save and
 * the no-argument constructor otherwise.
 */
package com.tortavik.bsp_core.credit;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved store-credit state: the credit kinds, the issued tickets and the claim credit still
 * waiting to be settled.
 */
public class CreditLedger extends SavedData {

    private static final String DATA_NAME = "bsp_core_store_credit";

    /**
     * Kinds keep insertion order, so kinds() and the saved Kinds list follow the order they were
     * first put.
     */
    private final Map<String, CreditKind> kinds = new LinkedHashMap<>();
    private final Map<String, CreditTicket> tickets = new HashMap<>();
    private final Map<String, ClaimCredit> claims = new HashMap<>();
    /** Credit gathered under one claim key. */
    public static final class ClaimCredit {
        public long credit;
        /** The player that paid it, or null once they have been forgotten. */
        @Nullable
        public UUID payer;
        /** The kinds this credit was gathered under. */
        public final Set<String> kinds = new LinkedHashSet<>();
    }

    public static CreditLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(CreditLedger::load, CreditLedger::new, DATA_NAME);
    }

    // --- kinds ---

    @Nullable
    public CreditKind kind(String id) {
        return kinds.get(id);
    }

    public Collection<CreditKind> kinds() {
        return kinds.values();
    }

    void putKind(CreditKind kind) {
        kinds.put(kind.id, kind);
        m_77762_();
    }

    @Nullable
    CreditKind removeKind(String id) {
        CreditKind k = kinds.remove(id);
        if (k != null) {
            m_77762_();
        }
        return k;
    }

    // --- tickets ---

    @Nullable
    public CreditTicket ticket(String serial) {
        return tickets.get(serial);
    }

    public Collection<CreditTicket> tickets() {
        return tickets.values();
    }

    boolean hasSerial(String serial) {
        return tickets.containsKey(serial);
    }

    void putTicket(CreditTicket ticket) {
        tickets.put(ticket.serial, ticket);
        m_77762_();
    }

    // --- claim credit ---

    void addClaim(String key, long credit, UUID payer, Collection<String> kinds) {
        // Credit accumulates across calls while the payer is overwritten and kinds are unioned.
        // For example, ("a", 5, P, [x]) then ("a", 3, Q, [y]) leaves 8, payer Q, kinds {x, y}.
        ClaimCredit have = claims.computeIfAbsent(key, k -> new ClaimCredit());
        have.credit += credit;
        have.payer = payer;
        have.kinds.addAll(kinds);
        m_77762_();
    }

    /** Clears the player as payer from every claim they paid; returns how many were cleared. */
    public int forgetPayer(UUID player) {
        int n = 0;
        // Only the payer is cleared; each claim's credit and kinds stay in place.
        for (ClaimCredit c : claims.values()) {
            if (player.equals(c.payer)) {
                c.payer = null;
                n++;
            }
        }
        if (n > 0) {
            m_77762_();
        }
        return n;
    }

    @Nullable
    ClaimCredit removeClaim(String key) {
        // Returns the removed share, or null when the key had none.
        ClaimCredit share = claims.remove(key);
        if (share != null) {
            m_77762_();
        }
        return share;
    }

    // --- adoption ---

    /** Adopt a fresh ticket: updates a same-kind ticket in place, otherwise stores the fresh one. */
    void adoptTicket(CreditTicket fresh) {
        CreditTicket have = tickets.get(fresh.serial);
        // A serial now held by a different kind is replaced wholesale rather than merged.
        if (have == null || !have.kind.equals(fresh.kind)) {
            tickets.put(fresh.serial, fresh);
        } else {
            have.adopt(fresh);
        }
        m_77762_();
    }

    /** Adopt a fresh kind set, optionally pruning kinds it no longer has. */
    void adoptKinds(List<CreditKind> fresh, boolean prune) {
        // Fresh kinds overwrite same-id entries. Kinds missing from fresh survive unless prune is
        // set. m_77762_ runs even when nothing changed.
        Set<String> keep = new java.util.HashSet<>();
        for (CreditKind k : fresh) {
            kinds.put(k.id, k);
            keep.add(k.id);
        }
        if (prune) {
            kinds.keySet().removeIf(id -> !keep.contains(id));
        }
        m_77762_();
    }

    // --- nbt ---

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag kindList = new ListTag();
        kinds.values().forEach(v -> kindList.add(v.save()));
        tag.m_128365_("Kinds", kindList);

        ListTag ticketList = new ListTag();
        tickets.values().forEach(v -> ticketList.add(v.save()));
        tag.m_128365_("Tickets", ticketList);

        ListTag claimList = new ListTag();
        // Payer is written only when set and Kinds only when non-empty; load restores both
        // absences as null and an empty set.
        claims.forEach((id, share) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Claim", id);
            entry.m_128356_("Credit", share.credit);
            if (share.payer != null) {
                entry.m_128362_("Payer", share.payer);
            }
            if (!share.kinds.isEmpty()) {
                // Kinds are stored as one comma-joined string that load splits back on commas.
                entry.m_128359_("Kinds", String.join(",", share.kinds));
            }
            claimList.add(entry);
        });
        tag.m_128365_("Claims", claimList);
        return tag;
    }

    public static CreditLedger load(CompoundTag tag) {
        CreditLedger ledger = new CreditLedger();

        // 10 is the compound tag type
        for (Tag raw : tag.m_128437_("Kinds", 10)) {
            CreditKind kind = CreditKind.load((CompoundTag) raw);
            // Kinds whose id fails validId are dropped on load.
            if (CreditKind.validId(kind.id)) {
                ledger.kinds.put(kind.id, kind);
            }
        }

        for (Tag raw : tag.m_128437_("Tickets", 10)) {
            CreditTicket ticket = CreditTicket.load((CompoundTag) raw);
            // Tickets with an empty serial are dropped, since the serial is the map key.
            if (!ticket.serial.isEmpty()) {
                ledger.tickets.put(ticket.serial, ticket);
            }
        }

        for (Tag raw : tag.m_128437_("Claims", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            ClaimCredit share = new ClaimCredit();
            share.credit = entry.m_128454_("Credit");
            share.payer = entry.m_128403_("Payer") ? entry.m_128342_("Payer") : null;
            // An empty Kinds string splits into one empty piece, which the isEmpty check skips.
            for (String kind : entry.m_128461_("Kinds").split(",")) {
                if (!kind.isEmpty()) {
                    share.kinds.add(kind);
                }
            }
            // If two entries share a claim key, the later one replaces the earlier.
            ledger.claims.put(entry.m_128461_("Claim"), share);
        }
        return ledger;
    }
}
