package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.CoinWallet;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Machine Tracking's rules on top of the record stores: the slot economy
 * paid in Shatter Coins, tagging and its lifecycle.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TrackerRules {

    private TrackerRules() {}

    /** Slots every owner starts the season with. */
    public static int freeSlots() {
        // Default 2.
        return BSPConfig.getOr(BSPConfig.TRACKING_FREE_SLOTS, 2);
    }

    public static int maxSlots() {
        // The cap never falls below the free slots; default 20.
        return Math.max(freeSlots(), BSPConfig.getOr(BSPConfig.TRACKING_MAX_SLOTS, 20));
    }

    /** Free + this season's bought slots, under the cap. */
    public static int slots(TrackerRecord r, int season) {
        // Example: 2 free + 3 bought = 5; with a cap of 4 it is 4.
        return Math.min(maxSlots(), freeSlots() + r.boughtIn(season));
    }

    /** The next slot's price in Copper Shatter Coins, or -1 when capped. */
    public static int nextPrice(TrackerRecord r, int season) {
        if (slots(r, season) >= maxSlots()) {
            return -1;
        }
        // linear escalation: the Nth this-season purchase costs step × N
        return BSPConfig.getOr(BSPConfig.TRACKING_SLOT_PRICE_STEP, 8) * (r.boughtIn(season) + 1);
    }

    public static int remotePrice() {
        return BSPConfig.getOr(BSPConfig.TRACKING_REMOTE_DIAMONDS, 4);
    }

    /** This world's identity in the tag format — the configured server id, or empty. */
    public static String serverId() {
        // Tags whose server equals this id count as local.
        return BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "");
    }

    // ---------------------------------------------------------------- purchase

    /** Buys the next slot, spending Copper Shatter Coins. Null on success, else the refusal. */
    @Nullable
    public static String buySlot(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        int season = TrackerOwners.season(server);
        TrackerOwners owners = TrackerOwners.get(server);
        TrackerRecord r = owners.record(server, player.m_20148_());
        int price = nextPrice(r, season);
        if (price < 0) {
            return "slots_max";
        }
        // Refused before any coins are taken, so nothing is charged into state that isn't loaded
        // yet.
        if (!TrackerOwners.ready(player.m_20148_())) {
            return "loading"; // owner state not loaded yet
        }
        // Coins go first; a failed take records nothing.
        if (!CoinWallet.take(player, CoinTier.COPPER, price)) {
            return "no_copper";
        }
        // Raises boughtIn, so the next nextPrice steps up.
        r.addPurchase(season, System.currentTimeMillis());
        owners.put(server, player.m_20148_(), r);
        BSPCore.LOGGER.info("{} bought machine tag slot {} for {} Copper Shatter Coins",
                player.m_36316_().getName(), slots(r, season), price);
        return null;
    }

    /** Buys the Remote Control unlock for this season, spending Diamond Shatter Coins. */
    @Nullable
    public static String unlockRemote(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        int season = TrackerOwners.season(server);
        TrackerOwners owners = TrackerOwners.get(server);
        TrackerRecord r = owners.record(server, player.m_20148_());
        if (r.remoteIn(season)) {
            return "remote_owned";
        }
        if (!TrackerOwners.ready(player.m_20148_())) {
            return "loading";
        }
        if (!CoinWallet.take(player, CoinTier.DIAMOND, remotePrice())) {
            return "no_diamond";
        }
        r.remote = true;
        // The season is stored so the unlock holds only for the season it was bought in.
        r.remoteSeason = season;
        r.remoteMs = System.currentTimeMillis();
        owners.put(server, player.m_20148_(), r);
        BSPCore.LOGGER.info("{} bought the Remote Control unlock for {} Diamond Shatter Coins",
                player.m_36316_().getName(), remotePrice());
        return null;
    }

    // ----------------------------------------------------------------- tagging

    /** The outcome of a tag attempt: a refusal key, or a created tag. */
    public record TagResult(@Nullable String refusal, @Nullable TrackedTag tag) {
        static TagResult no(String key) {
            return new TagResult(key, null);
        }
    }

    /** Tags the machine at `pos`, if the player may use it, has a free slot, and it isn't already tagged. */
    public static TagResult tag(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // The order of these checks decides which refusal key the player sees.
        if (!TrackerAccess.isMachine(level, pos)) {
            return TagResult.no("not_machine");
        }
        if (!TrackerAccess.mayUse(level, pos, player)) {
            return TagResult.no("no_access");
        }
        if (!TrackerOwners.ready(player.m_20148_())) {
            // state still loading
            return TagResult.no("loading");
        }
        MinecraftServer server = player.f_8924_;
        int season = TrackerOwners.season(server);
        TrackerOwners owners = TrackerOwners.get(server);
        TrackerRecord r = owners.record(server, player.m_20148_());
        var here = serverId();
        ResourceLocation dim = level.m_46472_().m_135782_();
        // One tag per owner per position, matched by server, dimension and position.
        if (r.tags.stream().anyMatch(t -> t.at(here, dim, pos))) {
            return TagResult.no("already_tagged");
        }
        // Every held tag counts toward this season's slots.
        if (r.tags.size() >= slots(r, season)) {
            return TagResult.no("slots_full");
        }
        var block = ForgeRegistries.BLOCKS.getKey(
                level.m_8055_(pos).m_60734_());
        TrackedTag tag = new TrackedTag(newId(r), here, dim, pos.m_7949_(), "",
                block == null ? new ResourceLocation("minecraft", "air") : block, season,
                System.currentTimeMillis());
        r.tags.add(tag);
        owners.put(server, player.m_20148_(), r);
        return new TagResult(null, tag);
    }

    /** Removes the tag the player holds at `pos`. */
    public static boolean untagAt(ServerPlayer player, ServerLevel level, BlockPos pos) {
        var here = serverId();
        ResourceLocation dim = level.m_46472_().m_135782_();
        TrackerRecord r = TrackerOwners.get(player.f_8924_).record(player.f_8924_, player.m_20148_());
        var t = r.tags.stream().filter(x -> x.at(here, dim, pos)).findFirst();
        // True only when a tag exists here and untag accepts it; refusals such as loading give
        // false.
        return t.isPresent() && untag(player, t.get().id()) == null;
    }

    @Nullable
    public static String untag(ServerPlayer player, String id) {
        if (!TrackerOwners.ready(player.m_20148_())) {
            return "loading";
        }
        TrackerOwners owners = TrackerOwners.get(player.f_8924_);
        TrackerRecord r = owners.record(player.f_8924_, player.m_20148_());
        // Ids are unique within an owner, so at most one tag goes.
        if (!r.tags.removeIf(t -> t.id().equals(id))) {
            return "no_tag";
        }
        owners.put(player.f_8924_, player.m_20148_(), r);
        return null;
    }

    /** Renames the tag from the typed text. */
    @Nullable
    public static String rename(ServerPlayer player, String id, String typed) {
        if (!TrackerOwners.ready(player.m_20148_())) {
            return "loading";
        }
        TrackerOwners owners = TrackerOwners.get(player.f_8924_);
        TrackerRecord r = owners.record(player.f_8924_, player.m_20148_());
        for (int i = 0; i < r.tags.size(); i++) {
            TrackedTag t = r.tags.get(i);
            if (t.id().equals(id)) {
                TrackedTag named = t.renamed(typed);
                // An unchanged name skips the store write.
                if (named.name().equals(t.name())) {
                    return null; // nothing changed: no write
                }
                r.tags.set(i, named);
                owners.put(player.f_8924_, player.m_20148_(), r);
                return null;
            }
        }
        return "no_tag";
    }

    /** An 8-char id, unique against this owner's own tags. */
    private static String newId(TrackerRecord r) {
        while (true) {
            // The first 8 characters of a random UUID. It retries only on a clash within this
            // owner, so ids can repeat across owners.
            var id = UUID.randomUUID().toString().substring(0, 8);
            if (r.tags.stream().noneMatch(t -> t.id().equals(id))) {
                return id;
            }
        }
    }

    // --------------------------------------------------------------- lifecycle

    /**
     * The machine is gone: drop every owner's tag there and tell online
     * owners why their Watchlist shrank.
     */
    public static void machineGone(ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.m_7654_();
        var here = serverId();
        ResourceLocation dim = level.m_46472_().m_135782_();
        TrackerOwners owners = TrackerOwners.get(server);
        for (UUID id : owners.ownersAt(here, dim, pos)) {
            // The record is filtered again when this runs. For offline owners it runs only after
            // trackerRead has loaded the record.
            Runnable remove = () -> {
                TrackerRecord r = owners.record(server, id);
                List<TrackedTag> gone = r.tags.stream().filter(t -> t.at(here, dim, pos)).toList();
                if (gone.isEmpty()) {
                    return; // already untagged
                }
                r.tags.removeAll(gone);
                owners.put(server, id, r);
                ServerPlayer online = server.m_6846_().m_11259_(id);
                if (online != null) {
                    for (TrackedTag t : gone) {
                        online.m_213846_(Component.m_237110_(
                                "message.bsp_core.tracking.tag_gone",
                                displayName(t, level)).m_130940_(ChatFormatting.YELLOW));
                    }
                }
            };
            // Online owners, or storage that is disabled, are handled at once with the record on
            // hand.
            if (server.m_6846_().m_11259_(id) == null && NetworkStorage.enabled()) {
                NetworkStorage.trackerRead(server, id, remove); // offline owner: read the record first, then remove
            } else {
                remove.run();
            }
        }
    }

    /** The tag's name, else the block's translated display name. */
    public static Component displayName(TrackedTag t, @Nullable ServerLevel level) {
        if (!t.name().isEmpty()) {
            return Component.m_237113_(t.name());
        }
        Block block = ForgeRegistries.BLOCKS.containsKey(t.block()) ? ForgeRegistries.BLOCKS.getValue(t.block()) : null;
        // An unregistered block shows its raw id.
        return block == null ? Component.m_237113_(t.block().toString()) : block.m_49954_();
    }

    // ------------------------------------------------------------- landscape

    /** Positions to verify at tick end. */
    private static final List<Gone> GONE = new ArrayList<>();

    private record Gone(ServerLevel level, BlockPos pos) {}

    /** False only when loaded and no longer the tagged machine; unloaded counts as still there. */
    public static boolean stillThere(ServerLevel level, TrackedTag t) {
        // Unloaded chunks count as present, so unloading never drops tags.
        if (!level.m_46749_(t.pos())) {
            return true;
        }
        var now = ForgeRegistries.BLOCKS.getKey(
                level.m_8055_(t.pos()).m_60734_());
        // Both the block id and a block entity must remain.
        return t.block().equals(now) && level.m_7702_(t.pos()) != null;
    }

    /** Queues one position to verify at tick end; bounded, overflow dropped. */
    public static void queueGoneCheck(ServerLevel level, BlockPos pos) {
        // At most 4096 queued; extra positions are dropped silently and checked only when queued
        // again.
        if (GONE.size() < 4096) {
            GONE.add(new Gone(level, pos.m_7949_()));
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only positions with a block entity are queued. The break event fires before the block is
        // removed, so the check waits for tick end.
        if (event.getLevel() instanceof ServerLevel level
                && level.m_7702_(event.getPos()) != null) {
            queueGoneCheck(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            for (BlockPos pos : event.getAffectedBlocks()) {
                if (level.m_7702_(pos) != null) {
                    queueGoneCheck(level, pos);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || GONE.isEmpty()) {
            return;
        }
        // Copied and cleared first: anything queued during the loop waits for the next tick
        // instead of changing the list being walked.
        List<Gone> due = new ArrayList<>(GONE);
        GONE.clear();
        var here = serverId();
        for (Gone g : due) {
            if (!g.level().m_46749_(g.pos())) {
                continue; // not loaded: skip
            }
            TrackerOwners owners = TrackerOwners.get(g.level().m_7654_());
            ResourceLocation dim = g.level().m_46472_().m_135782_();
            // A cheap skip before each tag is examined.
            if (owners.ownersAt(here, dim, g.pos()).isEmpty()) {
                continue; // an untagged position
            }
            boolean anyGone = owners.tagsAt(here, dim, g.pos()).stream()
                    .anyMatch(t -> !stillThere(g.level(), t));
            if (anyGone) {
                machineGone(g.level(), g.pos());
            }
        }
    }
}
