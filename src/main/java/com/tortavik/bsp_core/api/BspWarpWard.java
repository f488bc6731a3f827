package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.chamber.WarpWard;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Asks {@link WarpWard} whether a player's warp may go ahead.
 */
public final class BspWarpWard {
    private BspWarpWard() {}

    /** Whether this warp is held. */
    public static boolean blocks(ServerPlayer player, ServerLevel toLevel, BlockPos to) {
        // Blocked exactly when why would give a message. Callers that also need the message can
        // call why once instead.
        return WarpWard.why(player, toLevel, to) != null;
    }

    /** The same, with the message to show if held — null when the warp passes. */
    @Nullable
    public static Component why(ServerPlayer player, ServerLevel toLevel, BlockPos to) {
        return WarpWard.why(player, toLevel, to);
    }
}
