// Part of the stand-in for Forge's registries: the bridge to the Minecraft stand-in's registries.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Reads and writes the Minecraft stand-in's built-in registries for the Forge registries. */
public final class VanillaRegistries {
    private VanillaRegistries() {
    }

    /** The built-in registry with this key, or null when the game has none (a Forge-only registry). */
    @SuppressWarnings("unchecked")
    static <V> Registry<V> find(ResourceKey<? extends Registry<V>> key) {
        for (Field field : BuiltInRegistries.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Registry.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                Registry<?> registry = (Registry<?>) field.get(null);
                if (registry != null && registry.m_123023_().equals(key)) {
                    return (Registry<V>) registry;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** The keys of the game's built-in registries, in the order they are declared. */
    static java.util.List<ResourceKey<? extends Registry<?>>> builtInKeys() {
        java.util.List<ResourceKey<? extends Registry<?>>> keys = new java.util.ArrayList<>();
        for (Field field : BuiltInRegistries.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Registry.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                Registry<?> registry = (Registry<?>) field.get(null);
                if (registry != null) {
                    keys.add(registry.m_123023_());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    static <V> V get(Registry<V> registry, ResourceLocation id) {
        return registry.m_7804_(id) ? registry.m_7745_(id) : null;
    }

    static <V> ResourceLocation getKey(Registry<V> registry, V value) {
        return registry.m_7981_(value);
    }

    static boolean contains(Registry<?> registry, ResourceLocation id) {
        return registry.m_7804_(id);
    }

    static java.util.Set<ResourceLocation> keys(Registry<?> registry) {
        return new java.util.LinkedHashSet<>(registry.m_6566_());
    }

    static <V> void register(Registry<V> registry, ResourceLocation id, V value) {
        Registry.register(registry, id, value);
    }

    static <V> ResourceKey<V> key(ResourceKey<? extends Registry<V>> registryKey, ResourceLocation id) {
        return ResourceKey.m_135785_(registryKey, id);
    }

    static ResourceLocation location(ResourceKey<?> key) {
        return key.m_135782_();
    }

    static <V> ResourceKey<Registry<V>> registryKey(ResourceLocation id) {
        return ResourceKey.m_135788_(id);
    }

    public static ResourceLocation id(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }
}
