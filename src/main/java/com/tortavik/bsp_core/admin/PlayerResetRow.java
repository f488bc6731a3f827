package com.tortavik.bsp_core.admin;

import java.util.UUID;

/** One recorded player reset: the player, their name, when, and by whom. */
public record PlayerResetRow(UUID id, String name, long resetMs, String by) {}
