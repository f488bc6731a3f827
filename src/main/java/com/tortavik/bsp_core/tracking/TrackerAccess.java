package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.compat.regionguard.RegionGuardZones;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The one question the tracker keeps asking: may this player use this machine.
 */
public final class TrackerAccess {

    private static boolean mekanismWarned;

    /** Looked up once. */
    @Nullable private static java.lang.reflect.Method mekanismCanAccess;
    @Nullable private static Object mekanismSecurity;
    /**
     * Set before the lookup, so a failed lookup is never retried; whatever is still null stays
     * null.
     */
    private static boolean mekanismLooked;

    private TrackerAccess() { }

    /**
     * Whether the position is loaded and has a block entity there.
     */
    public static boolean isMachine(ServerLevel level, BlockPos pos) {
        // The position must be loaded before its block entity is asked for.
        return level.m_46749_(pos) && level.m_7702_(pos) != null;
    }

    /**
     * Whether {@code player} may use the machine at {@code pos}: it must be a machine, the region guard
     * must let him open it, and Mekanism's security must allow it.
     */
    public static boolean mayUse(ServerLevel level, BlockPos pos, Player player) {
        // Cheapest check first, then the region guard, then Mekanism.
        if (!isMachine(level, pos)) return false;
        if (!RegionGuardZones.mayOpenChest(level, pos, player)) return false;
        return mekanismAllows(player.m_20148_(), level.m_7702_(pos));
    }

    /**
     * Asks Mekanism's security, through reflection, only when Mekanism is loaded. If that cannot be
     * asked, Mekanism's own machines are refused and every other machine is allowed.
     */
    static boolean mekanismAllows(UUID player, @Nullable BlockEntity be) {
        // No block entity, or Mekanism not loaded, means nothing to ask.
        if (be == null || !net.minecraftforge.fml.ModList.get().isLoaded("mekanism")) return true;
        try {
            if (!mekanismLooked) {
                mekanismLooked = true;
                Class<?> utils = Class.forName("mekanism.api.security.ISecurityUtils");
                mekanismSecurity = utils.getField("INSTANCE").get(null);
                mekanismCanAccess = utils.getMethod("canAccess",
                        UUID.class, net.minecraftforge.common.capabilities.ICapabilityProvider.class, boolean.class);
            }
            if (mekanismCanAccess == null || mekanismSecurity == null)
                return !be.getClass().getName().startsWith("mekanism.");
            return (boolean) mekanismCanAccess.invoke(mekanismSecurity, player, be, false);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Warned once; later failures fall through to the same answer silently.
            if (!mekanismWarned) {
                mekanismWarned = true;
                BSPCore.LOGGER.warn("BSP-Core could not ask Mekanism's security about a machine ({}); "
                        + "Mekanism machines cannot be tagged. Is Mekanism's API older than expected?", e.toString());
            }
            // Machines from Mekanism's own packages are refused; every other machine is allowed.
            return !be.getClass().getName().startsWith("mekanism.");
        }
    }
}
