// Stand-in for net.minecraft.server.packs.PackResources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack: files under assets/ or data/, by namespace and path. */
public interface PackResources extends AutoCloseable {
    String METADATA_EXTENSION = ".mcmeta";
    /**
     * No method here reads a section of this metadata file; Minecraft's PackResources declares
     * getMetadataSection for that.
     */
    String PACK_META = "pack.mcmeta";

    /** getRootResource */
    IoSupplier<InputStream> m_8017_(String... path);

    /** getResource: null when the pack has no such file */
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location);

    /** listResources: every file of the namespace under the path */
    void m_8031_(PackType type, String namespace, String path, ResourceOutput output);

    /** getNamespaces */
    Set<String> m_5698_(PackType type);

    /** packId */
    String m_5542_();

    /** isBuiltin */
    default boolean m_246538_() {
        return false;
    }

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput extends java.util.function.BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
