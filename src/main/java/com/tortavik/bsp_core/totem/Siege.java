package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.SiegeStatePacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's Siege. Its times are game ticks of the overworld clock: {@code SiegeUntil} while one
 * runs and {@code SiegeReadyAt} for the recharge, kept in the shared persisted compound, or in the
 * root persistent data under the {@code bsp_core:} or the old plain names.
 */
public final class Siege {

    private Siege() {}

    /** Sends the player the Siege that is running, if one is: ticks left and ticks to recharge. */
    public static void showRunning(ServerPlayer player) {
        long now = player.f_8924_.m_129783_().m_46467_();
        long until = time(player, "SiegeUntil");
        if (until <= now) return;
        long ready = Math.max(0, time(player, "SiegeReadyAt") - now);
        BSPNetwork.sendTo(player, new SiegeStatePacket((int) Math.min(Integer.MAX_VALUE, until - now),
                (int) Math.min(Integer.MAX_VALUE, ready)));
    }

    private static long time(ServerPlayer player, String name) {
        CompoundTag persisted = PlayerPersistent.get(player);
        if (persisted.m_128441_("bsp_core:" + name)) return persisted.m_128454_("bsp_core:" + name);
        CompoundTag root = player.getPersistentData();
        return root.m_128441_("bsp_core:" + name) ? root.m_128454_("bsp_core:" + name) : root.m_128454_(name);
    }
}
