// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Receives vertices element by element. Both the chained form (addVertex, setColor ...) and the
 * older form (vertex, color ..., endVertex) are offered; implementations supply the elements.
 */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector4f p = pose.transform(new Vector4f(x, y, z, 1.0F));
        return addVertex(p.x(), p.y(), p.z());
    }

    default VertexConsumer setColor(int argb) {
        return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setOverlay(int overlay) {
        return setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int light) {
        return setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(new Vector3f(x, y, z));
        return setNormal(n.x(), n.y(), n.z());
    }

    /** Ends the current vertex; the chained form needs no call, so the default does nothing. */
    default void endVertex() {
    }

    // SRG names of the older form

    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        return addVertex(pose, x, y, z);
    }

    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return setColor(red, green, blue, alpha);
    }

    default VertexConsumer m_193479_(int argb) {
        return setColor(argb);
    }

    default VertexConsumer m_7421_(float u, float v) {
        return setUv(u, v);
    }

    default VertexConsumer m_86008_(int overlay) {
        return setOverlay(overlay);
    }

    default VertexConsumer m_85969_(int light) {
        return setLight(light);
    }

    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        Vector3f n = normal.transform(new Vector3f(x, y, z));
        return setNormal(n.x(), n.y(), n.z());
    }

    default void m_5752_() {
        endVertex();
    }
}
