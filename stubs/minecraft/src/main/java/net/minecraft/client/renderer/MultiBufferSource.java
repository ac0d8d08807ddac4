// Stand-in for net.minecraft.client.renderer.MultiBufferSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Hands out one vertex buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    default VertexConsumer m_6299_(RenderType type) {
        return getBuffer(type);
    }

    static BufferSource immediate() {
        return new BufferSource();
    }

    /** Keeps one recording buffer per render type, so what was drawn with each type can be read back. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();
        private int flushes;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new BufferBuilder());
        }

        /** The buffers by render type, in the order the types were first asked for. */
        public Map<RenderType, BufferBuilder> buffers() {
            return Collections.unmodifiableMap(buffers);
        }

        public void endBatch() {
            // This only counts flushes; Minecraft's buffer source draws and clears the batched
            // buffers.
            flushes++;
        }

        public int flushes() {
            return flushes;
        }
    }
}
