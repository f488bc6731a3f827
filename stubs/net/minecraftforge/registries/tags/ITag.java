// Stand-in for Forge's ITag: the members of one tag in a registry.
package net.minecraftforge.registries.tags;

/** A tag's members, in registration order. */
public interface ITag<V> extends Iterable<V> {

    boolean isEmpty();
}
