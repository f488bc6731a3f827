// Stand-in for Forge's ITagManager: a registry's tags.
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;

/** Looks up tags of one registry. */
public interface ITagManager<V> {

    ITag<V> getTag(TagKey<V> key);
}
