// Stand-in for net.minecraftforge.registries.ForgeRegistry (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A Forge registry. When the game has a built-in registry with the same key, values live there (this registry
 * writes through and reads from it); otherwise this registry holds them itself. Aliases map old names to current
 * ones for lookups.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> vanilla;
    private final Map<ResourceLocation, V> names = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> ids = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new ConcurrentHashMap<>();

    ForgeRegistry(ResourceKey<Registry<V>> key, Registry<V> vanilla) {
        this.key = key;
        this.vanilla = vanilla;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return VanillaRegistries.location(key);
    }

    /** The built-in registry behind this one, or null for a Forge-only registry. */
    public Registry<V> getVanillaRegistry() {
        return vanilla;
    }

    @Override
    public void register(String name, V value) {
        // A name without a colon gets the minecraft namespace here; Forge prefixes it with the
        // active mod's id instead.
        ResourceLocation id = name.indexOf(':') >= 0
                ? VanillaRegistries.id(name.substring(0, name.indexOf(':')), name.substring(name.indexOf(':') + 1))
                : VanillaRegistries.id("minecraft", name);
        register(id, value);
    }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        // There is no lock here: Forge throws when something is registered into a registry after
        // it has been locked.
        if (value == null) {
            throw new IllegalArgumentException("Can't register a null value under " + id + " in " + getRegistryName());
        }
        if (containsDirect(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + getRegistryName());
        }
        // When a game registry is behind this one, the value goes into it. In Forge it is the
        // other way round: the Forge registry owns the values and the game registry reads them
        // through a wrapper.
        if (vanilla != null) {
            VanillaRegistries.register(vanilla, id, value);
        } else {
            names.put(id, value);
            ids.put(value, id);
        }
    }

    private boolean containsDirect(ResourceLocation id) {
        return vanilla != null ? VanillaRegistries.contains(vanilla, id) : names.containsKey(id);
    }

    private V getDirect(ResourceLocation id) {
        return vanilla != null ? VanillaRegistries.get(vanilla, id) : names.get(id);
    }

    /** Makes lookups of {@code from} lead to {@code to}. An alias onto itself or forming a loop is ignored. */
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        if (from.equals(to)) {
            return;
        }
        ResourceLocation step = to;
        while (step != null) {
            if (step.equals(from)) {
                return;
            }
            step = aliases.get(step);
        }
        aliases.put(from, to);
        if (vanilla instanceof net.minecraft.core.MappedRegistry<V> mapped) {
            mapped.addAlias(from, to);
        }
    }

    /** The current name an alias (chain) leads to, or the name itself. */
    public ResourceLocation resolveAlias(ResourceLocation id) {
        ResourceLocation current = id;
        int guard = 0;
        while (!containsDirect(current) && aliases.containsKey(current) && guard++ < 100) {
            current = aliases.get(current);
        }
        return current;
    }

    public Map<ResourceLocation, ResourceLocation> getAliases() {
        return Map.copyOf(aliases);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return id != null && containsDirect(resolveAlias(id));
    }

    @Override
    public boolean containsValue(V value) {
        return getKey(value) != null;
    }

    @Override
    public boolean isEmpty() {
        return getKeys().isEmpty();
    }

    @Override
    public V getValue(ResourceLocation id) {
        return id == null ? null : getDirect(resolveAlias(id));
    }

    @Override
    public ResourceLocation getKey(V value) {
        if (value == null) {
            return null;
        }
        return vanilla != null ? VanillaRegistries.getKey(vanilla, value) : ids.get(value);
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        ResourceLocation id = getKey(value);
        return id == null ? Optional.empty() : Optional.of(VanillaRegistries.key(key, id));
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return vanilla != null ? VanillaRegistries.keys(vanilla) : new LinkedHashSet<>(names.keySet());
    }

    @Override
    public Collection<V> getValues() {
        List<V> values = new ArrayList<>();
        for (ResourceLocation id : getKeys()) {
            values.add(getDirect(id));
        }
        return values;
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        for (ResourceLocation id : getKeys()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(VanillaRegistries.key(key, id), getDirect(id)));
        }
        return entries;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + getRegistryName() + "]";
    }
}
