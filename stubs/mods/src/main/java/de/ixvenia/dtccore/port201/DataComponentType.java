// Stand-in for de.ixvenia.dtccore.port201.DataComponentType (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.port201;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Port of item data components onto 1.20.1 item tags: each component is kept in the stack's
 * {@code b7_components} compound under its id. A type knows how to read and write its value
 * there.
 */
public final class DataComponentType<T> {
    /** Compound of the stack's tag that holds the components. */
    public static final String ROOT = "b7_components";

    /** How a value sits in the components compound. */
    public interface Format<T> {
        T read(CompoundTag components, String key);

        void write(CompoundTag components, String key, T value);
    }

    public static final Format<Integer> INT = new Format<>() {
        @Override
        public Integer read(CompoundTag components, String key) {
            return components.m_128451_(key);
        }

        @Override
        public void write(CompoundTag components, String key, Integer value) {
            components.m_128405_(key, value);
        }
    };

    private static final Map<ResourceLocation, DataComponentType<?>> BY_ID = new ConcurrentHashMap<>();

    private final ResourceLocation id;
    private final Format<T> format;

    private DataComponentType(ResourceLocation id, Format<T> format) {
        this.id = id;
        this.format = format;
    }

    /** Registers a component type; an id can be registered once. */
    public static <T> DataComponentType<T> register(ResourceLocation id, Format<T> format) {
        DataComponentType<T> type = new DataComponentType<>(Objects.requireNonNull(id, "id"), Objects.requireNonNull(format, "format"));
        if (BY_ID.putIfAbsent(id, type) != null) throw new IllegalStateException("Duplicate data component " + id);
        return type;
    }

    /** The registered type with this id, or null. */
    public static DataComponentType<?> byId(ResourceLocation id) {
        return id == null ? null : BY_ID.get(id);
    }

    public ResourceLocation id() {
        return id;
    }

    /** The value on the stack, or null when the stack has none. */
    public T get(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(ROOT)) return null;
        CompoundTag components = tag.m_128469_(ROOT);
        String key = id.toString();
        return components.m_128441_(key) ? format.read(components, key) : null;
    }

    public T getOrDefault(ItemStack stack, T fallback) {
        T value = get(stack);
        return value == null ? fallback : value;
    }

    /** The value the stack's patch sets, if any. */
    public Optional<T> patch(ItemStack stack) {
        return Optional.ofNullable(get(stack));
    }

    /** Sets the value; null removes it. */
    public void set(ItemStack stack, T value) {
        CompoundTag tag = stack.m_41784_();
        CompoundTag components = tag.m_128469_(ROOT);
        String key = id.toString();
        if (value == null) components.m_128473_(key);
        else format.write(components, key, value);
        if (components.m_128456_()) tag.m_128473_(ROOT);
        else tag.m_128365_(ROOT, components);
    }
}
