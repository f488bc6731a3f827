package com.tortavik.bsp_core.looks;

import com.tortavik.bsp_core.totem.TotemOwner;

import javax.annotation.Nullable;

/**
 * Something that can be shown wearing a totem look and a hat.
 */
public interface Dressable {

    /** The body this shows, or null. */
    @Nullable
    TotemLook shownBody();

    /** The hat this shows. */
    String shownHat();

    /**
     * Whose skin this shows; nobody by default.
     */
    @Nullable
    default TotemOwner skinOwner() {
        // Implementations that show no player's skin can keep this default, so callers must allow
        // for null.
        return null;
    }
}
