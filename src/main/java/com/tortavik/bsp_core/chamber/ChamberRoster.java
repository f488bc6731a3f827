package com.tortavik.bsp_core.chamber;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.ChamberRosterPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The roster of mobs a chamber can summon, derived from the live server's biome and structure
 * spawn data and sent to clients. Built lazily (and on server start), dropped and rebuilt on
 * a datapack reload, and each entry carries the mob's drop from the ChamberView cache.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ChamberRoster {

    /**
     * places counts every biome and structure before capping. side and height come from smallest.
     * drop is "" and power is -1 when there is no drop.
     */
    public record Entry(String entity, boolean hostile, List<String> biomes,
                        List<String> structures, int places, int side, int height,
                        String drop, int power) {}

    /** Client copy of the server roster, pushed over the network. */
    private static volatile List<Entry> client = List.of();
    /** Most biomes and most structures listed per entry. */
    public static final int LISTED = 24;

    private ChamberRoster() {}

    public static List<Entry> client() { return client; }

    /** Client side: accept the server's roster. */
    public static void receive(List<Entry> roster) { client = List.copyOf(roster); }

    /** Smallest chamber footprint (side, height) for this type, walls included, at least 3. */
    public static int[] smallest(EntityType<?> type) {
        // For example, dimensions 1.4 by 2.7 give {4, 5}. A zero-size type would give 2, hence the
        // floor of 3.
        var dim = type.m_20680_();
        return new int[] {
                Math.max(3, (int) Math.ceil(dim.f_20377_) + 2),
                Math.max(3, (int) Math.ceil(dim.f_20378_) + 2)
        };
    }

    /**
     * Guarded by the class lock that get, the reload clear and onStopped all hold. Null means the
     * next get rebuilds.
     */
    @Nullable private static List<Entry> built;

    public static synchronized List<Entry> get(MinecraftServer server) {
        if (built == null) built = build(server);
        return built;
    }

    private static List<Entry> build(MinecraftServer server) {
        Map<EntityType<?>, Set<String>> biomes = new LinkedHashMap<>();
        Map<EntityType<?>, Set<String>> structures = new LinkedHashMap<>();
        var access = server.m_206579_();
        // Walks every biome and every non-MISC spawn category. The per-type sets keep first-seen
        // order and drop a biome listed under several categories.
        access.m_175515_(Registries.f_256952_).m_6579_().forEach(biome ->
                java.util.Arrays.stream(MobCategory.values())
                        .filter(c -> c != MobCategory.MISC)
                        .forEach(cat -> biome.getValue().m_47518_().m_151798_(cat)
                                .m_146338_().forEach(sd ->
                                        biomes.computeIfAbsent(sd.f_48404_,
                                                t -> new LinkedHashSet<>())
                                                .add(biome.getKey().m_135782_().toString()))));
        // structure spawn overrides (some mobs spawn only in structures)
        access.m_175515_(Registries.f_256944_).m_6579_().forEach(key ->
                key.getValue().m_226612_().forEach((cat, override) -> {
                    // Only skips this category, not the whole structure.
                    if (cat == MobCategory.MISC) return;
                    override.f_210044_().m_146338_().forEach(sd ->
                            structures.computeIfAbsent(sd.f_48404_, t -> new LinkedHashSet<>())
                                    .add(key.getKey().m_135782_().toString()));
                }));
        // A type found only in structures still gets an entry, with an empty biome list.
        var types = new LinkedHashSet<EntityType<?>>(biomes.keySet());
        types.addAll(structures.keySet());
        ServerLevel level = server.m_129783_();
        List<Entry> roster = new ArrayList<>();
        for (EntityType<?> type : types) {
            // The filters above go by spawn list category. This one goes by the type's own
            // category.
            if (type.m_20674_() == MobCategory.MISC) continue; // players/items aren't roster
            var drop = ChamberView.drop(level, type);
            int[] size = smallest(type);
            // biomes and structures stay separate, sorted, each capped to LISTED; places
            // counts them all
            var orderedBiomes = biomes.getOrDefault(type, Set.of()).stream().sorted().toList();
            var orderedStructures = structures.getOrDefault(type, Set.of()).stream().sorted().toList();
            roster.add(new Entry(
                    String.valueOf(
                    ForgeRegistries.ENTITY_TYPES.getKey(type)),
                    !type.m_20674_().m_21609_(),
                    orderedBiomes.subList(0, Math.min(LISTED, orderedBiomes.size())),
                    orderedStructures.subList(0, Math.min(LISTED, orderedStructures.size())),
                    orderedBiomes.size() + orderedStructures.size(),
                    size[0], size[1],
                    drop.map(d -> String.valueOf(
                            ForgeRegistries.ITEMS.getKey(d.item()))).orElse(""),
                    drop.map(d -> d.power() == null ? -1 : d.power().ordinal()).orElse(-1)));
        }
        // Sorting by id makes the order independent of registry iteration.
        roster.sort((a, b) -> a.entity().compareTo(b.entity()));
        return roster;
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        MinecraftServer server = event.getPlayerList().m_7873_();
        if (event.getPlayer() == null) { // full sync = a reload: drop both caches, rebuild
            // A build already running holds this lock, so the clear always comes after it and
            // cannot be undone by it.
            synchronized (ChamberRoster.class) { built = null; ChamberView.clearDrops(); }
        }
        // The rebuild happens here, so clients receive the roster made from the reloaded data.
        var push = new ChamberRosterPacket(get(server));
        if (event.getPlayer() != null) BSPNetwork.sendTo(event.getPlayer(), push);
        else BSPNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), push);
    }

    /** Build the roster once the server has started. */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) { get(event.getServer()); }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // A later server in the same process builds its roster from its own data.
        synchronized (ChamberRoster.class) { built = null; }
    }
}
