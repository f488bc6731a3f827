package com.tortavik.bsp_core.chunk;

import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * BSP-Core's Anchor: a placed totem with the Anchor power keeps its own chunk loaded, and the
 * chunks its owner chose within the power's reach; a projector casting Anchor keeps its own chunk
 * loaded under the totem its plasma names. Every five seconds the placed totems and the projectors
 * are looked at again and the chunks they hold are forced loaded or let go; nothing else in
 * BSP-Core holds chunks.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ChunkLoading {

    /** Ticks between two looks at the totems. */
    private static final int PERIOD = 100;

    /** The chunks held now, by the totem that holds them. */
    private static final Map<GlobalPos, Set<Long>> HELD = new LinkedHashMap<>();

    private ChunkLoading() {}

    /** The chunks held now, by totem. */
    public static Map<GlobalPos, Set<Long>> held() {
        return Collections.unmodifiableMap(HELD);
    }

    /**
     * The totem holding this chunk of {@code dim}; with {@code neighbours}, one holding a chunk
     * beside it. Null for none.
     */
    @Nullable
    public static GlobalPos holder(ResourceKey<Level> dim, long chunk, boolean neighbours) {
        int x = ChunkPos.m_45592_(chunk), z = ChunkPos.m_45602_(chunk);
        for (Map.Entry<GlobalPos, Set<Long>> e : HELD.entrySet()) {
            if (!e.getKey().m_122640_().equals(dim)) continue;
            for (long c : e.getValue()) {
                int dx = Math.abs(ChunkPos.m_45592_(c) - x), dz = Math.abs(ChunkPos.m_45602_(c) - z);
                if (neighbours ? Math.max(dx, dz) == 1 : c == chunk) return e.getKey();
            }
        }
        return null;
    }

    /**
     * Whether the totem at {@code pos} is its owner's main one: the first totem they placed, while it
     * stands for them. While it is carried, the one of the highest tier stands in (at an equal tier, the
     * one standing longest, then the first in block order); once the main one is lost to someone else,
     * that one is remembered as main in its place.
     */
    public static boolean isMain(ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.m_7654_();
        TotemLedger ledger = TotemLedger.get(server);
        ChunkLedger chunks = ChunkLedger.get(server);
        GlobalPos here = GlobalPos.m_122643_(level.m_46472_(), pos);
        for (Map.Entry<UUID, Set<GlobalPos>> e : ledger.allPlaced().entrySet()) {
            if (!e.getValue().contains(here)) continue;
            UUID remembered = chunks.mains.get(e.getKey());
            GlobalPos main = null;
            for (GlobalPos at : e.getValue()) {
                ChunkLedger.Totem t = standing(server, chunks, at);
                if (t != null && remembered != null && remembered.equals(t.id)) return at.equals(here);
            }
            Comparator<GlobalPos> order = Comparator.<GlobalPos>comparingInt(ledger::tierAt)
                    .thenComparing(g -> -since(chunks, g)).thenComparing(g -> -g.m_122646_().m_121878_());
            main = e.getValue().stream().max(order).orElse(here);
            ChunkLedger.Totem t = chunks.totems.get(main);
            if (remembered == null && t != null && t.id != null) {
                chunks.mains.put(e.getKey(), t.id);
                chunks.m_77762_();
            }
            return main.equals(here);
        }
        return false;
    }

    private static long since(ChunkLedger chunks, GlobalPos at) {
        ChunkLedger.Totem t = chunks.totems.get(at);
        return t == null ? Long.MAX_VALUE : t.since;
    }

    /** The chunk ledger's entry of the totem standing at {@code at}, made when it is missing and the totem is loaded. */
    @Nullable
    private static ChunkLedger.Totem standing(MinecraftServer server, ChunkLedger chunks, GlobalPos at) {
        ChunkLedger.Totem t = chunks.totems.get(at);
        if (t != null) return t;
        ServerLevel level = server.m_129880_(at.m_122640_());
        if (level == null || !level.m_46749_(at.m_122646_())
                || !(level.m_7702_(at.m_122646_()) instanceof ShatterTotemBlockEntity be)) return null;
        t = entry(chunks, at, be);
        chunks.m_77762_();
        return t;
    }

    /** The entry of the totem {@code be} at {@code at}, made when missing, with its owner and id as they are now. */
    private static ChunkLedger.Totem entry(ChunkLedger chunks, GlobalPos at, ShatterTotemBlockEntity be) {
        ChunkLedger.Totem t = chunks.totems.computeIfAbsent(at, k -> {
            ChunkLedger.Totem made = new ChunkLedger.Totem();
            made.since = System.currentTimeMillis();
            return made;
        });
        t.owner = be.getOwner().map(o -> o.uuid()).orElse(null);
        t.id = be.totemId();
        return t;
    }

    /**
     * The totem {@code be} changed hands, from {@code previous} to {@code owner} (either may be null):
     * the first totem a player places is their main one, and a main totem that goes to someone else is
     * no longer its old owner's.
     */
    public static void ownerChanged(ServerLevel level, ShatterTotemBlockEntity be, @Nullable UUID previous,
                                    @Nullable UUID owner) {
        ChunkLedger chunks = ChunkLedger.get(level.m_7654_());
        GlobalPos at = GlobalPos.m_122643_(level.m_46472_(), be.m_58899_());
        UUID id = be.totemId();
        if (owner == null) {
            chunks.m_77762_();
            return;
        }
        entry(chunks, at, be);
        if (previous != null && !previous.equals(owner) && id != null && id.equals(chunks.mains.get(previous))) {
            chunks.mains.remove(previous);
        }
        if (id != null) chunks.mains.putIfAbsent(owner, id);
        chunks.m_77762_();
    }

    /**
     * Forgets what no longer stands: entries of totems the totem ledger does not list as placed, and the
     * main totems that none of the entries left is.
     */
    public static void prune(MinecraftServer server) {
        ChunkLedger chunks = ChunkLedger.get(server);
        Set<GlobalPos> placed = new java.util.HashSet<>();
        TotemLedger.get(server).allPlaced().values().forEach(placed::addAll);
        chunks.totems.keySet().removeIf(at -> !placed.contains(at));
        Set<UUID> ids = new java.util.HashSet<>();
        for (ChunkLedger.Totem t : chunks.totems.values()) if (t.id != null) ids.add(t.id);
        chunks.mains.values().removeIf(id -> !ids.contains(id));
        chunks.m_77762_();
    }

    /** Whether a chunk lies within a totem's Anchor reach. */
    private static boolean inReach(BlockPos totem, long chunk, int anchor) {
        int reach = TotemUpgrades.Buff.ANCHOR.reach(anchor);
        int dx = Math.abs(ChunkPos.m_45592_(chunk) - (totem.m_123341_() >> 4));
        int dz = Math.abs(ChunkPos.m_45602_(chunk) - (totem.m_123343_() >> 4));
        return anchor > 0 && Math.max(dx, dz) * 16 <= reach;
    }

    /** Looks at the placed totems again and holds what they should hold. */
    public static void sync(MinecraftServer server) {
        ChunkLedger ledger = ChunkLedger.get(server);
        for (Map.Entry<UUID, Set<GlobalPos>> e : TotemLedger.get(server).allPlaced().entrySet()) {
            for (GlobalPos at : e.getValue()) {
                ServerLevel level = server.m_129880_(at.m_122640_());
                if (level == null || !level.m_46749_(at.m_122646_())
                        || !(level.m_7702_(at.m_122646_()) instanceof ShatterTotemBlockEntity be)) continue;
                ChunkLedger.Totem t = entry(ledger, at, be);
                t.anchor = be.getUpgradeLevel(TotemUpgrades.Buff.ANCHOR);
            }
        }
        // A totem whose block is gone from a loaded chunk is forgotten.
        ledger.totems.keySet().removeIf(at -> {
            ServerLevel level = server.m_129880_(at.m_122640_());
            return level == null || level.m_46749_(at.m_122646_())
                    && !(level.m_7702_(at.m_122646_()) instanceof ShatterTotemBlockEntity);
        });
        for (ServerLevel level : server.m_129785_())
            for (TotemProjectorBlockEntity p : TotemProjectorBlockEntity.loaded(level)) {
                GlobalPos at = GlobalPos.m_122643_(level.m_46472_(), p.m_58899_());
                Anchor anchor = p.heldAnchor();
                ChunkLedger.Projector entry = anchor == null ? ledger.projectors.get(at)
                        : ledger.projectors.computeIfAbsent(at, k -> new ChunkLedger.Projector());
                if (entry == null) continue;
                entry.on = anchor != null;
                if (anchor != null) entry.totem = anchor.totem();
            }
        ledger.m_77762_();
        Map<GlobalPos, Set<Long>> want = new LinkedHashMap<>();
        ledger.projectors.forEach((at, p) -> {
            if (p.on) want.put(at, new LinkedHashSet<>(Set.of(ChunkPos.m_151388_(at.m_122646_()))));
        });
        ledger.totems.forEach((at, t) -> {
            if (!t.on || t.anchor <= 0) return;
            Set<Long> chunks = new LinkedHashSet<>();
            chunks.add(ChunkPos.m_151388_(at.m_122646_()));
            for (long c : t.chunks) if (inReach(at.m_122646_(), c, t.anchor)) chunks.add(c);
            want.put(at, chunks);
        });
        force(server, HELD, want, false);
        force(server, want, HELD, true);
        HELD.clear();
        HELD.putAll(want);
    }

    /** Forces ({@code on}) or lets go of each chunk of {@code from} that {@code other} does not hold. */
    private static void force(MinecraftServer server, Map<GlobalPos, Set<Long>> from, Map<GlobalPos, Set<Long>> other,
                              boolean on) {
        from.forEach((at, chunks) -> {
            ServerLevel level = server.m_129880_(at.m_122640_());
            if (level == null) return;
            for (long c : chunks) {
                boolean elsewhere = other.entrySet().stream().anyMatch(e ->
                        e.getKey().m_122640_().equals(at.m_122640_()) && e.getValue().contains(c));
                if (!elsewhere) level.m_8602_(ChunkPos.m_45592_(c), ChunkPos.m_45602_(c), on);
            }
        });
    }

    /** A projector's block is gone: it holds no more. */
    public static void projectorRemoved(ServerLevel level, BlockPos pos) {
        GlobalPos at = GlobalPos.m_122643_(level.m_46472_(), pos);
        ChunkLedger ledger = ChunkLedger.get(level.m_7654_());
        if (ledger.projectors.remove(at) != null) ledger.m_77762_();
        Set<Long> chunks = HELD.remove(at);
        if (chunks != null) force(level.m_7654_(), Map.of(at, chunks), HELD, false);
    }

    /** The totem's owner picks a chunk for the totem to hold, or drops it. */
    public static void toggle(ServerPlayer player, BlockPos pos, int chunkX, int chunkZ) {
        ChunkLedger.Totem t = own(player, pos);
        if (t == null) return;
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        if (!t.chunks.remove(chunk)) {
            if (!inReach(pos, chunk, t.anchor)) {
                player.m_5661_(Component.m_237115_("message.bsp_core.anchor.out_of_reach").m_130940_(ChatFormatting.RED), true);
                return;
            }
            t.chunks.add(chunk);
        }
        sync(player.f_8924_);
        sendView(player, pos, false);
    }

    /** The totem's owner switches its hold on ({@code on} not 0) or off. */
    public static void receive(ServerPlayer player, BlockPos pos, int on) {
        ChunkLedger.Totem t = own(player, pos);
        if (t == null) return;
        t.on = on != 0;
        sync(player.f_8924_);
        sendView(player, pos, false);
    }

    /** The ledger entry of the player's own totem at {@code pos}; null, after telling them, for anything else. */
    @Nullable
    private static ChunkLedger.Totem own(ServerPlayer player, BlockPos pos) {
        if (!(player.m_9236_().m_7702_(pos) instanceof ShatterTotemBlockEntity be) || !be.isOwner(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.bsp_core.anchor.not_yours").m_130940_(ChatFormatting.RED), true);
            return null;
        }
        sync(player.f_8924_);
        ChunkLedger.Totem t = ChunkLedger.get(player.f_8924_).totems.get(GlobalPos.m_122643_(player.m_9236_().m_46472_(), pos));
        if (t != null) ChunkLedger.get(player.f_8924_).m_77762_();
        return t;
    }

    /** Tells the player what the totem or projector at {@code pos} holds. */
    public static void sendView(ServerPlayer player, BlockPos pos, boolean quiet) {
        BlockPos at = pos;
        Set<Long> chunks = at == null ? Set.of()
                : HELD.getOrDefault(GlobalPos.m_122643_(player.m_9236_().m_46472_(), at), Set.of());
        StringBuilder list = new StringBuilder();
        for (long c : chunks) list.append(" [").append(ChunkPos.m_45592_(c)).append(", ").append(ChunkPos.m_45602_(c)).append(']');
        if (!quiet) player.m_213846_(Component.m_237110_("message.bsp_core.anchor.held", chunks.size(), list.toString().trim()));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % PERIOD == 0) sync(event.getServer());
    }

    /** What stood at the last stop and no longer does is forgotten at the start. */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        prune(event.getServer());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        HELD.clear();
    }
}
