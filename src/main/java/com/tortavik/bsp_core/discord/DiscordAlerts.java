package com.tortavik.bsp_core.discord;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reports a steal to Discord: a channel ping and, when the owner may be pinged, a warning when
 * the steal starts, and the outcome when it ends. The outcome is only sent for steals whose
 * start sent a direct warning.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class DiscordAlerts {

    /** A player warned directly is not warned again within this many milliseconds. */
    public static final long PLAYER_GAP_MS = 30_000;

    /**
     * Open steals, mapped to whether their start sent a direct warning. A steal is only
     * registered once, and its end is only reported once.
     */
    private static final Map<GlobalPos, Boolean> running = new HashMap<>();

    /** When each player was last warned directly. */
    private static final Map<UUID, Long> lastWarning = new HashMap<>();

    /**
     * Copy-on-write, so a recorder can be added or removed while send is iterating over them.
     */
    private static final List<AlertSender> recorders = new CopyOnWriteArrayList<>();
    /**
     * Set on the first failed publish and never reset, so the warning is logged once per process.
     */
    private static boolean toldNoRedis;

    private DiscordAlerts() {}

    public static boolean on() {
        // Any recorder turns alerts on even when Herald says Discord is unavailable.
        return !recorders.isEmpty() || Herald.available();
    }

    /** This server's configured Discord name, or its storage server id when none is set. */
    public static String serverName() {
        String name = BSPConfig.getOr(BSPConfig.DISCORD_SERVER_NAME, "").trim();
        return name.isEmpty() ? BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "") : name;
    }

    /** The warning went out. {@code ownerHeraldLevel} is 0 when the owner is not to be pinged. */
    public static void warned(ServerLevel level, BlockPos pos, UUID owner,
                              int ownerHeraldLevel, String thiefName, int warningSec) {
        warned(GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_()), owner, ownerHeraldLevel,
                thiefName, warningSec, System.currentTimeMillis());
    }

    /** The testable core behind {@link #warned(ServerLevel, BlockPos, UUID, int, String, int)}. */
    public static void warned(GlobalPos where, UUID owner, int ownerHeraldLevel, String thiefName,
                              int warningSec, long now) {
        // A second start at a position that is already open is ignored. It sends no extra channel
        // ping and keeps the first direct flag.
        if (!on() || running.containsKey(where)) return;
        String server = serverName();
        Long last = lastWarning.get(owner);
        // Example: owner warned at 10 000 and now is 39 999. The gap is 29 999 < 30 000, so only
        // the channel ping goes out.
        boolean direct = ownerHeraldLevel > 0 && (last == null || now - last >= PLAYER_GAP_MS);
        // Remembered so the end of this steal knows whether to report an outcome.
        running.put(where, direct);

        send(DiscordAlert.channel(server, now));
        if (direct) {
            lastWarning.put(owner, now);
            // Drops owners warned at least 30 s ago so the map does not grow without bound. The t
            // != now test keeps the entry just written.
            lastWarning.values().removeIf(t -> now - t >= PLAYER_GAP_MS && t != now);
            send(DiscordAlert.warning(owner, server, where, thiefName, warningSec, now));
        }
    }

    @SubscribeEvent
    public static void onStealEnded(TotemEvent.StealEnded event) {
        ended(event.getWhere(), event.getOwner(), event.getThiefName(),
                event.isSuccess(), event.getReasonKey(), System.currentTimeMillis());
    }

    /**
     * The steal is over. Sends the outcome only for a steal whose start sent a direct warning,
     * and only when there is an owner to ping.
     */
    public static void ended(GlobalPos where, UUID owner, String thiefName,
                             boolean success, String reasonKey, long now) {
        // Removed whether or not an outcome is sent. A later start at the same position then
        // registers afresh, and a repeated end finds nothing and sends nothing.
        Boolean direct = running.remove(where);
        if (Boolean.TRUE.equals(direct) && owner != null && on()) {
            send(DiscordAlert.outcome(owner, serverName(), where, thiefName, success, reasonKey, now));
        }
    }

    private static void send(DiscordAlert alert) {
        // Recorders replace the transport: while any is listening, nothing is published.
        if (!recorders.isEmpty()) {
            recorders.forEach(r -> r.send(alert));
            return;
        }
        // The result only drives the one-time log. An alert that could not be published is
        // dropped, not retried.
        if (!NetworkStorage.publishTo(BSPConfig.getOr(BSPConfig.DISCORD_REDIS_CHANNEL, "bsp_core:discord"),
                alert.toJson()) && !toldNoRedis) {
            toldNoRedis = true;
            // Logged once, on the first alert that could not be published.
            BSPCore.LOGGER.warn("BSP-Core: discord.enabled is on, but this server has no Redis link "
                    + "(storage.mode \"mysql\" and storage.redis.enabled), so no Discord alert can "
                    + "reach the bot");
        }
    }

    /** Test hook: capture alerts instead of publishing them. */
    public static void listen(AlertSender recorder) {
        recorders.add(recorder);
    }

    public static void stopListening(AlertSender recorder) {
        recorders.remove(recorder);
    }
}
