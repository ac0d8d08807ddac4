// Stand-in for net.minecraft.server.packs.PathPackResources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack that is a folder on disk. */
public class PathPackResources implements PackResources {
    private final String name;
    private final boolean isBuiltin;
    /** root */
    private final Path f_243919_;

    public PathPackResources(String name, Path root, boolean isBuiltin) {
        this.name = name;
        this.f_243919_ = root;
        this.isBuiltin = isBuiltin;
    }

    @Override
    public String m_5542_() {
        return name;
    }

    @Override
    public boolean m_246538_() {
        return isBuiltin;
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        Path file = f_243919_;
        for (String part : path) {
            // Parts are resolved as given; Minecraft's PathPackResources validates each part first
            // and rejects an invalid one.
            file = file.resolve(part);
        }
        return Files.isRegularFile(file) ? IoSupplier.m_246697_(file) : null;
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        Path file = f_243919_.resolve(type.m_10305_()).resolve(location.m_135827_()).resolve(location.m_135815_());
        return Files.isRegularFile(file) ? IoSupplier.m_246697_(file) : null;
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        Path namespaceRoot = f_243919_.resolve(type.m_10305_()).resolve(namespace);
        Path start = namespaceRoot.resolve(path);
        if (!Files.isDirectory(start)) {
            return;
        }
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String relative = namespaceRoot.relativize(file).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.m_214293_(namespace, relative);
                if (id != null) {
                    output.accept(id, IoSupplier.m_246697_(file));
                }
            });
        } catch (IOException e) {
            // An IO failure throws here; Minecraft logs it and lists nothing more.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path typeRoot = f_243919_.resolve(type.m_10305_());
        if (Files.isDirectory(typeRoot)) {
            try (Stream<Path> children = Files.list(typeRoot)) {
                // Every subfolder counts as a namespace here; Minecraft skips, with a warning,
                // names that are not valid namespaces.
                children.filter(Files::isDirectory).forEach(dir -> namespaces.add(dir.getFileName().toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return namespaces;
    }

    @Override
    public void close() {
    }
}
