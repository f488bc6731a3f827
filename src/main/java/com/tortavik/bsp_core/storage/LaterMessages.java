/*
 * Keeps chat messages for offline players in world saved data, stored per player UUID as JSON
 * text, and delivers them when the player logs in. add serialises a message and appends it,
 * capping each list at MAX by dropping the oldest. take removes a player's whole list and parses
 * it back, skipping lines that fail. onLogin calls take and sends each message to the player. Each
 * change marks the data dirty so the next world save writes it through m_7176_, and load rebuilds
 * the map from that same layout.
 */
package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.BSPCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Messages for players who are offline, kept in the world until they log in.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public class LaterMessages extends SavedData {

    private static final String DATA_NAME = "bsp_core_later_messages";

    /** Most messages kept per player; the oldest are dropped beyond it. */
    public static final int MAX = 50;

    /** Serialised chat components, oldest first. */
    private final Map<UUID, List<String>> waiting = new HashMap<>();

    public static LaterMessages get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(LaterMessages::load, LaterMessages::new, DATA_NAME);
    }

    /** Keep a message for a player who is offline right now. */
    public void add(UUID player, Component message) {
        // With 50 lines already kept, a 51st add makes the list 51 long, and the loop removes
        // index 0, the oldest, bringing it back to 50.
        List<String> list = waiting.computeIfAbsent(player, k -> new ArrayList<>());
        list.add(Component.Serializer.m_130703_(message));
        while (list.size() > MAX) {
            list.remove(0);
        }
        // Without marking the data dirty, the world save would skip the new line and it would be
        // lost on restart.
        m_77762_();
    }

    /** Hand everything kept for a player over, and forget it. */
    public List<Component> take(UUID player) {
        // Removing the list before parsing means messages are handed over only once; a second take
        // for the same player returns an empty list.
        List<String> list = waiting.remove(player);
        if (list == null) {
            return List.of();
        }
        m_77762_();
        List<Component> out = new ArrayList<>();
        for (String json : list) {
            try {
                Component c = Component.Serializer.m_130701_(json);
                // A parse that yields null is dropped without a log entry, unlike one that throws.
                if (c != null) {
                    out.add(c);
                }
            } catch (RuntimeException e) {
                // A kept line that no longer reads must not block the rest.
                BSPCore.LOGGER.warn("A kept message for {} could not be read: {}",
                        player, e.toString());
            }
        }
        return out;
    }

    public int waiting(UUID player) {
        // Counts the stored lines, including any that would later fail to parse in take.
        return waiting.getOrDefault(player, List.of()).size();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only a server player with a server reference is handled, since get needs that server to
        // reach the saved data.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_20194_() == null) {
            return;
        }
        for (Component c : get(p.m_20194_()).take(p.m_20148_())) {
            p.m_5661_(c, false);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        waiting.forEach((id, list) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            ListTag lines = new ListTag();
            for (String json : list) {
                lines.add(StringTag.m_129297_(json));
            }
            t.m_128365_("Lines", lines);
            players.add(t);
        });
        tag.m_128365_("Players", players);
        return tag;
    }

    public static LaterMessages load(CompoundTag tag) {
        LaterMessages m = new LaterMessages();
        // 10: compound tags, 8: string tags.
        for (Tag x : tag.m_128437_("Players", 10)) {
            CompoundTag t = (CompoundTag) x;
            List<String> lines = new ArrayList<>();
            for (Tag l : t.m_128437_("Lines", 8)) {
                lines.add(l.m_7916_());
            }
            // A player whose entry holds no string lines is not put in the map, so waiting returns
            // 0 and take returns an empty list for them.
            if (!lines.isEmpty()) {
                m.waiting.put(t.m_128342_("Id"), lines);
            }
        }
        return m;
    }
}
