// Stand-in for Minecraft's StateDefinition (every state a block can be in): only the members bsp_core calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** One state per combination of property values, built once; states are compared with ==. */
public final class StateDefinition<O, S> {

    private final List<S> states;

    private StateDefinition(List<S> states) {
        this.states = states;
    }

    /** any: the first state (every property at its first value). */
    public S m_61090_() { return states.get(0); }

    /** Makes one state from its owner, its values and the shared map of all states by values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, S> all);
    }

    /** Collects the properties a block's states carry. */
    public static class Builder<O, S> {

        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add. */
        public Builder<O, S> m_61104_(Property<?>... add) {
            for (Property<?> p : add) {
                if (properties.contains(p)) throw new IllegalArgumentException("Property added twice: " + p);
                properties.add(p);
            }
            return this;
        }

        /** Stand-in-only: builds every combination of values. */
        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> p : properties) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> c : combos) {
                    for (Comparable<?> v : p.values()) {
                        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                        m.put(p, v);
                        next.add(m);
                    }
                }
                combos = next;
            }
            Map<Map<Property<?>, Comparable<?>>, S> all = new LinkedHashMap<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(c);
                all.put(values, factory.create(owner, values, all));
            }
            return new StateDefinition<>(List.copyOf(all.values()));
        }
    }
}
