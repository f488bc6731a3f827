package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.chunk.ChunkLoading;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.storage.RemoteTotemLevels;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.StealState;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemOwner;
import com.tortavik.bsp_core.totem.TotemUpgrades;
import com.tortavik.bsp_core.totem.TotemWipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static entry points only; the private constructor keeps it from being instantiated.
 */
public final class BspTotems {
    private BspTotems() {}

    public record Steal(GlobalPos where, UUID thief, String thiefName, float fractionLeft) {}

    /** A steal in progress anywhere on the network — this server, or (with storage) another one. */
    public record StealAnywhere(String serverId, boolean local, ResourceKey<Level> dimension,
                                BlockPos pos, @Nullable UUID owner, UUID thief, String thiefName,
                                float fractionLeft) {}

    /** A placed totem and its owner. */
    public record Placed(UUID owner, GlobalPos where) {}

    /** Every totem the ledger records as placed, by owner. */
    public static List<Placed> allPlaced(MinecraftServer server) {
        List<Placed> out = new ArrayList<>();
        TotemLedger.get(server).allPlaced()
                .forEach((owner, set) -> set.forEach(where -> out.add(new Placed(owner, where))));
        return out;
    }

    /** Every placed totem within {@code radius} blocks of {@code pos}, by any owner. */
    public static List<Placed> placedNear(ServerLevel level, BlockPos pos, int radius) {
        List<Placed> out = new ArrayList<>();
        // The bound is squared, so radius 16 gives 256.0. Widening to double before multiplying
        // keeps a large radius from overflowing int.
        double r2 = (double) radius * radius;
        TotemLedger.get(level.m_7654_()).allPlaced().forEach((owner, set) -> {
            for (GlobalPos where : set) {
                // Only totems in level's own dimension count; the rest of the ledger is passed
                // over.
                if (where.m_122640_() == level.m_46472_()
                        && where.m_122646_().m_123331_(pos) <= r2) out.add(new Placed(owner, where));
            }
        });
        return out;
    }

    /** The configured {@code [steal_radius]}. */
    public static int stealRadius() {
        // Falls back to 16 when the setting has no value.
        return BSPConfig.getOr(BSPConfig.STEAL_RADIUS, 16);
    }

    public static boolean isTotem(BlockState state) {
        return state.m_60713_(ModBlocks.SHATTER_TOTEM.get());
    }

    public static boolean isTotem(ItemStack stack) {
        return TotemInventories.isTotem(stack);
    }

    /** Hand a totem back to the player. */
    public static void giveBack(ServerPlayer player, ItemStack stack) {
        TotemInventories.giveBack(player, stack);
    }

    /** The thief currently draining the totem at {@code pos}, if anyone is. */
    public static java.util.Optional<Steal> thiefAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)
                || !(level.m_7702_(pos) instanceof ShatterTotemBlockEntity be)) {
            return java.util.Optional.empty();
        }
        java.util.Optional<StealState> steal = be.getSteal();
        if (steal.isPresent()) {
            StealState s = steal.get();
            return java.util.Optional.of(new Steal(GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_()),
                    s.thief(), s.thiefName(), s.fractionLeft()));
        }
        return java.util.Optional.empty();
    }

    /** Read-only view of a player's placed totems. */
    public static Set<GlobalPos> placed(MinecraftServer server, UUID owner) {
        Set<GlobalPos> set = TotemLedger.get(server).placedFor(owner);
        // Null from the ledger becomes an empty set. The result is a read-only view of the
        // ledger's own set, so later ledger changes show through it.
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    /** Whether the totem at {@code pos} is its owner's main one. */
    public static boolean isMain(ServerLevel level, BlockPos pos) {
        return ChunkLoading.isMain(level, pos);
    }

    /** The placed totem at {@code where}, if there is one. */
    public static Optional<ShatterTotemBlockEntity> totemAt(MinecraftServer server, GlobalPos where) {
        ServerLevel level = server.m_129880_(where.m_122640_());
        // Unlike loadedTotemAt, this makes no m_46749_ check before reading the block entity. A
        // dimension the server lacks gives empty.
        return level != null && level.m_7702_(where.m_122646_()) instanceof ShatterTotemBlockEntity be
                ? Optional.of(be) : Optional.empty();
    }

    private static Optional<ShatterTotemBlockEntity> loadedTotemAt(MinecraftServer server, GlobalPos where) {
        ServerLevel level = server.m_129880_(where.m_122640_());
        return level != null && level.m_46749_(where.m_122646_())
                && level.m_7702_(where.m_122646_()) instanceof ShatterTotemBlockEntity be
                ? Optional.of(be) : Optional.empty();
    }

    /** Another player draining one of {@code owner}'s loaded totems, if any. */
    public static Optional<Steal> beingStolen(MinecraftServer server, UUID owner) {
        // The first steal found is returned; which one that is follows the set's iteration order.
        for (GlobalPos where : placed(server, owner)) {
            Optional<ShatterTotemBlockEntity> be = loadedTotemAt(server, where);
            if (be.isPresent()) {
                Optional<StealState> steal = be.get().getSteal();
                if (steal.isPresent()) {
                    StealState s = steal.get();
                    return Optional.of(new Steal(where, s.thief(), s.thiefName(), s.fractionLeft()));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Every steal in progress anywhere on the network: local ones read from loaded totems, remote
     * ones from network storage.
     */
    public static List<StealAnywhere> stealsAnywhere(MinecraftServer server) {
        List<StealAnywhere> out = new ArrayList<>();
        String here = BSPConfig.STORAGE_SERVER_ID.get();
        TotemLedger.get(server).allPlaced().forEach((owner, set) -> {
            for (GlobalPos where : set) {
                Optional<ShatterTotemBlockEntity> be = loadedTotemAt(server, where);
                if (be.isPresent() && be.get().getSteal().isPresent()) {
                    StealState s = be.get().getSteal().get();
                    out.add(new StealAnywhere(here, true, where.m_122640_(), where.m_122646_(),
                            owner, s.thief(), s.thiefName(), s.fractionLeft()));
                }
            }
        });
        long now = System.currentTimeMillis();
        for (NetworkStorage.RemoteSteal r : NetworkStorage.stealsElsewhere()) {
            // Entries for this server id are skipped, so local steals already read from block
            // entities are not listed twice.
            if (r.serverId().equals(here)) continue;
            ResourceLocation dim = ResourceLocation.m_135820_(r.dimension());
            // A remote entry whose dimension gives null is dropped rather than failing the whole
            // list.
            if (dim == null) continue;
            // The fraction is the time remaining over the whole span: started 1000, ends 11000,
            // now 6000 gives 0.5. A zero or negative span gives 0 instead of dividing by zero, and
            // the clamp keeps clock skew inside 0 to 1.
            float left = r.endsMs() <= r.startedMs()
                    ? 0f : (float) (r.endsMs() - now) / (r.endsMs() - r.startedMs());
            out.add(new StealAnywhere(r.serverId(), false,
                    ResourceKey.m_135785_(Registries.f_256858_, dim),
                    new BlockPos(r.x(), r.y(), r.z()), r.owner(),
                    r.thief(), r.thiefName(), Math.max(0f, Math.min(1f, left))));
        }
        return out;
    }

    /** The same, for one owner's totems. */
    public static List<StealAnywhere> stealsAnywhere(MinecraftServer server, UUID owner) {
        List<StealAnywhere> out = new ArrayList<>();
        for (StealAnywhere s : stealsAnywhere(server)) {
            // Remote entries may carry a null owner; calling equals on owner keeps those from
            // matching.
            if (owner.equals(s.owner())) out.add(s);
        }
        return out;
    }

    /**
     * Forget every carried and placed totem recorded for this player; returns how many were
     * forgotten.
     */
    public static int forgetPlayer(MinecraftServer server, UUID player) {
        TotemWipe.Result r = TotemWipe.forget(server, player);
        return r.carried() + r.placed();
    }

    /** Record that {@code totem} was destroyed, by {@code by}. */
    public static void destroyed(MinecraftServer server, ItemStack totem, String by) {
        TotemWipe.destroyed(server, totem, by);
    }

    /** The upgrade with this name, case-insensitive, or null for an unknown one. */
    @Nullable
    public static TotemUpgrades.Buff upgrade(String name) {
        try {
            // Trimmed and upper-cased with Locale.ROOT, so " speed " matches SPEED whatever the
            // default locale. A null name is not caught here.
            return TotemUpgrades.Buff.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The highest level of an upgrade on any of this player's totems — carried, placed here, or
     * placed on another server.
     */
    public static int highestLevel(Player player, TotemUpgrades.Buff buff) {
        MinecraftServer server = player.m_20194_();
        // Without a server only remotely reported levels count. highestPlacedLevel already folds
        // those in with the local ones.
        int best = server == null ? RemoteTotemLevels.highest(player.m_20148_(), buff.key)
                : highestPlacedLevel(server, player.m_20148_(), buff);
        // Carried stacks count only when their owner matches this player; see carriedLevel.
        for (ItemStack stack : player.m_150109_().f_35974_) best = Math.max(best, carriedLevel(stack, player.m_20148_(), buff));
        best = Math.max(best, carriedLevel(player.m_21206_(), player.m_20148_(), buff));
        return best;
    }

    /** The same, where the player may not be online. */
    public static int highestLevel(MinecraftServer server, UUID player, TotemUpgrades.Buff buff) {
        Player online = server.m_6846_().m_11259_(player);
        // An offline player's carried totems can't be seen, so only placed levels count.
        return online != null ? highestLevel(online, buff) : highestPlacedLevel(server, player, buff);
    }

    private static int highestPlacedLevel(MinecraftServer server, UUID owner, TotemUpgrades.Buff buff) {
        int best = RemoteTotemLevels.highest(owner, buff.key); // levels reported from other servers
        TotemLedger ledger = TotemLedger.get(server);
        for (GlobalPos where : placed(server, owner)) {
            // Levels the ledger recorded take precedence. Otherwise the block entity is read, and
            // only if it belongs to owner.
            if (ledger.hasLevels(where)) {
                best = Math.max(best, ledger.levelAt(where, buff.key));
            } else if (totemAt(server, where).map(t -> t.isOwner(owner)).orElse(false)) {
                best = Math.max(best, totemAt(server, where).get().getUpgradeLevel(buff));
            }
        }
        return best;
    }

    private static int carriedLevel(ItemStack stack, UUID owner, TotemUpgrades.Buff buff) {
        // Non-totems and totems owned by someone else count as level 0.
        if (!TotemInventories.isTotem(stack)) return 0;
        Optional<TotemOwner> o = TotemOwner.fromStack(stack);
        return o.isPresent() && o.get().uuid().equals(owner)
                ? TotemUpgrades.getLevel(stack, buff) : 0;
    }
}
