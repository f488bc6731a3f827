// Stand-in for Region Guard's RegionService (regions by id): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.api;

import javax.annotation.Nullable;

import com.tortavik.bsp_region_guard.flag.StateFlag;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public final class RegionService {

    private final ClaimService claims;

    RegionService(ClaimService claims) {
        this.claims = claims;
    }

    /** The bounds of region {@code id} in {@code level}, or null when there is no such region. */
    @Nullable
    public Cuboid bounds(ServerLevel level, String id) {
        ClaimService.Region r = claims.region(level, id);
        return r == null ? null : r.bounds;
    }

    /** Whether the flag allows this here: no region sets flags in the stand-in, so each flag gives its default. */
    public boolean allows(ServerLevel level, BlockPos pos, StateFlag flag, @Nullable Player player) {
        return flag.allowsByDefault();
    }
}
