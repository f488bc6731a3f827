package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.credit.StoreCredit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

/**
 * One goods card: a stack, what it costs to buy and pays for the return, and
 * how the stock behaves.
 */
public final class ShopItem {

    /**
     * Starts empty, so buyable and sellable stay false until a stack is set.
     */
    public ItemStack stack = ItemStack.f_41583_;
    /** -1 = you can't buy it here. */
    public long buy = -1;
    /** Paid to the customer when the card is sold back. -1 = not bought back. */
    public long sell = -1;
    public int currency = -1;

    /** Stock for the whole shop; -1 = unlimited. */
    public int stockGlobal = -1;
    /** Stock each player gets; -1 = unlimited. */
    public int stockPlayer = -1;
    /** How the global stock refills on its own. */
    public Refill stockRefill = Refill.NEVER;
    /** How each player's stock refills; SAME follows {@link #stockRefill}. */
    public Refill stockPlayerRefill = Refill.SAME;

    // Sell side, the mirror of the buy side: limits on what people sell to
    // the shop. -1 and NEVER leave them unlimited.
    public int sellGlobal = -1;
    public int sellPlayer = -1;
    public Refill sellRefill = Refill.NEVER;
    public Refill sellPlayerRefill = Refill.SAME;

    public boolean instant;
    public boolean hidden;

    /**
     * Load clamps this to 0..100 and gives 1 when it is missing; a value set directly here is not
     * clamped.
     */
    public int weight = 1;
    /** Match any stack of the same item; only the identity tags must agree. */
    public boolean matchItem;
    /** Customer-facing note lines. */
    public final List<String> note = new ArrayList<>();
    /** Caps for a note: how many lines, and characters per line. */
    public static final int NOTE_LINES = 3;
    /**
     * A cut line keeps 59 characters, stripped, then the ellipsis, so it never runs past 60.
     */
    public static final int NOTE_CHARS = 60;

    /** What the buyer has to be to be offered this card. */
    public Requirement requires = Requirement.NONE;

    /** Split the "|"-separated text into the card's note. Lines that are empty
        after cleaning are skipped, lines past {@link #NOTE_LINES} are dropped,
        and overlong ones are cut with an ellipsis. */
    public void setNote(String raw) {
        // Clears first, so a blank or all-empty raw leaves no note. raw must not be null.
        note.clear();
        // The bar is escaped because split takes a regex; a bare "|" would split between every
        // character.
        for (String line : raw.split("\\|")) {
            String clean = ShopRules.clean(line);
            // Empty lines don't use up a slot; once three lines are kept, the rest are ignored.
            if (!clean.isEmpty() && note.size() < NOTE_LINES) {
                // Example: a 75-character line becomes its first 59 characters, stripped, plus
                // "…".
                note.add(clean.length() > NOTE_CHARS
                        ? clean.substring(0, NOTE_CHARS - 1).strip() + "…" : clean);
            }
        }
    }

    /** The note back as one line, the form the edit screen shows. */
    public String noteText() { return String.join("|", note); }

    /** Has a buy price and a stack, and no section. */
    public boolean buyable() { return buy >= 0 && !stack.m_41619_() && section.isEmpty(); }
    /** Has a sell price and a stack, and no section. */
    public boolean sellable() { return sell >= 0 && !stack.m_41619_() && section.isEmpty(); }

    // Tags that tell apart items sharing an id; they must agree even when
    // matching by item.
    private static final List<String> IDENTITY = List.of(
            "Potion", "CustomPotionEffects", "StoredEnchantments");

    /** Does the offered stack match this card? */
    public boolean takes(ItemStack offered) { return sameKind(offered, stack, matchItem); }

    /**
     * Stack size is never compared here; sameCard adds that for cards.
     */
    public static boolean sameKind(ItemStack offered, ItemStack card, boolean anyData) {
        // Exact match unless any data is allowed; then only the identity tags count.
        if (!anyData) return ItemStack.m_150942_(offered, card);
        // An empty offered stack never matches a card that accepts any data.
        if (offered.m_41619_() || !ItemStack.m_41656_(offered, card)) return false;
        // A key missing on both sides, or a stack with no tag, compares as null and agrees; a key
        // on one side only does not.
        for (String key : IDENTITY)
            if (!Objects.equals(offered.m_41783_() == null ? null : offered.m_41783_().m_128423_(key),
                    card.m_41783_() == null ? null : card.m_41783_().m_128423_(key))) return false;
        return true;
    }

    /** Why an offered stack is refused when matching by item, or null: it is
        damaged, or it holds items. */
    @Nullable
    public String refusal(ItemStack offered) {
        // Exact-match cards never refuse here.
        if (!matchItem) return null;
        // Damage is checked first, so a damaged container reports "damaged".
        if (offered.m_41768_()) return "damaged";
        return holdsItems(offered) ? "holds_items" : null;
    }

    /** Does the stack hold items, through its item handler or a non-empty
        "Items" list anywhere in its tag? */
    public static boolean holdsItems(ItemStack s) {
        // A handler whose slots are all empty doesn't settle it; the tag is still scanned.
        Optional<IItemHandler> items = s.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve();
        if (items.isPresent())
            for (int i = 0; i < items.get().getSlots(); i++)
                if (!items.get().getStackInSlot(i).m_41619_()) return true;
        return s.m_41783_() != null && itemsList(s.m_41783_(), 0);
    }

    /**
     * Walks compounds and lists from depth 0; nothing below depth 8 is examined, so items nested
     * deeper go unseen.
     */
    private static boolean itemsList(Tag tag, int depth) {
        if (depth > 8) return false; // depth cap for deeply nested tags
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.m_128431_()) {
                Tag child = compound.m_128423_(key);
                // An "Items" key that is empty or not a list doesn't count, but its contents are
                // still searched.
                if (key.equals("Items") && child instanceof ListTag list
                        && !list.isEmpty()) return true;
                if (itemsList(child, depth + 1)) return true;
            }
        } else if (tag instanceof ListTag list) {
            for (Tag child : list)
                if (itemsList(child, depth + 1)) return true;
        }
        return false;
    }

    /** Section name; empty for an ordinary card. */
    public String section = "";

    /**
     * Prices, limits and match rule are ignored; two cards differing only in those count as the
     * same card.
     */
    public boolean sameCard(ShopItem o) {
        return ItemStack.m_150942_(stack, o.stack)
                && stack.m_41613_() == o.stack.m_41613_()      // count matters
                && section.equals(o.section);
    }
    /** Do two cards have the same limits, refill rules and match rule? */
    public boolean countsAlike(ShopItem o) {
        // Stored rules are compared, not resolved ones: SAME and an explicit copy of the shop rule
        // count as different.
        return stockGlobal == o.stockGlobal && stockPlayer == o.stockPlayer
                && sellGlobal == o.sellGlobal && sellPlayer == o.sellPlayer
                && matchItem == o.matchItem
                && stockRefill.equals(o.stockRefill) && stockPlayerRefill.equals(o.stockPlayerRefill)
                && sellRefill.equals(o.sellRefill) && sellPlayerRefill.equals(o.sellPlayerRefill);
    }
    /** Does any refill rule here follow the shop's rotation? */
    public boolean refillsEachRotation() {
        // SAME needs no resolving here, since the rule it follows is in the list too.
        return Stream.of(stockRefill, stockPlayerRefill, sellRefill, sellPlayerRefill)
                .anyMatch(r -> r.kind() == Refill.Kind.ROTATION);
    }
    /** The per-player limits take the shop's rule when set to SAME. */
    public Refill stockPlayerRule() {
        // Resolves one level only; if the shop rule is itself SAME it comes back as SAME.
        return stockPlayerRefill.kind() == Refill.Kind.SAME ? stockRefill : stockPlayerRefill;
    }
    public Refill sellPlayerRule() {
        return sellPlayerRefill.kind() == Refill.Kind.SAME ? sellRefill : sellPlayerRefill;
    }

    /** Fixed-delay refill, in minutes — 0 when the rule isn't AFTER. */
    public long restockMinutes() { return stockRefill.kind() == Refill.Kind.AFTER ? stockRefill.minutes() : 0; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Stack", StoreCredit.blank(stack).m_41739_(new CompoundTag()));
        tag.m_128356_("Buy", buy);
        tag.m_128356_("Sell", sell);
        tag.m_128405_("Currency", currency);
        tag.m_128405_("StockGlobal", stockGlobal);
        tag.m_128405_("StockPlayer", stockPlayer);
        // Millis, the older form; load falls back to it when no rule is stored.
        tag.m_128356_("Restock", restockMinutes() * 60_000);
        // Both forms are written; load reads Restock only when StockRefill is absent.
        tag.m_128359_("StockRefill", stockRefill.text());
        tag.m_128359_("StockPlayerRefill", stockPlayerRefill.text());
        tag.m_128405_("SellGlobal", sellGlobal);
        tag.m_128405_("SellPlayer", sellPlayer);
        tag.m_128359_("SellRefill", sellRefill.text());
        tag.m_128359_("SellPlayerRefill", sellPlayerRefill.text());
        tag.m_128379_("Instant", instant);
        tag.m_128379_("Hidden", hidden);
        tag.m_128359_("Section", section);
        tag.m_128405_("Weight", weight);
        // Load treats anything but "item" as exact.
        tag.m_128359_("Match", matchItem ? "item" : "exact");
        ListTag lines = new ListTag();
        note.forEach(n -> lines.add(StringTag.m_129297_(n)));
        tag.m_128365_("Note", lines);
        tag.m_128365_("Requires", requires.save());
        return tag;
    }

    /**
     * Only the sell limits, refill rules and weight check for a missing key; other fields take the
     * tag's default for an absent value.
     */
    public static ShopItem load(CompoundTag tag) {
        ShopItem item = new ShopItem();
        item.stack = StoreCredit.blank(
                ItemStack.m_41712_(tag.m_128469_("Stack")));
        item.buy = tag.m_128454_("Buy");
        item.sell = tag.m_128454_("Sell");
        item.currency = tag.m_128451_("Currency");
        item.stockGlobal = tag.m_128451_("StockGlobal");
        item.stockPlayer = tag.m_128451_("StockPlayer");
        // Files without a refill rule stored millis instead.
        item.stockRefill = tag.m_128441_("StockRefill")
                ? rule(tag.m_128461_("StockRefill"), Refill.NEVER)
                : Refill.after(tag.m_128454_("Restock") / 60_000);
        // Legacy example: Restock 90,000 ms gives after(1), as whole minutes are kept; a file with
        // neither key gets after(0). A missing player rule reads as SAME.
        item.stockPlayerRefill = rule(tag.m_128461_("StockPlayerRefill"), Refill.SAME);
        // Files without a sell side get no sell limits.
        item.sellGlobal = tag.m_128441_("SellGlobal") ? tag.m_128451_("SellGlobal") : -1;
        item.sellPlayer = tag.m_128441_("SellPlayer") ? tag.m_128451_("SellPlayer") : -1;
        item.sellRefill = rule(tag.m_128461_("SellRefill"), Refill.NEVER);
        item.sellPlayerRefill = rule(tag.m_128461_("SellPlayerRefill"), Refill.SAME);
        item.instant = tag.m_128471_("Instant");
        item.hidden = tag.m_128471_("Hidden");
        // A missing Section reads as empty, an ordinary card.
        item.section = tag.m_128461_("Section");
        // Clamped to 0..100; files without one get weight 1.
        item.weight = tag.m_128441_("Weight") ? Math.max(0, Math.min(100, tag.m_128451_("Weight"))) : 1;
        // Anything but "item" is the exact rule.
        item.matchItem = tag.m_128461_("Match").equals("item");
        // Rejoined and passed through setNote, so the same caps apply.
        StringBuilder joined = new StringBuilder();
        // A "|" inside a stored line becomes "/", so rejoining can't split it into two.
        for (Tag n : tag.m_128437_("Note", 8))
            joined.append(joined.length() > 0 ? "|" : "")
                  .append(n.m_7916_().replace("|", "/"));
        item.setNote(joined.toString());
        item.requires = Requirement.load(tag.m_128469_("Requires"));
        return item;
    }

    /** A stored rule that is empty or fails to parse reads as its default. */
    private static Refill rule(String s, Refill otherwise) {
        // Empty text never reaches parse.
        Refill r = s.isEmpty() ? null : Refill.parse(s);
        return r == null ? otherwise : r;
    }
}
