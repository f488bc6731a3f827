/*
 * Keeps a server-wide map from a dimension-plus-position key to the UUID of whoever placed a
 * remote transmitter there, stored in the overworld's saved-data storage under one fixed name.
 * Placement and removal update the map and mark the data dirty so it is saved. Both lookups prune
 * stale entries first; all() throttles this to about once a second. Loading and saving round-trip
 * the map through a list of compound tags.
 */
package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide record of every placed {@link RemoteTransmitterBlockEntity}: position → placer UUID.
 *
 * <p>Entries are pruned lazily when their level no longer exists, or when the position is loaded and no longer
 * holds a remote transmitter block.</p>
 */
public final class TransmitterLedger extends SavedData {
    private static final String DATA_NAME = "bsp_core_transmitters";

    private final Map<GlobalPos, UUID> placed = new HashMap<>();
    private long prunedMs;

    public static TransmitterLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(TransmitterLedger::load, TransmitterLedger::new, DATA_NAME);
    }

    public void add(ServerLevel level, BlockPos pos, UUID owner) {
        // Stores an immutable copy of the position, so a mutable position passed in cannot alter
        // the map key later.
        placed.put(GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_()), owner);
        m_77762_();
    }

    public void remove(ServerLevel level, BlockPos pos) {
        if (placed.remove(GlobalPos.m_122643_(level.m_46472_(), pos)) != null) m_77762_();
    }

    /** Every transmitter a player has placed (pruned; dead entries dropped). */
    public List<GlobalPos> of(MinecraftServer server, UUID owner) {
        prune(server);
        List<GlobalPos> out = new ArrayList<>();
        placed.forEach((pos, o) -> { if (o.equals(owner)) out.add(pos); });
        return out;
    }

    /** All entries, pruned at most once a second. */
    public Map<GlobalPos, UUID> all(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // prunedMs starts at 0, so the first call always prunes. Later calls within 1000 ms of the
        // last prune return the map as it stands.
        if (now - prunedMs > 1000) {
            prunedMs = now;
            prune(server);
        }
        // A read-only view, not a copy: callers cannot modify it, but they see later adds, removes
        // and prunes.
        return Collections.unmodifiableMap(placed);
    }

    private void prune(MinecraftServer server) {
        // removeIf reports whether anything was dropped, so the data is marked dirty once per
        // prune and only when an entry was removed.
        if (placed.keySet().removeIf(g -> {
            ServerLevel level = server.m_129880_(g.m_122640_());
            // Reads as "level gone, or (chunk loaded and block is not a transmitter)". Entries in
            // unloaded chunks are kept because they cannot be checked yet.
            return level == null || level.m_46749_(g.m_122646_())
                    && !level.m_8055_(g.m_122646_()).m_60713_(ModBlocks.REMOTE_TRANSMITTER.get());
        })) m_77762_();
    }

    public static TransmitterLedger load(CompoundTag tag) {
        TransmitterLedger l = new TransmitterLedger();
        ListTag list = tag.m_128437_("placed", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            ResourceLocation dim = ResourceLocation.m_135820_(c.m_128461_("dim"));
            // Entries whose dimension string does not parse, or that lack an owner UUID, are
            // skipped and not loaded.
            if (dim == null || !c.m_128403_("owner")) continue;
            l.placed.put(GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                    NbtUtils.m_129239_(c.m_128469_("pos"))), c.m_128342_("owner"));
        }
        return l;
    }

    /**
     * Writes each entry as dim string, pos tag and owner UUID under "placed", the same keys load()
     * reads.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        placed.forEach((g, o) -> {
            CompoundTag c = new CompoundTag();
            c.m_128359_("dim", g.m_122640_().m_135782_().toString());
            c.m_128365_("pos", NbtUtils.m_129224_(g.m_122646_()));
            c.m_128362_("owner", o);
            list.add(c);
        });
        tag.m_128365_("placed", list);
        return tag;
    }
}
