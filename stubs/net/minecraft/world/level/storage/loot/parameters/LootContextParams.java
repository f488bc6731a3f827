// Stand-in for Minecraft's LootContextParams (the values a loot roll may be given): only the members bsp_core calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {

    private LootContextParams() {}

    /** THIS_ENTITY, ORIGIN, DAMAGE_SOURCE, KILLER_ENTITY. */
    public static final LootContextParam<Entity> f_81455_ = new LootContextParam<>("this_entity");
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>("origin");
    public static final LootContextParam<DamageSource> f_81457_ = new LootContextParam<>("damage_source");
    public static final LootContextParam<Entity> f_81456_ = new LootContextParam<>("killer_entity");
    /** LAST_DAMAGE_PLAYER. */
    public static final LootContextParam<Player> f_81458_ = new LootContextParam<>("last_damage_player");
}
