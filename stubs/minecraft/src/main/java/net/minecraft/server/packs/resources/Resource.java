// Stand-in for net.minecraft.server.packs.resources.Resource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.PackResources;

/** One file of one pack, with its metadata read on demand. */
public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;
    private final IoSupplier<ResourceMetadata> metadataSupplier;
    private ResourceMetadata cachedMetadata;

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier,
            IoSupplier<ResourceMetadata> metadataSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
        this.metadataSupplier = metadataSupplier;
    }

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
        this(source, streamSupplier, () -> ResourceMetadata.f_214054_);
    }

    /** source */
    public PackResources m_247173_() {
        return source;
    }

    /** sourcePackId */
    public String m_215506_() {
        return source.m_5542_();
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return streamSupplier.m_247737_();
    }

    /** openAsReader */
    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }

    /** metadata */
    public ResourceMetadata m_215509_() throws IOException {
        if (cachedMetadata == null) {
            cachedMetadata = metadataSupplier.m_247737_();
        }
        return cachedMetadata;
    }
}
