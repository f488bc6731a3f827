package com.tortavik.bsp_core.demo;

import com.tortavik.bsp_core.admin.Admins;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;

/** Who may dress the demo totems. */
public final class DemoTotems {

    private DemoTotems() {}

    /** An admin, and a real one: a machine acting as a player never is. */
    public static boolean isAdmin(ServerPlayer player) {
        return !(player instanceof FakePlayer) && Admins.isAdmin(player);
    }
}
