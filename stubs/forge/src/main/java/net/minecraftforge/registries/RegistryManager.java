// Stand-in for net.minecraftforge.registries.RegistryManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The Forge registries by name; a registry is made on first request, backed by the game's one where it exists. */
public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();

    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new LinkedHashMap<>();
    private final Set<ResourceLocation> synced = new LinkedHashSet<>();

    /** The registry with this name, made on first request. */
    public <V> ForgeRegistry<V> getRegistry(ResourceLocation name) {
        return getRegistry(VanillaRegistries.<V>registryKey(name));
    }

    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        ResourceLocation name = VanillaRegistries.location(key);
        ForgeRegistry<?> registry = registries.get(name);
        if (registry == null) {
            ResourceKey<Registry<V>> registryKey = (ResourceKey<Registry<V>>) (Object) key;
            registry = new ForgeRegistry<>(registryKey, VanillaRegistries.find(registryKey));
            registries.put(name, registry);
        }
        return (ForgeRegistry<V>) registry;
    }

    /** Makes (or returns) a registry and marks whether it is synced to clients. */
    synchronized <V> ForgeRegistry<V> create(ResourceKey<? extends Registry<V>> key, boolean sync) {
        ForgeRegistry<V> registry = getRegistry(key);
        if (sync) {
            synced.add(VanillaRegistries.location(key));
        }
        return registry;
    }

    public synchronized List<ForgeRegistry<?>> registries() {
        return new ArrayList<>(registries.values());
    }

    /** The names of the registries whose contents a server sends to its clients. */
    public static Set<ResourceLocation> getRegistryNamesForSyncToClient() {
        synchronized (ACTIVE) {
            return Set.copyOf(ACTIVE.synced);
        }
    }
}
