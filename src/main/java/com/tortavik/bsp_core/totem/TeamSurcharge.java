package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.coin.FactoryCap;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Extra Pieces charged on totem upgrades for each team member beyond the first.
 */
public final class TeamSurcharge {
    private TeamSurcharge() {}

    /** Surcharge percentage for a team of the given size. */
    public static int percentFor(int size) {
        // Each member beyond the first adds the configured percent; e.g. 3 members at 6 gives 12,
        // and sizes 0 or 1 give 0.
        return Math.max(0, size - 1) * Math.max(0, BSPConfig.getOr(BSPConfig.TEAM_UPGRADE_SURCHARGE, 6));
    }

    public static int percent(MinecraftServer server, @Nullable UUID owner, UUID buyer) {
        // The owner's team decides the size when an owner is known, otherwise the buyer's.
        return percentFor(FactoryCap.teamSize(server, owner != null ? owner : buyer));
    }

    /** Pieces per copper coin, from config. */
    public static long perCopper() {
        // A negative setting clamps to 0, which makes every surcharge 0 and lets purchases through
        // free.
        return Math.max(0, BSPConfig.getOr(BSPConfig.BANK_PIECES_PER_COPPER, 1000));
    }

    /**
     * The surcharge alone, in Pieces, for {@code percent} of the given price.
     */
    public static long pieces(TotemUpgrades.Price price, int percent, long perCopper) {
        if (price == null || percent <= 0) return 0L;
        // Computed in double and rounded; e.g. 2 coins of value 10 at 1000 per copper and 12% is
        // 2,400 Pieces.
        return Math.round((double) price.coins() * price.coin().value() * perCopper * percent / 100.0);
    }

    /**
     * Charges the surcharge and, on success, runs {@code buy}.
     *
     * {@code stillValid} is checked again after the charge, since things can change
     * while the bank answers. If the player has disconnected or the purchase is no
     * longer valid, the Pieces are given back and {@code buy} is not run.
     */
    public static void charge(ServerPlayer player, TotemUpgrades.Price price, int percent,
                              String what, BooleanSupplier stillValid,
                              Runnable buy) {
        // When this check holds the surcharge is 0, and the purchase goes through without touching
        // the bank.
        long pieces = player.m_7500_() ? 0L
                : pieces(price, percent, perCopper());
        if (pieces <= 0L) {
            buy.run();
            return;
        }

        MinecraftServer server = player.f_8924_;
        UUID id = player.m_20148_();

        // Without network storage the balance is local, so it can be checked up front.
        if (!NetworkStorage.enabled()
                && Bank.pieces(server, id) < pieces) {
            player.m_5661_(
                    Component.m_237110_("message.bsp_core.upgrade.surcharge_short",
                            new Object[]{Bank.format(pieces), Bank.format(Bank.pieces(server, id))})
                            .m_130940_(ChatFormatting.RED), true);
            return;
        }

        String detail = "+" + percent + "% team surcharge: " + what;

        // The callback may run later, so everything after the charge is decided inside it.
        Bank.take(server, id, pieces, BankTransaction.Type.FEE, "Totem upgrade", detail,
                result -> {
                    if (!result.ok()) {
                        player.m_5661_(
                                ("short".equals(result.key())
                                        ? Component.m_237110_("message.bsp_core.upgrade.surcharge_short",
                                        new Object[]{Bank.format(pieces), Bank.format(Bank.pieces(server, id))})
                                        : Component.m_237115_("message.bsp_core.upgrade.surcharge_failed"))
                                        .m_130940_(ChatFormatting.RED), true);
                        return;
                    }

                    // The player or the purchase may have changed while the bank answered, so the
                    // charge is refunded and buy is not run.
                    if (player.m_9232_() || !stillValid.getAsBoolean()) {
                        Bank.give(server, id, pieces, BankTransaction.Type.FEE,
                                "Totem upgrade", "team surcharge returned: " + what, back -> {
                                    // A failed refund cannot be retried here, so it is logged for
                                    // a manual return and the player is told.
                                    if (back.ok()) return;
                                    BSPCore.LOGGER.error("BSP-Core: could not return {} Pieces of team "
                                                    + "surcharge to {} ({}): {}. Give them back by hand.",
                                            pieces, player.m_36316_().getName(), id, back.key());
                                    player.m_5661_(
                                            Component.m_237110_("message.bsp_core.upgrade.surcharge_lost",
                                                    new Object[]{Bank.format(pieces)}).m_130940_(ChatFormatting.RED), false);
                                });
                        player.m_5661_(
                                Component.m_237115_("message.bsp_core.upgrade.surcharge_returned")
                                        .m_130940_(ChatFormatting.YELLOW), true);
                        return;
                    }

                    buy.run();
                });
    }
}
