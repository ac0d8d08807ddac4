// Stand-in for net.minecraftforge.client.model.data.ModelData (outside code that cannot be had here); members as the pack calls them.
// Kept in the Minecraft stand-in because the loader patches this type into the game (its BakedModel names it).
package net.minecraftforge.client.model.data;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** An immutable set of values by {@link ModelProperty}, passed from a block to its model. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder(null);
    }

    /** A builder that starts from this data's values. */
    public Builder derive() {
        return new Builder(this);
    }

    public Set<ModelProperty<?>> getProperties() {
        return Collections.unmodifiableSet(properties.keySet());
    }

    public boolean has(ModelProperty<?> property) {
        return properties.containsKey(property);
    }

    /** The value of the property, or null. */
    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties = new IdentityHashMap<>();

        private Builder(ModelData parent) {
            if (parent != null) {
                properties.putAll(parent.properties);
            }
        }

        /** Sets a value; the property's predicate must accept it. */
        public <T> Builder with(ModelProperty<T> property, T value) {
            if (!property.test(value)) {
                throw new IllegalArgumentException("Value " + value + " is invalid for property " + property);
            }
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return properties.isEmpty() ? EMPTY : new ModelData(Collections.unmodifiableMap(new IdentityHashMap<>(properties)));
        }
    }
}
