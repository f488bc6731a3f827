package com.tortavik.bsp_core.chunk;

import com.tortavik.bsp_core.link.Links;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The placed totems BSP-Core's Anchor knows (Overworld saved data {@code bsp_core_chunks}): each
 * totem's owner, id, when it was first seen standing, its Anchor level and the chunks its owner chose
 * for it to hold; each owner's main totem, by id; and the projectors casting Anchor, each under the
 * totem its plasma names.
 */
public final class ChunkLedger extends SavedData {

    private static final String NAME = "bsp_core_chunks";

    /** A placed totem as the Anchor sees it. */
    public static final class Totem {
        @Nullable
        public UUID owner;
        /** The totem's lasting id; null for one placed without one. */
        @Nullable
        public UUID id;
        /** When it was first seen standing here (milliseconds). */
        public long since;
        public int anchor;
        /** Whether the totem holds its chunks. */
        public boolean on = true;
        /** Chunks chosen to hold, packed as ChunkPos longs. */
        public final Set<Long> chunks = new LinkedHashSet<>();
    }

    /** A projector casting Anchor. */
    public static final class Projector {
        /** The Anchor totem its plasma names. */
        @Nullable
        public GlobalPos totem;
        /** Whether it holds its chunk. */
        public boolean on;
    }

    public final Map<GlobalPos, Totem> totems = new LinkedHashMap<>();
    /** Each owner's main totem, by id: the first they placed, until it is lost. */
    public final Map<UUID, UUID> mains = new LinkedHashMap<>();
    public final Map<GlobalPos, Projector> projectors = new LinkedHashMap<>();

    public static ChunkLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ChunkLedger::load, ChunkLedger::new, NAME);
    }

    private static ChunkLedger load(CompoundTag tag) {
        ChunkLedger ledger = new ChunkLedger();
        ListTag list = tag.m_128437_("Totems", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            GlobalPos at = Links.load(t, "");
            if (at == null) continue;
            Totem totem = new Totem();
            totem.owner = t.m_128403_("Owner") ? t.m_128342_("Owner") : null;
            totem.id = t.m_128403_("Id") ? t.m_128342_("Id") : null;
            totem.since = t.m_128454_("Since");
            totem.anchor = t.m_128451_("Anchor");
            totem.on = !t.m_128471_("Off");
            for (long c : t.m_128467_("Chunks")) totem.chunks.add(c);
            ledger.totems.put(at, totem);
        }
        ListTag mains = tag.m_128437_("Mains", 10);
        for (int i = 0; i < mains.size(); i++) {
            CompoundTag m = mains.m_128728_(i);
            if (m.m_128403_("Owner") && m.m_128403_("Id")) ledger.mains.put(m.m_128342_("Owner"), m.m_128342_("Id"));
        }
        ListTag projectors = tag.m_128437_("Projectors", 10);
        for (int i = 0; i < projectors.size(); i++) {
            CompoundTag t = projectors.m_128728_(i);
            GlobalPos at = Links.load(t, "");
            if (at == null) continue;
            Projector projector = new Projector();
            projector.totem = Links.load(t, "Totem");
            projector.on = t.m_128471_("On");
            ledger.projectors.put(at, projector);
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        totems.forEach((at, totem) -> {
            CompoundTag t = new CompoundTag();
            Links.save(t, "", at);
            if (totem.owner != null) t.m_128362_("Owner", totem.owner);
            if (totem.id != null) t.m_128362_("Id", totem.id);
            t.m_128356_("Since", totem.since);
            t.m_128405_("Anchor", totem.anchor);
            t.m_128379_("Off", !totem.on);
            t.m_128388_("Chunks", totem.chunks.stream().mapToLong(Long::longValue).toArray());
            list.add(t);
        });
        tag.m_128365_("Totems", list);
        ListTag mains = new ListTag();
        this.mains.forEach((owner, id) -> {
            CompoundTag m = new CompoundTag();
            m.m_128362_("Owner", owner);
            m.m_128362_("Id", id);
            mains.add(m);
        });
        tag.m_128365_("Mains", mains);
        ListTag projectorList = new ListTag();
        projectors.forEach((at, projector) -> {
            CompoundTag t = new CompoundTag();
            Links.save(t, "", at);
            Links.save(t, "Totem", projector.totem);
            t.m_128379_("On", projector.on);
            projectorList.add(t);
        });
        tag.m_128365_("Projectors", projectorList);
        return tag;
    }
}
