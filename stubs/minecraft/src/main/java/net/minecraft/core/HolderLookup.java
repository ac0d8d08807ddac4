// Stand-in for net.minecraft.core.HolderLookup (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A getter that can also list what it holds. */
public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();
    Stream<HolderSet.Named<T>> listTags();

    default Stream<ResourceKey<T>> listElementIds() { return listElements().map(Holder.Reference::key); }
    default Stream<TagKey<T>> listTagIds() { return listTags().map(HolderSet.Named::key); }
    default Stream<Holder.Reference<T>> m_214062_() { return listElements(); }
    default Stream<HolderSet.Named<T>> m_214063_() { return listTags(); }
    default Stream<ResourceKey<T>> m_255209_() { return listElementIds(); }
    default Stream<TagKey<T>> m_214059_() { return listTagIds(); }

    /** The lookup of one registry. */
    interface RegistryLookup<T> extends HolderLookup<T>, HolderOwner<T> {
        ResourceKey<? extends Registry<? extends T>> key();
        Lifecycle registryLifecycle();

        default ResourceKey<? extends Registry<? extends T>> m_254879_() { return key(); }
        default Lifecycle m_254883_() { return registryLifecycle(); }
    }

    /** Lookups of many registries. */
    interface Provider {
        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Registry " + registryKey.location() + " not found"));
        }
        default <T> Optional<RegistryLookup<T>> m_254861_(ResourceKey<? extends Registry<? extends T>> registryKey) { return lookup(registryKey); }
        default <T> RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> registryKey) { return lookupOrThrow(registryKey); }

        default HolderGetter.Provider asGetterLookup() {
            Provider self = this;
            return new HolderGetter.Provider() {
                @Override
                @SuppressWarnings({ "unchecked", "rawtypes" })
                public <T> Optional<HolderGetter<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
                    return (Optional) self.lookup(registryKey);
                }
            };
        }
        default HolderGetter.Provider m_255275_() { return asGetterLookup(); }

        static Provider create(Stream<RegistryLookup<?>> lookups) {
            Map<ResourceKey<? extends Registry<?>>, RegistryLookup<?>> map = new java.util.LinkedHashMap<>();
            // A second lookup with the same registry key replaces the first here, where Minecraft
            // collects into an unmodifiable map and throws IllegalStateException on duplicate
            // keys.
            lookups.forEach(l -> map.put(l.key(), l));
            return new Provider() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
                    return Optional.ofNullable((RegistryLookup<T>) map.get(registryKey));
                }
            };
        }
        static Provider create(List<RegistryLookup<?>> lookups) { return create(lookups.stream()); }
    }
}
