// Part of the stand-in for NeoForge's registries: finds the Minecraft stand-in's built-in registry for a key.
package net.neoforged.neoforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Finds a built-in registry by its key. */
public final class RegistryLookup {
    private RegistryLookup() {
    }

    /** The built-in registry with this key, or null. */
    public static Registry<?> find(ResourceKey<? extends Registry<?>> key) {
        for (Field field : BuiltInRegistries.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Registry.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                Registry<?> registry = (Registry<?>) field.get(null);
                if (registry != null && registry.m_123023_().equals(key)) {
                    return registry;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
