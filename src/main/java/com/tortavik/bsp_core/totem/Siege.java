package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.SiegeStatePacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player's Siege. Its times are game ticks of the overworld clock: {@code SiegeUntil} while one
 * runs and {@code SiegeReadyAt} for the recharge, kept in the shared persisted compound, or in the
 * root persistent data under the {@code bsp_core:} or the old plain names. A time further ahead than
 * a day came from another world's clock and counts as none.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class Siege {

    private Siege() {}

    /** Neither a Siege nor its recharge lasts a day, in ticks. */
    private static final long LONGEST = 24L * 60 * 60 * 20;

    /** Sends the player the Siege that is running, if one is: ticks left and ticks to recharge. */
    public static void showRunning(ServerPlayer player) {
        long now = now(player);
        long until = time(player, "SiegeUntil");
        if (until <= now) return;
        long ready = Math.max(0, time(player, "SiegeReadyAt") - now);
        BSPNetwork.sendTo(player, new SiegeStatePacket((int) Math.min(Integer.MAX_VALUE, until - now),
                (int) Math.min(Integer.MAX_VALUE, ready)));
    }

    /** Whether a Siege of the player's runs now. */
    public static boolean active(ServerPlayer player) {
        return time(player, "SiegeUntil") > now(player);
    }

    /** At login, Siege times under the old root names that are over are removed. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long now = now(player);
        CompoundTag root = player.getPersistentData();
        for (String name : new String[] {"SiegeUntil", "SiegeReadyAt", "bsp_core:SiegeUntil", "bsp_core:SiegeReadyAt"}) {
            if (root.m_128441_(name) && root.m_128454_(name) <= now) root.m_128473_(name);
        }
    }

    /**
     * The new player of a death or of the way home from The End takes the Siege over into the shared
     * compound: the recharge always, the running Siege only from The End (a death ends it).
     */
    public static void carryOver(ServerPlayer old, ServerPlayer now, boolean death) {
        long until = time(old, "SiegeUntil");
        long ready = time(old, "SiegeReadyAt");
        CompoundTag to = PlayerPersistent.get(now);
        if (ready > 0) to.m_128356_("bsp_core:SiegeReadyAt", ready);
        if (death) to.m_128473_("bsp_core:SiegeUntil");
        else if (until > 0) to.m_128356_("bsp_core:SiegeUntil", until);
    }

    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /** The time under {@code name}, wherever it is kept; one from another clock is removed and reads 0. */
    private static long time(ServerPlayer player, String name) {
        CompoundTag persisted = PlayerPersistent.get(player);
        CompoundTag root = player.getPersistentData();
        CompoundTag in = persisted.m_128441_("bsp_core:" + name) ? persisted : root;
        String key = in == root && !root.m_128441_("bsp_core:" + name) ? name : "bsp_core:" + name;
        long t = in.m_128454_(key);
        if (t - now(player) > LONGEST) {
            in.m_128473_(key);
            return 0;
        }
        return t;
    }
}
