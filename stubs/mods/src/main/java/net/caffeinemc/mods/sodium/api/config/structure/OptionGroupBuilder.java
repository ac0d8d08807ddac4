// Stand-in for net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Builder of a group of options on a page. */
public final class OptionGroupBuilder {
    private final List<EnumOptionBuilder<?>> options = new ArrayList<>();

    OptionGroupBuilder() {}

    public OptionGroupBuilder addOption(EnumOptionBuilder<?> option) {
        options.add(Objects.requireNonNull(option, "option"));
        return this;
    }

    public List<EnumOptionBuilder<?>> options() {
        return List.copyOf(options);
    }
}
