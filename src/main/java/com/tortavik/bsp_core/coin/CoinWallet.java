package com.tortavik.bsp_core.coin;

import com.tortavik.bsp_core.bank.BankStamps;
import com.tortavik.bsp_core.team.Team;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The coins a player carries, counted by worth: a value is in Copper coins, and any tier pays
 * towards it. Coins are taken stamped ones first (as {@link CoinStamp.Purse#ANY} ranks them), and
 * change keeps the stamp of the coin broken for it.
 */
public final class CoinWallet {

    private CoinWallet() {}

    /** The worth of every coin in the player's inventory. */
    public static int totalValue(Player player) {
        int value = 0;
        for (CoinTier t : CoinTier.values()) {
            value += CoinStamp.count(player, t.coin(), CoinStamp.Purse.ANY) * t.value();
        }
        return value;
    }

    /** Takes {@code count} coins of one tier; takes nothing and answers false when fewer are carried. */
    public static boolean take(Player player, CoinTier tier, int count) {
        if (CoinStamp.count(player, tier.coin(), CoinStamp.Purse.ANY) < count) return false;
        CoinStamp.take(player, tier.coin(), count, CoinStamp.Purse.ANY);
        return true;
    }

    /**
     * Takes coins worth {@code value}, giving change when no exact set is carried. Takes nothing
     * and answers false when everything carried is worth less.
     */
    public static boolean pay(Player player, int value) {
        if (totalValue(player) < value) return false;
        CoinTier[] tiers = CoinTier.values();
        int left = value;
        // Whole coins first, the most valuable that still fit, so the fewest coins move.
        for (int i = tiers.length - 1; i >= 0 && left > 0; i--) {
            CoinTier t = tiers[i];
            int n = Math.min(CoinStamp.count(player, t.coin(), CoinStamp.Purse.ANY), left / t.value());
            left -= CoinStamp.take(player, t.coin(), n, CoinStamp.Purse.ANY) * t.value();
        }
        if (left <= 0) return true;
        // Every tier still carried is now worth more than what is left: the cheapest one is
        // broken, and its change goes back with its stamp.
        for (CoinTier t : tiers) {
            ItemStack broken = takeOne(player, t);
            if (broken != null) {
                giveCoins(player, t.value() - left, CoinStamp.of(broken), CoinStamp.teamName(broken));
                return true;
            }
        }
        return true;
    }

    /** Gives coins worth {@code value}, the fewest that make it up, stamped for the player's team if any. */
    public static void give(Player player, int value) {
        Team team = CoinStamp.teamOf(player.m_20194_(), player.m_20148_());
        giveCoins(player, value, team == null ? null : team.id.toString(), team == null ? "" : team.name);
    }

    /** Takes one coin of the tier, the first in spending order; null when none is carried. */
    @Nullable
    private static ItemStack takeOne(Player player, CoinTier tier) {
        Inventory inv = player.m_150109_();
        int best = -1;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_150930_(tier.coin())
                    && (best < 0 || CoinStamp.Purse.ANY.rank(st) < CoinStamp.Purse.ANY.rank(inv.m_8020_(best)))) {
                best = i;
            }
        }
        if (best < 0) return null;
        ItemStack one = inv.m_8020_(best).m_41620_(1);
        if (inv.m_8020_(best).m_41619_()) inv.m_6836_(best, ItemStack.f_41583_);
        inv.m_6596_();
        return one;
    }

    /** Puts coins worth {@code value} into the inventory, dropping what does not fit. */
    private static void giveCoins(Player player, int value, @Nullable String stamp, String name) {
        CoinTier[] tiers = CoinTier.values();
        int left = value;
        for (int i = tiers.length - 1; i >= 0 && left > 0; i--) {
            int n = left / tiers[i].value();
            if (n <= 0) continue;
            left -= n * tiers[i].value();
            for (ItemStack st : BankStamps.stacks(tiers[i], List.of(new BankStamps.Lot(stamp, name, n)))) {
                if (!player.m_150109_().m_36054_(st)) player.m_36176_(st, false);
            }
        }
        player.m_150109_().m_6596_();
    }
}
