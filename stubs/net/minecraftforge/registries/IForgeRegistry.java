// Stand-in for Forge's IForgeRegistry: Forge's view of one of the game's registries (stub-world's Registry).
package net.minecraftforge.registries;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

/** Ids to objects, as Forge exposes a registry. */
public interface IForgeRegistry<V> extends Iterable<V> {

    ResourceKey<? extends Registry<V>> getRegistryKey();

    @Nullable
    ResourceLocation getKey(V value);

    @Nullable
    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    Set<ResourceLocation> getKeys();

    /** The registry's tags (members from the tag files on the class path). */
    ITagManager<V> tags();

    /** Adds an object; only while the registry's {@link RegisterEvent} is being posted. */
    void register(ResourceLocation key, V value);
}
