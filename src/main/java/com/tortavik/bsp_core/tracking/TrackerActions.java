/*
 * Handles tracker action packets from players on the server. Each packet first passes a per-player
 * rate limit, then its action code is routed to a rule, layout-save or remote-open handler, and
 * any refusal key is shown to the player in red before a tracker resync. Two fixed-window counter
 * maps are keyed by player UUID: one for all actions and one for layout saves. Both are cleared
 * when the player logs out.
 */
package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.network.TrackerActionPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Machine Trackerin toiminnot: nimeäminen, merkin poisto, lisäpaikat, kauko-ohjauksen avaus,
 *  asettelun tallennus ja etäkäyttö. */
public final class TrackerActions {

    public static final int LAYOUT_BURST = 20;
    public static final long LAYOUT_WINDOW_MS = 10_000L;

    public static final int ACTION_BURST = 30;

    public static final long ACTION_WINDOW_MS = 5_000L;

    private static final Map<UUID, long[]> ACTIONS = new HashMap<>();

    /** Ikkunakohtainen laskuri: enintään burst kutsua window millisekunnin aikana. */
    static boolean allow(Map<UUID, long[]> counts, UUID id, int burst, long window) {
        // The window starts at a player's first call and resets only once more than window ms have
        // passed since that start, and refused calls still count. With burst 30 and window 5000,
        // calls 1 to 30 inside the window pass, and the 31st returns false until the window
        // expires.
        long now = System.currentTimeMillis();
        long[] w = counts.computeIfAbsent(id, k -> new long[]{now, 0});
        if (now - w[0] > window) {
            w[0] = now;
            w[1] = 0;
        }
        return ++w[1] <= burst;
    }

    private TrackerActions() {}

    public static void handle(ServerPlayer player, TrackerActionPacket msg) {
        // Calls over the limit are dropped silently, with no message and no resync.
        if (!allow(ACTIONS, player.m_20148_(), ACTION_BURST, ACTION_WINDOW_MS)) return;
        String refusal;
        // A non-null result is a refusal key, and codes outside 0 to 5 do nothing. A layout save
        // counts against both this limit and its own.
        switch (msg.action()) {
            case 0 -> refusal = TrackerRules.rename(player, msg.id(), msg.text());
            case 1 -> refusal = TrackerRules.untag(player, msg.id());
            case 2 -> refusal = TrackerRules.buySlot(player);
            case 3 -> refusal = TrackerRules.unlockRemote(player);
            case 4 ->
                    refusal = saveLayout(player, msg.layout()) ? null : "layout_busy";
            case 5 -> refusal = RemoteOperate.open(player, msg.id());
            default -> refusal = null;
        }
        if (refusal != null) {
            player.m_5661_(
                    Component.m_237115_("message.bsp_core.tracking." + refusal)
                            .m_130940_(ChatFormatting.RED), true);
            TrackerSync.send(player);
        }
    }

    private static final Map<UUID, long[]> SAVES = new HashMap<>();

    /** Tallentaa asettelun; false, jos tallennuksia on liian tiheään tai pelaajan tiedot
     *  ovat vielä latautumassa. */
    public static boolean saveLayout(ServerPlayer player, CompoundTag layout) {
        if (!allow(SAVES, player.m_20148_(), LAYOUT_BURST, LAYOUT_WINDOW_MS)) return false;
        if (!TrackerOwners.ready(player.m_20148_())) return false;
        TrackerOwners owners = TrackerOwners.get(player.f_8924_);
        TrackerRecord r = owners.record(player.f_8924_, player.m_20148_());
        CompoundTag clean = GridLayout.clean(layout);
        // An unchanged cleaned layout returns true without storing, so there is no timestamp bump,
        // network write or change listener.
        if (clean.equals(r.layout)) return true;
        r.layout = clean;
        owners.put(player.f_8924_, player.m_20148_(), r);
        return true;
    }

    /** Siivoaa pelaajan laskurit ja seurannan, kun pelaaja lähtee. */
    @Mod.EventBusSubscriber(modid = "bsp_core")
    public static final class Leave {
        private Leave() {}

        @SubscribeEvent
        public static void onTrackerActionsLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            SAVES.remove(event.getEntity().m_20148_());
            ACTIONS.remove(event.getEntity().m_20148_());
            WatchService.forget(event.getEntity().m_20148_());
        }
    }
}
