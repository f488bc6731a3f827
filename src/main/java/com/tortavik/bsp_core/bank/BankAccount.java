/*
 * Holds one player's bank state (a piece balance, per-tier coin counts, stamps, settings and an
 * 18-slot item box) and moves it in and out of a CompoundTag. save writes each field under a fixed
 * key and load builds a fresh account from the same keys, so the two must keep their key names in
 * step. copyMoneyFrom and copyFrom overwrite this account in place from another, and only copyFrom
 * also takes the box fields and slot contents.
 */
package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.coin.CoinTier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.items.ItemStackHandler;

/**
 * A player's bank account: pieces, coins and stamps, plus the user settings and
 * the safety-deposit box.
 */
public final class BankAccount {

    public long pieces;
    /**
     * Indexed by CoinTier ordinal and sized to the tier count; counts are saved by position, so
     * reordering tiers shifts which saved count lands on which tier.
     */
    public final int[] coins = new int[CoinTier.values().length];

    public int coins(CoinTier tier) { return coins[tier.ordinal()]; }

    /** Total value of the held coins. */
    public int coinValue() {
        int v = 0;
        // Sums count times tier value in int arithmetic; for example 3 coins of a tier worth 5 add
        // 15.
        for (CoinTier t : CoinTier.values()) v += coins[t.ordinal()] * t.value();
        return v;
    }

    /** Held stamps, kept in insertion order. */
    public final Map<String, BankStamps.Held> stamps = new LinkedHashMap<>();

    /** Stamp lots picked for the current operation; never saved. */
    @Nullable public transient List<BankStamps.Lot> picked;

    public boolean granted;
    public boolean acceptPay = true;
    public boolean remoteShops;
    public boolean remoteMarket;
    public String name = "";
    /** Last-seen time in millis. */
    public long seenMs;

    /* --- Bank safety deposit (Item Box) --- */
    public int boxSlots;                 // extra slots owned
    public long boxUntilMs;              // extra slots valid until this time
    public final ItemStackHandler box = new ItemStackHandler(18);

    /** Copy from another account, leaving the safety-deposit box alone. */
    public void copyMoneyFrom(BankAccount other) {
        this.pieces = other.pieces;
        // Both arrays are sized from the same tier count, so coins.length covers every tier.
        System.arraycopy(other.coins, 0, this.coins, 0, coins.length);
        BankStamps.copy(other.stamps, this.stamps);
        this.granted = other.granted;
        this.acceptPay = other.acceptPay;
        this.remoteShops = other.remoteShops;
        this.remoteMarket = other.remoteMarket;
        this.name = other.name;
        this.seenMs = other.seenMs;
    }

    public void copyFrom(BankAccount other) {
        this.pieces = other.pieces;
        System.arraycopy(other.coins, 0, this.coins, 0, coins.length);
        BankStamps.copy(other.stamps, this.stamps);
        this.granted = other.granted;
        this.acceptPay = other.acceptPay;
        this.remoteShops = other.remoteShops;
        this.remoteMarket = other.remoteMarket;
        this.name = other.name;
        this.seenMs = other.seenMs;
        this.boxSlots = other.boxSlots;
        this.boxUntilMs = other.boxUntilMs;
        // Walks this box's slot count; both boxes are built with 18 slots, so indices line up.
        for (int i = 0; i < box.getSlots(); i++)
            box.setStackInSlot(i, other.box.getStackInSlot(i).m_41777_());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Pieces", pieces);
        // Written as a plain int array in ordinal order, which load reads back by position.
        tag.m_128385_("Coins", coins.clone());
        // The Stamps key is only written when there are stamps, so an account without stamps saves
        // no Stamps entry.
        if (!stamps.isEmpty()) tag.m_128365_("Stamps", BankStamps.save(stamps));
        tag.m_128379_("Granted", granted);
        tag.m_128379_("AcceptPay", acceptPay);
        tag.m_128379_("RemoteShops", remoteShops);
        tag.m_128379_("RemoteMarket", remoteMarket);
        tag.m_128359_("Name", name);
        tag.m_128356_("Seen", seenMs);
        tag.m_128405_("BoxSlots", boxSlots);
        tag.m_128356_("BoxUntil", boxUntilMs);
        tag.m_128365_("Box", box.serializeNBT());
        return tag;
    }

    public static BankAccount load(CompoundTag tag) {
        BankAccount a = new BankAccount();
        a.pieces = tag.m_128454_("Pieces");
        int[] c = tag.m_128465_("Coins");
        // Math.min tolerates a tier count that differs from the saved one: with 3 saved entries
        // and 4 tiers, the fourth count stays 0, and surplus saved entries are dropped.
        System.arraycopy(c, 0, a.coins, 0, Math.min(c.length, a.coins.length));
        BankStamps.load(tag.m_128437_("Stamps", 10), a.stamps);
        a.granted = tag.m_128471_("Granted");
        // missing flag means the default (accept)
        a.acceptPay = !tag.m_128441_("AcceptPay") || tag.m_128471_("AcceptPay");
        a.remoteShops = tag.m_128471_("RemoteShops");
        a.remoteMarket = tag.m_128471_("RemoteMarket");
        a.name = tag.m_128461_("Name");
        a.seenMs = tag.m_128454_("Seen");
        a.boxSlots = tag.m_128451_("BoxSlots");
        a.boxUntilMs = tag.m_128454_("BoxUntil");
        // Only reads the box when the key exists; otherwise the new account keeps its empty
        // 18-slot box.
        if (tag.m_128441_("Box")) a.box.deserializeNBT(tag.m_128469_("Box"));
        return a;
    }
}
