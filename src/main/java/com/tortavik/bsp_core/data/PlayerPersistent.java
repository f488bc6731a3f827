package com.tortavik.bsp_core.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * The one accessor of the player's {@code PlayerPersisted} compound, the part of their persistent
 * data that outlives a death and the way home from The End. Other mods keep their data in the same
 * compound, so it is only ever edited in place, never replaced; BSP-Core's own keys start with
 * {@code bsp_core:}.
 */
public final class PlayerPersistent {

    private PlayerPersistent() {}

    private static final String PERSISTED = "PlayerPersisted";
    private static final String TOTEM_GRANTED = "bsp_core:TotemGranted";

    /** The player's live compound; made and attached the first time it is asked for. */
    public static CompoundTag get(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(PERSISTED)) root.m_128365_(PERSISTED, new CompoundTag());
        return root.m_128469_(PERSISTED);
    }

    /** Whether the player was handed their starting totem. A read, so it makes no compound. */
    public static boolean isTotemGranted(Player player) {
        return player.getPersistentData().m_128469_(PERSISTED).m_128471_(TOTEM_GRANTED);
    }

    /** Sets or clears the starting-totem flag; a cleared flag is removed, as on a fresh player. */
    public static void setTotemGranted(Player player, boolean granted) {
        if (granted) {
            get(player).m_128379_(TOTEM_GRANTED, true);
        } else if (player.getPersistentData().m_128441_(PERSISTED)) {
            get(player).m_128473_(TOTEM_GRANTED);
        }
    }
}
