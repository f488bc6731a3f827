package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TrackerSyncPacket;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server side of machine tracking. Builds the viewer's tracker snapshot from their own record (local tags carry
 * their position, tags on other servers don't) and pushes it to the player whenever {@link TrackerOwners#CHANGED}
 * fires for them while they are online.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TrackerSync {
    static {
        // Registers the listener once, when the class first loads; each CHANGED event for a player
        // then triggers a fresh snapshot for them.
        TrackerOwners.CHANGED.add(TrackerSync::changed);
    }

    private TrackerSync() {}

    /**
     * Does nothing itself. Calling it loads the class, and loading runs the static block that
     * hooks CHANGED.
     */
    public static void init() {}

    /** Registers the machine adapters when the server starts. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Runs before the adapters register, so the CHANGED listener is already in place.
        init();
        MekanismAdapter.register();
        BspMachineAdapter.register();
    }

    private static void changed(MinecraftServer server, UUID player) {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        // Offline players are skipped and nothing is queued for them; they get no snapshot from
        // this event.
        if (online != null) send(online);
    }

    public static void send(ServerPlayer player) {
        TrackerSyncPacket packet = new TrackerSyncPacket(view(player));
        BSPNetwork.sendChecked(player, packet, TrackerSyncPacket::encode, "machine tracking");
    }

    /** The viewer's tracker view; {@code pos} is only written for tags on this server. */
    public static CompoundTag view(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        int season = TrackerOwners.season(server);
        TrackerRecord r = TrackerOwners.get(server).peek(server, player.m_20148_());
        String here = TrackerRules.serverId();
        CompoundTag v = new CompoundTag();
        v.m_128405_("slots", TrackerRules.slots(r, season));
        v.m_128405_("free", TrackerRules.freeSlots());
        v.m_128405_("max", TrackerRules.maxSlots());
        v.m_128405_("nextPrice", TrackerRules.nextPrice(r, season));
        v.m_128379_("remote", r.remoteIn(season));
        v.m_128405_("remotePrice", TrackerRules.remotePrice());
        v.m_128359_("server", here);
        // Falls back to 48 when the config value cannot be read.
        v.m_128405_("outline", BSPConfig.getOr(BSPConfig.TRACKING_OUTLINE_RANGE, 48));
        ListTag tags = new ListTag();
        for (TrackedTag t : r.tags) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("id", t.id());
            c.m_128359_("name", t.name());
            c.m_128359_("block", t.block().toString());
            c.m_128359_("server", t.server());
            c.m_128359_("dim", t.dim().toString());
            // Only tags whose server id equals this server's carry "pos". Readers must treat it as
            // optional on tags from other servers.
            if (t.server().equals(here)) c.m_128365_("pos", NbtUtils.m_129224_(t.pos()));
            tags.add(c);
        }
        v.m_128365_("tags", tags);
        v.m_128365_("layout", r.layout.m_6426_());
        return v;
    }
}
