// Stand-in for net.minecraft.server.packs.resources.MultiPackResourceManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A resource manager over packs of one type, the last pack winning. */
public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    /**
     * The packs are used as given, while the game's manager also reads each pack's filter section
     * and hides matching files in the packs below it.
     */
    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    private Resource resource(PackResources pack, ResourceLocation location, IoSupplier<InputStream> stream) {
        ResourceLocation metaId = location.m_266382_(PackResources.METADATA_EXTENSION);
        return new Resource(pack, stream, () -> {
            IoSupplier<InputStream> meta = pack.m_214146_(type, metaId);
            if (meta == null) {
                return ResourceMetadata.f_214054_;
            }
            try (InputStream in = meta.m_247737_()) {
                return ResourceMetadata.m_215580_(in);
            }
        });
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            IoSupplier<InputStream> stream = pack.m_214146_(type, location);
            if (stream != null) {
                return Optional.of(resource(pack, location, stream));
            }
        }
        return Optional.empty();
    }

    @Override
    public Set<String> m_7187_() {
        Set<String> namespaces = new TreeSet<>();
        for (PackResources pack : packs) {
            namespaces.addAll(pack.m_5698_(type));
        }
        return namespaces;
    }

    @Override
    public List<Resource> m_213829_(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : packs) {
            IoSupplier<InputStream> stream = pack.m_214146_(type, location);
            if (stream != null) {
                stack.add(resource(pack, location, stream));
            }
        }
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(type)) {
                pack.m_8031_(type, namespace, path, (id, stream) -> {
                    if (!id.m_135815_().endsWith(PackResources.METADATA_EXTENSION) && filter.test(id)) {
                        found.put(id, resource(pack, id, stream));
                    }
                });
            }
        }
        return found;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> found = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(type)) {
                pack.m_8031_(type, namespace, path, (id, stream) -> {
                    if (!id.m_135815_().endsWith(PackResources.METADATA_EXTENSION) && filter.test(id)) {
                        found.computeIfAbsent(id, key -> new ArrayList<>()).add(resource(pack, id, stream));
                    }
                });
            }
        }
        return found;
    }

    @Override
    public Stream<PackResources> m_7536_() {
        return packs.stream();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
