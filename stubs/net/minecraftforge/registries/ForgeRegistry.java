// Stand-in for Forge's ForgeRegistry: an IForgeRegistry over one of stub-world's game registries.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

/** Forwards to the game registry it wraps. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {

    private final Registry<V> registry;

    ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
    }

    @Override
    public ResourceKey<? extends Registry<V>> getRegistryKey() {
        return registry.key();
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.m_7745_(key);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return registry.keySet().contains(key);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return registry.keySet();
    }

    @Override
    public void register(ResourceLocation key, V value) {
        registry.register(key, value);
    }

    @Override
    public ITagManager<V> tags() {
        // Each getTag call builds a fresh list of the registry's members whose ids the key
        // contains, in keySet order. Unlike Forge, whose tag manager keeps each tag and rebinds it
        // on reload, this list ignores later changes.
        return key -> {
            List<V> members = new ArrayList<>();
            for (ResourceLocation id : registry.keySet()) {
                if (key.contains(id)) members.add(registry.m_7745_(id));
            }
            return new ITag<>() {
                @Override
                public boolean isEmpty() {
                    return members.isEmpty();
                }

                @Override
                public Iterator<V> iterator() {
                    return members.iterator();
                }
            };
        };
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }
}
