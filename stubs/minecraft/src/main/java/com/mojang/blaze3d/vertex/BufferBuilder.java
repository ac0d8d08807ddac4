// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (outside code that cannot be had here): keeps the vertices it is given.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records every vertex written to it, so a renderer's output can be read back. */
public class BufferBuilder implements VertexConsumer {
    /** One recorded vertex: position, colour (ARGB), texture uv, overlay, light and normal. */
    public static final class Vertex {
        public float x;
        public float y;
        public float z;
        public int color = 0xFFFFFFFF;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float normalX;
        public float normalY;
        public float normalZ;

        @Override
        public String toString() {
            return "Vertex[" + x + ", " + y + ", " + z + " color=" + Integer.toHexString(color) + " uv=" + u + "," + v
                    + " light=" + light + "]";
        }
    }

    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex current;

    public List<Vertex> vertices() {
        return Collections.unmodifiableList(vertices);
    }

    private Vertex current() {
        if (current == null) {
            throw new IllegalStateException("No vertex started");
        }
        return current;
    }

    /**
     * Every element is kept whatever the vertex format, because none is given; the game's builder
     * writes only the elements its format holds, into native memory.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        current = new Vertex();
        current.x = x;
        current.y = y;
        current.z = z;
        vertices.add(current);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        current().color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current().u = u;
        current().v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current().overlay = (v & 0xFFFF) << 16 | u & 0xFFFF;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current().light = (v & 0xFFFF) << 16 | u & 0xFFFF;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        current().normalX = x;
        current().normalY = y;
        current().normalZ = z;
        return this;
    }
}
