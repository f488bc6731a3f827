// Stand-in for Region Guard's ClaimResult (the outcome of a quote, purchase or abandon): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.api;

import javax.annotation.Nullable;

public record ClaimResult(boolean ok, String message, @Nullable String claimId, long price) {

    static ClaimResult fail(String message) {
        return new ClaimResult(false, message, null, 0L);
    }
}
