package com.tortavik.bsp_core.shop;

import java.time.LocalTime;
import java.time.ZoneId;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A vendor's daily opening window, on the real clock or the game clock. */
public record OpenHours(OpenHours.Mode mode, int openMin, int closeMin) {

    public enum Mode { ALWAYS, REAL, GAME }

    public static final OpenHours ALWAYS = new OpenHours(Mode.ALWAYS, 0, 0);

    /** Current time of day: minutes on the server machine's wall clock, or ticks into the game day. */
    public static int now(Mode mode, Level level) {
        // Game mode counts ticks 0..23999, not minutes, so openMin and closeMin must use that
        // unit.
        if (mode == Mode.GAME) return (int) (level.m_46468_() % 24000L);
        // Real mode follows the server's default time zone.
        LocalTime t = LocalTime.now(ZoneId.systemDefault());
        return t.getHour() * 60 + t.getMinute();
    }

    public boolean isOpen(Level level) {
        return isOpenAt(now(this.mode, level));
    }

    public boolean isOpenAt(int at) {
        // Equal open and close means open all day.
        if (this.mode == Mode.ALWAYS || this.openMin == this.closeMin) return true;
        // A close below open wraps past midnight: 1320..360 is open at 1380 and at 300.
        return this.openMin < this.closeMin
                ? at >= this.openMin && at < this.closeMin
                : at >= this.openMin || at < this.closeMin;
    }

    /** Minutes (or game-ticks) until it opens again; 0 when already open. */
    public int untilOpen(int at) {
        if (isOpenAt(at)) return 0;
        int day = this.mode == Mode.GAME ? 24000 : 24 * 60;
        // For open 540 at 1200: (540 - 1200 + 1440) % 1440 = 780.
        return (this.openMin - at + day) % day;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Mode", this.mode.name());
        t.m_128405_("Open", this.openMin);
        t.m_128405_("Close", this.closeMin);
        return t;
    }

    public static OpenHours load(CompoundTag t) {
        if (!t.m_128441_("Mode")) return ALWAYS;
        Mode m;
        // An unknown mode name falls back to ALWAYS instead of failing the load.
        try { m = Mode.valueOf(t.m_128461_("Mode")); } catch (IllegalArgumentException e) { m = Mode.ALWAYS; }
        return new OpenHours(m, t.m_128451_("Open"), t.m_128451_("Close"));
    }
}
