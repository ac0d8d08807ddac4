// Stand-in for net.minecraft.server.packs.resources.IoSupplier (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

@FunctionalInterface
public interface IoSupplier<T> {
    /** get */
    T m_247737_() throws IOException;

    /** create(Path): opens the file each time it is asked */
    static IoSupplier<java.io.InputStream> m_246697_(Path path) {
        return () -> Files.newInputStream(path);
    }
}
