// Stand-in for Region Guard's RegionGuardApi (the entry point to its services): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.api;

public final class RegionGuardApi {

    private static final RegionGuardApi INSTANCE = new RegionGuardApi();

    private final ClaimService claims = new ClaimService();
    private final RegionService regions = new RegionService(claims);

    private RegionGuardApi() {}

    /** The API. */
    public static RegionGuardApi get() { return INSTANCE; }

    /** Plots, open areas and claims. */
    public ClaimService claims() { return claims; }

    /** Region bounds. */
    public RegionService regions() { return regions; }
}
