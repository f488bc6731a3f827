package com.tortavik.bsp_core.shop;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.annotation.Nullable;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

/**
 * The rules shop data has to meet, whichever path it comes in by. Pure functions,
 * no server.
 */
public final class ShopRules {

    private ShopRules() {}

    /** Shop and item ids. */
    public static final String ID = "[a-z0-9_]{1,32}";

    /** The largest playtime requirement, in hours. */
    public static final int PLAYTIME_MAX = 100_000;

    /** The 54-slot chest. */
    public static final int SLOTS_MAX = 54;

    /** One year of hours. */
    public static final int INTERVAL_HOURS_MAX = 8_760;

    /** The largest price in items. */
    public static final long PRICE_MAX = 1_000_000_000_000L;

    /** The largest price in coins. */
    public static final long COINS_MAX = 10_000L;

    /** The largest limit. */
    public static final long LIMIT_MAX = 1_000_000_000L;

    /** The longest item SNBT, in characters. */
    public static final int SNBT_MAX = 4096;

    /** Ten 366-day years in milliseconds. */
    public static final long OFFER_YEARS_MS = 10L * 366 * 24 * 60 * 60 * 1000;

    /** The deepest NBT nesting an item may have. */
    public static final int NBT_DEPTH = 64;

    /**
     * Coerces free text to something a player can safely see. Nothing is refused here.
     *
     * <ul>
     *   <li>controls below 0x20 and 0x7f-0x9f, {@code §}, space characters, format
     *       characters (Cf) and line and paragraph separators become spaces</li>
     *   <li>runs of two or more spaces collapse to one</li>
     *   <li>the result is trimmed</li>
     * </ul>
     */
    public static String clean(@Nullable String text)
    {
        if (text == null)
        {
            return "";
        }

        StringBuilder b = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            int type = Character.getType(c);
            // The section sign is stripped because Minecraft reads it as the start of a formatting
            // code. Ordinary spaces count as space characters too, but they map to themselves
            // before collapsing.
            boolean bad = c < 0x20 || c >= 0x7f && c <= 0x9f || c == '§'
                    || Character.isSpaceChar(c) || type == Character.FORMAT
                    || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR;
            b.append(bad ? ' ' : c);
        }

        // For example, " a\t\tb " becomes "a b".
        return b.toString().replaceAll(" {2,}", " ").trim();
    }

    /**
     * True when an item's data nests no deeper than {@link #NBT_DEPTH}.
     */
    public static boolean shallow(Tag tag)
    {
        // The root counts as depth 0, so a compound holding a compound is depth 1.
        return depth(tag, 0) <= NBT_DEPTH;
    }

    private static int depth(Tag tag, int at)
    {
        // The walk never goes deeper than NBT_DEPTH + 1. That value is over the limit, so shallow
        // returns false.
        if (at > NBT_DEPTH)
        {
            // Stop counting once past the limit, so the walk stays bounded.
            return at;
        }

        int most = at;

        if (tag instanceof CompoundTag c)
        {
            for (String k : c.m_128431_())
            {
                most = Math.max(most, depth(c.m_128423_(k), at + 1));
            }
        }
        else if (tag instanceof CollectionTag<?> l)
        {
            for (Tag t : l)
            {
                most = Math.max(most, depth(t, at + 1));
            }
        }

        return most;
    }

    /**
     * Parses one item's NBT for intake: size first, shape second.
     * Null means refuse: a string too long or too deep, or text that does not parse
     * as a compound.
     */
    @Nullable
    public static CompoundTag itemData(String snbt)
    {
        // Length is checked first, so over-long text never reaches the parser.
        if (snbt.length() > SNBT_MAX)
        {
            return null;
        }

        try
        {
            CompoundTag tag = TagParser.m_129359_(snbt);
            // A parse that succeeds is still refused if it nests too deeply.
            return shallow(tag) ? tag : null;
        }
        catch (CommandSyntaxException | RuntimeException | StackOverflowError e)
        {
            // Deeply nested text can overflow the parser's stack.
            return null;
        }
    }

    /** A cleaned 1-64 character name, or null when nothing was left or it is too long. */
    @Nullable
    public static String name(String text)
    {
        String n = clean(text);
        // Length is measured after cleaning, so stripped characters do not count.
        return n.isEmpty() || n.length() > 64 ? null : n;
    }

    /**
     * True for a permission node of at most 128 characters in the permission charset.
     * Empty is allowed.
     */
    public static boolean node(String node)
    {
        // An empty node means no permission is needed.
        return node.length() <= Requirement.NODE_MAX && node.matches("[A-Za-z0-9._\\-*]*");
    }

    /**
     * A node and a playtime floor folded into a requirement, or null when any field is
     * out of range: a bad node, a reason over 64 characters, or playtime below zero or
     * beyond {@link #PLAYTIME_MAX}.
     */
    @Nullable
    public static Requirement requirement(String permission, int playtimeHours, boolean hide, String reason)
    {
        String why = clean(reason);
        // The reason is cleaned before its length is checked, and the cleaned form is what gets
        // stored.
        return node(permission) && playtimeHours >= 0 && playtimeHours <= PLAYTIME_MAX && why.length() <= Requirement.REASON_MAX
                ? new Requirement(permission, playtimeHours, hide, why) : null;
    }

    /** True when the opening and closing times are in range for the hours' mode. */
    public static boolean hours(OpenHours h)
    {
        // GAME mode counts ticks of a 24,000-tick day; the other modes count minutes of a day
        // (0–1439). Equal open and close times are not refused.
        int max = h.mode() == OpenHours.Mode.GAME ? 23_999 : 1_439;
        return h.openMin() >= 0 && h.openMin() <= max && h.closeMin() >= 0 && h.closeMin() <= max;
    }

    /**
     * True for -1 (no price) or an amount from zero up to {@link #PRICE_MAX} for an
     * item currency (negative) or {@link #COINS_MAX} for coins.
     */
    public static boolean price(long price, int currency)
    {
        // -1 is the only negative price allowed. A negative currency means items, capped at
        // PRICE_MAX; otherwise coins, capped at COINS_MAX.
        return price == -1L || price >= 0 && price <= (currency < 0 ? PRICE_MAX : COINS_MAX);
    }

    /** "bad_price" when either price is out of range, or null when both are sane. */
    @Nullable
    public static String prices(ShopItem it)
    {
        // Buy and sell are checked against the same currency cap.
        return price(it.buy, it.currency) && price(it.sell, it.currency) ? null : "bad_price";
    }
}
