// Stand-in for com.mojang.blaze3d.vertex.PoseStack (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of pose (position) and normal matrices; push copies the top, pop drops it. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        // The game's popPose has no such check and can empty the stack, while this stub refuses to
        // drop the last pose.
        if (poses.size() <= 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose top = poses.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) {
                top.normal.scale(-1.0F);
            }
            return;
        }
        // The normal matrix takes the inverse scale, normalised by the cube root of the product.
        float ix = 1.0F / x;
        float iy = 1.0F / y;
        float iz = 1.0F / z;
        float root = (float) Math.cbrt(ix * iy * iz);
        top.normal.scale(root * ix, root * iy, root * iz);
    }

    public void rotate(Quaternionf rotation) {
        Pose top = poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void rotateAround(Quaternionf rotation, float x, float y, float z) {
        Pose top = poses.getLast();
        top.pose.rotateAround(rotation, x, y, z);
        top.normal.rotate(rotation);
    }

    // SRG names

    public void m_85836_() {
        pushPose();
    }

    public void m_85849_() {
        popPose();
    }

    public Pose m_85850_() {
        return last();
    }

    public void m_252880_(float x, float y, float z) {
        translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        scale(x, y, z);
    }

    public void m_272245_(Quaternionf rotation, float x, float y, float z) {
        rotateAround(rotation, x, y, z);
    }

    /** One entry of the stack: the position matrix and the normal matrix. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Matrix4f m_252922_() {
            return pose;
        }

        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
