// Stand-in for net.minecraft.resources.RegistryOps (outside code that cannot be had here): ops that also give codecs access to the registries.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Lifecycle;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.Registry;

public class RegistryOps<T> extends DelegatingOps<T> {
    private final RegistryInfoLookup lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, RegistryInfoLookup lookupProvider) {
        super(delegate);
        this.lookupProvider = lookupProvider;
    }

    /** Ops over the given ones with the provider's registries; each registry is looked up once. */
    public static <T> RegistryOps<T> m_255058_(DynamicOps<T> delegate, HolderLookup.Provider provider) {
        Map<ResourceKey<? extends Registry<?>>, Optional<? extends RegistryInfo<?>>> cache = new HashMap<>();
        return m_255115_(delegate, new RegistryInfoLookup() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<RegistryInfo<E>> m_254882_(ResourceKey<? extends Registry<? extends E>> registryKey) {
                // Lookups lock on the cache here, while the game's memoized lookup uses a plain
                // HashMap with no locking.
                synchronized (cache) {
                    return (Optional<RegistryInfo<E>>) cache.computeIfAbsent(registryKey,
                            key -> provider.<E>lookup(registryKey).map(lookup -> new RegistryInfo<>(lookup, lookup, lookup.m_254883_())));
                }
            }
        });
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider provider) {
        return m_255058_(delegate, provider);
    }

    public static <T> RegistryOps<T> m_255115_(DynamicOps<T> delegate, RegistryInfoLookup lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    public <E> Optional<HolderOwner<E>> m_255099_(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return lookupProvider.<E>m_254882_(registryKey).map(RegistryInfo::owner);
    }

    public <E> Optional<HolderGetter<E>> m_255187_(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return lookupProvider.<E>m_254882_(registryKey).map(RegistryInfo::getter);
    }

    public <E> Optional<HolderOwner<E>> owner(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return m_255099_(registryKey);
    }

    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return m_255187_(registryKey);
    }

    /** A record field that reads nothing and gives the registry's getter from the ops. */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> registryKey) {
        // The getter comes back with the default lifecycle of DataResult.success, not the
        // registry's elementsLifecycle, which the game's version passes along with it.
        return RecordCodecBuilder.of(o -> null, fromOps(ops -> ops instanceof RegistryOps<?> registryOps
                ? registryOps.<E>m_255187_(registryKey).map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + registryKey))
                : DataResult.error(() -> "Not a registry ops")));
    }

    /** A record field that reads nothing and gives the registry element from the ops. */
    public static <E, O> RecordCodecBuilder<O, Holder.Reference<E>> retrieveElement(ResourceKey<E> key) {
        ResourceKey<Registry<E>> registryKey = ResourceKey.m_135788_(key.m_211136_());
        return RecordCodecBuilder.of(o -> null, fromOps(ops -> ops instanceof RegistryOps<?> registryOps
                ? registryOps.<E>m_255187_(registryKey).flatMap(getter -> getter.get(key)).map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Can't find value: " + key))
                : DataResult.error(() -> "Not a registry ops")));
    }

    private static <E> MapCodec<E> fromOps(Function<DynamicOps<?>, DataResult<E>> getter) {
        return new MapCodec<>() {
            @Override
            public <T1> Stream<T1> keys(DynamicOps<T1> ops) {
                return Stream.empty();
            }

            @Override
            public <T1> DataResult<E> decode(DynamicOps<T1> ops, MapLike<T1> input) {
                return getter.apply(ops);
            }

            @Override
            public <T1> RecordBuilder<T1> encode(E input, DynamicOps<T1> ops, RecordBuilder<T1> prefix) {
                return prefix;
            }
        };
    }

    /** What codecs may use of one registry: who owns its holders, how to get them, and how stable its elements are. */
    public record RegistryInfo<T>(HolderOwner<T> owner, HolderGetter<T> getter, Lifecycle elementsLifecycle) {
    }

    /** Finds the registry info for a registry key. */
    public interface RegistryInfoLookup {
        <T> Optional<RegistryInfo<T>> m_254882_(ResourceKey<? extends Registry<? extends T>> registryKey);
    }
}
