// Stand-in for net.minecraft.resources.FileToIdConverter (outside code that cannot be had here): turns resource file paths under a folder into ids and back.
package net.minecraft.resources;

import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    /** Files "PREFIX/....json". */
    public static FileToIdConverter m_246568_(String prefix) {
        return new FileToIdConverter(prefix, ".json");
    }

    public static FileToIdConverter json(String prefix) {
        return m_246568_(prefix);
    }

    /** "ns:path" to "ns:PREFIX/path.EXT". */
    public ResourceLocation m_245698_(ResourceLocation id) {
        return id.withPath(prefix + "/" + id.m_135815_() + extension);
    }

    /** "ns:PREFIX/path.EXT" to "ns:path". */
    public ResourceLocation m_245273_(ResourceLocation file) {
        String path = file.m_135815_();
        return file.withPath(path.substring(prefix.length() + 1, path.length() - extension.length()));
    }

    public Map<ResourceLocation, Resource> m_247457_(ResourceManager manager) {
        return manager.m_214159_(prefix, id -> id.m_135815_().endsWith(extension));
    }

    public Map<ResourceLocation, List<Resource>> m_246760_(ResourceManager manager) {
        return manager.m_214160_(prefix, id -> id.m_135815_().endsWith(extension));
    }
}
