// Stand-in for Region Guard's StateFlag (a region flag that allows or denies something): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.flag;

/** A flag with the answer it gives where no region sets it. */
public final class StateFlag {

    private final String name;
    private final boolean allowsByDefault;

    public StateFlag(String name, boolean allowsByDefault) {
        this.name = name;
        this.allowsByDefault = allowsByDefault;
    }

    public String getName() { return name; }

    /** Stand-in-only: the answer where no region sets the flag. */
    public boolean allowsByDefault() { return allowsByDefault; }
}
