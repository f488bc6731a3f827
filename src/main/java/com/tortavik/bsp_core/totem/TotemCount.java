package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.storage.RemoteTotemLevels;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Counts the live totems a player owns.
 */
public final class TotemCount {
    /** How long, in ticks, a sighting with where == 3 still counts as away. */
    static final long TRANSIT_TICKS = 12000L;

    private TotemCount() {}

    /** This server's count plus totems placed on other servers. */
    public static int of(ServerPlayer player) {
        // Totems placed on other servers are counted on top of this server's own count.
        return local(player) + RemoteTotemLevels.placedElsewhere(player.m_20148_());
    }

    /** Just this server: carried, in the ender chest, sighted away, or placed. */
    public static int local(ServerPlayer player) {
        UUID me = player.m_20148_();
        TotemLedger ledger = TotemLedger.get(player.f_8924_);
        int season = SeasonData.get(player.f_8924_).number;
        // A set of ids keeps a totem that is both carried and sighted from counting twice.
        Set<UUID> ids = new HashSet<>();
        int unnamed = 0;

        // Items count only while forged this season and not owned by someone else.
        // A totem with no tag counts as ours.
        for (Container container : new Container[]{player.m_150109_(), player.m_36327_()}) {
            for (int i = 0; i < container.m_6643_(); i++) {
                ItemStack stack = container.m_8020_(i);
                // Non-totem stacks pass a null tag with isTotem false, so live rejects them.
                if (!live(stack.m_150930_(ModItems.SHATTER_TOTEM.get()) ? stack.m_41783_() : null,
                        stack.m_150930_(ModItems.SHATTER_TOTEM.get()), me, season)) continue;
                UUID id = TotemIdentity.id(stack);
                if (id == null)
                    unnamed++;
                else if (!ledger.stale(id, TotemIdentity.instance(stack)))
                    ids.add(id);
            }
        }

        // Sightings are stamped in overworld game ticks; 12,000 ticks is 10 minutes at 20 ticks a
        // second.
        long now = player.f_8924_.m_129783_().m_46467_();
        for (Map.Entry<UUID, TotemLedger.Sighting> entry : ledger.sightings().entrySet()) {
            TotemLedger.Sighting sighting = entry.getValue();
            // Codes 0 and 2 always count as away, while code 3 counts only within TRANSIT_TICKS of
            // the last sighting.
            boolean away = sighting.where() == 0
                    || sighting.where() == 2
                    || (sighting.where() == 3
                        && now - sighting.lastSeen() <= TRANSIT_TICKS);
            if (away && me.equals(sighting.holder()) && live(sighting.copy(), true, me, season))
                ids.add(entry.getKey());
        }

        // Placed totems are added on top of the distinct ids and the unnamed stacks.
        return ids.size() + unnamed + ledger.placedFor(me).size();
    }

    /**
     * Whether a totem still counts for {@code me}: not spent, made this season,
     * and either unowned or owned by {@code me}.
     */
    private static boolean live(@Nullable CompoundTag tag, boolean isTotem,
                                UUID me, int season) {
        if (!isTotem) return false;
        if (tag == null) return true;            // no tag: counts as ours
        if (tag.m_128471_("Spent")) return false;
        // Missing Season with a TotemId counts as season 1, so it drops out after season 1;
        // missing both counts as this season.
        int made = tag.m_128441_("Season") ? tag.m_128451_("Season")
                : tag.m_128403_("TotemId") ? 1 : season; // an id but no season counts as season 1
        if (made < season) return false;
        java.util.Optional<TotemOwner> owner = TotemOwner.load(tag);
        // Unowned totems count for whoever holds them.
        return owner.isEmpty() || owner.get().uuid().equals(me);
    }
}
