package com.tortavik.bsp_core.compat;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.team.Teams;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Bridge to BSP-RankUp, for kits that open by rank.
 *
 * <p>Everything here is reached reflectively, so neither mod needs the other
 * installed.
 *
 * <p>The link goes both ways: the ladder, ranks and progress are read from
 * BSP-RankUp, and BSP-Core's teams are registered with it.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class RankUpHook {
    /**
     * The mod id that ModList is asked about. Every entry point below checks it before touching
     * the API reflectively.
     */
    public static final String MOD = "bsp_rankup";

    private static final String API = "com.tortavik.bsp_rankup.api.RankUpApi";
    private static final String TEAM_PROVIDER = "com.tortavik.bsp_rankup.api.TeamProvider";

    /**
     * Static and never reset, so the ladder warning appears at most once per run.
     */
    private static boolean warned;

    private RankUpHook() {}

    /** Whether the other side of this bridge is even installed. */
    public static boolean isPresent() {
        return ModList.get().isLoaded(MOD);
    }

    /**
     * The ranks in ladder order, as the LuckPerms group each one is, lowercased.
     * Empty when the mod is absent -- and, with a one-time warning, when it is
     * present but its API cannot be read.
     */
    public static List<String> ladder(MinecraftServer server) {
        // Checking the mod list first avoids a class lookup, and its logged failure, when the mod
        // is simply absent.
        if (!isPresent()) return List.of();
        try {
            Class<?> api = Class.forName(API);
            Method ladder = api.getMethod("ladder", MinecraftServer.class);
            List<?> rungs = (List<?>) ladder.invoke(null, server);
            List<String> out = new ArrayList<>();
            for (Object rung : rungs) {
                Method group = rung.getClass().getMethod("group");
                // Each rung's group is lowercased so rungIndex can match it case-insensitively. A
                // null group becomes "null".
                out.add(String.valueOf(group.invoke(rung)).toLowerCase(Locale.ROOT));
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            if (!warned) {
                warned = true;
                BSPCore.LOGGER.warn(
                        "BSP-RankUp is loaded but its ladder could not be read; kits show LuckPerms' groups instead: {}",
                        e.toString());
            }
            return List.of();
        }
    }

    /** A rank's index on the ladder, or -1 when it is null or not one of BSP-RankUp's. */
    public static int rungIndex(MinecraftServer server, String group) {
        // The ladder is read reflectively again on every call, and the group is lowercased to
        // match its entries.
        return group == null ? -1 : ladder(server).indexOf(group.toLowerCase(Locale.ROOT));
    }

    /** A player's ladder index, or -1 when they are outside the ladder or it is absent. */
    public static int rungOf(MinecraftServer server, UUID player) {
        if (!isPresent()) return -1;
        try {
            Class<?> api = Class.forName(API);
            Object held = api.getMethod("rankOf", MinecraftServer.class, UUID.class)
                    .invoke(null, server, player);
            // Anything other than a present Optional, null included, counts as being outside the
            // ladder.
            if (!(held instanceof Optional<?> o) || o.isEmpty()) return -1;
            Object info = o.get();
            // Read as a Number so any numeric type returned for index is accepted.
            return ((Number) info.getClass().getMethod("index").invoke(info)).intValue();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPCore.LOGGER.debug("BSP-RankUp rank not readable: {}", e.toString());
            return -1;
        }
    }

    /**
     * The player's playtime in minutes as BSP-RankUp counts it, or -1 when it
     * cannot be read.
     */
    @SuppressWarnings("unchecked")
    public static long playtimeMinutes(MinecraftServer server, UUID player) {
        if (!isPresent()) return -1L;
        try {
            Class<?> api = Class.forName(API);
            Object progress = api.getMethod("progressOf", MinecraftServer.class, UUID.class)
                    .invoke(null, server, player);
            Object counts = progress.getClass().getMethod("counts").invoke(progress);
            // A missing "playtime" key or a non-numeric value both yield -1.
            Object minutes = ((Map<String, Object>) counts).get("playtime");
            return minutes instanceof Number n ? n.longValue() : -1L;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPCore.LOGGER.debug("BSP-RankUp playtime not readable: {}", e.toString());
            return -1L;
        }
    }

    /**
     * Whether two players are on the same BSP-Core team; false when no server is
     * running, either id is null, or teams are disabled.
     */
    public static boolean sameTeam(UUID a, UUID b) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The server and null checks come first, so Teams and BspTeams are never consulted without
        // a running server and two ids.
        return server != null && a != null && b != null && Teams.enabled()
                && BspTeams.sameTeam(server, a, b);
    }

    /**
     * An instance of BSP-RankUp's {@code TeamProvider}, built over a proxy so no
     * type of the other mod is needed here.
     */
    public static Object teamProvider(Class<?> iface) {
        // The proxy is defined in the interface's own loader, so the other mod can see and cast
        // it.
        return Proxy.newProxyInstance(
                iface.getClassLoader(),
                new Class<?>[] {iface},
                (proxy, method, args) -> switch (method.getName()) {
                    // Equality and hash use identity, which keeps the proxy usable in sets and
                    // maps.
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "BSP-Core teams";
                    // Every other method is answered as a two-UUID same-team question. Any other
                    // argument shape gets false.
                    default -> args != null && args.length == 2
                            && args[0] instanceof UUID a && args[1] instanceof UUID b
                            && sameTeam(a, b);
                });
    }

    private static void setTeamProvider(boolean on) {
        if (!isPresent()) return;
        try {
            Class<?> iface = Class.forName(TEAM_PROVIDER);
            Class.forName(API).getMethod("setTeamProvider", iface)
                    .invoke(null, on ? teamProvider(iface) : null);
            if (on) {
                BSPCore.LOGGER.info(
                        "BSP-Core's teams registered with BSP-RankUp: kills between teammates count for nothing");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPCore.LOGGER.warn(
                    "BSP-RankUp is loaded but BSP-Core's teams could not be registered with it; teammate kills may count: {}",
                    e.toString());
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Registered on start and cleared on stop, so the other mod does not keep asking about
        // teams once the server is gone.
        setTeamProvider(true);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        setTeamProvider(false);
    }
}
