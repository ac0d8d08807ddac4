// Stand-in for net.minecraft.core.RegistryAccess (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

/** The registries a world uses, by key. */
public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);
    Stream<RegistryEntry<?>> registries();

    Frozen EMPTY = new ImmutableRegistryAccess(Map.of()).freeze();
    Frozen f_243945_ = EMPTY;

    default <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) { return registry(key); }
    default Stream<RegistryEntry<?>> m_206193_() { return registries(); }

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { return registryOrThrow(key); }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    default Frozen freeze() {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> map = new LinkedHashMap<>();
        // Minecraft's freeze also freezes each registry as it copies it into the new access. This
        // stub only copies the registries into a map and leaves them writable.
        registries().forEach(e -> map.put(e.key(), e.value()));
        return new ImmutableRegistryAccess(map).freeze();
    }
    default Frozen m_203557_() { return freeze(); }

    default Lifecycle allRegistriesLifecycle() {
        return registries().map(e -> e.value().registryLifecycle()).reduce(Lifecycle.stable(), Lifecycle::add);
    }
    default Lifecycle m_211816_() { return allRegistriesLifecycle(); }

    /** A view of the registries listed in a registry of registries. */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> map = new LinkedHashMap<>();
        for (Registry<?> r : root) map.put(r.key(), r);
        return new ImmutableRegistryAccess(map).freeze();
    }
    static Frozen m_206165_(Registry<? extends Registry<?>> root) { return fromRegistryOfRegistries(root); }

    /** One registry with its key. */
    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        public ResourceKey<? extends Registry<T>> f_206233_() { return key; }
        public Registry<T> f_206234_() { return value; }

        @SuppressWarnings("unchecked")
        static <T, R extends Registry<? extends T>> RegistryEntry<T> fromUntyped(ResourceKey<? extends Registry<?>> key, Registry<?> value) {
            return new RegistryEntry<>((ResourceKey<? extends Registry<T>>) key, (Registry<T>) value);
        }
    }

    /** A registry access that no longer changes. */
    interface Frozen extends RegistryAccess {
        @Override
        default Frozen freeze() { return this; }
    }

    /** Registries held in a map. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries;

        public ImmutableRegistryAccess(List<? extends Registry<?>> list) {
            this.registries = new LinkedHashMap<>();
            for (Registry<?> r : list) registries.put(r.key(), r);
        }

        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> map) {
            this.registries = new LinkedHashMap<>(map);
        }

        public ImmutableRegistryAccess(Stream<RegistryEntry<?>> entries) {
            this.registries = new LinkedHashMap<>();
            entries.forEach(e -> registries.put(e.key(), e.value()));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            return registries.entrySet().stream().map(e -> RegistryEntry.fromUntyped(e.getKey(), e.getValue()));
        }

        @Override
        public Frozen freeze() {
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> copy = registries;
            return new Frozen() {
                @Override
                @SuppressWarnings("unchecked")
                public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                    return Optional.ofNullable((Registry<E>) copy.get(key));
                }

                @Override
                public Stream<RegistryEntry<?>> registries() {
                    return copy.entrySet().stream().map(e -> RegistryEntry.fromUntyped(e.getKey(), e.getValue()));
                }
            };
        }
    }
}
