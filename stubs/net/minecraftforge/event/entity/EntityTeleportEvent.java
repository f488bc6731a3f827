// Stand-in for Forge's EntityTeleportEvent: an entity is about to teleport (posted by what teleports it).
package net.minecraftforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;

/** Cancelling it keeps the entity where it is. */
@Cancelable
public class EntityTeleportEvent extends EntityEvent {

    private final Vec3 target;

    public EntityTeleportEvent(Entity entity, double x, double y, double z) {
        super(entity);
        this.target = new Vec3(x, y, z);
    }

    /** Where the entity would go. */
    public Vec3 getTarget() {
        return target;
    }

    /** A player's thrown ender pearl lands. */
    public static class EnderPearl extends EntityTeleportEvent {
        private final ServerPlayer player;
        private final Entity pearl;

        public EnderPearl(ServerPlayer player, double x, double y, double z, Entity pearl) {
            super(player, x, y, z);
            this.player = player;
            this.pearl = pearl;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public Entity getPearlEntity() {
            return pearl;
        }
    }

    /** A living entity ate a chorus fruit. */
    public static class ChorusFruit extends EntityTeleportEvent {
        private final LivingEntity living;

        public ChorusFruit(LivingEntity entity, double x, double y, double z) {
            super(entity, x, y, z);
            this.living = entity;
        }

        public LivingEntity getEntityLiving() {
            return living;
        }
    }

    /** An enderman (or the like) teleports by itself. */
    public static class EnderEntity extends EntityTeleportEvent {
        public EnderEntity(LivingEntity entity, double x, double y, double z) {
            super(entity, x, y, z);
        }
    }
}
