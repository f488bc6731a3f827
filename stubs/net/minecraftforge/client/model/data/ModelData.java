// Stand-in for Forge's ModelData (extra data a block entity hands its model): a plain immutable map.
package net.minecraftforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

/** Model data. */
public final class ModelData {

    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) values.get(property);
    }

    public Builder derive() {
        return new Builder(values);
    }

    /** Builds model data. */
    public static final class Builder {

        private final Map<ModelProperty<?>, Object> values;

        private Builder(Map<ModelProperty<?>, Object> values) {
            this.values = new IdentityHashMap<>(values);
        }

        /**
         * Stores any value unchecked, unlike Forge, whose builder refuses a value that the
         * ModelProperty's predicate rejects.
         */
        public <T> Builder with(ModelProperty<T> property, T value) {
            values.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(values);
        }
    }
}
