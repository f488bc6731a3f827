package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.NaughtyPacket;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.Teams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class StealBacks extends SavedData
{
    private static final String DATA_NAME = "bsp_core_steal_backs";

    /** Time source in milliseconds; replaceable. */
    public static LongSupplier clock = System::currentTimeMillis;

    /** A snapshot of one player's watch, as shared across the network. */
    public record Watch(long untilMs, Set<UUID> lost) {}

    /**
     * In-memory copy of the network watch list, consulted by every refusal check.
     * Volatile so a replaced snapshot is seen by other threads.
     */
    private static volatile Map<UUID, Watch> network = Map.of();

    /** Who had which totem stolen in which season, and when each watch runs out. */
    private final Map<UUID, Map<UUID, Integer>> losses = new HashMap<>();
    private final Map<UUID, Long> watches = new HashMap<>();

    public static StealBacks get(MinecraftServer server)
    {
        // The data lives on the overworld's storage, so every dimension shares one instance.
        return server.m_129783_().m_8895_()
                .m_164861_(StealBacks::load, StealBacks::new, DATA_NAME);
    }

    public static int hours()
    {
        // A negative config value clamps to 0, and 0 turns steal-back refusals off everywhere.
        return Math.max(0, BSPConfig.getOr(BSPConfig.KIT_STEAL_BACK_HOURS, 3));
    }

    /** A totem was taken away from this player. */
    public static void lost(MinecraftServer server, UUID owner, @Nullable UUID totemId)
    {
        if (totemId == null) return;
        int season = SeasonData.get(server).number;
        StealBacks data = get(server);
        // Before recording a loss, losses from earlier seasons are pruned, so at most this
        // season's losses remain.
        data.losses.values().forEach(totems -> totems.values().removeIf(seen -> seen < season));
        // Players left with no losses are dropped so the map does not keep empty entries.
        data.losses.values().removeIf(Map::isEmpty);
        data.losses.computeIfAbsent(owner, key -> new HashMap<>()).put(totemId, season);
        data.m_77762_();
        NetworkStorage.totemLost(owner, totemId, season);
    }

    /** Pushes this season's recorded losses to network storage again. */
    public static void pushLosses(MinecraftServer server)
    {
        int season = SeasonData.get(server).number;
        get(server).losses.forEach((player, totems) -> totems.forEach((totem, s) -> {
            if (s == season) NetworkStorage.totemLost(player, totem, season);
        }));
    }

    /** A kit just handed this player a totem; start (or extend) their watch. */
    public static void watch(MinecraftServer server, UUID player)
    {
        int h = hours();
        if (h <= 0) return;
        // Multiplying by a long keeps large hour counts from overflowing int; e.g. 3 h adds
        // 10,800,000 ms.
        long until = clock.getAsLong() + h * 3_600_000L;
        StealBacks data = get(server);
        // Taking the max means a later kit can extend a watch but never shorten one.
        data.watches.merge(player, until, Math::max);
        // Expired watches are swept here, since nothing else removes them while the server runs.
        data.watches.values().removeIf(u -> u <= clock.getAsLong());
        data.m_77762_();
        // The network copy takes the length in seconds, e.g. 3 h becomes 10,800.
        NetworkStorage.stealWatch(player, h * 3_600L);
    }

    /**
     * The refusal check. If {@code thief} must not take {@code totemId} right now,
     * returns the watched player (the thief or a teammate) it was lost by. Checks
     * the local records and the network snapshot.
     */
    @Nullable
    public static UUID refuses(MinecraftServer server, UUID thief, @Nullable UUID totemId)
    {
        // With hours at 0, recorded losses and network watches are ignored.
        if (totemId == null || hours() <= 0) return null;

        // The thief is checked before teammates, so a thief who is watched is returned ahead of
        // any teammate.
        List<UUID> who = new ArrayList<>();
        who.add(thief);
        Team team = Teams.enabled() ? Teams.teamOf(server, thief) : null;
        if (team != null)
        {
            for (UUID member : team.members().keySet())
                if (!member.equals(thief)) who.add(member);
        }

        StealBacks data = get(server);
        int season = SeasonData.get(server).number;
        long now = clock.getAsLong();
        // The volatile field is read once so the whole loop sees one snapshot even if it is
        // replaced meanwhile.
        Map<UUID, Watch> snapshot = network;

        for (UUID p : who)
        {
            Long until = data.watches.get(p);
            Map<UUID, Integer> mine = data.losses.get(p);
            // A local refusal needs both an unexpired watch and a loss of this exact totem in the
            // current season.
            if (until != null && until > now && mine != null && Integer.valueOf(season).equals(mine.get(totemId)))
                return p;

            Watch w = snapshot.get(p);
            // A network entry is matched on its own expiry and lost set, with no season check
            // here.
            if (w != null && w.untilMs() > now && w.lost().contains(totemId))
                return p;
        }
        return null;
    }

    /** Sends the refusal packet to the player; replaceable. */
    public static Consumer<ServerPlayer> naughty =
            player -> BSPNetwork.sendTo(player, new NaughtyPacket());

    /** Notifies the thief and logs a refused steal-back: who, what, where, and why. */
    public static void refused(ServerLevel level, ServerPlayer thief,
                               UUID watched, UUID totemId, BlockPos pos)
    {
        naughty.accept(thief);

        String who = "them";
        // If the watched player is not the thief, it is a teammate; their UUID is logged when they
        // are no longer on the team.
        if (!watched.equals(thief.m_20148_()))
        {
            Team team = Teams.enabled() ? Teams.teamOf(level.m_7654_(), thief.m_20148_()) : null;
            Team.Member m = team == null ? null : team.members().get(watched);
            who = "their teammate " + (m == null ? watched.toString() : m.name);
        }
        BSPCore.LOGGER.info("Steal-back refused: {} tried to steal totem {} at {} in {}. "
                + "It was stolen from {} this season, and a kit handed {} a totem less than {} h ago.",
                thief.m_36316_().getName(), totemId, pos, level.m_46472_().m_135782_(),
                who, who, hours());
    }

    /** Replaces the network snapshot wholesale. */
    public static void applyNetwork(Map<UUID, Watch> read)
    {
        // Map.copyOf makes an unmodifiable copy and throws on null keys or values.
        network = Map.copyOf(read);
    }

    public static void clearNetwork()
    {
        network = Map.of();
    }

    /** Forgets every loss and watch, and empties the shared snapshot. */
    public static void clearAll(MinecraftServer server)
    {
        StealBacks data = get(server);
        data.losses.clear();
        data.watches.clear();
        data.m_77762_();
        clearNetwork();
    }

    /** Drops this player's loss and watch records. */
    public static void forget(MinecraftServer server, UUID player)
    {
        StealBacks data = get(server);
        // The non-short-circuit | makes both removals run even when the first one finds a record.
        if ((data.losses.remove(player) != null) | (data.watches.remove(player) != null))
            data.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        // Every stored loss is written; only expired watches are left out of the save.
        ListTag lost = new ListTag();
        losses.forEach((player, totems) -> totems.forEach((totem, season) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", player);
            entry.m_128362_("Totem", totem);
            entry.m_128405_("Season", season);
            lost.add(entry);
        }));
        tag.m_128365_("Losses", lost);

        ListTag watched = new ListTag();
        long now = clock.getAsLong();
        watches.forEach((player, until) -> {
            if (until > now)
            {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("Player", player);
                entry.m_128356_("Until", until);
                watched.add(entry);
            }
        });
        tag.m_128365_("Watches", watched);
        return tag;
    }

    private static StealBacks load(CompoundTag tag)
    {
        StealBacks data = new StealBacks();
        // Type 10 is the compound tag type, which makes the cast below hold.
        for (Tag element : tag.m_128437_("Losses", 10))
        {
            CompoundTag entry = (CompoundTag) element;
            // Entries missing either UUID are skipped instead of failing the load.
            if (!entry.m_128403_("Player") || !entry.m_128403_("Totem")) continue;
            data.losses.computeIfAbsent(entry.m_128342_("Player"), key -> new HashMap<>())
                    .put(entry.m_128342_("Totem"), entry.m_128451_("Season"));
        }
        for (Tag element : tag.m_128437_("Watches", 10))
        {
            CompoundTag entry = (CompoundTag) element;
            if (!entry.m_128403_("Player")) continue;
            // Expired watches may load here; refuses compares against the clock, so they have no
            // effect.
            data.watches.put(entry.m_128342_("Player"), entry.m_128454_("Until"));
        }
        return data;
    }
}
