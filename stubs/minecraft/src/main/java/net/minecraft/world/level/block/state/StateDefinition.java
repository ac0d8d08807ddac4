// Stand-in for net.minecraft.world.level.block.state.StateDefinition (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import net.minecraft.world.level.block.state.properties.Property;

/** Every state of one owner: the cross product of its properties' values. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    static final Pattern NAME_PATTERN = Pattern.compile("^[a-z0-9_]+$");

    private final O owner;
    private final ImmutableSortedMap<String, Property<?>> propertiesByName;
    private final ImmutableList<S> states;

    /**
     * The defaultState argument is never used here, whereas Minecraft's StateDefinition uses it to
     * build a properties codec that fills in values the input leaves out.
     */
    protected StateDefinition(Function<O, S> defaultState, O owner, Factory<O, S> factory, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.propertiesByName = ImmutableSortedMap.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : propertiesByName.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        List<S> list = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            // Each state is made from its owner and values only; Minecraft's Factory also passes
            // the shared properties MapCodec to every state it creates.
            S s = factory.create(owner, ImmutableMap.copyOf(c));
            byValues.put(c, s);
            list.add(s);
        }
        for (S s : list) s.populateNeighbours(byValues);
        this.states = ImmutableList.copyOf(list);
    }

    public ImmutableList<S> getPossibleStates() { return states; }
    public ImmutableList<S> m_61056_() { return states; }

    public S any() { return states.get(0); }
    public S m_61090_() { return any(); }

    public O getOwner() { return owner; }
    public O m_61091_() { return owner; }

    public Collection<Property<?>> getProperties() { return propertiesByName.values(); }
    public Collection<Property<?>> m_61092_() { return getProperties(); }

    public Property<?> getProperty(String name) { return propertiesByName.get(name); }
    public Property<?> m_61081_(String name) { return getProperty(name); }

    /**
     * Minecraft builds this text with Guava's toStringHelper, labelling the owner "block" and
     * listing property names, so the string differs from the real one.
     */
    @Override
    public String toString() { return "StateDefinition{owner=" + owner + ", properties=" + propertiesByName.keySet() + "}"; }

    /** Makes one state from its owner and values. */
    public interface Factory<O, S> {
        S create(O owner, ImmutableMap<Property<?>, Comparable<?>> values);
    }

    /** Collects the properties of an owner. */
    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                validateProperty(p);
                properties.put(p.getName(), p);
            }
            return this;
        }
        public Builder<O, S> m_61104_(Property<?>... props) { return add(props); }

        private <T extends Comparable<T>> void validateProperty(Property<T> p) {
            String name = p.getName();
            if (!NAME_PATTERN.matcher(name).matches()) throw new IllegalArgumentException(owner + " has invalidly named property: " + name);
            Collection<T> values = p.getPossibleValues();
            if (values.size() <= 1) throw new IllegalArgumentException(owner + " attempted use property " + name + " with <= 1 possible values");
            for (T v : values) {
                String vn = p.getName(v);
                if (!NAME_PATTERN.matcher(vn).matches()) {
                    throw new IllegalArgumentException(owner + " has property: " + name + " with invalidly named value: " + vn);
                }
            }
            if (properties.containsKey(name)) throw new IllegalArgumentException(owner + " has duplicate property: " + name);
        }

        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            return new StateDefinition<>(defaultState, owner, factory, properties);
        }
        public StateDefinition<O, S> m_61101_(Function<O, S> defaultState, Factory<O, S> factory) { return create(defaultState, factory); }
    }
}
