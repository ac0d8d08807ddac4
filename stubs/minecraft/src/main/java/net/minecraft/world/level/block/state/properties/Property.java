// Stand-in for net.minecraft.world.level.block.state.properties.Property (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/** A named block state property with a finite, ordered set of values. */
public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;
    private Integer hashCache;

    protected Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    public String getName() { return name; }
    public String m_61708_() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public Class<T> m_61709_() { return clazz; }

    /** Every value, in order. */
    public abstract Collection<T> getPossibleValues();
    public Collection<T> m_6908_() { return getPossibleValues(); }

    /** The serialized name of a value. */
    public abstract String getName(T value);
    public String m_6940_(T value) { return getName(value); }

    /** The value with that serialized name. */
    public abstract Optional<T> getValue(String name);
    public Optional<T> m_6215_(String name) { return getValue(name); }

    public Value<T> value(T value) { return new Value<>(this, value); }
    public Value<T> m_61699_(T value) { return value(value); }

    /** A property paired with one of its values. */
    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        public Value {
            if (!property.getPossibleValues().contains(value)) {
                throw new IllegalArgumentException("Value " + value + " does not belong to property " + property);
            }
        }

        public Property<T> f_61712_() { return property; }
        public T f_61713_() { return value; }

        @Override
        public String toString() { return property.getName() + "=" + property.getName(value); }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + clazz.getName() + ", values=" + getPossibleValues() + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Property<?> p)) return false;
        return clazz.equals(p.clazz) && name.equals(p.name) && getPossibleValues().equals(p.getPossibleValues());
    }

    @Override
    public final int hashCode() {
        if (hashCache == null) hashCache = 31 * (31 * clazz.hashCode() + name.hashCode()) + getPossibleValues().hashCode();
        return hashCache;
    }
}
