/*
 * Emits textured, lit quads for axis-aligned boxes into a VertexConsumer under its own pose and
 * normal matrices. Each transform builds a new Geo with copied matrices and the same consumer and
 * light. A chain such as translate then rotateX therefore composes in call order without changing
 * the parent emitter. box turns its six faces into quads, and quad maps the region from sheet
 * pixels to 0..1 texture coordinates before writing each vertex.
 */
package com.ixnovik.cities.leisure.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * A small box and quad emitter for the playground devices. It holds its own copy of the pose and
 * normal matrices, so the transform methods return a new emitter and never disturb the caller's
 * pose stack. Units are blocks; texture regions are given in pixels of the 64x64 sheet.
 */
public final class Geo {
    /** Size of the texture sheet in pixels. */
    static final float SHEET = 64.0f;

    private final Matrix4f pose;
    private final Matrix3f normal;
    private final VertexConsumer out;
    private final int light;

    public Geo(PoseStack.Pose pose, VertexConsumer out, int light) {
        // The matrices are copied from m_252922_ and m_252943_, so later pushes or pops on the
        // caller's pose stack leave this emitter unchanged.
        this(new Matrix4f(pose.m_252922_()), new Matrix3f(pose.m_252943_()), out, light);
    }

    private Geo(Matrix4f pose, Matrix3f normal, VertexConsumer out, int light) {
        this.pose = pose;
        this.normal = normal;
        this.out = out;
        this.light = light;
    }

    /** A texture rectangle in sheet pixels. */
    public record Region(float u0, float v0, float u1, float v1) {
    }

    public Geo translate(double x, double y, double z) {
        // Translation moves positions only, so the normal matrix is copied unchanged.
        return new Geo(new Matrix4f(pose).translate((float) x, (float) y, (float) z), new Matrix3f(normal), out, light);
    }

    /** Turns about the vertical axis; positive turns +x toward -z. */
    public Geo rotateY(double radians) {
        // Both matrices receive the same rotation, so the normals keep matching the turned faces.
        return new Geo(new Matrix4f(pose).rotateY((float) radians), new Matrix3f(normal).rotateY((float) radians),
                out, light);
    }

    /** Turns about the x axis; positive turns +y toward +z. */
    public Geo rotateX(double radians) {
        return new Geo(new Matrix4f(pose).rotateX((float) radians), new Matrix3f(normal).rotateX((float) radians),
                out, light);
    }

    /** An axis-aligned box; every face shows the whole region. */
    public void box(double x0, double y0, double z0, double x1, double y1, double z1, Region uv) {
        // Min and max put the corners in order, so callers may pass them either way round.
        float ax = (float) Math.min(x0, x1), bx = (float) Math.max(x0, x1);
        float ay = (float) Math.min(y0, y1), by = (float) Math.max(y0, y1);
        float az = (float) Math.min(z0, z1), bz = (float) Math.max(z0, z1);
        // Counter-clockwise seen from outside, so the faces survive back-face culling.
        quad(ax, by, az, ax, by, bz, bx, by, bz, bx, by, az, 0, 1, 0, uv);   // top
        quad(ax, ay, bz, ax, ay, az, bx, ay, az, bx, ay, bz, 0, -1, 0, uv);  // bottom
        quad(bx, by, az, bx, ay, az, ax, ay, az, ax, by, az, 0, 0, -1, uv);  // north
        quad(ax, by, bz, ax, ay, bz, bx, ay, bz, bx, by, bz, 0, 0, 1, uv);   // south
        quad(ax, by, az, ax, ay, az, ax, ay, bz, ax, by, bz, -1, 0, 0, uv);  // west
        quad(bx, by, bz, bx, ay, bz, bx, ay, az, bx, by, az, 1, 0, 0, uv);   // east
    }

    /** One quad from four corners in order, with its face normal. */
    public void quad(float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float nx, float ny, float nz, Region uv) {
        // Pixel regions are divided by SHEET. For example, the swatch at column 1, row 0 becomes u
        // 0.25..0.5 and v 0..0.25.
        float u0 = uv.u0() / SHEET, v0 = uv.v0() / SHEET, u1 = uv.u1() / SHEET, v1 = uv.v1() / SHEET;
        vertex(x0, y0, z0, u0, v0, nx, ny, nz);
        vertex(x1, y1, z1, u0, v1, nx, ny, nz);
        vertex(x2, y2, z2, u1, v1, nx, ny, nz);
        // The four corners take texture corners (u0,v0), (u0,v1), (u1,v1) and (u1,v0) in turn, so
        // a face's first edge spans the texture from v0 to v1.
        vertex(x3, y3, z3, u1, v0, nx, ny, nz);
    }

    private void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // Each vertex goes through the consumer's chained calls with the pose matrix, constant 1.0
        // arguments, the overlay constant f_118083_, the stored light and the normal matrix.
        out.m_252986_(pose, x, y, z)
                .m_85950_(1.0f, 1.0f, 1.0f, 1.0f)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }
}
