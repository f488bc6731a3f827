package com.tortavik.bsp_core.tank;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The tanks of a level that came apart: what each held (its master's data, pools first), kept
 * under the box it stood in ({@code Min}, {@code W}, {@code H}, {@code D}) until a tank forms
 * over that box again.
 */
public final class TankLedger extends SavedData {

    private static final String NAME = "bsp_core_tanks";

    private final List<CompoundTag> tanks = new ArrayList<>();

    public static TankLedger get(ServerLevel level) {
        return level.m_8895_().m_164861_(TankLedger::load, TankLedger::new, NAME);
    }

    public static TankLedger load(CompoundTag tag) {
        TankLedger ledger = new TankLedger();
        ListTag list = tag.m_128437_("Tanks", 10);
        for (int i = 0; i < list.size(); i++) ledger.tanks.add(list.m_128728_(i));
        return ledger;
    }

    /** Keeps the data of the tank that stood in this box. */
    public void put(BlockPos min, int w, int h, int d, CompoundTag data) {
        CompoundTag entry = data.m_6426_();
        entry.m_128356_("Min", min.m_121878_());
        entry.m_128405_("W", w);
        entry.m_128405_("H", h);
        entry.m_128405_("D", d);
        tanks.add(entry);
        m_77762_();
    }

    /** Takes out every tank that stood inside this box, the one that filled it exactly first. */
    public List<CompoundTag> takeWithin(BlockPos min, int w, int h, int d) {
        List<CompoundTag> out = new ArrayList<>();
        for (CompoundTag e : new ArrayList<>(tanks)) {
            BlockPos at = BlockPos.m_122022_(e.m_128454_("Min"));
            int x = at.m_123341_() - min.m_123341_(), y = at.m_123342_() - min.m_123342_(), z = at.m_123343_() - min.m_123343_();
            if (x < 0 || y < 0 || z < 0 || x + e.m_128451_("W") > w || y + e.m_128451_("H") > h || z + e.m_128451_("D") > d) continue;
            boolean exact = x == 0 && y == 0 && z == 0 && e.m_128451_("W") == w && e.m_128451_("H") == h && e.m_128451_("D") == d;
            if (exact) out.add(0, e);
            else out.add(e);
            tanks.remove(e);
        }
        if (!out.isEmpty()) m_77762_();
        return out;
    }

    /** Takes out the tanks that stood inside this box, their pools together. */
    public TankPools take(BlockPos min, int w, int h, int d) {
        TankPools out = new TankPools();
        for (CompoundTag t : takeWithin(min, w, h, d)) {
            TankPools pools = new TankPools();
            pools.load(t);
            out.merge(pools);
        }
        return out;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        list.addAll(tanks);
        tag.m_128365_("Tanks", list);
        return tag;
    }
}
