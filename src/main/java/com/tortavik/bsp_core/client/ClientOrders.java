/*
 * Keeps the latest wanted-order entries on the client and turns them into lines for the wanted
 * board. register hands lines to the boards API under BOARD, and accept swaps in a new snapshot
 * and then invalidates that board.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.OrderSummary;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Client side of the wanted board: renders the received OrderSummary entries through the core's boards API. */
public final class ClientOrders {
    public static final ResourceLocation BOARD = new ResourceLocation("bsp_core", "wanted");

    /**
     * Replaced as a whole and never changed in place, so a reader on another thread sees either
     * the old list or the new one.
     */
    private static volatile List<OrderSummary.Entry> entries = List.of();

    private ClientOrders() {
    }

    public static void register() {
        BspBoards.register(BOARD, Component.m_237115_("screen.bsp_core.wanted.title"), ClientOrders::lines);
    }

    public static void accept(List<OrderSummary.Entry> list) {
        // List.copyOf makes an unmodifiable copy, so later edits to the caller's list do not reach
        // the board; it throws on a null list or a null element.
        entries = List.copyOf(list);
        BspBoards.invalidate(BOARD);
    }

    public static List<BspBoards.BoardLine> lines() {
        List<BspBoards.BoardLine> out = new ArrayList<>();
        // The volatile field is read once here, so one call walks a single snapshot even if accept
        // runs meanwhile.
        for (OrderSummary.Entry e : entries) {
            out.add(BspBoards.BoardLine
                    .of(e.item().m_41786_(), Component.m_237110_("screen.bsp_core.wanted.each", Bank.format(e.each())),
                            e.item())
                    .withNote(Component.m_237110_("screen.bsp_core.wanted.to_go", e.toGo(), e.wanted())));
        }
        return out;
    }
}
