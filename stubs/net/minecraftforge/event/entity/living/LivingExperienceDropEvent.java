// Stand-in for Forge's LivingExperienceDropEvent: a dying entity drops experience (the stand-in drops none).
package net.minecraftforge.event.entity.living;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingExperienceDropEvent extends LivingEvent {

    @Nullable
    private final Player attackingPlayer;
    /**
     * Fixed in this stub, while Forge lets listeners change it with setDroppedExperience.
     */
    private final int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, @Nullable Player attackingPlayer, int droppedExperience) {
        super(entity);
        this.attackingPlayer = attackingPlayer;
        this.droppedExperience = droppedExperience;
    }

    @Nullable
    public Player getAttackingPlayer() { return attackingPlayer; }

    public int getDroppedExperience() { return droppedExperience; }
}
