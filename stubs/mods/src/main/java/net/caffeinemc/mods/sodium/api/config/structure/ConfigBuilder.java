// Stand-in for net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Entry point of the video settings API: creates pages, groups and options of one mod's config. */
public final class ConfigBuilder {
    private final List<OptionPageBuilder> pages = new ArrayList<>();

    public OptionPageBuilder createOptionPage() {
        OptionPageBuilder page = new OptionPageBuilder();
        pages.add(page);
        return page;
    }

    public OptionGroupBuilder createOptionGroup() {
        return new OptionGroupBuilder();
    }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(Identifier id, Class<E> type) {
        return new EnumOptionBuilder<>(Objects.requireNonNull(id, "id"), type);
    }

    public List<OptionPageBuilder> pages() {
        return List.copyOf(pages);
    }
}
