// Stand-in for Minecraft's HolderSet (a set of registry entries, such as a bound tag): only the members bsp_core calls.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> {

    /** size. */
    int m_203632_();

    /** stream. */
    Stream<Holder<T>> m_203614_();

    /** A tag's entries. */
    final class Named<T> implements HolderSet<T> {
        private final List<T> members;

        Named(List<T> members) {
            this.members = List.copyOf(members);
        }

        @Override
        public int m_203632_() { return members.size(); }

        @Override
        public Stream<Holder<T>> m_203614_() { return members.stream().map(Holder::direct); }
    }
}
