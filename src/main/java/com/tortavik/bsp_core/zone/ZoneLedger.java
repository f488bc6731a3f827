package com.tortavik.bsp_core.zone;

import com.tortavik.bsp_core.compat.regionguard.RegionGuardZones;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every Anti-Totem zone of the server: where each Anti-Totem stands, how far each face reaches
 * (north, south, east, west, up, down) and the rules it blocks. Kept as {@link SavedData} on the
 * overworld, so a zone holds while its chunk is unloaded.
 */
public class ZoneLedger extends SavedData {

    private static final String DATA_NAME = "bsp_core_zones";

    private record Zone(int[] reach, Set<String> blocked) {}

    private final Map<GlobalPos, Zone> zones = new HashMap<>();

    public static ZoneLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ZoneLedger::load, ZoneLedger::new, DATA_NAME);
    }

    /** The Anti-Totem at {@code at} reaches this far and blocks these rules. */
    public void put(GlobalPos at, int[] reach, Set<String> blocked) {
        zones.put(at, new Zone(reach.clone(), Set.copyOf(blocked)));
        m_77762_();
    }

    /** The Anti-Totem at {@code at} is gone. */
    public void remove(GlobalPos at) {
        if (zones.remove(at) != null) m_77762_();
    }

    /**
     * Whether the rule {@code key} is blocked at {@code pos}: inside an Anti-Totem zone that blocks
     * it, or, for the totem rules, where Region Guard does not allow it.
     */
    public static boolean isBlocked(ServerLevel level, BlockPos pos, String key) {
        for (Map.Entry<GlobalPos, Zone> e : get(level.m_7654_()).zones.entrySet()) {
            if (!e.getKey().m_122640_().equals(level.m_46472_()) || !e.getValue().blocked().contains(key)) continue;
            BlockPos c = e.getKey().m_122646_();
            int[] r = e.getValue().reach();
            if (pos.m_123343_() >= c.m_123343_() - r[0] && pos.m_123343_() <= c.m_123343_() + r[1]
                    && pos.m_123341_() <= c.m_123341_() + r[2] && pos.m_123341_() >= c.m_123341_() - r[3]
                    && pos.m_123342_() <= c.m_123342_() + r[4] && pos.m_123342_() >= c.m_123342_() - r[5]) {
                return true;
            }
        }
        return !RegionGuardZones.allows(level, pos, key, null);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        zones.forEach((at, zone) -> {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Dim", at.m_122640_().m_135782_().toString());
            e.m_128356_("Pos", at.m_122646_().m_121878_());
            e.m_128385_("Reach", zone.reach());
            ListTag rules = new ListTag();
            zone.blocked().forEach(id -> rules.add(StringTag.m_129297_(id)));
            e.m_128365_("Blocked", rules);
            list.add(e);
        });
        tag.m_128365_("Zones", list);
        return tag;
    }

    private static ZoneLedger load(CompoundTag tag) {
        ZoneLedger ledger = new ZoneLedger();
        for (Tag raw : tag.m_128437_("Zones", 10)) {
            CompoundTag e = (CompoundTag) raw;
            ResourceLocation dim = ResourceLocation.m_135820_(e.m_128461_("Dim"));
            int[] reach = e.m_128465_("Reach");
            if (dim == null || reach.length != 6) continue;
            Set<String> blocked = new HashSet<>();
            for (Tag rule : e.m_128437_("Blocked", 8)) blocked.add(rule.m_7916_());
            ledger.zones.put(GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                    BlockPos.m_122022_(e.m_128454_("Pos"))), new Zone(reach, blocked));
        }
        return ledger;
    }
}
