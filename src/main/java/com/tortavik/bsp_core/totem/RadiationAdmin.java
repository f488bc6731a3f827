/*
 * Handles the admin panel's radiation page. act checks the grants, validates every value with
 * check, writes the radiation numbers into BSPConfig and saves them, and then, if asked, passes
 * the new-player protection settings to NewPlayerProtection. Every reply goes through send, which
 * builds a fresh page with data and returns the message text, so callers can see what went out.
 * data reads the config with fallbacks and counts protected owners through protectedNow.
 */
package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.compat.RankUpHook;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.RadiationAdminPacket;
import com.tortavik.bsp_core.network.RadiationEditPacket;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** What the panel does with radiation numbers and protection settings. */
public final class RadiationAdmin {

    private RadiationAdmin() {
    }

    /**
     * Act on a panel request, with the player's grants looked up.
     */
    public static void act(ServerPlayer player, RadiationEditPacket msg) {
        // Moderators may view the page; only admins may edit it.
        act(player, msg, Admins.isModerator(player), Admins.isAdmin(player));
    }

    /**
     * Act on a panel request with the given grants.
     *
     * @param view whether the player may load the page at all
     * @param edit whether they may change anything on it
     * @return what was sent, or null when nothing was sent
     */
    @Nullable
    public static String act(ServerPlayer player, RadiationEditPacket msg,
            boolean view, boolean edit) {
        // A player without the view grant gets no reply at all, and null is returned.
        if (!view) {
            return null;
        }
        // A request that is not a save only refreshes the page, with an empty message marked as
        // ok.
        if (!msg.save()) {
            // Just the page, sent fresh.
            return send(player, "", true);
        }
        if (!edit) {
            return send(player, "Only admins can change these settings.", false);
        }
        // This runs before validation and before any config value is written, so a protection save
        // made while the database is down changes nothing.
        if (msg.setProtection() && NetworkStorage.down()) {
            // The protection settings need the network database.
            return send(player,
                    "The network database is not connected. Try again shortly.",
                    false);
        }
        // Validation runs before any set call, so a single bad value leaves every setting as it
        // was.
        String problem = check(player.f_8924_, msg);
        if (problem != null) {
            return send(player, problem, false);
        }
        BSPConfig.RADIATION_ENABLED.set(msg.enabled());
        BSPConfig.RADIATION_FULL_LEVEL.set(msg.fullLevel());
        BSPConfig.RADIATION_MAX_SEEN.set(msg.maxSeen());
        // The panel sends whole percentages while the config holds fractions. For example, 20
        // becomes 0.2, and data turns it back with round(0.2 * 100) = 20.
        BSPConfig.RADIATION_BLUR.set(msg.blurPct() / 100.0);
        BSPConfig.RADIATION_LAYER_CUT.set(msg.cutPct() / 100.0);
        BSPConfig.RADIATION_MAX_LAYERS.set(msg.maxLayers());
        BSPConfig.RADIATION_CHECK_RADIUS.set(msg.radius());
        BSPConfig.RADIATION_CHECK_SECONDS.set(msg.seconds());
        BSPConfig.RADIATION_ENABLED.save();
        BSPCore.LOGGER.info(
                "Totem radiation numbers saved by {}: radiation {},"
                        + " full at level {}, {} blocks, blur {}%, coating {}%"
                        + " x {} within {} every {} s", player.m_36316_().getName(),
                msg.enabled() ? "on" : "off", msg.fullLevel(), msg.maxSeen(),
                msg.blurPct(), msg.cutPct(), msg.maxLayers(), msg.radius(),
                msg.seconds());
        // Without the protection flag, the work ends once the radiation numbers are saved.
        if (!msg.setProtection()) {
            return send(player, "Saved this server's numbers.", true);
        }
        // check has already confirmed that the index is within Mode.values(), so this lookup
        // cannot go out of range.
        NewPlayerProtection.Mode mode = NewPlayerProtection.Mode.values()[msg.mode()];
        // The callback stores the sent message here, and act returns whatever the slot holds once
        // setSettings returns.
        String[] answer = { null };
        NewPlayerProtection.get(player.f_8924_).setSettings(mode,
                msg.rank(), msg.hours(), stored -> {
                    if (stored) {
                        BSPCore.LOGGER.info(
                                "New-player protection set by {}: {} {} {} h",
                                player.m_36316_().getName(), mode, msg.rank(),
                                msg.hours());
                    }
                    // When stored is false, the radiation numbers are already saved but the
                    // protection is not, so the reply is marked as not ok.
                    answer[0] = send(player, !stored
                            ? "Saved this server's numbers, but the protection "
                                    + "could not reach the network database. "
                                    + "Try again."
                            : NetworkStorage.enabled()
                                    ? "Saved. The protection holds on every "
                                            + "server; the numbers on this one."
                                    : "Saved.", stored);
                });
        return answer[0];
    }

    /** Why any value is unacceptable, or null. */
    @Nullable
    public static String check(MinecraftServer server,
            RadiationEditPacket m) {
        if (m.setProtection()) {
            // This range check is what keeps the values()[msg.mode()] lookup in act safe.
            if (m.mode() < 0 || m.mode() >= NewPlayerProtection.Mode.values().length) {
                return "Unknown protection choice.";
            }
            // The rank is checked against the ladder only in RANK mode; other modes accept any
            // rank string.
            if (m.mode() == NewPlayerProtection.Mode.RANK.ordinal()
                    && RankUpHook.rungIndex(server, m.rank()) < 0) {
                return "Pick a rank from BSP-RankUp's ladder.";
            }
            if (m.hours() < 1 || m.hours() > 100_000) {
                return "Playtime must be 1 to 100,000 hours.";
            }
        }
        // All bounds are inclusive. The coating cut stops at 90 rather than 100, so a cutPct of 95
        // is rejected while 90 passes.
        if (m.fullLevel() < 1 || m.fullLevel() > 1000
                || m.maxSeen() < 1 || m.maxSeen() > 100_000
                || m.blurPct() < 0 || m.blurPct() > 100
                || m.cutPct() < 0 || m.cutPct() > 90
                || m.maxLayers() < 0 || m.maxLayers() > 16
                || m.radius() < 4 || m.radius() > 64
                || m.seconds() < 5 || m.seconds() > 3600) {
            return "A number is out of range.";
        }
        return null;
    }

    /** Send the page with a message, and return the message. */
    private static String send(ServerPlayer player, String message, boolean ok) {
        BSPNetwork.sendTo(player, data(player.f_8924_, message, ok));
        return message;
    }

    /** How many owners of placed totems are protected right now. */
    public static int protectedNow(MinecraftServer server) {
        NewPlayerProtection p = NewPlayerProtection.get(server);
        int n = 0;
        // This counts distinct owners from the keySet, not totems. An owner with three placed
        // totems counts once.
        for (UUID owner : TotemLedger.get(server).allPlaced().keySet()) {
            if (p.protects(server, owner)) {
                n++;
            }
        }
        return n;
    }

    public static RadiationAdminPacket data(
            MinecraftServer server, String message, boolean ok) {
        NewPlayerProtection p = NewPlayerProtection.get(server);
        List<String> ladder = RankUpHook.ladder(server);
        // Each value falls back to the default given here through getOr. RADIATION_EXPONENT is
        // shown on the page, but act never writes it.
        return new RadiationAdminPacket(
                p.mode.ordinal(), p.rank, p.hours, ladder,
                protectedNow(server),
                BSPConfig.getOr(BSPConfig.RADIATION_ENABLED, true),
                BSPConfig.getOr(BSPConfig.RADIATION_FULL_LEVEL, 120),
                BSPConfig.getOr(BSPConfig.RADIATION_MAX_SEEN, 2500),
                BSPConfig.getOr(BSPConfig.RADIATION_EXPONENT, 2.0),
                (int) Math.round(BSPConfig.getOr(BSPConfig.RADIATION_BLUR, 0.2) * 100.0),
                (int) Math.round(BSPConfig.getOr(BSPConfig.RADIATION_LAYER_CUT, 0.2) * 100.0),
                BSPConfig.getOr(BSPConfig.RADIATION_MAX_LAYERS, 4),
                BSPConfig.getOr(BSPConfig.RADIATION_CHECK_RADIUS, 32),
                BSPConfig.getOr(BSPConfig.RADIATION_CHECK_SECONDS, 30),
                message, ok);
    }
}
