package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.totem.ShatterTotemItemEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "bsp_core");

    /** A Shatter Totem lying in the world as an item, the size of any dropped item; its own type gives it its renderer. */
    public static final RegistryObject<EntityType<ShatterTotemItemEntity>> SHATTER_TOTEM_ITEM =
            ENTITIES.register("shatter_totem_item",
                    () -> EntityType.Builder.<ShatterTotemItemEntity>m_20704_(ShatterTotemItemEntity::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F).m_20712_("shatter_totem_item"));

    private ModEntities() {}
}
