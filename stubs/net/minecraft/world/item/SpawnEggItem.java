// Stand-in for Minecraft's SpawnEggItem: the egg of a kind of mob, found by that kind.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {

    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();

    public SpawnEggItem(EntityType<? extends Mob> type, int background, int highlight, Properties properties) {
        super(properties);
        BY_ID.put(type, this);
    }

    /** byId: the egg of this kind of mob, or null when it has none. */
    @Nullable
    public static SpawnEggItem m_43213_(@Nullable EntityType<?> type) {
        return BY_ID.get(type);
    }
}
