package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.score.VipList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The client's copy of the VIP list (VipListPacket), shown as the VIP board. */
public final class ClientVips {
    public static final ResourceLocation BOARD = new ResourceLocation("bsp_core", "vips");

    private static volatile List<VipList.Vip> vips = List.of();

    private ClientVips() {}

    public static void register() {
        BspBoards.register(BOARD, Component.m_237115_("screen.bsp_core.vips.title"), ClientVips::lines);
    }

    public static void accept(List<VipList.Vip> list) {
        vips = List.copyOf(list);
        BspBoards.invalidate(BOARD);
    }

    /** One line a VIP, by name, in the server's order. */
    public static List<BspBoards.BoardLine> lines() {
        List<BspBoards.BoardLine> out = new ArrayList<>();
        for (VipList.Vip v : vips) out.add(BspBoards.BoardLine.of(Component.m_237113_(v.name()), null));
        return out;
    }
}
