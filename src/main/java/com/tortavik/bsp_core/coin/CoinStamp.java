package com.tortavik.bsp_core.coin;

import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.Teams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stamps a coin with the team that pressed it and decides which stamped coins
 * a buyer may spend at a totem. Unstamped coins are always spendable.
 */
public final class CoinStamp {
    private CoinStamp() {}

    public static final String TAG = "PressTeam";
    public static final String NAME_TAG = "PressTeamName";
    /** Stamp value for presses with no team. */
    public static final String NONE = "none";

    /**
     * Null only when the coin has no tag or no stamp key. A coin pressed without a team returns
     * "none", so it counts as stamped, not unstamped.
     */
    @Nullable
    public static String of(ItemStack coin) {
        CompoundTag tag = coin.m_41783_();
        return (tag != null && tag.m_128441_(TAG)) ? tag.m_128461_(TAG) : null;
    }

    /**
     * Returns "" when the coin has no tag, and it is never null.
     */
    public static String teamName(ItemStack coin) {
        CompoundTag tag = coin.m_41783_();
        return tag == null ? "" : tag.m_128461_(NAME_TAG);
    }

    /**
     * Changes the given stack and returns that same stack. With no team, the name key is removed
     * so no old team name stays behind.
     */
    public static ItemStack stamp(ItemStack coin, @Nullable Team team) {
        CompoundTag tag = coin.m_41784_();
        if (team == null) {
            tag.m_128359_(TAG, NONE);
            tag.m_128473_(NAME_TAG);
        } else {
            tag.m_128359_(TAG, team.id.toString());
            tag.m_128359_(NAME_TAG, team.name);
        }
        return coin;
    }

    @Nullable
    public static Team teamOf(MinecraftServer server, @Nullable UUID player) {
        return player == null || !Teams.enabled() ? null : Teams.teamOf(server, player);
    }

    /**
     * What the buyer can spend at a totem. At their own totem every coin works;
     * at someone else's totem, stamped coins only work if stamped by the owner's team.
     */
    public record Purse(boolean own, @Nullable String ownerTeam, @Nullable String buyerTeam) {
        /**
         * Marks every coin as usable and ranks nothing as foreign. It behaves like a purse at the
         * buyer's own totem.
         */
        public static final Purse ANY = new Purse(true, null, null);

        /** True if this coin may be spent on this purse. */
        public boolean usable(ItemStack coin) {
            // Owner team ids are UUID strings, so "none" coins are never equal to one. They pass
            // only through this branch.
            if (own || ownerTeam == null) return true; // own totem, or owner has no team
            var s = of(coin);
            return s == null || s.equals(ownerTeam);
        }

        /** Spend order, lowest first: at an own totem, coins of other teams; then
         *  the remaining stamped coins; unstamped coins last. */
        int rank(ItemStack coin) {
            var s = of(coin);
            if (s == null) return 2; // unstamped, spent last
            // At a foreign totem every usable stamped coin carries the owner's stamp, so they all
            // rank 1.
            return (own && !s.equals(buyerTeam)) ? 0 : 1;
        }
    }

    public static Purse forTotem(MinecraftServer server, UUID presser, @Nullable UUID owner) {
        var pt = teamOf(server, presser);
        String p = pt == null ? null : pt.id.toString();
        // A totem with no owner counts as the buyer's own totem.
        if (owner == null || owner.equals(presser)) return new Purse(true, null, p);
        var ot = teamOf(server, owner);
        return new Purse(false, ot == null ? null : ot.id.toString(), p);
    }

    /**
     * This and unusable split the matching coins between them, so their sum is every held coin of
     * this item.
     */
    public static int count(Player player, Item coin, Purse purse) {
        int n = 0;
        var inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            var st = inv.m_8020_(i);
            if (st.m_150930_(coin) && purse.usable(st)) n += st.m_41613_();
        }
        return n;
    }

    /** Held coins this buyer can't spend at this totem. */
    public static int unusable(Player player, Item coin, Purse purse) {
        int n = 0;
        var inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            var st = inv.m_8020_(i);
            if (st.m_150930_(coin) && !purse.usable(st)) n += st.m_41613_();
        }
        return n;
    }

    /**
     * Returns how many coins were taken, which may be fewer than amount. Zero or a negative amount
     * takes nothing and returns 0.
     */
    public static int take(Player player, Item coin, int amount, Purse purse) {
        var inv = player.m_150109_();
        var slots = new ArrayList<Integer>();
        for (int i = 0; i < inv.m_6643_(); i++) {
            var st = inv.m_8020_(i);
            if (st.m_150930_(coin) && purse.usable(st)) slots.add(i);
        }
        // List.sort is stable, so coins of equal rank are taken in slot order.
        slots.sort(Comparator.comparingInt(i -> purse.rank(inv.m_8020_(i))));
        int left = amount;
        for (int slot : slots) {
            if (left <= 0) break;
            var st = inv.m_8020_(slot);
            int take = Math.min(left, st.m_41613_());
            st.m_41774_(take);
            // A stack emptied to nothing is replaced by the shared empty stack.
            if (st.m_41619_()) inv.m_6836_(slot, ItemStack.f_41583_);
            left -= take;
        }
        // Marks the inventory changed once, after all the slots are updated.
        inv.m_6596_();
        return amount - left;
    }
}
