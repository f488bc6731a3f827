package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.MarketSummary;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The client's copy of the market listings pushed by the server, shown as a board. */
public final class ClientMarket {
    public static final ResourceLocation BOARD = new ResourceLocation("bsp_core", "market");

    private static volatile List<MarketSummary.Entry> entries = List.of();
    /**
     * Server clock minus local clock, set on each sync.
     */
    private static volatile long offset;

    private ClientMarket() {}

    public static void register() {
        BspBoards.register(BOARD, Component.m_237115_("screen.bsp_core.market.title"), ClientMarket::lines);
    }

    public static void accept(long serverNow, List<MarketSummary.Entry> list) {
        // Listing times are server times; the offset maps them onto the local clock.
        offset = serverNow - System.currentTimeMillis();
        // Held as an unmodifiable copy, so later changes to the caller's list do not reach the
        // board.
        entries = List.copyOf(list);
        BspBoards.invalidate(BOARD);
    }

    /**
     * The board lines: one per listing with the first stack's count and name
     * (plus how many more stacks), the price, the item as icon and its age as note.
     */
    public static List<BspBoards.BoardLine> lines() {
        long now = System.currentTimeMillis() + offset;
        List<BspBoards.BoardLine> out = new ArrayList<>();
        for (MarketSummary.Entry e : entries) {
            ItemStack first = e.first();
            // The count prefix appears only above one item, e.g. "16 X" but plain "X".
            Component name = Component.m_237113_((first.m_41613_() > 1 ? first.m_41613_() + " " : "") + first.m_41786_().getString());
            Component text = e.stacks() > 1 ? Component.m_237110_("screen.bsp_core.market.more", name, e.stacks() - 1) : name;
            out.add(BspBoards.BoardLine.of(text, Component.m_237113_(Bank.format(e.price())), first)
                    .withNote(ago(now - e.listedMs())));
        }
        return out;
    }

    /** A listing's age in minutes, hours or days. */
    static Component ago(long ms) {
        // Negative ages count as just now.
        long m = Math.max(0, ms) / 60_000;
        if (m < 1) return Component.m_237115_("screen.bsp_core.market.just_now");
        // Truncates rather than rounds: 90 min shows "1 h" and 2879 min shows "1 d".
        String n = m < 60 ? m + " m" : m < 1440 ? (m / 60) + " h" : (m / 1440) + " d";
        return Component.m_237110_("screen.bsp_core.market.ago", n);
    }
}
