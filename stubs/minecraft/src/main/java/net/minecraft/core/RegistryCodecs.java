// Stand-in for net.minecraft.core.RegistryCodecs (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Codecs for sets of registry entries. */
public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /** A holder set written as "#tag", a single id, or a list of ids; read through the ops' registry lookup. */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> key, Codec<E> elementCodec) {
        return homogeneousList(key, elementCodec, false);
    }
    public static <E> Codec<HolderSet<E>> m_206279_(ResourceKey<? extends Registry<E>> key, Codec<E> elementCodec) {
        return homogeneousList(key, elementCodec);
    }
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> key) {
        return homogeneousList(key, null, false);
    }
    public static <E> Codec<HolderSet<E>> m_206277_(ResourceKey<? extends Registry<E>> key) { return homogeneousList(key); }

    /**
     * elementCodec is never used, so this stub reads and writes only ids and tags. Minecraft's
     * holder-set codec also accepts elements written out inline through that codec.
     */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> key, Codec<E> elementCodec, boolean onlyList) {
        return Codec.of(new com.mojang.serialization.Encoder<HolderSet<E>>() {
            @Override
            public <T> DataResult<T> encode(HolderSet<E> set, DynamicOps<T> ops, T prefix) {
                Optional<TagKey<E>> tag = set.unwrapKey();
                if (tag.isPresent() && !onlyList) return ops.mergeToPrimitive(prefix, ops.createString("#" + tag.get().location()));
                List<T> ids = new ArrayList<>();
                for (Holder<E> h : set) {
                    Optional<ResourceKey<E>> k = h.unwrapKey();
                    if (k.isEmpty()) return DataResult.error(() -> "Can't write an unregistered element of " + key);
                    ids.add(ops.createString(k.get().location().toString()));
                }
                return ops.mergeToPrimitive(prefix, ops.createList(ids.stream()));
            }
        }, new com.mojang.serialization.Decoder<HolderSet<E>>() {
            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Can't read holder sets of " + key + " without registries");
                Optional<HolderGetter<E>> getter = registryOps.getter(key);
                if (getter.isEmpty()) return DataResult.error(() -> "Registry does not exist: " + key);
                Optional<String> single = ops.getStringValue(input).result();
                if (single.isPresent()) {
                    String s = single.get();
                    if (s.startsWith("#")) {
                        ResourceLocation id = ResourceLocation.tryParse(s.substring(1));
                        if (id == null) return DataResult.error(() -> "Bad tag id " + s);
                        return getter.get().get(TagKey.create(key, id)).<DataResult<Pair<HolderSet<E>, T>>>map(n -> DataResult.success(Pair.of(n, input)))
                                .orElseGet(() -> DataResult.error(() -> "Missing tag " + s));
                    }
                    return element(getter.get(), s).map(h -> Pair.of(HolderSet.direct(List.of(h)), input));
                }
                return ops.getStream(input).flatMap(stream -> {
                    List<Holder<E>> holders = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        Optional<String> s = ops.getStringValue(t).result();
                        if (s.isEmpty()) return DataResult.error(() -> "Expected an id in " + key);
                        DataResult<Holder<E>> h = element(getter.get(), s.get());
                        if (h.result().isEmpty()) return DataResult.error(() -> "Unknown element " + s.get() + " of " + key);
                        holders.add(h.result().get());
                    }
                    return DataResult.success(Pair.of(HolderSet.direct(holders), input));
                });
            }

            private DataResult<Holder<E>> element(HolderGetter<E> getter, String s) {
                ResourceLocation id = ResourceLocation.tryParse(s);
                if (id == null) return DataResult.error(() -> "Bad id " + s);
                return getter.get(ResourceKey.create(key, id)).<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Missing element " + s));
            }
        }, "HolderSet[" + key + "]");
    }
}
