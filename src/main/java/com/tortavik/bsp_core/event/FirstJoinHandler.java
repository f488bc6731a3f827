package com.tortavik.bsp_core.event;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.totem.TotemMint;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The handouts of a new player: their starting Shatter Totem, given once. The grant is known both
 * to the player (their persisted flag) and to the server's totem ledger.
 */
public final class FirstJoinHandler {

    private FirstJoinHandler() {}

    /** Gives the starting totem to a player who never had one. */
    public static void check(ServerPlayer player) {
        TotemLedger ledger = TotemLedger.get(player.f_8924_);
        if (PlayerPersistent.isTotemGranted(player) || ledger.hasBeenGranted(player.m_20148_())) return;
        grant(player, ledger);
    }

    /**
     * The guide book of a player who starts over. No guide book item is registered or named in
     * this build, so there is none to hand out.
     */
    public static void giveGuideBook(ServerPlayer player) {
        BSPCore.LOGGER.debug("No guide book item in this build: {} gets none", player.m_36316_().getName());
    }

    /** Gives the player a fresh totem and records the grant. */
    public static void grant(ServerPlayer player, TotemLedger ledger) {
        ItemStack totem = TotemMint.fresh(player);
        if (!player.m_150109_().m_36054_(totem)) player.m_36176_(totem, false);
        player.f_36095_.m_38946_();
        ledger.markGranted(player.m_20148_());
        PlayerPersistent.setTotemGranted(player, true);
        BSPCore.LOGGER.info("{} was given their starting Shatter Totem", player.m_36316_().getName());
    }
}
