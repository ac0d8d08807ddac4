// Stand-in for net.minecraft.world.level.block.state.StateHolder (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.world.level.block.state.properties.Property;

/** One combination of property values of an owner (a block); knows its neighbours by one changed value. */
public abstract class StateHolder<O, S> {
    protected final O owner;
    private final ImmutableMap<Property<?>, Comparable<?>> values;
    private Map<Property<?>, Map<Comparable<?>, S>> neighbours;

    /**
     * No properties codec is taken or stored, unlike Minecraft's StateHolder, whose constructor
     * also receives a MapCodec used by its codec.
     */
    protected StateHolder(O owner, ImmutableMap<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        return setValue(property, findNextInCollection(property.getPossibleValues(), getValue(property)));
    }
    public <T extends Comparable<T>> S m_61122_(Property<T> property) { return cycle(property); }

    protected static <T> T findNextInCollection(Collection<T> values, T current) {
        Iterator<T> it = values.iterator();
        while (it.hasNext()) {
            if (it.next().equals(current)) {
                return it.hasNext() ? it.next() : values.iterator().next();
            }
        }
        // When the current value is not in the collection this falls back to the first value,
        // where Minecraft's version ends with a plain next() on the used-up iterator and throws
        // NoSuchElementException.
        return it.hasNext() ? it.next() : values.iterator().next();
    }

    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public Collection<Property<?>> m_61147_() { return getProperties(); }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) { return values.containsKey(property); }
    public <T extends Comparable<T>> boolean m_61138_(Property<T> property) { return hasProperty(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }
    public <T extends Comparable<T>> T m_61143_(Property<T> property) { return getValue(property); }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        return v == null ? Optional.empty() : Optional.of(property.getValueClass().cast(v));
    }
    public <T extends Comparable<T>> Optional<T> m_61145_(Property<T> property) { return getOptionalValue(property); }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (current.equals(value)) return self();
        S s = neighbours == null ? null : neighbours.get(property).get(value);
        if (s == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        }
        return s;
    }
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) { return setValue(property, value); }


    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> property, V value) {
        return hasProperty(property) ? setValue(property, value) : self();
    }
    public <T extends Comparable<T>, V extends T> S m_263224_(Property<T> property, V value) { return trySetValue(property, value); }

    public ImmutableMap<Property<?>, Comparable<?>> getValues() { return values; }
    public ImmutableMap<Property<?>, Comparable<?>> m_61148_() { return getValues(); }

    @SuppressWarnings("unchecked")
    private S self() { return (S) this; }

    /** Links every state to the states that differ from it in one property (called once all states exist). */
    public void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> all) {
        if (neighbours != null) throw new IllegalStateException();
        Map<Property<?>, Map<Comparable<?>, S>> table = new java.util.LinkedHashMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            Property<?> p = e.getKey();
            Map<Comparable<?>, S> row = new java.util.LinkedHashMap<>();
            // Every possible value gets a row entry here, including the state's own value mapped
            // to itself, while Minecraft skips the current value. setValue returns self before any
            // lookup, so this does not change its result.
            for (Comparable<?> v : p.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> key = new java.util.LinkedHashMap<>(values);
                key.put(p, v);
                row.put(v, all.get(key));
            }
            table.put(p, row);
        }
        neighbours = table;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            sb.append('[');
            sb.append(values.entrySet().stream().map(StateHolder::entryName).collect(Collectors.joining(",")));
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static String entryName(Map.Entry<Property<?>, Comparable<?>> e) {
        Property p = e.getKey();
        return p.getName() + "=" + p.getName(e.getValue());
    }
}
