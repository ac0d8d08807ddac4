// Stand-in for net.minecraft.server.packs.resources.ResourceMetadata (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/** The sections of a resource's .mcmeta file. */
public interface ResourceMetadata {
    /** EMPTY */
    ResourceMetadata f_214054_ = new ResourceMetadata() {
        @Override
        public <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer) {
            return Optional.empty();
        }
    };

    /** getSection */
    <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer);

    /** fromJsonStream */
    static ResourceMetadata m_215580_(InputStream stream) throws IOException {
        JsonObject root;
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        return new ResourceMetadata() {
            @Override
            public <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer) {
                String name = serializer.m_7991_();
                return root.has(name) ? Optional.of(serializer.m_6322_(root.getAsJsonObject(name))) : Optional.empty();
            }
        };
    }
}
