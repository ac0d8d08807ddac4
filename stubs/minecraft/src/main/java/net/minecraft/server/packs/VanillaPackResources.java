// Stand-in for net.minecraft.server.packs.VanillaPackResources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** The built-in pack: folders searched in order, per pack type. */
public class VanillaPackResources implements PackResources {
    /** rootPaths */
    private final List<Path> f_244169_;
    /** pathsForType */
    private final Map<PackType, List<Path>> f_244459_;

    public VanillaPackResources(List<Path> rootPaths, Map<PackType, List<Path>> pathsForType) {
        this.f_244169_ = List.copyOf(rootPaths);
        this.f_244459_ = Map.copyOf(pathsForType);
    }

    private List<PathPackResources> folders(PackType type) {
        return f_244459_.getOrDefault(type, List.of()).stream()
                .map(path -> new PathPackResources("vanilla", path.getParent() == null ? path : path.getParent(), true))
                .toList();
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        for (Path root : f_244169_) {
            IoSupplier<InputStream> found = new PathPackResources("vanilla", root, true).m_8017_(path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        for (PathPackResources folder : folders(type)) {
            IoSupplier<InputStream> found = folder.m_214146_(type, location);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        for (PathPackResources folder : folders(type)) {
            folder.m_8031_(type, namespace, path, output);
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        // Namespaces are gathered here from whatever the per-type folders hold, where the game's
        // VanillaPackResources returns the fixed namespace set given to its constructor.
        Set<String> namespaces = new TreeSet<>();
        for (PathPackResources folder : folders(type)) {
            namespaces.addAll(folder.m_5698_(type));
        }
        return namespaces;
    }

    @Override
    public String m_5542_() {
        return "vanilla";
    }

    @Override
    public boolean m_246538_() {
        return true;
    }

    @Override
    public void close() {
    }
}
