// Stand-in for Minecraft's Wolf: a mob a player can tame; only the members bsp_core calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Wolf extends Mob {

    @Nullable
    private UUID owner;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    /** tame: the player owns it now. */
    public void m_21828_(Player player) { owner = player.m_20148_(); }

    /** getOwnerUUID. */
    @Nullable
    public UUID m_21805_() { return owner; }
}
