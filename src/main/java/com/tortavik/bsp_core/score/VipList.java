package com.tortavik.bsp_core.score;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.compat.LuckPermsBridge;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.VipListPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The VIPs: the members of the configured LuckPerms groups.
 * Asked at server start and by {@code /bsp vips refresh}; players get the list at login and
 * whenever it changes.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class VipList {

    /** One VIP, by LuckPerms id and name. */
    public record Vip(UUID id, String name) {}

    /** Asks for the members of the groups, with their names; LuckPerms unless replaced. */
    public static Function<Set<String>, CompletableFuture<Map<UUID, String>>> source =
            groups -> LuckPermsBridge.membersOf(groups).thenCompose(LuckPermsBridge::usernames);

    /** Told, on the server thread, each time the list changes. */
    public static final List<Consumer<MinecraftServer>> CHANGED = new CopyOnWriteArrayList<>();

    private static volatile List<Vip> vips = List.of();
    /** Whether an ask is out; callers meanwhile wait for the next one. */
    private static boolean asking;
    private static List<Consumer<Boolean>> waiting = new ArrayList<>();

    private VipList() {}

    /** The last list LuckPerms gave, sorted by name. */
    public static List<Vip> vips() {
        return vips;
    }

    /** The configured VIP groups, lowercase. */
    public static Set<String> groups() {
        Set<String> out = new LinkedHashSet<>();
        for (String g : BSPConfig.getOr(BSPConfig.SCORE_VIP_GROUPS, List.of("vip"))) {
            if (!g.isBlank()) out.add(g.trim().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    public static void refresh(MinecraftServer server) {
        refresh(server, ok -> { });
    }

    /**
     * Asks for the list again; {@code ok} hears whether the answer came. One ask is out at a
     * time: a refresh meanwhile waits for a new ask after it. A failed answer keeps the old list.
     */
    public static void refresh(MinecraftServer server, Consumer<Boolean> ok) {
        waiting.add(ok);
        if (!asking) ask(server);
    }

    private static void ask(MinecraftServer server) {
        List<Consumer<Boolean>> callers = waiting;
        waiting = new ArrayList<>();
        asking = true;
        CompletableFuture<Map<UUID, String>> answer;
        try {
            answer = source.apply(groups());
        } catch (RuntimeException e) {
            answer = CompletableFuture.failedFuture(e);
        }
        answer.whenComplete((found, error) -> {
            Runnable done = () -> {
                asking = false;
                boolean ok = error == null && found != null;
                if (ok) {
                    apply(server, found);
                } else {
                    BSPCore.LOGGER.warn("LuckPerms could not list the VIPs; the last list stays: {}", String.valueOf(error));
                }
                callers.forEach(c -> c.accept(ok));
                if (!waiting.isEmpty()) ask(server);
            };
            if (server.m_18695_()) done.run();
            else server.execute(done);
        });
    }

    /** Takes a new answer: named members, sorted by name; players and listeners hear of a change. */
    private static void apply(MinecraftServer server, Map<UUID, String> found) {
        List<Vip> list = new ArrayList<>();
        found.forEach((id, name) -> {
            if (name != null && !name.isEmpty()) list.add(new Vip(id, name));
        });
        list.sort(Comparator.comparing(Vip::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Vip::name));
        if (list.equals(vips)) return;
        vips = List.copyOf(list);
        VipListPacket packet = VipListPacket.of(vips);
        for (ServerPlayer p : server.m_6846_().m_11314_()) BSPNetwork.sendTo(p, packet);
        CHANGED.forEach(c -> c.accept(server));
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        refresh(event.getServer());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) BSPNetwork.sendTo(player, VipListPacket.of(vips));
    }

    /**
     * The groups plus every group that inherits one of them, directly or through other groups.
     * {@code parents} maps each group to the groups it inherits; a group missing from it has no
     * heirs.
     */
    public static Set<String> withHeirs(Set<String> groups, Map<String, Set<String>> parents) {
        Set<String> out = new HashSet<>(groups);
        Deque<String> todo = new ArrayDeque<>(groups);
        while (!todo.isEmpty()) {
            String g = todo.pop();
            parents.forEach((heir, up) -> {
                if (up.contains(g) && out.add(heir)) todo.push(heir);
            });
        }
        return out;
    }
}
