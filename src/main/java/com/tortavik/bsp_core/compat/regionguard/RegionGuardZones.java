package com.tortavik.bsp_core.compat.regionguard;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.StateFlag;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Asks Region Guard's zone flags about totems and chest access. Without Region Guard, or when it cannot
 * answer, everything is allowed.
 */
public final class RegionGuardZones {

    /**
     * Must match the mod id Region Guard registers, or every check here allows.
     */
    private static final String MOD_ID = "bsp_region_guard";

    private static Boolean present;
    /**
     * One flag for totem and chest failures alike, so only the first failure of either kind is
     * logged.
     */
    private static boolean warned;

    private RegionGuardZones() {}

    /** Whether Region Guard is loaded. Mod-list presence is immutable, so it is checked once. */
    public static boolean present() {
        if (present == null) present = ModList.get().isLoaded(MOD_ID);
        return present;
    }

    /**
     * Whether Region Guard's totem flag for {@code key} ({@code totem_place} or {@code totem_drop})
     * allows this here. Any other key is allowed.
     */
    public static boolean allows(ServerLevel level, BlockPos pos, String key, @Nullable Player player) {
        if (!present()) return true; // no zones, so no denial
        // Only the two totem keys reach Api.allows, which treats any key other than totem_place as
        // totem_drop.
        if (!key.equals("totem_place") && !key.equals("totem_drop")) return true;
        try {
            return Api.allows(level, pos, key, player);
        } catch (LinkageError | RuntimeException e) {
            if (!warned) {
                warned = true;
                BSPCore.LOGGER.warn("BSP-Core could not ask Region Guard about totem rules ({}); allowing."
                        + " Is Region Guard's API older than expected?", e.toString());
            }
            // Fails open: a failing API allows the action rather than blocking every player.
            return true;
        }
    }

    /** Whether Region Guard's chest-access flag lets this player open a chest here. */
    public static boolean mayOpenChest(ServerLevel level, BlockPos pos, @Nullable Player player) {
        if (!present()) return true;
        try {
            return Api.chestAccess(level, pos, player);
        } catch (LinkageError | RuntimeException e) {
            if (!warned) {
                warned = true;
                BSPCore.LOGGER.warn("BSP-Core could not ask Region Guard about chest access ({}); allowing."
                        + " Is Region Guard's API older than expected?", e.toString());
            }
            // Fails open like allows(), so chests stay usable when Region Guard cannot answer.
            return true;
        }
    }

    /**
     * Holds every reference to Region Guard types, so the outer class loads without Region Guard and a
     * {@link LinkageError} surfaces where the outer methods can catch it.
     */
    private static final class Api {
        static boolean allows(ServerLevel level, BlockPos pos, String key, @Nullable Player player) {
            // Callers must pass only the two totem keys, which allows() in the outer class
            // ensures; any other key would be read as totem_drop.
            StateFlag flag = key.equals("totem_place")
                    ? Flags.TOTEM_PLACE
                    : Flags.TOTEM_DROP;
            return RegionGuardApi.get().regions()
                    .allows(level, pos, flag, player);
        }
        static boolean chestAccess(ServerLevel level, BlockPos pos, @Nullable Player player) {
            return RegionGuardApi.get().regions()
                    .allows(level, pos, Flags.CHEST_ACCESS, player);
        }
    }
}
