// Stand-in for Minecraft's EntityType (a kind of entity and its size): only the members bsp_core calls.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The stand-in's world knows a few mobs, registered as "minecraft:..." when this class loads: the
 * ones its biomes spawn ({@link net.minecraft.world.level.biome.Biome}).
 */
public class EntityType<T extends Entity> {

    public static final EntityType<Zombie> f_20501_ = register("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<WitherSkeleton> f_20497_ = register("wither_skeleton", WitherSkeleton::new, MobCategory.MONSTER, 0.7F, 2.4F);
    public static final EntityType<Mob> f_20557_ = mob("cow", MobCategory.CREATURE, 0.9F, 1.4F);
    /** Item: a stack lying in the world (made by its own constructor, not by the type). */
    public static final EntityType<ItemEntity> f_20461_ = register("item", null, MobCategory.MISC, 0.25F, 0.25F);
    /** The Wither. */
    public static final EntityType<WitherBoss> f_20496_ = register("wither", WitherBoss::new, MobCategory.MONSTER, 0.9F, 3.5F);
    /** Wolf. */
    public static final EntityType<Wolf> f_20499_ = register("wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F);
    /** Skeleton, enderman, chicken, creeper, spider, ghast and husk. */
    public static final EntityType<Mob> f_20524_ = mob("skeleton", MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<EnderMan> f_20566_ = register("enderman", EnderMan::new, MobCategory.MONSTER, 0.6F, 2.9F);
    public static final EntityType<Mob> f_20555_ = mob("chicken", MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<Creeper> f_20558_ = register("creeper", Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F);
    public static final EntityType<Mob> f_20479_ = mob("spider", MobCategory.MONSTER, 1.4F, 0.9F);
    public static final EntityType<Mob> f_20453_ = mob("ghast", MobCategory.MONSTER, 4.0F, 4.0F);
    public static final EntityType<Mob> f_20458_ = mob("husk", MobCategory.MONSTER, 0.6F, 1.95F);
    /** Slime, by id. */
    public static final EntityType<Slime> SLIME = register("slime", Slime::new, MobCategory.MONSTER, 2.04F, 2.04F);

    /** Stand-in-only: the type of an entity the stand-in makes without one (a player); never registered. */
    public static final EntityType<Entity> UNTYPED = new EntityType<>(null, MobCategory.MISC, 0.6F, 1.8F);

    private final float height;
    private final float width;
    private final MobCategory category;
    @Nullable
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(float height) {
        this(null, MobCategory.MISC, 0.6F, height);
    }

    public EntityType(@Nullable BiFunction<EntityType<T>, Level, T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static EntityType<Mob> mob(String path, MobCategory category, float width, float height) {
        return register(path, (type, level) -> new Mob(type, level) {}, category, width, height);
    }

    private static <T extends Entity> EntityType<T> register(String path, @Nullable BiFunction<EntityType<T>, Level, T> factory,
                                                             MobCategory category, float width, float height) {
        EntityType<T> type = new EntityType<>(factory, category, width, height);
        BuiltInRegistries.ENTITY_TYPE.register(new ResourceLocation("minecraft", path), type);
        return type;
    }

    /** getHeight. */
    public float m_20679_() { return height; }

    /** getDimensions. */
    public EntityDimensions m_20680_() { return new EntityDimensions(width, height); }

    /** getCategory. */
    public MobCategory m_20674_() { return category; }

    /** create: a new entity of this type in the level, not yet added to it; null for a type made otherwise. */
    @Nullable
    public T m_20615_(Level level) { return factory == null ? null : factory.apply(this, level); }

    /** is: whether the type is in the tag. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        ResourceLocation id = m_20613_(this);
        return id != null && tag.contains(id);
    }

    /** byString: the type registered under the id, if any. */
    public static java.util.Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation at = ResourceLocation.m_135820_(id);
        return java.util.Optional.ofNullable(at == null ? null : BuiltInRegistries.ENTITY_TYPE.m_7745_(at));
    }

    /** getKey: the id the type is registered under. */
    @Nullable
    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.m_7981_(type); }

    /** getAABB: the box an entity of this type takes up standing at the point. */
    public AABB m_20585_(double x, double y, double z) {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    /** getDefaultLootTable: "namespace:entities/path". */
    public ResourceLocation m_20677_() {
        ResourceLocation id = m_20613_(this);
        return id == null ? new ResourceLocation("empty") : new ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        /** create. */
        T m_20721_(EntityType<T> type, Level level);
    }

    /** How a mod describes a type of its own: its maker, its kind and its size. */
    public static final class Builder<T extends Entity> {

        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of. */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized. */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** build: the type; the id is for the game's data fixers, which the stand-in has not. */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory::m_20721_, category, width, height);
        }
    }
}
