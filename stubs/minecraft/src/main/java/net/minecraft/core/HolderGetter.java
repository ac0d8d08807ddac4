// Stand-in for net.minecraft.core.HolderGetter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Finds holders by key and tags by tag key. */
public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
    Optional<HolderSet.Named<T>> get(TagKey<T> tag);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }
    default HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        return get(tag).orElseThrow(() -> new IllegalStateException("Missing tag " + tag));
    }

    default Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key) { return get(key); }
    default Optional<HolderSet.Named<T>> m_254901_(TagKey<T> tag) { return get(tag); }
    default Holder.Reference<T> m_255043_(ResourceKey<T> key) { return getOrThrow(key); }
    default HolderSet.Named<T> m_254956_(TagKey<T> tag) { return getOrThrow(tag); }

    /** Finds getters by registry key. */
    interface Provider {
        <T> Optional<HolderGetter<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        default <T> HolderGetter<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Registry " + registryKey.location() + " not found"));
        }
        default <T> Optional<HolderGetter<T>> m_254893_(ResourceKey<? extends Registry<? extends T>> registryKey) { return lookup(registryKey); }
        default <T> HolderGetter<T> m_255049_(ResourceKey<? extends Registry<? extends T>> registryKey) { return lookupOrThrow(registryKey); }
    }
}
