// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

/**
 * Finds structure templates by id: first as generated files in the world's folder
 * (generated/&lt;namespace&gt;/structures/&lt;path&gt;.nbt), then in the resources
 * (&lt;namespace&gt;:structures/&lt;path&gt;.nbt, or structure/, the folder's newer name). Loaded templates are kept until a reload.
 */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();
    private final Path generatedDir;
    private final HolderGetter<Block> blockLookup;
    private ResourceManager resourceManager;

    public StructureTemplateManager(ResourceManager resourceManager, Path generatedDir, HolderGetter<Block> blockLookup) {
        this.resourceManager = resourceManager;
        this.generatedDir = generatedDir;
        this.blockLookup = blockLookup;
    }

    /** getOrCreate: the template, or a new empty one kept under the id. */
    public StructureTemplate m_230359_(ResourceLocation id) {
        Optional<StructureTemplate> existing = m_230407_(id);
        if (existing.isPresent()) {
            return existing.get();
        }
        StructureTemplate template = new StructureTemplate();
        structureRepository.put(id, Optional.of(template));
        return template;
    }

    /** get. */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return structureRepository.computeIfAbsent(id, this::tryLoad);
    }

    private Optional<StructureTemplate> tryLoad(ResourceLocation id) {
        try {
            Path file = m_230361_(id, ".nbt");
            if (Files.isRegularFile(file)) {
                try (InputStream input = Files.newInputStream(file)) {
                    return Optional.of(readStructure(input));
                }
            }
            if (resourceManager != null) {
                // 1.20.1 names the folder structures; the pack's data uses the newer name, structure
                for (String folder : new String[] {"structures/", "structure/"}) {
                    var resource = resourceManager.m_213713_(
                            ResourceLocation.fromNamespaceAndPath(id.m_135827_(), folder + id.m_135815_() + ".nbt"));
                    if (resource.isPresent()) {
                        try (InputStream input = resource.get().m_215507_()) {
                            return Optional.of(readStructure(input));
                        }
                    }
                }
            }
            return Optional.empty();
        } catch (IOException | RuntimeException failure) {
            return Optional.empty();
        }
    }

    private StructureTemplate readStructure(InputStream input) throws IOException {
        // This stub loads the tag as stored; Minecraft first upgrades it with the data fixer from
        // its DataVersion, treating a missing version as old data.
        CompoundTag tag = NbtIo.m_128939_(input);
        StructureTemplate template = new StructureTemplate();
        template.m_246595_(blockLookup, tag);
        return template;
    }

    /** createAndValidatePathToStructure: the generated file of an id, kept inside the folder. */
    public Path m_230361_(ResourceLocation id, String extension) {
        Path namespaceDir = generatedDir.resolve(id.m_135827_()).resolve("structures");
        Path file = namespaceDir.resolve(id.m_135815_() + extension).normalize();
        if (!file.startsWith(namespaceDir.normalize())) {
            // This stub throws IllegalArgumentException for a path that leaves the folder;
            // Minecraft throws ResourceLocationException.
            throw new IllegalArgumentException("Invalid resource path: " + file);
        }
        return file;
    }
}
