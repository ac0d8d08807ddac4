// Stand-in for net.minecraft.core.Registry (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** An ordered map from ids to values, with numeric ids, holders and tags. */
public interface Registry<T> extends IdMap<T> {
    ResourceKey<? extends Registry<T>> key();
    ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    T get(ResourceKey<T> key);
    T get(ResourceLocation id);
    Lifecycle lifecycle(T value);
    Lifecycle registryLifecycle();
    Set<ResourceLocation> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Set<ResourceKey<T>> registryKeySet();
    boolean containsKey(ResourceLocation id);
    boolean containsKey(ResourceKey<T> key);
    Registry<T> freeze();
    Holder.Reference<T> createIntrusiveHolder(T value);
    Optional<Holder.Reference<T>> getHolder(int id);
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);
    Stream<Holder.Reference<T>> holders();
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);
    HolderSet.Named<T> getOrCreateTag(TagKey<T> tag);
    Stream<com.mojang.datafixers.util.Pair<TagKey<T>, HolderSet.Named<T>>> getTags();
    Stream<TagKey<T>> getTagNames();
    void resetTags();
    void bindTags(Map<TagKey<T>, java.util.List<Holder<T>>> tags);
    HolderOwner<T> holderOwner();
    HolderLookup.RegistryLookup<T> asLookup();

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
    default T getOrThrow(ResourceKey<T> key) {
        T v = get(key);
        if (v == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return v;
    }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }
    default Stream<T> stream() { return StreamSupport.stream(spliterator(), false); }
    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return getHolder(ResourceKey.create(key(), id)); }
    /** Newer name: the value under the id (a defaulted registry gives its default, others null). */
    default T getValue(ResourceLocation id) { return get(id); }
    /** The id an alias stands for (NeoForge registry aliases); ids without an alias stand for themselves. */
    default ResourceLocation resolve(ResourceLocation id) { return id; }

    /** Values written as their ids. */
    default com.mojang.serialization.Codec<T> byNameCodec() {
        // Unlike Minecraft's codec, which attaches each entry's registry lifecycle to the decoded
        // and encoded results, this stub returns plain results with no per-entry lifecycle.
        return ResourceLocation.CODEC.flatXmap(
                id -> containsKey(id) ? com.mojang.serialization.DataResult.success(get(id))
                        : com.mojang.serialization.DataResult.error(() -> "Unknown registry key in " + key() + ": " + id),
                value -> {
                    ResourceLocation id = getKey(value);
                    return id != null ? com.mojang.serialization.DataResult.success(id)
                            : com.mojang.serialization.DataResult.error(() -> "Unknown registry element in " + key() + ": " + value);
                });
    }
    default com.mojang.serialization.Codec<T> m_194605_() { return byNameCodec(); }

    /** Holders written as their ids. */
    default com.mojang.serialization.Codec<Holder<T>> holderByNameCodec() {
        return ResourceLocation.CODEC.flatXmap(
                id -> getHolder(ResourceKey.create(key(), id)).<com.mojang.serialization.DataResult<Holder<T>>>map(com.mojang.serialization.DataResult::success)
                        .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                holder -> holder.unwrapKey().<com.mojang.serialization.DataResult<ResourceLocation>>map(k -> com.mojang.serialization.DataResult.success(k.location()))
                        .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown registry element in " + key() + ": " + holder)));
    }
    default com.mojang.serialization.Codec<Holder<T>> m_206110_() { return holderByNameCodec(); }

    default ResourceKey<? extends Registry<T>> m_123023_() { return key(); }
    default ResourceLocation m_7981_(T value) { return getKey(value); }
    default Optional<ResourceKey<T>> m_7854_(T value) { return getResourceKey(value); }
    default T m_6246_(ResourceKey<T> key) { return get(key); }
    default T m_7745_(ResourceLocation id) { return get(id); }
    default Optional<T> m_6612_(ResourceLocation id) { return getOptional(id); }
    default Optional<T> m_123009_(ResourceKey<T> key) { return getOptional(key); }
    default T m_123013_(ResourceKey<T> key) { return getOrThrow(key); }
    default Set<ResourceLocation> m_6566_() { return keySet(); }
    default Set<Map.Entry<ResourceKey<T>, T>> m_6579_() { return entrySet(); }
    default Set<ResourceKey<T>> m_214010_() { return registryKeySet(); }
    default boolean m_7804_(ResourceLocation id) { return containsKey(id); }
    default boolean m_142003_(ResourceKey<T> key) { return containsKey(key); }
    default Stream<T> m_123024_() { return stream(); }
    default Registry<T> m_203521_() { return freeze(); }
    default Holder.Reference<T> m_203693_(T value) { return createIntrusiveHolder(value); }
    default Optional<Holder.Reference<T>> m_203300_(int id) { return getHolder(id); }
    default Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) { return getHolder(key); }
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) { return getHolderOrThrow(key); }
    default Holder<T> m_263177_(T value) { return wrapAsHolder(value); }
    default Stream<Holder.Reference<T>> m_203611_() { return holders(); }
    default Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) { return getTag(tag); }
    default HolderSet.Named<T> m_203561_(TagKey<T> tag) { return getOrCreateTag(tag); }
    default Stream<com.mojang.datafixers.util.Pair<TagKey<T>, HolderSet.Named<T>>> m_203612_() { return getTags(); }
    default Stream<TagKey<T>> m_203613_() { return getTagNames(); }
    default void m_203635_() { resetTags(); }
    default void m_203652_(Map<TagKey<T>, java.util.List<Holder<T>>> tags) { bindTags(tags); }
    default HolderOwner<T> m_255331_() { return holderOwner(); }
    default HolderLookup.RegistryLookup<T> m_255303_() { return asLookup(); }
    default Lifecycle m_6228_(T value) { return lifecycle(value); }
    default Lifecycle m_203658_() { return registryLifecycle(); }

    /** Registers a value under an id in a writable registry. */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }
    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value, Lifecycle.stable());
        return value;
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((WritableRegistry<T>) registry).register(key, value, Lifecycle.stable());
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }
    static <V, T extends V> T m_122961_(Registry<V> registry, ResourceLocation id, T value) { return register(registry, id, value); }
    static <V, T extends V> T m_122965_(Registry<V> registry, String id, T value) { return register(registry, id, value); }
    static <V, T extends V> T m_194579_(Registry<V> registry, ResourceKey<V> key, T value) { return register(registry, key, value); }
}
