// Stand-in for net.minecraft.world.level.block.state.properties.BooleanProperty (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** A true/false property. */
public class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(true, false);

    protected BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }
    public static BooleanProperty m_61465_(String name) { return create(name); }

    @Override public Collection<Boolean> getPossibleValues() { return VALUES; }
    @Override public String getName(Boolean value) { return value.toString(); }
    @Override public Optional<Boolean> getValue(String name) {
        return "true".equals(name) ? Optional.of(true) : "false".equals(name) ? Optional.of(false) : Optional.empty();
    }
}
