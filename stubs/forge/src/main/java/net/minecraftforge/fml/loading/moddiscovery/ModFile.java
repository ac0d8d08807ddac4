// Stand-in for net.minecraftforge.fml.loading.moddiscovery.ModFile (outside code that cannot be had here).
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;
import net.minecraftforge.forgespi.locating.IModFile;

/** A mod jar or folder: {@code filePath} on disk, {@code root} the path its resources resolve against. */
public class ModFile implements IModFile {
    private final Path filePath;
    private final Path root;

    public ModFile(Path filePath, Path root) {
        this.filePath = filePath;
        this.root = root;
    }

    @Override
    public Path getFilePath() {
        return filePath;
    }

    /** The root that resources resolve against (a folder, or the root of an opened jar). */
    public Path getRoot() {
        return root;
    }

    @Override
    public Path findResource(String... pathName) {
        Path p = root;
        for (String part : pathName) {
            for (String piece : part.split("/")) {
                if (!piece.isEmpty()) {
                    p = p.resolve(piece);
                }
            }
        }
        return p;
    }

    @Override
    public String toString() {
        return "ModFile[" + filePath + "]";
    }
}
