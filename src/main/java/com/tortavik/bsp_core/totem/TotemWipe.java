package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.event.FirstJoinHandler;
import com.tortavik.bsp_core.score.ScoreAdjust;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Clears the server-side records tied to Shatter Totems: either everything one
 * player has (a wipe or forget), or the records of a single destroyed totem.
 *
 * <p>A clear covers the carried totem items, the placed totem blocks recorded in
 * the {@link TotemLedger}, totems the player's id is held by in the ledger, the
 * logout-placed list, items parked in the {@link SeasonData} pending store, the
 * transfer ledger, the grant, and (when asked to) the network records and the
 * hand-set score.
 */
public final class TotemWipe {
    private TotemWipe() {}

    /** What a clear cleaned up. */
    public record Result(int carried, int placed, int forgotten, int logoutRecords,
                         boolean owedDropped, boolean granted, boolean scoreCleared) {}

    /**
     * Wipe {@code player} everywhere, then grant them a fresh totem.
     */
    public static Result wipe(ServerPlayer player) {
        // Clearing runs before the grant because clear resets the ledger's grant record and the
        // player's granted flag; granting first would have the fresh totem's grant undone.
        Result result = clear(player.f_8924_, player.m_20148_(), player, true, Set.of());
        FirstJoinHandler.grant(player, TotemLedger.get(player.f_8924_));
        BSPCore.LOGGER.info("Totem wipe for {}: {} carried, {} placed, {} records forgotten, {} logout placements, owed items {}; a fresh totem given",
                player.m_36316_().getName(), result.carried, result.placed, result.forgotten,
                result.logoutRecords, result.owedDropped ? "dropped" : "none");
        // The clear always reports granted as false, so the result is rebuilt to record the grant
        // made here.
        return new Result(result.carried, result.placed, result.forgotten, result.logoutRecords,
                result.owedDropped, true, result.scoreCleared);
    }

    /**
     * Wipe {@code id} everywhere without granting anything; the player, if online
     * here, is looked up from the player list.
     */
    public static Result forget(MinecraftServer server, UUID id) {
        // The lookup is null when the player is not online here; then carried items, logout
        // placements and the player's granted flag are left untouched.
        return forget(server, id, server.m_6846_().m_11259_(id));
    }

    /**
     * As {@link #forget(MinecraftServer, UUID)} but with the player the caller
     * already holds (or null when they are not online here).
     */
    public static Result forget(MinecraftServer server, UUID id, @Nullable ServerPlayer here) {
        Result result = clear(server, id, here, true, Set.of());
        BSPCore.LOGGER.info("Totem forget for {}: {} carried, {} placed, {} records forgotten, {} logout placements, owed items {}; nothing given",
                id, result.carried, result.placed, result.forgotten, result.logoutRecords,
                result.owedDropped ? "dropped" : "none");
        return result;
    }

    /**
     * The local half of {@link #forget}: clears this server's records only and
     * leaves the network records and the score alone.
     */
    public static Result forgetHere(MinecraftServer server, UUID id, @Nullable ServerPlayer here) {
        return clear(server, id, here, false, Set.of());
    }

    /**
     * {@link #forgetHere} with no player, except that the totems listed in
     * {@code keep} are not forgotten from the ledger.
     */
    public static Result forgetHereKeeping(MinecraftServer server, UUID id, Set<UUID> keep) {
        return clear(server, id, null, false, keep);
    }

    /**
     * A totem item was destroyed: retire its id and drop the records tied to it.
     * Returns false when the stack is not an identified totem.
     */
    public static boolean destroyed(MinecraftServer server, ItemStack totem, String by) {
        return destroyed(server, totem, by, null);
    }

    /**
     * As {@link #destroyed(MinecraftServer, ItemStack, String)} but with the
     * holder's player when the caller has one, so it is used instead of a lookup.
     */
    public static boolean destroyed(MinecraftServer server, ItemStack totem, String by,
            @Nullable ServerPlayer holderHere) {
        if (!TotemInventories.isTotem(totem)) return false;
        UUID id = TotemIdentity.id(totem);
        UUID instance = TotemIdentity.instance(totem);
        // A stack without both ids is rejected before the ledger is touched, so nothing is
        // retired.
        if (id == null || instance == null) return false;
        TotemLedger ledger = TotemLedger.get(server);
        // The holder is the ledger's live sighting if there is one, otherwise the
        // owner stamped on the stack.
        TotemLedger.Sighting sighting = ledger.sighting(id);
        // The holder can still end up null; then only the pending items and the network record are
        // dropped.
        UUID holder = sighting != null && sighting.holder() != null ? sighting.holder()
                : TotemOwner.fromStack(totem).map(TotemOwner::uuid).orElse(null);
        ledger.retire(id);
        dropRecords(server, id, holder, holderHere, by);
        return true;
    }

    /**
     * Drop every record of the destroyed totem {@code id}: the holder's logout
     * placement and held zone state, the transfer records, parked pending items,
     * and the network's record of it.
     */
    public static void dropRecords(MinecraftServer server, UUID id, @Nullable UUID holder,
                                   @Nullable ServerPlayer holderHere, String by) {
        int records = 0;
        if (holder != null) {
            // The given player is used only when its id matches the holder; otherwise the holder
            // is looked up, and may be offline.
            ServerPlayer online = holderHere != null && holderHere.m_20148_().equals(holder)
                    ? holderHere : server.m_6846_().m_11259_(holder);
            if (online != null) {
                records += PlayerPersistent.removeLogoutPlaced(online, id);
                records += com.tortavik.bsp_core.zone.ZoneHandler.dropHeld(online, id);
            }
            // Transfer records are forgotten even when the holder is offline.
            records += com.tortavik.bsp_core.api.BspTransfer.forgetTotem(holder, id);
        }
        SeasonData season = SeasonData.get(server);
        for (List<ItemStack> owed : season.pendingItems.values()) {
            int before = owed.size();
            owed.removeIf(st -> id.equals(TotemIdentity.id(st)));
            // Counts removed stacks: a list shrinking from 3 to 1 adds 2.
            records += before - owed.size();
        }
        // Owners left with nothing owed are removed so no empty lists stay stored; m_77762_ is
        // called even when nothing changed.
        season.pendingItems.values().removeIf(List::isEmpty);
        season.m_77762_();
        // The network is told whether or not a holder was found.
        com.tortavik.bsp_core.storage.NetworkStorage.totemDestroyed(id);
        com.tortavik.bsp_core.score.ScoreService.markDirty();
        BSPCore.LOGGER.info("Shatter Totem {} destroyed by {}: retired on this server and the network, {} record(s) dropped here",
                id, by, records);
    }

    /**
     * A totem destroyed on another server: retire it in the local ledger and drop
     * any parked pending items that carry its id.
     */
    public static void destroyedElsewhere(MinecraftServer server, UUID id) {
        // Only the ledger and parked items are touched here: no holder records, network call or
        // score mark.
        TotemLedger.get(server).retire(id);
        SeasonData season = SeasonData.get(server);
        boolean changed = false;
        for (List<ItemStack> owed : season.pendingItems.values()) {
            // m_77762_ is called only when at least one stack was removed.
            changed |= owed.removeIf(st -> id.equals(TotemIdentity.id(st)));
        }
        if (changed) {
            season.pendingItems.values().removeIf(List::isEmpty);
            season.m_77762_();
        }
    }

    /**
     * Clears the records of {@code id}; the carried items, logout placements and
     * grant flag only when {@code player} is given, the network records and the
     * score only when {@code network} is set.
     */
    private static Result clear(MinecraftServer server, UUID id, @Nullable ServerPlayer player,
                                boolean network, Set<UUID> keep) {
        TotemLedger ledger = TotemLedger.get(server);

        // Carried totems.
        List<ItemStack> carried = player == null ? List.of() : TotemInventories.removeAll(player);
        // Every carried totem was already taken from the player; ids are forgotten only for stacks
        // that carry one, but all stacks are counted.
        for (ItemStack stack : carried) {
            UUID carriedId = TotemIdentity.id(stack);
            if (carriedId != null) ledger.forget(carriedId);
        }

        // Placed totems.
        int placed = 0;
        // Walks a copy because recordRemoved and forget change the ledger while the loop runs.
        for (GlobalPos where : new ArrayList<>(ledger.placedFor(id))) {
            ServerLevel level = server.m_129880_(where.m_122640_());
            if (level == null) { ledger.recordRemoved(where); continue; } // dimension gone
            // The chunk is loaded first so the block entity check sees what is really there.
            LedgerCheck.loadIfSaved(level, where.m_122646_());
            // Only a totem still owned by this id is removed; anything else keeps the world block
            // and drops only the record.
            if (level.m_7702_(where.m_122646_()) instanceof ShatterTotemBlockEntity totem
                    && totem.isOwner(id)) {
                // Removed without a drop.
                UUID totemId = TotemIdentity.id(ShatterTotemBlock.toItemStack(level, where.m_122646_()));
                // The id was read before this removal because toItemStack reads the block at this
                // position.
                level.m_7471_(where.m_122646_(), false);
                if (totemId != null) ledger.forget(totemId);
                placed++;
            } else {
                ledger.recordRemoved(where); // block moved or was replaced
            }
        }

        // Totems held by this id in the ledger, except those to keep.
        int forgotten = ledger.forgetHeldBy(id, keep);

        // The server records.
        int logoutRecords = player == null ? 0 : PlayerPersistent.takeLogoutPlaced(player).size();
        TransferLedger.get(server).remove(id);
        // Pending items are dropped whether or not the player is online; m_77762_ is called only
        // if an entry existed.
        boolean owed = SeasonData.get(server).pendingItems.remove(id) != null;
        if (owed) SeasonData.get(server).m_77762_();
        if (network) {
            NetworkStorage.clearPending(id);
            NetworkStorage.clearTotemSpots(id);
        }

        // The grant.
        ledger.clearGranted(id);
        if (network) NetworkStorage.clearGrant(id);

        if (player != null) PlayerPersistent.setTotemGranted(player, false);

        // The local-only path never touches the score and reports it as not cleared.
        if (!network) {
            com.tortavik.bsp_core.score.ScoreService.markDirty();
            return new Result(carried.size(), placed, forgotten, logoutRecords, owed, false, false);
        }

        // The score set by hand is cleared too; a failure is only logged.
        boolean scoreCleared = NetworkStorage.enabled() || ScoreAdjust.of(server, id) != 0;
        if (scoreCleared) {
            ScoreAdjust.clear(server, id, "totem wipe", r -> {
                if (!r.ok()) BSPCore.LOGGER.error("Totem wipe for {}: the score set by hand could not be cleared (the database is unreachable); run /bsp score clear", id);
            });
        }
        com.tortavik.bsp_core.score.ScoreService.markDirty();
        return new Result(carried.size(), placed, forgotten, logoutRecords, owed, false, scoreCleared);
    }

}
