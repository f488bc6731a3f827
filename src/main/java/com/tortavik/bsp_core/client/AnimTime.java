package com.tortavik.bsp_core.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** The renderers' animation clock: the client level's game time in ticks, with the frame's partial tick. */
public final class AnimTime {

    /**
     * The clock wraps once an hour of game time (72000 ticks, a whole number of every loop the
     * renderers run), so a float keeps sub-tick steps on a world that has run for years.
     */
    private static final long WRAP = 72000L;

    private AnimTime() {}

    /** Ticks since the last wrap, plus {@code partialTick}; 0 plus the partial tick without a level. */
    public static float ticks(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        long now = level == null ? 0L : level.m_46467_() % WRAP;
        return now + partialTick;
    }
}
