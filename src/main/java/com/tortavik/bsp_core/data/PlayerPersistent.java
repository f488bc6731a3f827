package com.tortavik.bsp_core.data;

import com.tortavik.bsp_core.BSPCore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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

/**
 * The one accessor of the player's {@code PlayerPersisted} compound, the part of their persistent
 * data that outlives a death and the way home from The End. Other mods keep their data in the same
 * compound, so it is only ever edited in place, never replaced; BSP-Core's own keys start with
 * {@code bsp_core:}.
 */
public final class PlayerPersistent {

    private PlayerPersistent() {}

    private static final String PERSISTED = "PlayerPersisted";
    private static final String TOTEM_GRANTED = "bsp_core:TotemGranted";
    private static final String LOGOUT_PLACED = "bsp_core:LogoutPlaced";
    private static final String SEASON_SEEN = "bsp_core:SeasonSeen";
    private static final String COIN_EPOCH = "bsp_core:CoinEpoch";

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

    /** Records the coin epoch the player's coins are counted in. */
    public static void setCoinEpoch(Player player, int epoch) {
        get(player).m_128405_(COIN_EPOCH, epoch);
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
