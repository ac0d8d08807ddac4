// Stand-in for net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/** Builder of a page of option groups. */
public final class OptionPageBuilder {
    private Component name;
    private final List<OptionGroupBuilder> groups = new ArrayList<>();

    OptionPageBuilder() {}

    public OptionPageBuilder setName(Component name) {
        this.name = name;
        return this;
    }

    public OptionPageBuilder addOptionGroup(OptionGroupBuilder group) {
        groups.add(Objects.requireNonNull(group, "group"));
        return this;
    }

    public Component name() {
        return name;
    }

    public List<OptionGroupBuilder> groups() {
        return List.copyOf(groups);
    }
}
