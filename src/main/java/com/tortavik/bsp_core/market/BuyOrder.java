package com.tortavik.bsp_core.market;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * A standing buy order: an offer to pay {@link #each} pieces apiece for up to
 * {@link #wanted} of an item until {@link #endsMs}. The cost is taken from
 * the buyer when the order is placed; {@link #held} is what is still held
 * against it.
 */
public final class BuyOrder {
    /** Unique id. */
    public final String id;
    /** Placing player. */
    public final UUID buyer;
    /** Display name at placing time. */
    public final String buyerName;
    /** One-piece template being bought. */
    private final ItemStack item;
    /** Total pieces requested. */
    public final int wanted;
    /** Pieces already delivered. */
    public final int filled;
    /** Price per piece, in pieces. */
    public final long each;
    /** Epoch millis when placed. */
    public final long placedMs;
    /** Epoch millis when it stops taking delivery. */
    public final long endsMs;
    /** Id of the server it was placed on. */
    public final String server;

    public BuyOrder(String id, UUID buyer, String buyerName, ItemStack item,
            int wanted, int filled, long each,
            long placedMs, long endsMs, String server) {
        this.id = id;
        this.buyer = buyer;
        this.buyerName = buyerName;
        // Only a one-piece copy is kept, so a caller changing its own stack later does not change
        // the order.
        this.item = item.m_255036_(1);
        this.wanted = wanted;
        this.filled = filled;
        this.each = each;
        this.placedMs = placedMs;
        this.endsMs = endsMs;
        this.server = server;
    }

    /** The one-piece template, free to mutate (it is a copy). */
    public ItemStack item() {
        return item.m_41777_();
    }

    /** Pieces still wanted. */
    public int toGo() {
        // Clamped so a filled count above wanted, for example from loaded data, gives 0 rather
        // than a negative count.
        return Math.max(0, wanted - filled);
    }

    /** What is still held against this order: the most it can cost now. */
    public long held() {
        // The int count is widened to long before multiplying, e.g. wanted 10, filled 4, each 25
        // holds 150.
        return toGo() * each;
    }

    /** This order after a delivery of {@code n} pieces. */
    public BuyOrder filledBy(int n) {
        // Orders are immutable: a delivery yields a new order, and filled never passes wanted.
        return new BuyOrder(id, buyer, buyerName, item, wanted,
                Math.min(wanted, filled + n), each, placedMs, endsMs, server);
    }

    /** Whether the buying window has closed. */
    public boolean endedBy(long now) {
        // Inclusive: at exactly endsMs the order has already ended.
        return now >= endsMs;
    }

    /** Whether {@code stack} is the item this order buys (count aside). */
    public boolean takes(ItemStack stack) {
        // An empty stack never matches, even against an empty template.
        return !stack.m_41619_() && !item.m_41619_() && ItemStack.m_150942_(stack, item);
    }

    /** The order menu's search: on the item or who placed it. */
    public boolean matches(String query) {
        // Only the names are lowercased, so the caller must pass a lowercase query or capitals
        // never match.
        return item.m_41786_().getString().toLowerCase(Locale.ROOT).contains(query)
                || buyerName.toLowerCase(Locale.ROOT).contains(query);
    }

    /** What the order buys, for logs and chat. */
    public String describe() {
        // Uses wanted, not toGo, so the text stays the same as pieces arrive.
        return wanted + " " + item.m_41786_().getString();
    }

    /** Persist. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The key names here must match the ones read in load.
        tag.m_128359_("Id", id);
        tag.m_128362_("Buyer", buyer);
        tag.m_128359_("BuyerName", buyerName);
        tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        tag.m_128405_("Wanted", wanted);
        tag.m_128405_("Filled", filled);
        tag.m_128356_("Each", each);
        tag.m_128356_("Placed", placedMs);
        tag.m_128356_("Ends", endsMs);
        tag.m_128359_("Server", server);
        return tag;
    }

    /** Load. */
    public static BuyOrder load(CompoundTag tag) {
        // Reads the keys written by save; renaming one there breaks loading of saved orders.
        return new BuyOrder(tag.m_128461_("Id"), tag.m_128342_("Buyer"),
                tag.m_128461_("BuyerName"), ItemStack.m_41712_(tag.m_128469_("Item")),
                tag.m_128451_("Wanted"), tag.m_128451_("Filled"),
                tag.m_128454_("Each"), tag.m_128454_("Placed"),
                tag.m_128454_("Ends"), tag.m_128461_("Server"));
    }
}
