// Stand-in for net.minecraft.resources.RegistryFileCodec (outside code that cannot be had here); members as the stand-in's codecs call them.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/**
 * A holder written as its id when the ops can look ids up in the registry, else as the value itself; read back
 * either way. An id the registry does not hold is an error (no unbound holder is made for it).
 */
public final class RegistryFileCodec {
    private RegistryFileCodec() {
    }

    /** create. */
    public static <E> Codec<Holder<E>> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> direct) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<String> id = ops.getStringValue(input);
                if (id.result().isEmpty()) {
                    return direct.decode(ops, input).map(pair -> pair.mapFirst(Holder::direct));
                }
                // Without RegistryOps, or for an id that does not parse, this gives an error,
                // whereas the game's codec decodes such input with the direct codec.
                if (!(ops instanceof RegistryOps<T> registryOps)) {
                    return DataResult.error(() -> "Can't look up " + id.result().get() + " without registries");
                }
                ResourceLocation location = ResourceLocation.m_135820_(id.result().get());
                if (location == null) {
                    return DataResult.error(() -> "Not a valid id: " + id.result().get());
                }
                ResourceKey<E> key = ResourceKey.create(registryKey, location);
                return registryOps.<E>getter(registryKey)
                        .filter(getter -> !(getter instanceof HolderLookup<E> lookup)
                                || lookup.listElementIds().anyMatch(key::equals))
                        .flatMap((HolderGetter<E> getter) -> getter.get(key))
                        .<DataResult<Pair<Holder<E>, T>>>map(holder -> DataResult.success(Pair.of(holder, input)))
                        .orElseGet(() -> DataResult.error(() -> "Missing element " + location + " in " + registryKey));
            }

            @Override
            public <T> DataResult<T> encode(Holder<E> holder, DynamicOps<T> ops, T prefix) {
                // No owner check is made here, unlike the game's codec, which gives an error for a
                // holder that the ops' owner cannot serialize.
                if (ops instanceof RegistryOps<T> && holder.unwrapKey().isPresent()) {
                    return ops.mergeToPrimitive(prefix, ops.createString(holder.unwrapKey().get().location().toString()));
                }
                return direct.encode(holder.value(), ops, prefix);
            }
        };
    }
}
