package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.data.TotemLedger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Puts Shatter Totems down in the world without a player placing them: totems handed back,
 * returned from another server or moved out of a place they may not be.
 */
public final class TotemPlacer {

    private TotemPlacer() {}

    /** Where totems taken off a player are put down. */
    public record Target(ServerLevel level, BlockPos pos) {}

    /**
     * Where the totems a player carries are put down for them: the ground under them, or the
     * Overworld spawn when totems may not stand in their dimension.
     */
    public static Target safeTargetFor(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (BSPConfig.isDimensionAllowed(level.m_46472_().m_135782_()) && !TotemDimensions.never(level)) {
            return new Target(level, grounded(level, player.m_20183_()));
        }
        ServerLevel overworld = player.f_8924_.m_129783_();
        return new Target(overworld, overworld.m_5452_(Heightmap.Types.MOTION_BLOCKING, overworld.m_220360_()));
    }

    /**
     * Places the totem at {@code pos} or, when that spot is taken, at the nearest free one around it
     * (up to two blocks out and up); returns where it stands, or null when nowhere would take it.
     */
    @Nullable
    public static BlockPos placeAt(ServerLevel level, BlockPos pos, ItemStack stack) {
        for (int up = 0; up <= 2; up++) {
            for (int r = 0; r <= 2; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        BlockPos at = pos.m_7918_(dx, up, dz);
                        if (place(level, at, stack)) return at;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stands the totem at {@code pos} as its block, placed the way its block item places it: the
     * block is set and then given the stack ({@code setPlacedBy}), so it takes on the totem's
     * owner and identity. False, and nothing placed, on a server or in a dimension without
     * totems, where the spot is taken, or when the stack places no block.
     */
    public static boolean place(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (NoTotemServers.here() || !BSPConfig.isDimensionAllowed(level.m_46472_().m_135782_())) return false;
        if (!TotemInventories.isTotem(stack) || !(stack.m_41720_() instanceof BlockItem item)) return false;
        if (!level.m_8055_(pos).m_247087_()) return false;
        Block block = item.m_40614_();
        BlockState state = block.m_49966_();
        if (!level.m_7731_(pos, state, 3)) return false;
        block.m_6402_(level, pos, state, null, stack);
        return true;
    }

    /** Where something at {@code pos} comes to rest: down through the air to the ground below. */
    public static BlockPos grounded(ServerLevel level, BlockPos pos) {
        BlockPos at = pos;
        while (at.m_123342_() > level.m_141937_() && level.m_8055_(at.m_7495_()).m_60795_()) {
            at = at.m_7495_();
        }
        return at;
    }

    /**
     * Claims a totem found by this server for it, before it is placed here. A dead one (made in
     * an earlier season, or a copy of an instance the ledger has seen replaced) is spent instead
     * and not adopted: it is not to be placed.
     */
    public static boolean adopt(MinecraftServer server, ItemStack stack) {
        if (!TotemInventories.isTotem(stack)) return false;
        if (!TotemIdentity.oldSeason(stack, server)) {
            TotemIdentity.ensure(stack);
            if (!TotemLedger.get(server).stale(TotemIdentity.id(stack), TotemIdentity.instance(stack))) {
                return true;
            }
        }
        TotemIdentity.spend(stack);
        return false;
    }
}
