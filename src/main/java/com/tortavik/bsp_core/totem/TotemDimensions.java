package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where Shatter Totems may never be: Compact Machines rooms.
 *
 * A totem found in one is taken out ({@link #leave}) and handed back to its owner, or moved
 * to the Overworld spawn when it has none ({@link #handOn}). Shortly after the server starts,
 * every totem the ledger lists in such a dimension is checked ({@link #sweep}).
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TotemDimensions {

    private TotemDimensions() {}

    /** The dimensions a Shatter Totem may never be in. */
    public static final List<String> NEVER = List.of("compactmachines:compact_world");

    /**
     * Parsed once, so never() and ignored() compare ResourceLocations instead of strings on every
     * call.
     */
    private static final Set<ResourceLocation> NEVER_IDS = Set.copyOf(
            NEVER.stream().map(ResourceLocation::m_135820_).toList());

    /** Extra dimensions treated as forbidden, set and cleared by tests. */
    private static volatile Set<ResourceLocation> standIns = Set.of();

    /** Whether totems may never be in this dimension. */
    public static boolean never(@Nullable ResourceLocation dimension) {
        // A null dimension is never forbidden. standIns is only ever swapped for a whole new set,
        // so this read sees either the old set or the new one.
        return dimension != null
                && (NEVER_IDS.contains(dimension) || standIns.contains(dimension));
    }

    public static boolean never(Level level) {
        return never(level.m_46472_().m_135782_());
    }

    /**
     * The entries in {@code allowed} that name a dimension totems are never allowed in,
     * whatever is listed, as trimmed names.
     */
    public static List<String> ignored(List<? extends String> allowed) {
        List<String> out = new java.util.ArrayList<>();
        for (String name : allowed) {
            // Null entries are skipped. A match is reported trimmed, so "
            // compactmachines:compact_world " shows up without its spaces.
            ResourceLocation id = name == null ? null : ResourceLocation.m_135820_(name.trim());
            if (id != null && NEVER_IDS.contains(id)) out.add(name.trim());
        }
        return out;
    }

    /** The warning for one listed dimension that is ignored. */
    public static String ignoredWarning(String name) {
        return "restrictions.allowedDimensions lists \"" + name + "\", which is ignored: "
                + "Shatter Totems are never allowed in Compact Machines rooms (a room is "
                + "reachable only through its machine, and a room whose machine is lost "
                + "is emptied for good). This cannot be switched off.";
    }


    /**
     * The message key for refusing a totem here: a Compact Machines room, or merely a
     * dimension totems are not allowed in. {@link NoTotemServers#here()} outranks both.
     */
    public static String refusalKey(ResourceLocation dimension) {
        if (NoTotemServers.here()) return "message.bsp_core.no_totem.no_place";
        return never(dimension)
                ? "message.bsp_core.shatter_totem.room_blocked"
                : "message.bsp_core.shatter_totem.dimension_blocked";
    }

    // ----- the owners it leaves behind -----------------------------------------------

    /**
     * A totem that had to be taken out of a forbidden dimension. {@code from} is the
     * dimension it was taken out of; {@code at} is where it was.
     */
    public record Leaving(ItemStack totem, @Nullable TotemOwner owner, ResourceLocation from, BlockPos at) {}

    /**
     * Decides what happens to a totem found in a forbidden dimension.
     *
     * <ul>
     *   <li>Spent totems and totems from an old season are removed.
     *   <li>A totem with neither owner nor identity is removed.
     *   <li>A stale copy, as the ledger knows it, is removed.
     *   <li>Anything else is returned; an owned one is first recorded as in transit.
     * </ul>
     *
     * Returns {@code null} when there is nothing to return.
     */
    @Nullable
    public static Leaving leave(MinecraftServer server, ItemStack totem, ResourceLocation from, BlockPos at) {
        // Spent stacks, old-season totems and anything that is not a totem stack all fall through
        // to the removal at the end.
        if (TotemInventories.isTotem(totem) && !TotemIdentity.oldSeason(totem, server)) {
            TotemOwner owner = TotemOwner.fromStack(totem).orElse(null);
            // Checked before ensure below, since ensure gives the stack an identity and this test
            // could then never fire.
            if (owner == null && TotemIdentity.id(totem) == null) {
                BSPCore.LOGGER.info("A Shatter Totem with no owner and no identity at {} in {}, where totems may never be, was removed", at, from);
                return null;
            }
            TotemIdentity.ensure(totem);
            com.tortavik.bsp_core.data.TotemLedger ledger =
                    com.tortavik.bsp_core.data.TotemLedger.get(server);
            UUID id = TotemIdentity.id(totem);
            UUID instance = TotemIdentity.instance(totem);
            // Already known to the ledger as dead, so this is a copy; handing it back
            // would make a second totem.
            if (ledger.stale(id, instance)) {
                BSPCore.LOGGER.info("A stale copy of Shatter Totem {} at {} in {}, where totems may never be, was removed", new Object[] { id, at, from });
                return null;
            }
            // Recorded only after the stale check, so a copy is never marked as in transit. An
            // ownerless totem is not recorded at all.
            if (owner != null) {
                ledger.inTransit(id, instance, owner.uuid(), totem.m_41783_(), server.m_129783_().m_46467_());
            }
            return new Leaving(totem, owner, from, at);
        }
        BSPCore.LOGGER.info("A spent Shatter Totem at {} in {}, where totems may never be, was removed", at, from);
        return null;
    }

    /**
     * Sends a taken-out totem on: to its owner, or, if it has none, to the Overworld spawn,
     * placed if possible and dropped otherwise.
     */
    public static void handOn(MinecraftServer server, Leaving leaving) {
        UUID id = TotemIdentity.id(leaving.totem());
        // With no owner there is no one to deliver to, so it returns before deliver is reached.
        if (leaving.owner() == null) {
            ServerLevel overworld = server.m_129783_();
            BlockPos spawn = overworld.m_5452_(Heightmap.Types.MOTION_BLOCKING, overworld.m_220360_());
            // If placing fails, it is dropped as an item entity at the centre of that block (+0.5
            // on each axis), so it still ends up at spawn.
            if (!TotemPlacer.place(overworld, spawn, leaving.totem())) {
                overworld.m_7967_(new ShatterTotemItemEntity(overworld, spawn.m_123341_() + 0.5,
                        spawn.m_123342_() + 0.5, spawn.m_123343_() + 0.5, leaving.totem()));
            }
            BSPCore.LOGGER.info("An unowned Shatter Totem {} at {} in {}, where totems may never be, was moved to the Overworld spawn",
                    new Object[] { id, leaving.at(), leaving.from() });
            return;
        }
        AdminService.deliver(server, leaving.owner().uuid(), List.of(leaving.totem()),
                "message.bsp_core.shatter_totem.room_returned");
        BSPCore.LOGGER.info("{}'s Shatter Totem {} at {} in {}, where totems may never be, was given back to them",
                new Object[] { leaving.owner().name(), id, leaving.at(), leaving.from() });
    }

    // ----- the sweep after start -----------------------------------------------------

    /** Ticks since the server started, or -1 once the sweep has run or when not counting. */
    private static long sinceStart = -1L;

    /** How long the sweep waits for the network database when it is down. */
    static final long NETWORK_WAIT_TICKS = 2400L;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Starts the count. onServerTick runs the sweep once it is due.
        sinceStart = 0L;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counts only the END phase, so one step per server tick. A count of -1 means there is
        // nothing to count.
        if (event.phase == TickEvent.Phase.END && sinceStart >= 0L) {
            sinceStart += 1L;
            boolean down = NetworkStorage.down();
            if (!readyToSweep(down, sinceStart)) {
                return;
            }
            // Reset before sweeping, so the sweep runs once even if it throws. A failure is
            // logged, not retried every tick.
            sinceStart = -1L;
            if (down) {
                BSPCore.LOGGER.warn("BSP-Core checks for Shatter Totems in Compact Machines rooms without the network database; owners collect any found on this server");
            }
            try {
                sweep(event.getServer());
            } catch (RuntimeException e) {
                BSPCore.LOGGER.error("BSP-Core could not check for Shatter Totems in Compact Machines rooms", e);
            }
        }
    }

    /** Whether the sweep after start has run or is due. */
    public static boolean settled() {
        // Read once, so both checks below see the same count.
        long ticks = sinceStart;
        return ticks < 0L || readyToSweep(NetworkStorage.down(), ticks);
    }

    /** After a second, or, while the network database is down, after {@link #NETWORK_WAIT_TICKS}. */
    public static boolean readyToSweep(boolean networkDown, long ticks) {
        // 20 ticks is one second at the usual 20 ticks per second. With the database down it waits
        // 2400 ticks, about two minutes.
        return ticks >= 20L && (!networkDown || ticks >= NETWORK_WAIT_TICKS);
    }

    public static int sweep(MinecraftServer server) {
        return sweep(server, pos -> true);
    }

    /**
     * Checks every totem the ledger lists in a forbidden dimension and matching {@code which}:
     * one still standing there is made to leave, one no longer there is recorded as removed.
     * Returns how many were handed back.
     */
    public static int sweep(MinecraftServer server, Predicate<GlobalPos> which) {
        // Positions are gathered first, so the loop below can change the ledger (recordRemoved)
        // without walking its sets at the same time.
        List<GlobalPos> found = new ArrayList<>();
        TotemLedger.get(server).allPlaced().values().forEach(set -> set.forEach(placed -> {
            // Only forbidden dimensions pass, then the caller's filter. sweep(server) passes every
            // position.
            if (never(placed.m_122640_().m_135782_()) && which.test(placed)) {
                found.add(placed);
            }
        }));
        int handed = 0;
        for (GlobalPos pos : found) {
            ServerLevel level = server.m_129880_(pos.m_122640_());
            // The entry is left in the ledger untouched.
            if (level == null) {
                BSPCore.LOGGER.warn("The totem ledger lists a Shatter Totem at {} in {}, which this server does not have (Compact Machines removed?); it stays there",
                        pos.m_122646_(), pos.m_122640_().m_135782_());
                continue;
            }
            LedgerCheck.Disk disk = LedgerCheck.loadIfSaved(level, pos.m_122646_());
            // Whether the spot was saved could not be told, so the entry is kept for a later check
            // instead of being recorded as removed.
            if (disk == LedgerCheck.Disk.UNKNOWN) {
                continue;
            }
            // A saved spot still holding a totem block entity is asked to leave. A spot never
            // saved, or holding something else, means the totem is gone, and its ledger entry is
            // cleared.
            if (disk != LedgerCheck.Disk.NOT_SAVED
                    && level.m_7702_(pos.m_122646_()) instanceof ShatterTotemBlockEntity totem) {
                // Only totems it reports as handed on are counted. Either way the entry is not
                // recorded as removed here.
                if (totem.leaveForbiddenDimension(level)) {
                    handed++;
                }
                continue;
            }
            TotemLedger.get(server).recordRemoved(pos);
        }
        if (!found.isEmpty()) {
            BSPCore.LOGGER.warn("BSP-Core found {} Shatter Totem(s) listed as standing in Compact Machines rooms, where totems may never be; {} given back",
                    found.size(), handed);
        }
        return handed;
    }

    public static void justStartedForTests(boolean justStarted) {
        // true restarts the count at 0, as after a start. false stops counting, as if the sweep
        // had already run.
        sinceStart = justStarted ? 0L : -1L;
    }

    public static void standInForTests(ResourceLocation dimension) {
        standIns = Set.of(dimension);
    }

    public static void clearStandIns() {
        standIns = Set.of();
    }
}
