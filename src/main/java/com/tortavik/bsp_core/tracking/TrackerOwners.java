/*
 * Keeps every player's tracker record in server saved data, persisted under a "players" compound
 * keyed by UUID string. Callers get a copy through record, change it and hand it back through put,
 * which stamps a strictly increasing update time, writes it to network storage and notifies the
 * CHANGED listeners. arrived merges incoming record data, resets apply either at the origin or
 * from elsewhere, and a season end prunes stale data. While a player's login read is outstanding,
 * ready reports false for them.
 */
package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Kaikkien pelaajien Machine Tracker -muisti. */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TrackerOwners extends SavedData {

    private static final String DATA_NAME = "bsp_core_tracker_owners";

    private final Map<UUID, TrackerRecord> records = new HashMap<>();

    /** Kuuntelijat, joille kerrotaan, kenen tiedot muuttuivat. */
    public static final List<BiConsumer<MinecraftServer, UUID>> CHANGED = new ArrayList<>();

    public static TrackerOwners get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(TrackerOwners::load, TrackerOwners::new, DATA_NAME);
    }

    public static int season(MinecraftServer server) {
        return SeasonData.get(server).number;
    }

    /** Kopio pelaajan tietueesta, tai uusi tyhjä kuluvalle kaudelle. */
    public TrackerRecord record(MinecraftServer server, UUID player) {
        // A player without a record gets an unsaved fresh one with the current season in both
        // season fields, so it is stored only if the caller puts it back. An existing record is
        // pruned in place first, so the stored record loses stale season data even if the caller
        // discards the copy.
        TrackerRecord r = records.get(player);
        if (r == null) {
            TrackerRecord fresh = new TrackerRecord();
            fresh.boughtSeason = fresh.remoteSeason = season(server);
            return fresh;
        }
        if (r.prune(season(server))) m_77762_();
        return r.copy();
    }

    /**
     * Shared by every peek for an unknown player, so changing it would change what later peeks
     * see.
     */
    private static final TrackerRecord EMPTY = new TrackerRecord();

    /** Pelaajan tietue kopioimatta; tuntemattomalle jaettu tyhjä tietue. */
    public TrackerRecord peek(MinecraftServer server, UUID player) {
        // Returns the stored instance itself, so changes made through it skip put: no new
        // timestamp, no network write and no listeners.
        TrackerRecord r = records.get(player);
        if (r == null) return EMPTY;
        if (r.prune(season(server))) m_77762_();
        return r;
    }

    /** Pelaajat, joiden tiedot ovat vielä latautumassa verkosta. */
    private static final Set<UUID> LOADING = new HashSet<>();

    /** The token of each player's latest network load; only its own callback clears LOADING. */
    private static final Map<UUID, Object> LOAD_TOKENS = new HashMap<>();

    public static boolean ready(UUID player) {
        return !LOADING.contains(player);
    }

    /** Onko pelaajalla tietue. */
    public boolean has(UUID player) {
        return records.containsKey(player);
    }

    /** Kenellä on merkki juuri tästä kohdasta. */
    public List<UUID> ownersAt(String server, ResourceLocation dim, BlockPos pos) {
        List<UUID> out = new ArrayList<>();
        // Scans every record, and a player is added once however many of their tags match.
        records.forEach((id, r) -> {
            if (r.tags.stream().anyMatch(t -> t.at(server, dim, pos))) out.add(id);
        });
        return out;
    }

    /** Kaikkien pelaajien merkit tästä kohdasta. */
    public List<TrackedTag> tagsAt(String server, ResourceLocation dim, BlockPos pos) {
        List<TrackedTag> out = new ArrayList<>();
        records.values().forEach(r -> r.tags.stream()
                .filter(t -> t.at(server, dim, pos)).forEach(out::add));
        return out;
    }

    /** Tallentaa tietueen ja jakaa sen verkkoon. */
    public void put(MinecraftServer server, UUID player, TrackerRecord record) {
        put(server, player, record, true);
    }

    /** Päivitysaika kasvaa aina edellisestä.
     *  @param share Kirjoitetaanko tietue verkkovarastoon. */
    private void put(MinecraftServer server, UUID player, TrackerRecord record, boolean share) {
        TrackerRecord was = records.get(player);
        // The new stamp is one above the larger of the stored and given stamps, or the current
        // time if that is larger. For example, stored 1000, given 1000 from a copy and clock at
        // 900 gives 1001, while a clock at 5000 gives 5000. Each put is therefore newer than the
        // last, so arrived accepts it.
        long floor = was == null ? 0 : was.updatedMs;
        record.updatedMs = Math.max(System.currentTimeMillis(),
                Math.max(floor, record.updatedMs) + 1);
        records.put(player, record);
        m_77762_();
        if (share) {
            NetworkStorage.trackerWrite(player, record.save(),
                    record.updatedMs, record.resetMs);
        }
        CHANGED.forEach(l -> l.accept(server, player));
    }

    /** Yhdistää verkosta tulleen tietueen omaan: uudempi tietue voittaa, ja uudempi nollaus
     *  pätee kummassakin tapauksessa. */
    public void arrived(MinecraftServer server, UUID player, CompoundTag data) {
        TrackerRecord theirs = TrackerRecord.load(data);
        TrackerRecord mine = records.get(player);
        if (mine != null) {
            // If theirs is newer in neither stamp, nothing changes. If only its reset is newer,
            // mine is kept and that reset is applied to it in place. For example, mine updated 200
            // reset 50 against theirs updated 150 reset 100 keeps mine, minus the entries made at
            // or before 100. If theirs is updated later it is kept, but with mine's reset applied
            // when mine's is newer.
            if (theirs.updatedMs <= mine.updatedMs && theirs.resetMs <= mine.resetMs) return;
            if (theirs.updatedMs <= mine.updatedMs) {
                mine.resetIfOlder(theirs.resetMs);
                theirs = mine;
            } else if (mine.resetMs > theirs.resetMs) {
                /* Nollaus käy läpi, vaikka arvo olisi tuorempi. */
                theirs.resetIfOlder(mine.resetMs);
            }
        }
        theirs.prune(season(server));
        // Merged data is stored without a network write, so an arrival is not shared back.
        records.put(player, theirs);
        m_77762_();
        CHANGED.forEach(l -> l.accept(server, player));
    }

    /** Nollaa pelaajan seurannan. Alkuperäinen nollaus luetaan ensin verkosta, jos se on
     *  käytössä; muualta tullut nollaus poistaa vain sitä ennen tehdyn. */
    public boolean resetPlayer(MinecraftServer server, UUID player, long resetMs, boolean origin) {
        // With network storage, the originating reset waits for the player's network record to be
        // read. It returns true at once, before knowing whether the reset applies.
        if (origin && NetworkStorage.enabled()) {
            NetworkStorage.trackerRead(server, player, () -> resetOrigin(server, player, resetMs));
            return true;
        }
        if (origin) return resetOrigin(server, player, resetMs);
        TrackerRecord r = records.get(player);
        if (r == null) return false;
        r = r.copy();
        long was = r.resetMs;
        boolean dropped = r.resetIfOlder(resetMs);
        if (r.resetMs == was) return false;
        // A newer reset stamp is kept even when nothing was dropped, but listeners and the log
        // fire only when something was. The update stamp is not raised and nothing is shared.
        records.put(player, r);
        m_77762_();

        if (dropped) {
            CHANGED.forEach(l -> l.accept(server, player));
            BSPCore.LOGGER.info("Machine tracking of {} reset here: what was made before the reset removed",
                    player);
        }
        return dropped;
    }

    /** Nollaa kaiken ja jakaa tuloksen verkkoon. */
    private boolean resetOrigin(MinecraftServer server, UUID player, long resetMs) {
        TrackerRecord had = records.get(player);
        // Unlike resetIfOlder, reset clears everything regardless of when it was made, and fails
        // only when resetMs is not newer than the stored reset.
        TrackerRecord r = had == null ? new TrackerRecord() : had.copy();
        if (!r.reset(resetMs)) return false;
        put(server, player, r, true);
        BSPCore.LOGGER.info("Machine tracking of {} reset: tags, bought slots and the Remote Control "
                + "unlock removed (shared with the network)", player);
        return true;
    }

    /** Kirjoittaa kaikki tietueet verkkoon. */
    public void pushAll() {
        records.forEach((id, r) -> NetworkStorage.trackerWrite(
                id, r.save(), r.updatedMs, r.resetMs));
    }

    /** Karsii päättyneen kauden tiedot kaikilta pelaajilta. */
    public void seasonEnded(MinecraftServer server) {
        int season = season(server);
        List<UUID> changed = new ArrayList<>();
        records.forEach((id, r) -> {
            if (r.prune(season)) changed.add(id);
        });
        if (changed.isEmpty()) return;
        m_77762_();
        changed.forEach(id -> CHANGED.forEach(l -> l.accept(server, id)));
    }

    /** Luetaan pelaajan tiedot verkosta; siihen asti pelaaja ei ole valmis. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.f_8924_;
        UUID id = player.m_20148_();
        // Without network storage the player is never marked loading, so the callback's token
        // check cannot match.
        boolean pending = NetworkStorage.enabled();
        Object token = new Object();
        if (pending) {
            LOADING.add(id);
            LOAD_TOKENS.put(id, token);
        }
        NetworkStorage.trackerRead(server, id, () -> {
            // A fresh token per login means a callback from an earlier login cannot clear the
            // loading mark of a newer one. After logout the token is gone, so a late callback
            // leaves LOADING alone but still notifies listeners.
            if (LOAD_TOKENS.remove(id, token)) LOADING.remove(id);
            CHANGED.forEach(l -> l.accept(server, id));
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LOADING.remove(event.getEntity().m_20148_());
        LOAD_TOKENS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onSeasonEnded(SeasonEvent.Ended event) {
        get(event.getServer()).seasonEnded(event.getServer());
    }

    public static TrackerOwners load(CompoundTag tag) {
        TrackerOwners o = new TrackerOwners();
        CompoundTag all = tag.m_128469_("players");
        for (String key : all.m_128431_()) {
            try {
                // Entries that are not compounds are skipped, and keys that are not UUIDs are
                // caught and skipped, so one bad entry does not fail the whole load.
                if (all.m_128425_(key, 10))
                    o.records.put(UUID.fromString(key),
                            TrackerRecord.load(all.m_128469_(key)));
            } catch (IllegalArgumentException ignored) {
                /* Ohitetaan avain, joka ei ole UUID. */
            }
        }
        return o;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        // Each record is written under its UUID string inside "players", the shape load reads.
        records.forEach((id, r) -> all.m_128365_(id.toString(), r.save()));
        tag.m_128365_("players", all);
        return tag;
    }

    /** Poistaa pelaajan koko kirjanpidon. */
    public void forgetForTest(UUID player) {
        // Removes only the local record; nothing is written to network storage and no listener
        // runs.
        records.remove(player);
        m_77762_();
    }

    /** Raakatietue kopiona. */
    @Nullable
    public TrackerRecord rawForTest(UUID player) {
        TrackerRecord r = records.get(player);
        return r == null ? null : r.copy();
    }
}
