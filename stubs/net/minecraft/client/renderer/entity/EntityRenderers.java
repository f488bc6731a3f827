// Stand-in for Minecraft's EntityRenderers (the renderer makers by entity type): kept, and made on a reload.
package net.minecraft.client.renderer.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {

    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRenderers() {}

    /** register. */
    public static <T extends Entity> void m_174036_(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** createEntityRenderers: a renderer of each registered type, as the client makes them when its resources load. */
    public static Map<EntityType<?>, EntityRenderer<?>> m_174049_(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> made = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> made.put(type, provider.m_174009_(context)));
        return Collections.unmodifiableMap(made);
    }
}
