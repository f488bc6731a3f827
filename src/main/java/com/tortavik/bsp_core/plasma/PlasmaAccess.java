package com.tortavik.bsp_core.plasma;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Who may use a plasma machine, who may change its settings, and who owns it. */
public class PlasmaAccess {

    public final Set<UUID> users = new HashSet<>();
    public final Set<UUID> editors = new HashSet<>();
    public final Set<UUID> owners = new HashSet<>();
}
