// Stand-in for Region Guard's RegionService (regions by id): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.api;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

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
}
