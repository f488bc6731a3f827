package com.tortavik.bsp_core.kit;

import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/** Moves kit changes between the local ledger, network storage and the event bus. */
public final class KitSync {

    private KitSync() {}

    /** Posts a KitEvent.Changed for the kit. */
    static void changed(MinecraftServer server, Kit kit, boolean deleted, boolean heard) {
        MinecraftForge.EVENT_BUS.post(
                new KitEvent.Changed(server, kit.id, kit.name, deleted, heard));
    }

    /** Writes the kit definition to network storage. */
    static void written(Kit kit) {
        NetworkStorage.kitWrite(kit);
    }

    /** Deletes the kit definition from network storage. */
    static void removed(String id) {
        NetworkStorage.kitDelete(id);
    }

    /** Stores the kit's last-taken marker in network storage. */
    static void taken(Kit kit) {
        NetworkStorage.kitTaken(kit.id, kit.lastTakenBy, kit.lastTakenMs);
    }

    /** Stores one redeem row in network storage. */
    static void row(UUID player, KitLedger.Redeem row) {
        NetworkStorage.kitRedeem(player, row);
    }

    /**
     * Reconcile inbound definitions into the local ledger: replaces same-id definitions,
     * announces real changes, and for full syncs drops kits that disappeared upstream.
     * `only` narrows it to one id. Empty `fresh` with `only` set deletes that kit.
     */
    public static void apply(MinecraftServer server, List<Kit> fresh, @Nullable String only) {
        apply(server, fresh, only, true);
    }

    /** Reconcile `fresh` into the local ledger, announcing only real changes. With
     *  prune=false, kits missing from a full snapshot are kept. */
    public static void apply(MinecraftServer server, List<Kit> fresh,
            @Nullable String only, boolean prune) {
        // No stamp can exceed Long.MAX_VALUE, so local writes never hold back this apply.
        apply(server, fresh, only, prune, Long.MAX_VALUE);
    }

    // Local writes are stamped with a counter so that a snapshot requested before
    // them cannot overwrite or delete them.

    /** Counter stamping local writes. */
    private static final AtomicLong MARK = new AtomicLong();
    /**
     * Maps a kit id to the counter value of its latest local write. Stamps only grow, and entries
     * stay for the life of the process.
     */
    private static final Map<String, Long> CHANGED_HERE = new ConcurrentHashMap<>();

    /** Current value of the local write counter. */
    public static long mark() { return MARK.get(); }

    /** Records a local write to the kit `id`. */
    static void changedHere(String id) { CHANGED_HERE.put(id, MARK.incrementAndGet()); }

    /** True if this node self-wrote `id` after `mark`. */
    static boolean changedHereSince(String id, long mark) {
        Long at = CHANGED_HERE.get(id);
        // The comparison is strict. If mark() was 5 when a snapshot was requested, a later local
        // write is stamped 6 and wins, while one stamped 5 came before the request.
        return at != null && at > mark;
    }

    public static void apply(MinecraftServer server, List<Kit> fresh,
            @Nullable String only, boolean prune, long asked) {
        KitLedger ledger = KitLedger.get(server);
        // An empty targeted result means the kit is gone upstream.
        if (only != null && fresh.isEmpty()) {
            if (changedHereSince(only, asked)) return; // our write outlives the erase
            Kit gone = ledger.remove(only);
            if (gone != null) changed(server, gone, true, true);
            return;
        }
        for (Kit kit : fresh) {
            // The kit is skipped whole: it is neither replaced nor announced.
            if (changedHereSince(kit.id, asked)) continue; // the pull is older than our write
            Kit old = ledger.kit(kit.id);
            ledger.replace(kit);
            // The kit is always replaced, but it is only announced when it is new or its edited
            // value differs.
            if (old == null || old.edited != kit.edited) changed(server, kit, false, true);
        }
        // Targeted pulls never prune. Full ones prune only when asked to.
        if (only == null && prune) {
            Set<String> keep = new HashSet<>();
            for (Kit k : fresh) keep.add(k.id);
            // The values are copied first because ledger.remove changes the map being walked.
            for (Kit k : new ArrayList<>(ledger.all())) {
                if (!keep.contains(k.id) && !changedHereSince(k.id, asked)) {
                    ledger.remove(k.id);
                    changed(server, k, true, true);
                }
            }
        }
    }

    /** Replaces the player's redeem rows, then, if asked to deliver and the player is
     *  online, hands out owed kits unless grants wait for a restore or one is pending. */
    public static void applyRows(MinecraftServer server, UUID player,
            List<KitLedger.Redeem> rows, boolean deliver) {
        // Rows are replaced even when nothing is delivered. Empty rows remove the player entirely.
        KitLedger.get(server).replaceRows(player, rows);
        ServerPlayer online = server.m_6846_().m_11259_(player);
        // Delivery is held back while grants wait for a restore or one is already pending for this
        // player.
        if (deliver && online != null && !KitGrants.waitsForRestore()
                && !KitGrants.pending(player)) {
            KitGrants.deliver(online);
        }
    }
}
