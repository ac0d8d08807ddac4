// Stand-in for net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Builder of an option whose value is one constant of an enum. */
public final class EnumOptionBuilder<E extends Enum<E>> {
    private final Identifier id;
    private final Class<E> type;
    private Component name;
    private Function<E, Component> tooltip;
    private Function<E, Component> elementNameProvider;
    private E defaultValue;
    private Consumer<E> save;
    private Supplier<E> load;
    private Runnable storageHandler;
    private final Set<OptionFlag> flags = EnumSet.noneOf(OptionFlag.class);

    EnumOptionBuilder(Identifier id, Class<E> type) {
        this.id = Objects.requireNonNull(id, "id");
        this.type = Objects.requireNonNull(type, "type");
    }

    public EnumOptionBuilder<E> setName(Component name) {
        this.name = name;
        return this;
    }

    public EnumOptionBuilder<E> setTooltip(Function<E, Component> tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> provider) {
        this.elementNameProvider = provider;
        return this;
    }

    public EnumOptionBuilder<E> setDefaultValue(E value) {
        this.defaultValue = value;
        return this;
    }

    public EnumOptionBuilder<E> setBinding(Consumer<E> save, Supplier<E> load) {
        this.save = save;
        this.load = load;
        return this;
    }

    public EnumOptionBuilder<E> setStorageHandler(Runnable handler) {
        this.storageHandler = handler;
        return this;
    }

    public EnumOptionBuilder<E> setFlags(OptionFlag... values) {
        flags.clear();
        for (OptionFlag flag : values) flags.add(flag);
        return this;
    }

    public Identifier id() {
        return id;
    }

    public Class<E> type() {
        return type;
    }

    public Component name() {
        return name;
    }

    public Set<OptionFlag> flags() {
        return Set.copyOf(flags);
    }

    public Component tooltip(E value) {
        return tooltip == null ? null : tooltip.apply(value);
    }

    public Component elementName(E value) {
        return elementNameProvider == null ? null : elementNameProvider.apply(value);
    }

    /** The bound value, or the default when the binding gives none. */
    public E value() {
        E value = load == null ? null : load.get();
        return value == null ? defaultValue : value;
    }

    /** Stores a new value through the binding, then runs the storage handler. */
    public void apply(E value) {
        if (save != null) save.accept(type.cast(value));
        if (storageHandler != null) storageHandler.run();
    }
}
