// Stand-in for Minecraft's Registry (ids to objects, e.g. items and blocks): only the members bsp_core calls.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries keep their registration order; one id per object and one object per id. */
public class Registry<T> implements Iterable<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** The key naming this registry. */
    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Stand-in-only: adds {@code value} under {@code id}; an id or object registered twice is an error. */
    public synchronized T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        if (byValue.containsKey(value)) throw new IllegalStateException("Object registered twice: " + id + " in " + key);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /**
     * getTag: the registered entries a tag names; empty when the tag binds nothing here (it has no file or
     * names no registered entry).
     */
    public synchronized java.util.Optional<HolderSet.Named<T>> m_203431_(net.minecraft.tags.TagKey<T> tag) {
        java.util.List<T> members = new java.util.ArrayList<>();
        for (Map.Entry<ResourceLocation, T> e : byId.entrySet()) if (tag.contains(e.getKey())) members.add(e.getValue());
        return members.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(new HolderSet.Named<>(members));
    }

    /** getKey: the id {@code value} was registered under, or null. */
    @Nullable
    public synchronized ResourceLocation m_7981_(T value) { return byValue.get(value); }

    /** get: the object registered under {@code id}, or null. */
    @Nullable
    public synchronized T m_7745_(@Nullable ResourceLocation id) { return id == null ? null : byId.get(id); }

    /** getHolderOrThrow: the entry under the key; an error when there is none. */
    public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> entry) {
        T value = byId.get(entry.m_135782_());
        if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + entry);
        return new Holder.Reference<>(entry, value);
    }

    /** entrySet: each entry by its key, in registration order. */
    @SuppressWarnings("unchecked")
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        byId.forEach((id, v) -> out.put(ResourceKey.m_135785_((ResourceKey<? extends Registry<T>>) key, id), v));
        return out.entrySet();
    }

    /** Stand-in-only: every registered id, in registration order. */
    public synchronized Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    @Override
    public synchronized Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }
}
