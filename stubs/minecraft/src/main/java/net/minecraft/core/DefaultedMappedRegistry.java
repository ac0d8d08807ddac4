// Stand-in for net.minecraft.core.DefaultedMappedRegistry (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A mapped registry whose lookups fall back to the value under the default id. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;
    private Holder.Reference<T> defaultValue;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle, boolean intrusiveHolders) {
        super(key, lifecycle, intrusiveHolders);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override
    public Holder.Reference<T> registerMapping(int id, ResourceKey<T> k, T value, Lifecycle lifecycle) {
        Holder.Reference<T> ref = super.registerMapping(id, k, value, lifecycle);
        if (defaultKey.equals(k.location())) defaultValue = ref;
        return ref;
    }

    @Override public int getId(T value) {
        int id = super.getId(value);
        // Until the value under the default id has been registered, this returns -1 here (and get
        // and byId below return null), where Minecraft's defaulted registry reads the unset
        // default value and fails.
        return id == -1 && defaultValue != null ? super.getId(defaultValue.value()) : id;
    }
    @Override public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id == null ? defaultKey : id;
    }
    @Override public T get(ResourceLocation id) {
        T v = super.get(id);
        return v == null && defaultValue != null ? defaultValue.value() : v;
    }
    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(super.get(id)); }
    @Override public T byId(int id) {
        T v = super.byId(id);
        return v == null && defaultValue != null ? defaultValue.value() : v;
    }
    @Override public ResourceLocation getDefaultKey() { return defaultKey; }
}
