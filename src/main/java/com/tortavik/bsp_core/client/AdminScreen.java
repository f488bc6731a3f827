package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.CreditAdminPacket;
import com.tortavik.bsp_core.network.CreditTicketsPacket;
import com.tortavik.bsp_core.network.KitAdminPacket;
import com.tortavik.bsp_core.network.VaultPrizeAdminPacket;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The admin panel, whose sections are the {@code *AdminTab} classes. Client only: the
 * packets reach it through {@code DistExecutor}, so a dedicated server never loads it.
 */
public class AdminScreen extends Screen {

    /** The credit section's last state from the server, for the credit tab ({@code CreditAdminTab}) to take. */
    @Nullable
    private CreditAdminPacket credit;
    /** The tickets of one credit kind, for the credit tab's ticket list. */
    @Nullable
    private CreditTicketsPacket creditTickets;
    /** The vault prize table, for the vault tab ({@code VaultPrizeAdminTab}) to take. */
    @Nullable
    private VaultPrizeAdminPacket vaultPrizes;
    /** The kit section's last state from the server, for the kit tab ({@code KitAdminTab}) to take. */
    @Nullable
    private KitAdminPacket kits;

    AdminScreen() {
        super(Component.m_237115_("gui.bsp_core.admin.title"));
    }

    /** The credit section's state arrived. An open panel keeps it; with none open it is dropped. */
    public static void receiveCredit(CreditAdminPacket msg) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen screen) screen.credit = msg;
    }

    /** A credit kind's tickets arrived. An open panel keeps them; with none open they are dropped. */
    public static void receiveCreditTickets(CreditTicketsPacket msg) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen screen) screen.creditTickets = msg;
    }

    /** The vault prize table arrived. An open panel keeps it; with none open it is dropped. */
    public static void receiveVaultPrizes(VaultPrizeAdminPacket msg) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen screen) screen.vaultPrizes = msg;
    }

    /** The kit section's state arrived. An open panel keeps it; with none open it is dropped. */
    public static void receiveKits(KitAdminPacket msg) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen screen) screen.kits = msg;
    }
}
