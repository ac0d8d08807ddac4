// Stand-in for net.minecraft.tags.TagManager (outside code that cannot be had here): where the tag files of a registry live,
// and the reload listener that loads the tags of every registry from the data packs.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** Loads the tags of every registry of the server's registries; ReloadableServerResources binds them afterwards. */
public class TagManager extends SimplePreparableReloadListener<List<TagManager.LoadResult<?>>> {
    /** The registries whose tag folders keep their plural names in this version. */
    private static final Map<ResourceKey<? extends Registry<?>>, String> CUSTOM_DIRECTORIES = Map.of(
            Registries.BLOCK, "tags/blocks",
            Registries.ENTITY_TYPE, "tags/entity_types",
            Registries.FLUID, "tags/fluids",
            Registries.GAME_EVENT, "tags/game_events",
            Registries.ITEM, "tags/items");

    private final RegistryAccess registryAccess;
    private List<LoadResult<?>> results = List.of();

    public TagManager(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** "tags/PATH" for the game's registries, "tags/NAMESPACE/PATH" for those of mods. */
    public static String m_203918_(ResourceKey<? extends Registry<?>> registry) {
        String custom = CUSTOM_DIRECTORIES.get(registry);
        if (custom != null) {
            return custom;
        }
        String namespace = registry.m_135782_().m_135827_();
        String path = registry.m_135782_().m_135815_();
        return "minecraft".equals(namespace) ? "tags/" + path : "tags/" + namespace + "/" + path;
    }

    /** The tags loaded by the last reload, one result per registry. */
    public List<LoadResult<?>> getResult() {
        return results;
    }

    /**
     * The game's TagManager implements PreparableReloadListener and loads each registry as its own
     * task; this stub loads every registry one after another inside prepare.
     */
    @Override
    protected List<LoadResult<?>> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        List<LoadResult<?>> loaded = new ArrayList<>();
        registryAccess.registries().forEach(entry -> loaded.add(load(manager, entry)));
        return loaded;
    }

    @Override
    protected void m_5787_(List<LoadResult<?>> prepared, ResourceManager manager, ProfilerFiller profiler) {
        results = List.copyOf(prepared);
    }

    private static <T> LoadResult<T> load(ResourceManager manager, RegistryAccess.RegistryEntry<T> entry) {
        ResourceKey<? extends Registry<T>> key = entry.key();
        Registry<T> registry = entry.value();
        TagLoader<Holder<T>> loader = new TagLoader<>(id -> registry.getHolder(ResourceKey.create(key, id)),
                m_203918_(key));
        Map<ResourceLocation, Collection<Holder<T>>> tags = loader.m_203898_(loader.m_144495_(manager));
        return new LoadResult<>(key, tags);
    }

    /** The tags of one registry. */
    public record LoadResult<T>(ResourceKey<? extends Registry<T>> key, Map<ResourceLocation, Collection<Holder<T>>> tags) {
        /** Binds these tags to the registry of the same key in the given registries. */
        public void bind(RegistryAccess registries) {
            // The game's LoadResult has no such method; it only carries the key and the tags.
            Optional<? extends Registry<T>> registry = registries.registry(key);
            if (registry.isEmpty()) {
                return;
            }
            Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
            tags.forEach((id, holders) -> bound.put(TagKey.create(key, id), List.copyOf(holders)));
            registry.get().bindTags(bound);
        }
    }
}
