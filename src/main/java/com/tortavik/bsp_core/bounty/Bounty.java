package com.tortavik.bsp_core.bounty;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankStamps;
import com.tortavik.bsp_core.coin.CoinTier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * A bounty on a player, paid either in bank pieces or in coins of one tier.
 *
 * <p>Immutable: the {@code with...} methods return changed copies.
 */
public final class Bounty {

    /** A player who has accepted the bounty, and when. */
    public record Hunter(UUID id, String name, long acceptedMs) {}

    /** {@link #coinTier} value for a bounty paid in bank pieces rather than coins. */
    public static final int PIECES = -1;

    public final String id;
    public final UUID target;
    public final UUID placer;
    public final String targetName;
    public final String placerName;
    /**
     * PIECES (-1) marks a piece bounty. Any other value is a coin bounty, and tier() looks it up
     * as a CoinTier ordinal.
     */
    public final int coinTier;
    public final long amount;
    /** Extra reward, paid only while {@link #bonusLive} holds. 0 = none. */
    public final long bonus;
    public final long bonusEndsMs;
    /** The placement fee. Not part of the reward. */
    public final long fee;
    public final long placedMs;
    public final long endsMs;
    /** Free text; never null. */
    public final String notes;
    public final String server;
    private final List<Hunter> hunters;
    /** The stamped lots the coin reward came from. */
    private final List<BankStamps.Lot> lots;

    public Bounty(String id, UUID target, String targetName, UUID placer, String placerName,
            int coinTier, long amount, long bonus, long bonusEndsMs,
            long fee, long placedMs, long endsMs, String notes, String server, List<Hunter> hunters) {
        // Starts with no lots, so every coin from coinPart goes out unstamped until withLots is
        // used.
        this(id, target, targetName, placer, placerName, coinTier, amount, bonus, bonusEndsMs,
                fee, placedMs, endsMs, notes, server, hunters, List.of());
    }

    public Bounty(String id, UUID target, String targetName, UUID placer, String placerName,
            int coinTier, long amount, long bonus, long bonusEndsMs,
            long fee, long placedMs, long endsMs, String notes, String server, List<Hunter> hunters,
            List<BankStamps.Lot> lots) {
        this.id = id;
        this.target = target;
        this.targetName = targetName;
        this.placer = placer;
        this.placerName = placerName;
        this.coinTier = coinTier;
        this.amount = amount;
        this.bonus = bonus;
        // With no bonus the end is stored as 0. A negative bonus also counts as none.
        this.bonusEndsMs = bonus > 0 ? bonusEndsMs : 0;
        this.fee = fee;
        this.placedMs = placedMs;
        this.endsMs = endsMs;
        this.notes = notes == null ? "" : notes;
        this.server = server;
        // List.copyOf gives unmodifiable lists and throws on a null list or null element, so
        // callers pass empty lists, never null.
        this.hunters = List.copyOf(hunters);
        this.lots = List.copyOf(lots);
    }

    /** The stamped lots the coin reward came from. */
    public List<BankStamps.Lot> lots() {
        return lots;
    }

    public Bounty withLots(List<BankStamps.Lot> l) {
        return new Bounty(id, target, targetName, placer, placerName, coinTier, amount, bonus,
                bonusEndsMs, fee, placedMs, endsMs, notes, server, hunters, l);
    }

    /**
     * The coin stacks for {@code n} coins of the reward after the first
     * {@code skip}, stamped by the lots they came from. Empty for a piece bounty.
     */
    public List<ItemStack> coinPart(long skip, long n) {
        CoinTier t = tier();
        // A piece bounty or a count of 0 or less gives nothing.
        if (t == null || n <= 0) return List.of();
        List<BankStamps.Lot> part = new ArrayList<>();
        // The lots are laid end to end, and at is where the current lot starts. E.g. lots of 5 and
        // 3 with skip 4 and n 3 give one coin from the first lot and two from the second.
        long at = 0, left = n;
        for (BankStamps.Lot l : lots) {
            long from = Math.max(at, skip);
            long to = at + l.count();
            // A lot wholly before skip has to <= from and adds nothing. Once left reaches 0, the
            // rest are passed over.
            if (to > from && left > 0) {
                int take = (int) Math.min(left, to - from);
                part.add(new BankStamps.Lot(l.stamp(), l.name(), take));
                left -= take;
            }
            at = to;
        }
        // Coins beyond the recorded lots go out unstamped.
        if (left > 0) part.add(new BankStamps.Lot(null, "", (int) left));
        return BankStamps.stacks(t, part);
    }

    public boolean coins() {
        return coinTier != PIECES;
    }

    /** The denomination, or null for a piece bounty. */
    @Nullable
    public CoinTier tier() {
        return coins() ? CoinTier.byOrdinal(coinTier) : null;
    }

    public List<Hunter> hunters() {
        return hunters;
    }

    public boolean hasHunter(UUID player) {
        return hunters.stream().anyMatch(h -> h.id().equals(player));
    }

    /** Whether the bounty has run out by {@code now}, counting the end instant itself. */
    public boolean endedBy(long now) {
        return now >= endsMs;
    }

    /** Whether the bonus is still payable at {@code now}. */
    public boolean bonusLive(long now) {
        // This is exclusive, the reverse of endedBy. With bonusEndsMs 1000, a kill at 999 gets the
        // bonus and one at 1000 does not.
        return bonus > 0 && now < bonusEndsMs;
    }

    /** What a kill at {@code killMs} pays: the amount, plus the bonus while it is live. */
    public long payFor(long killMs) {
        return amount + (bonusLive(killMs) ? bonus : 0);
    }

    /** Everything held for the bounty: amount plus bonus. */
    public long held() {
        // Counts the bonus even after it has lapsed, unlike payFor.
        return amount + bonus;
    }

    public Bounty withHunters(List<Hunter> list) {
        return new Bounty(id, target, targetName, placer, placerName, coinTier, amount,
                bonus, bonusEndsMs, fee, placedMs, endsMs, notes, server, list, lots);
    }

    public Bounty withHunter(Hunter h) {
        List<Hunter> list = new ArrayList<>(hunters);
        // Appends without looking for the same id, so a repeat id gives two entries unless the
        // caller checks hasHunter first.
        list.add(h);
        return withHunters(list);
    }

    public Bounty withoutHunter(UUID player) {
        List<Hunter> list = new ArrayList<>(hunters);
        // Drops every entry with that id.
        list.removeIf(h -> h.id().equals(player));
        return withHunters(list);
    }

    public Bounty withEnds(long ends) {
        return new Bounty(id, target, targetName, placer, placerName, coinTier, amount,
                bonus, bonusEndsMs, fee, placedMs, ends, notes, server, hunters, lots);
    }

    public Bounty withNotes(String text) {
        return new Bounty(id, target, targetName, placer, placerName, coinTier, amount,
                bonus, bonusEndsMs, fee, placedMs, endsMs, text, server, hunters, lots);
    }

    /** {@code n} in words for chat, as pieces or as coins of this bounty's tier. */
    public String describe(long n) {
        if (!coins()) return Bank.format(n) + " pieces";
        CoinTier t = tier();
        // A coin tier that tier() could not resolve shows as "?".
        return n + " " + (t == null ? "?" : Bank.tierName(t)) + (n == 1 ? " coin" : " coins");
    }

    /**
     * {@code count} coins of {@code tier}, split into stacks no larger than
     * the coin's max stack size.
     */
    public static List<ItemStack> coinStacks(CoinTier tier, long count) {
        List<ItemStack> out = new ArrayList<>();
        int max = new ItemStack(tier.coin()).m_41741_();
        int n;
        // E.g. a max of 64 and a count of 150 give stacks of 64, 64 and 22. A count of 0 or less
        // gives an empty list.
        for (; count > 0; count -= n) out.add(new ItemStack(tier.coin(), n = (int) Math.min(max, count)));
        return Collections.unmodifiableList(out);
    }

    // ---- NBT ----

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", id);
        tag.m_128362_("Target", target);
        tag.m_128359_("TargetName", targetName);
        tag.m_128362_("Placer", placer);
        tag.m_128359_("PlacerName", placerName);
        tag.m_128405_("Tier", coinTier);
        tag.m_128356_("Amount", amount);
        tag.m_128356_("Bonus", bonus);
        tag.m_128356_("BonusEnds", bonusEndsMs);
        tag.m_128356_("Fee", fee);
        tag.m_128356_("Placed", placedMs);
        tag.m_128356_("Ends", endsMs);
        tag.m_128359_("Notes", notes);
        tag.m_128359_("Server", server);
        ListTag hs = new ListTag();
        for (Hunter h : hunters) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", h.id());
            t.m_128359_("Name", h.name());
            t.m_128356_("At", h.acceptedMs());
            hs.add(t);
        }
        tag.m_128365_("Hunters", hs);
        // Lots are written only when there are any. load reads a missing list as empty.
        if (!lots.isEmpty()) {
            ListTag ls = new ListTag();
            lots.forEach(l -> ls.add(l.save()));
            tag.m_128365_("Lots", ls);
        }
        return tag;
    }

    public static Bounty load(CompoundTag tag) {
        List<Hunter> hs = new ArrayList<>();
        // 10 is the compound tag type, and a list of any other type reads as empty, so the casts
        // hold.
        for (Tag t : tag.m_128437_("Hunters", 10)) {
            CompoundTag c = (CompoundTag) t;
            hs.add(new Hunter(c.m_128342_("Id"), c.m_128461_("Name"), c.m_128454_("At")));
        }
        List<BankStamps.Lot> ls = new ArrayList<>();
        for (Tag t : tag.m_128437_("Lots", 10)) ls.add(BankStamps.Lot.load((CompoundTag) t));
        // BonusEnds passes through the constructor again, so it is reset to 0 when Bonus is not
        // positive.
        return new Bounty(tag.m_128461_("Id"), tag.m_128342_("Target"), tag.m_128461_("TargetName"),
                tag.m_128342_("Placer"), tag.m_128461_("PlacerName"), tag.m_128451_("Tier"),
                tag.m_128454_("Amount"), tag.m_128454_("Bonus"), tag.m_128454_("BonusEnds"),
                tag.m_128454_("Fee"), tag.m_128454_("Placed"), tag.m_128454_("Ends"),
                tag.m_128461_("Notes"), tag.m_128461_("Server"), hs, ls);
    }

    @Override
    public String toString() {
        // The bonus is shown as a raw number, not through describe.
        return "Bounty[" + id + " on " + targetName + " by " + placerName + ", "
                + describe(amount) + (bonus > 0 ? " +" + bonus : "") + ", hunters " + hunters.size() + "]";
    }
}
