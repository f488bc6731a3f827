package com.tortavik.bsp_core.data;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.totem.Siege;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The one accessor of the player's {@code PlayerPersisted} compound, the part of their persistent
 * data that outlives a death and the way home from The End. Other mods keep their data in the same
 * compound, so it is only ever edited in place, never replaced; BSP-Core's own keys start with
 * {@code bsp_core:}.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class PlayerPersistent {

    private PlayerPersistent() {}

    private static final String PERSISTED = "PlayerPersisted";
    private static final String TOTEM_GRANTED = "bsp_core:TotemGranted";
    private static final String LOGOUT_PLACED = "bsp_core:LogoutPlaced";
    private static final String SEASON_SEEN = "bsp_core:SeasonSeen";
    private static final String COIN_EPOCH = "bsp_core:CoinEpoch";
    private static final String LAST_MAIN = "bsp_core:LastMainPosition";
    /** BSP-Core's own keys all start with this. */
    private static final String OWN = "bsp_core:";

    /** A totem placed for the player at their logout: where, which totem, and when (milliseconds). */
    public record LogoutPlaced(ResourceKey<Level> dimension, BlockPos pos, UUID id, UUID instance, long whenMs) {
        /** The level it stands in, or null when the server no longer has that dimension. */
        @Nullable
        public ServerLevel level(MinecraftServer server) {
            return server.m_129880_(dimension);
        }
    }

    /** The player's live compound; made and attached the first time it is asked for. */
    public static CompoundTag get(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(PERSISTED)) root.m_128365_(PERSISTED, new CompoundTag());
        return root.m_128469_(PERSISTED);
    }

    /** Whether the player was handed their starting totem. A read, so it makes no compound. */
    public static boolean isTotemGranted(Player player) {
        return player.getPersistentData().m_128469_(PERSISTED).m_128471_(TOTEM_GRANTED);
    }

    /** Sets or clears the starting-totem flag; a cleared flag is removed, as on a fresh player. */
    public static void setTotemGranted(Player player, boolean granted) {
        if (granted) {
            get(player).m_128379_(TOTEM_GRANTED, true);
        } else if (player.getPersistentData().m_128441_(PERSISTED)) {
            get(player).m_128473_(TOTEM_GRANTED);
        }
    }

    /** Records the season the player was last seen in. */
    public static void setSeasonSeen(Player player, int season) {
        get(player).m_128405_(SEASON_SEEN, season);
    }

    /** The season the player was last seen in; 0 when never recorded. A read, so it makes no compound. */
    public static int seasonSeen(Player player) {
        return player.getPersistentData().m_128469_(PERSISTED).m_128451_(SEASON_SEEN);
    }

    /** Records the coin epoch the player's coins are counted in. */
    public static void setCoinEpoch(Player player, int epoch) {
        get(player).m_128405_(COIN_EPOCH, epoch);
    }

    /** The coin epoch the player's coins are counted in; 0 when never recorded. */
    public static int coinEpoch(Player player) {
        return player.getPersistentData().m_128469_(PERSISTED).m_128451_(COIN_EPOCH);
    }

    /** Remembers where the player's main totem last stood. */
    public static void setLastMainPosition(Player player, ResourceKey<Level> dimension, BlockPos pos) {
        CompoundTag e = new CompoundTag();
        e.m_128359_("Dim", dimension.m_135782_().toString());
        e.m_128356_("Pos", pos.m_121878_());
        get(player).m_128365_(LAST_MAIN, e);
    }

    /** Where the player's main totem last stood, if that was remembered. */
    public static Optional<GlobalPos> getLastMainPosition(Player player) {
        CompoundTag e = player.getPersistentData().m_128469_(PERSISTED).m_128469_(LAST_MAIN);
        ResourceLocation dim = ResourceLocation.m_135820_(e.m_128461_("Dim"));
        if (dim == null || !e.m_128441_("Pos")) return Optional.empty();
        return Optional.of(GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                BlockPos.m_122022_(e.m_128454_("Pos"))));
    }

    /**
     * Copies BSP-Core's keys from the old player's compound into the new one's, each only where the new
     * one does not hold it yet, as the Clone of a death or the way home from The End needs; no other key
     * is read or written, and no compound is made when there is nothing to copy. Returns the keys copied.
     */
    public static List<String> copyOwnKeys(Player old, Player now) {
        CompoundTag from = old.getPersistentData().m_128469_(PERSISTED);
        List<String> copied = new ArrayList<>();
        for (String key : from.m_128431_()) {
            if (!key.startsWith(OWN)) continue;
            CompoundTag to = now.getPersistentData().m_128469_(PERSISTED);
            if (to == from || to.m_128441_(key)) continue;
            get(now).m_128365_(key, from.m_128423_(key).m_6426_());
            copied.add(key);
        }
        return copied;
    }

    /**
     * The new player of a death or of the way home from The End: the keys BSP-Core owns that it lacks
     * come over from the old one, and so does the Siege.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer now && event.getOriginal() instanceof ServerPlayer old) {
            copyOwnKeys(old, now);
            Siege.carryOver(old, now, event.isWasDeath());
        }
    }

    /** A key written straight into the live compound: it is already the player's, and saved with them. */
    public static void edited(Player player, String key) {
        BSPCore.LOGGER.debug("{}: {} written", player.m_36316_().getName(), key);
    }

    /** A long of the compound as a player file holds it ({@code ForgeData}); 0 when it is not there. */
    public static long longInPlayerFile(CompoundTag fileRoot, String key) {
        return fileRoot.m_128469_("ForgeData").m_128469_(PERSISTED).m_128454_(key);
    }

    /** Records a totem placed at the player's logout. */
    public static void addLogoutPlaced(ServerPlayer player, LogoutPlaced placed) {
        CompoundTag e = new CompoundTag();
        e.m_128359_("Dim", placed.dimension().m_135782_().toString());
        e.m_128356_("Pos", placed.pos().m_121878_());
        e.m_128362_("Id", placed.id());
        e.m_128362_("Instance", placed.instance());
        e.m_128356_("When", placed.whenMs());
        ListTag list = get(player).m_128437_(LOGOUT_PLACED, 10);
        list.add(e);
        get(player).m_128365_(LOGOUT_PLACED, list);
    }

    /** Takes every logout placement recorded for the player, in the order they were recorded. */
    public static List<LogoutPlaced> takeLogoutPlaced(ServerPlayer player) {
        List<LogoutPlaced> out = new ArrayList<>();
        for (Tag raw : get(player).m_128437_(LOGOUT_PLACED, 10)) {
            CompoundTag e = (CompoundTag) raw;
            ResourceLocation dim = ResourceLocation.m_135820_(e.m_128461_("Dim"));
            if (dim == null || !e.m_128403_("Id") || !e.m_128403_("Instance")) continue;
            out.add(new LogoutPlaced(ResourceKey.m_135785_(Registries.f_256858_, dim), BlockPos.m_122022_(e.m_128454_("Pos")),
                    e.m_128342_("Id"), e.m_128342_("Instance"), e.m_128454_("When")));
        }
        get(player).m_128473_(LOGOUT_PLACED);
        return out;
    }

    /** Drops the logout placements of this totem id; returns how many. */
    public static int removeLogoutPlaced(ServerPlayer player, UUID id) {
        ListTag list = get(player).m_128437_(LOGOUT_PLACED, 10);
        int before = list.size();
        list.removeIf(raw -> raw instanceof CompoundTag e && e.m_128403_("Id") && id.equals(e.m_128342_("Id")));
        get(player).m_128365_(LOGOUT_PLACED, list);
        return before - list.size();
    }
}
