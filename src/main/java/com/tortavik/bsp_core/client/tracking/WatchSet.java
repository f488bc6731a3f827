/*
 * Works out which tag ids the client wants live updates for and sends that list to the server only
 * when it changes. The ids come from the grid boxes while the grid screen or popout is open, every
 * tag in the tracking view when a box has source "all", and the pinned box when the pin is shown.
 * The list is capped at 32 and compared with the last one sent. A client tick handler runs one
 * deferred update after updateLater sets a flag.
 */
package com.tortavik.bsp_core.client.tracking;

import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TrackerWatchPacket;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The tags the client wants live updates for: the tag refs on the data grid,
 * plus the pin while it's shown. Sent only when the set changes.
 */
public final class WatchSet {
    /**
     * The last list sent; update compares with it and reset clears it to force a resend.
     */
    private static List<String> sent = List.of();

    private WatchSet() {
    }

    public static void update() {
        // Without a connection nothing can be sent, so the memory is dropped and the first update
        // after reconnecting sends again.
        if (Minecraft.m_91087_().m_91403_() == null) {
            sent = List.of();
            return;
        }
        // An insertion-ordered set removes duplicates while keeping grid boxes first, then "all"
        // tags, then the pin.
        Set<String> ids = new LinkedHashSet<>();
        boolean grid = Minecraft.m_91087_().f_91080_ instanceof HoloGridScreen;
        if (grid || Popout.isOpen()) {
            for (GridModel.Box b : GridModel.page().boxes) {
                add(ids, b);
            }
            if (GridModel.page().boxes.stream().anyMatch(b -> b.src.equals("all"))) {
                ClientTracking.view().m_128437_("tags", 10)
                        .forEach(t -> ids.add(((CompoundTag) t).m_128461_("id")));
            }
        }
        GridModel.Box pin = GridModel.pinned();
        if (pin != null && BSPClientConfig.pinShown()) {
            add(ids, pin);
        }
        List<String> now = new ArrayList<>(ids);
        // Because the pin is added last, it is the first id cut when the grid already fills all 32
        // places.
        if (now.size() > 32) {
            now = now.subList(0, 32);
        }
        if (!now.equals(sent)) {
            // Copies the list because subList returns a view of the working list.
            sent = List.copyOf(now);
            BSPNetwork.CHANNEL.sendToServer(new TrackerWatchPacket(sent));
        }
    }

    private static void add(Set<String> ids, GridModel.Box b) {
        String id = b.tagId();
        if (id != null) {
            ids.add(id);
        }
    }

    /** Force the next update to resend. */
    public static void reset() {
        sent = List.of();
    }

    /** Resync once, on the next client tick. */
    public static void updateLater() {
        later = true;
    }

    private static boolean later;

    @Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
    public static final class Tick {
        private Tick() {
        }

        @SubscribeEvent
        public static void onWatchSetTick(TickEvent.ClientTickEvent event) {
            // Only the END phase acts, and the flag is cleared first so each request gives a
            // single update.
            if (event.phase == TickEvent.Phase.END && later) {
                later = false;
                update();
            }
        }
    }
}
