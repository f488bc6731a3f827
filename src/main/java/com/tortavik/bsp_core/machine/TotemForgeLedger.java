/*
 * Keeps, per player, the one Totem Forge position they have a pour at and when that pour becomes
 * ready, as saved data in the overworld so it persists with the world. While the swappable Network
 * reports enabled, claims, releases and clears are copied to a shared store, keyed by player and
 * valued by server, dimension and coordinates. Once the player has been messaged, a ready time is
 * replaced by the TOLD sentinel. A server tick subscriber calls tellDue every 1200 ticks to send
 * those messages. Each change marks the data dirty so the save method writes it out.
 */
package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class TotemForgeLedger extends SavedData
{

    private static final String DATA_NAME = "bsp_core_totem_forge";
    /**
     * Player to the forge they have a pour at; ready entries are only added for players with an
     * entry here, and removals clear both maps together.
     */
    private final Map<UUID, GlobalPos> pours = new HashMap<>();
    /**
     * Ready time compared against the now passed to tellDue (the Ticker passes
     * System.currentTimeMillis), or TOLD once the player was messaged.
     */
    private final Map<UUID, Long> ready = new HashMap<>();

    /**
     * readyTime hides this sentinel and told reports it.
     */
    private static final long TOLD = -1;

    public interface Network
    {
        boolean enabled();

        void put(String key, String value);

        void claim(String key, String value, UUID removing, BiConsumer<String, Integer> onDone);

        void release(String key, String value);
    }

    public static final Network STORAGE = new Network()
    {
        @Override
        public boolean enabled()
        {
            return NetworkStorage.enabled();
        }

        @Override
        public void put(String key, String value)
        {
            NetworkStorage.putState(Map.of(key, value), false);
        }

        @Override
        public void claim(String key, String value, UUID removing, BiConsumer<String, Integer> onDone)
        {
            NetworkStorage.claimPour(key, value, removing, onDone);
        }

        @Override
        public void release(String key, String value)
        {
            // Passes this server's value as the expected one and an empty string as the
            // replacement; the callback discards the outcome.
            NetworkStorage.casState(key, value, "", won -> {});
        }
    };

    private static Network network = STORAGE;

    public static Network network()
    {
        return network;
    }

    /**
     * Returns the previous implementation so the caller can put it back afterwards.
     */
    public static Network useNetwork(Network n)
    {
        Network old = network;
        network = n;
        return old;
    }

    public static TotemForgeLedger get(MinecraftServer server)
    {
        // The data lives in the overworld's storage whatever dimension the forge is in, and is
        // loaded through load or created empty.
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null)
            throw new IllegalStateException("Overworld not loaded; cannot access the Totem Forge ledger");
        return overworld.m_8895_()
                .m_164861_(TotemForgeLedger::load, TotemForgeLedger::new, DATA_NAME);
    }

    public static String networkKey(UUID player)
    {
        return "forge_pour:" + player;
    }

    public static String networkValue(GlobalPos pos)
    {
        // Example: a server id a with a forge at 10, 64, -3 in minecraft:overworld gives
        // "a|minecraft:overworld|10,64,-3".
        return BSPConfig.STORAGE_SERVER_ID.get() + "|" + pos.m_122640_().m_135782_() + "|"
                + pos.m_122646_().m_123341_() + "," + pos.m_122646_().m_123342_() + ","
                + pos.m_122646_().m_123343_();
    }

    public Set<UUID> players()
    {
        return Set.copyOf(pours.keySet());
    }

    public Optional<GlobalPos> pourOf(UUID player)
    {
        return Optional.ofNullable(pours.get(player));
    }

    public void claim(UUID player, GlobalPos forge)
    {
        pours.put(player, forge);
        m_77762_();
        if (network.enabled() )
            network.put(networkKey(player), networkValue(forge));
    }

    /**
     * Ignored for players without a pour, so a ready time alone never creates an entry.
     */
    public void readyAt(UUID player, long readyAt)
    {
        if (pours.containsKey(player))
        {
            ready.put(player, readyAt);
            m_77762_();
        }
    }

    public OptionalLong readyTime(UUID player)
    {
        Long v = ready.get(player);
        return v == null || v == TOLD ? OptionalLong.empty() : OptionalLong.of(v);
    }

    public boolean told(UUID player)
    {
        Long v = ready.get(player);
        return v != null && v == TOLD;
    }

    /**
     * Returns true when the player has no pour or was not yet TOLD, and false only for a repeat;
     * the data is marked dirty even on a repeat.
     */
    public boolean markTold(UUID player)
    {
        if (!pours.containsKey(player)) return true;
        Long was = ready.put(player, TOLD);
        m_77762_();
        return was == null || was != TOLD;
    }

    public int tellDue(MinecraftServer server, long now)
    {
        int told = 0;
        // Iterates a copy because markTold writes into ready during the loop. Example: ready 1000
        // with now 1500 sends one message and stores TOLD, so later calls skip it. A player with
        // no pour is rejected before markTold runs.
        for (var e : List.copyOf(ready.entrySet()))
        {
            GlobalPos at = pours.get(e.getKey());
            if (e.getValue() != TOLD && e.getValue() <= now && at != null && markTold(e.getKey()))
            {
                com.tortavik.bsp_core.storage.NetworkStorage.tell(server, e.getKey(),
                        TotemForgeBlockEntity.setMessage(at.m_122646_()));
                told++;
            }
        }
        return told;
    }

    public void release(UUID player, GlobalPos forge)
    {
        // Only the exact forge the player holds can release them, so a call from an older forge
        // leaves the current claim and its network entry alone.
        if (forge.equals(pours.get(player)))
        {
            pours.remove(player);
            ready.remove(player);
            m_77762_();
            if (network.enabled() )
                network.release(networkKey(player), networkValue(forge));
        }
    }

    public void forgetHere(UUID player)
    {
        // The non-short-circuit | makes sure ready is cleared even when pours had an entry; the
        // network store is not touched here.
        if (pours.remove(player) != null | ready.remove(player) != null)
            m_77762_();
    }

    public Optional<GlobalPos> clear(UUID player)
    {
        GlobalPos was = pours.remove(player);
        ready.remove(player);
        if (was != null) m_77762_();
        // Unlike release, this writes an empty network value whenever the network is enabled, even
        // if there was no local pour.
        if (network.enabled() )
            network.put(networkKey(player), "");
        return Optional.ofNullable(was);
    }

    public static TotemForgeLedger load(CompoundTag tag)
    {
        TotemForgeLedger ledger = new TotemForgeLedger();
        CompoundTag all = tag.m_128469_("Pours");
        // An entry whose dimension fails to parse is dropped along with its ready time;
        // UUID.fromString throws on a malformed key.
        for (String id : all.m_128431_())
        {
            CompoundTag e = all.m_128469_(id);
            GlobalPos pos = pos(e);
            if (pos != null)
            {
                ledger.pours.put(UUID.fromString(id), pos);
                if (e.m_128441_("Ready"))
                    ledger.ready.put(UUID.fromString(id), e.m_128454_("Ready"));
            }
        }
        return ledger;
    }

    @Nullable
    private static GlobalPos pos(CompoundTag e)
    {
        ResourceLocation dim = ResourceLocation.m_135820_(e.m_128461_("Dim"));
        return dim == null ? null
                : GlobalPos.m_122643_(net.minecraft.resources.ResourceKey
                        .m_135785_(net.minecraft.core.registries.Registries.f_256858_, dim),
                        BlockPos.m_122022_(e.m_128454_("Pos")));
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        CompoundTag all = new CompoundTag();
        pours.forEach((id, pos) ->
        {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Dim", pos.m_122640_().m_135782_().toString());
            e.m_128356_("Pos", pos.m_122646_().m_121878_());
            if (ready.containsKey(id))
                e.m_128356_("Ready", ready.get(id));
            all.m_128365_(id.toString(), e);
        });
        tag.m_128365_("Pours", all);
        return tag;
    }

    @Mod.EventBusSubscriber(modid = "bsp_core")
    public static final class Ticker
    {
        private Ticker()
        {
        }

        private static int ticks;

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event)
        {
            // The static counter only advances on END phases, so tellDue runs once per 1200 server
            // ticks.
            if (event.phase != TickEvent.Phase.END || ++ticks < 1200) return; // ~1 minute
            ticks = 0;
            get(event.getServer()).tellDue(event.getServer(), System.currentTimeMillis());
        }
    }
}
