package com.tortavik.bsp_core.looks;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemInventories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * One sparse record per player, saved with the overworld and shared through {@link NetworkStorage}.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class LookOwners extends SavedData {

    private static final String DATA_NAME = "bsp_core_look_owners";

    /** How often we re-check, in server ticks (5 minutes). */
    public static final int CHECK_TICKS = 5 * 60 * 20;

    /** Owner id → record. */
    private final Map<UUID, LookOwner> owners = new HashMap<>();

    /** Told whenever a player's record changes. */
    public static final List<BiConsumer<MinecraftServer, UUID>> CHANGED = new ArrayList<>();

    public static LookOwners get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(LookOwners::load, LookOwners::new, DATA_NAME);
    }

    /** The stored record for a player, or null if there is none. */
    public @Nullable LookOwner record(UUID player) { return owners.get(player); }

    /** What a totem should actually draw. The separate body / hat is what lets it be dressed in ONE part and plain in the other. */
    public record Shown(@Nullable TotemLook body, String hat) {
        public static final Shown PLAIN = new Shown(null, "");
    }

    /** What a totem with this look should draw, given its owner's record. */
    public static Shown shown(@Nullable TotemLook look, @Nullable LookOwner owner) {
        if (owner == null) return Shown.PLAIN;
        if (owner.dressing && look != null) {
            // Dressed: the look is drawn, and its hat only if the owner owns that hat.
            String hat = look.hat().isEmpty() || owner.owned.contains(look.hat())
                    ? look.hat() : "";
            return new Shown(look, hat);
        }
        // Plain: no body, only the owner's plain hat.
        return new Shown(null, owner.plainHat());
    }

    public Shown shown(ShatterTotemBlockEntity totem) {
        TotemLook look = totem.getLook();
        return totem.getOwner().map(o -> shown(look, owners.get(o.uuid()))).orElse(Shown.PLAIN);
    }

    /**
     * Refresh a live player's record from what is known about them right now, and store and share it if it
     * changed.
     *
     * @return whether the record changed
     */
    public boolean check(ServerPlayer player) {
        UUID id = player.m_20148_();
        Boolean dressing = TotemLooks.dressingKnown(player);
        if (dressing == null) return false;              // not known yet - we know NOTHING either way
        LookOwner was = owners.get(id);
        // Work on a copy so the stored record stays as it was; the comparison below needs the old
        // version to tell whether anything changed.
        LookOwner now = was == null ? new LookOwner() : was.copy();
        now.dressing = dressing;
        now.owned.clear();
        now.owned.addAll(TotemLooks.hats(player));

        // Keep when each bought hat was first seen, and drop hats no longer bought.
        long ms = System.currentTimeMillis();
        List<String> bought = TotemLooks.boughtHats(player);
        now.bought.keySet().retainAll(bought);
        // putIfAbsent keeps the earlier time for a hat already held, so a re-check never moves its
        // first-seen time forward.
        for (String h : bought) now.bought.putIfAbsent(h, ms);

        // Nothing changed, or a new record with nothing worth keeping.
        if (was == null ? !now.worthKeeping() : now.save().equals(was.save())) return false;

        // Logged only when an existing record flips; a first record never logs.
        if (was != null && was.dressing != now.dressing) {
            BSPCore.LOGGER.info("{} {} totem dressing",
                    player.m_36316_().getName(), now.dressing ? "has" : "no longer has");
        }
        put(player.f_8924_, id, now, true);
        return true;
    }

    /** Publish every record we hold. */
    public void pushAll() { owners.forEach((id, r) -> {
        // A clear time of 0 means never cleared, so nothing extra is sent for it.
        NetworkStorage.lookOwnerWrite(id, r.save(), r.updatedMs);
        if (r.clearedBefore > 0L) NetworkStorage.lookOwnerCleared(id, r.clearedBefore);
    }); }

    /** We CHANGED this record, so it is now the newest ({@code updatedMs} moves on), and it is published if {@code share}. */
    private void put(MinecraftServer server, UUID id, LookOwner record, boolean share) {
        // Always move forward, even for two saves within the same millisecond.
        record.updatedMs = Math.max(System.currentTimeMillis(), record.updatedMs + 1L);
        // Stored before totems are redrawn and listeners are told, so both read the new record.
        owners.put(id, record);
        m_77762_();
        if (share) NetworkStorage.lookOwnerWrite(id, record.save(), record.updatedMs);
        refreshTotems(server, id);
        CHANGED.forEach(l -> l.accept(server, id));
    }

    /**
     * A record arrived from the shared store. Keep whichever is newer and the later clear; it is not shared
     * back.
     */
    public void arrived(MinecraftServer server, UUID id, CompoundTag data, long clearedMs) {
        LookOwner theirs = LookOwner.load(data);
        // The clear time comes separately from the record data, so the later of the two counts.
        theirs.clearedBefore = Math.max(theirs.clearedBefore, clearedMs);
        LookOwner mine = owners.get(id);
        if (mine != null) {
            // Ours is at least as new on both counts, so nothing changes. Equal times keep ours,
            // so a copy of our own write coming back does nothing.
            if (theirs.updatedMs <= mine.updatedMs && theirs.clearedBefore <= mine.clearedBefore) return;

            // Only their clear is newer: keep our record with their later clear.
            if (theirs.updatedMs <= mine.updatedMs) {
                mine.clearedBefore = theirs.clearedBefore;
                theirs = mine;
            } else {
                // Their record wins, but an earlier clear must never replace a later one.
                theirs.clearedBefore = Math.max(theirs.clearedBefore, mine.clearedBefore);
            }
        }
        // Drop whatever the clear time, possibly just moved forward, now covers before storing.
        theirs.dropCleared();
        owners.put(id, theirs);
        m_77762_();
        refreshTotems(server, id);
        CHANGED.forEach(l -> l.accept(server, id));
    }

    /** Redraw every loaded totem this player has placed. */
    public static void refreshTotems(MinecraftServer server, UUID owner) {
        for (GlobalPos pos : TotemLedger.get(server).placedFor(owner)) {
            ServerLevel level = server.m_129880_(pos.m_122640_());
            if (level == null || !level.m_46749_(pos.m_122646_())) continue;
            // The ledger can list a position whose block is no longer a totem; such positions are
            // passed over.
            if (level.m_7702_(pos.m_122646_()) instanceof ShatterTotemBlockEntity totem) totem.refreshLook();
        }
    }

    /** Save a look into one of the player's slots. Owner-only. Null on success, else a problem key. */
    public @Nullable String saveLook(ServerPlayer player, int slot, TotemLook look) {
        return saveLook(player, slot, look, false);
    }

    /**
     * @param slot the slot to overwrite, or a negative number to add a new one
     * @param demoAdmin skip the check that the player may dress
     */
    public @Nullable String saveLook(ServerPlayer player, int slot, TotemLook look, boolean demoAdmin) {
        // Checked first: a player may only save a look that names them as owner, even with
        // demoAdmin.
        if (!look.owner().equals(player.m_20148_())) return "not_yours";
        String problem = look.problem();
        if (problem != null) return problem;
        if (!demoAdmin && !TotemLooks.mayDress(player)) return "no_dressing";
        // Refresh the record first so the copy below starts from current unlocks. If dressing is
        // not known yet, no record may exist, and a new one is started.
        check(player);
        LookOwner r = owners.get(player.m_20148_());
        r = r == null ? new LookOwner() : r.copy();
        if (slot < 0) slot = r.saved.size();
        // At most five slots. A slot may overwrite an existing one or append exactly at the end,
        // never leave a gap: with 3 saved, slot 3 appends and slot 4 is refused. A refusal leaves
        // the stored record untouched, since only the copy was read.
        if (slot > r.saved.size() || slot >= 5) return "saved_full";
        // Stamped with the current time so a later clear can tell it is older.
        TotemLook kept = look.madeAt(System.currentTimeMillis());
        if (slot == r.saved.size()) r.saved.add(kept); else r.saved.set(slot, kept);
        put(player.f_8924_, player.m_20148_(), r, true);
        return null;
    }

    public void deleteLook(ServerPlayer player, int slot) {
        LookOwner r = owners.get(player.m_20148_());
        // Unknown players and out-of-range slots are ignored without any message.
        if (r == null || slot < 0 || slot >= r.saved.size()) return;
        r = r.copy(); r.saved.remove(slot);
        put(player.f_8924_, player.m_20148_(), r, true);
    }

    /** Pick which owned hat (or {@code ""} / {@code "-"}) sits on the totem. Null on success. */
    public @Nullable String chooseHat(ServerPlayer player, String hat) {
        // "" and "-" need no ownership; any other hat must be owned.
        if (!hat.isEmpty() && !"-".equals(hat) && !TotemLooks.ownsHat(player, hat)) return "hat_not_owned";
        check(player);
        LookOwner r = owners.get(player.m_20148_());
        // Same choice as stored: no write, no share, and updatedMs does not move.
        if (r != null && r.hatChoice.equals(hat)) return null;

        r = r == null ? new LookOwner() : r.copy();
        r.hatChoice = hat;
        put(player.f_8924_, player.m_20148_(), r, true);
        return null;
    }

    // ===== Wiping =====

    /** Whether this look was made before its owner's last clear. */
    public boolean cleared(TotemLook look) {
        LookOwner r = owners.get(look.owner());
        // Strictly before: a look made in the same millisecond as the clear survives.
        return r != null && look.made() < r.clearedBefore;
    }

    /**
     * Wipe everything they have set: their saved looks, the looks on their loaded placed totems, and, if they
     * are online, the looks on the totems they carry. Their unlocks are untouched.
     *
     * @return how many totems were cleared
     */
    public int clearPlayer(MinecraftServer server, UUID player) {
        LookOwner r = owners.get(player);
        // A player with no record still gets one, so the clear time is kept and shared.
        r = r == null ? new LookOwner() : r.copy();

        // Every look made before now counts as cleared.
        long now = System.currentTimeMillis();
        r.clearedBefore = now;
        r.saved.clear();

        put(server, player, r, true);
        // The clear time is also published on its own, alongside the full record written by put.
        NetworkStorage.lookOwnerCleared(player, now);

        // Clear the looks on their loaded placed totems.
        int n = 0;
        for (GlobalPos pos : TotemLedger.get(server).placedFor(player)) {
            ServerLevel level = server.m_129880_(pos.m_122640_());
            if (level == null || !level.m_46749_(pos.m_122646_())) continue;
            if (level.m_7702_(pos.m_122646_()) instanceof ShatterTotemBlockEntity totem && totem.getLook() != null) {
                totem.setLook(null);
                n++;
            }
        }

        // A totem does not have to be PLACED to be theirs - the ones they are carrying are cleared too.
        ServerPlayer online = server.m_6846_().m_11259_(player);
        // Carried totems can only be reached while the player is online.
        if (online != null) n += clearCarried(online);

        return n;
    }

    /**
     * Remove this player's own looks from the totems they carry. A carried totem has no position, so the
     * ledger cannot find it.
     */
    public static int clearCarried(ServerPlayer player) {
        int n = 0;
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Only looks this player made.
            if (TotemInventories.isTotem(s) && TotemLook.readFor(s.m_41783_(), player.m_20148_()) != null) {
                s.m_41783_().m_128473_("Look");
                n++;
            }
        }
        return n;
    }

    /** Forget their look actions when they leave. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LookActions.forget(event.getEntity().m_20148_());
    }

    /**
     * They joined, so read their stored record and check them now rather than waiting up to five minutes.
     *
     * <p>The read can finish after they have disconnected, so the check only runs if they are still here.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        NetworkStorage.lookOwnerRead(player.f_8924_, player.m_20148_(), () -> {
            if (!player.m_9232_()) get(player.f_8924_).check(player);
        });
    }

    /** Every {@link #CHECK_TICKS} ticks, re-check every online player to catch changes made elsewhere. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counted only in the END phase so each tick counts once; 6000 ticks at 20 per second is
        // five minutes.
        if (event.phase != TickEvent.Phase.END || ++ticks < CHECK_TICKS) return;
        ticks = 0;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        LookOwners all = get(server);
        server.m_6846_().m_11314_().forEach(all::check);
    }
    private static int ticks;

    private static LookOwners load(CompoundTag tag) {
        LookOwners l = new LookOwners();
        CompoundTag o = tag.m_128469_("Owners");
        for (String k : o.m_128431_()) {
            // A key that is not a UUID is skipped instead of failing the whole load.
            try { l.owners.put(UUID.fromString(k), LookOwner.load(o.m_128469_(k))); }
            catch (IllegalArgumentException ignored) {}
        }
        return l;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag o = new CompoundTag();
        // Keys are UUID strings, the form load parses back.
        owners.forEach((id, r) -> o.m_128365_(id.toString(), r.save()));
        tag.m_128365_("Owners", o);
        return tag;
    }
}
