// Stand-in for net.minecraft.client.model.geom.ModelPart (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

/** A part of an entity model: its offset and rotation (radians), its children by name, and the pose it starts from. */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public boolean f_104207_ = true;
    private final Map<String, ModelPart> children;
    private float[] initialPose = new float[6];

    public ModelPart(Map<String, ModelPart> children) {
        this.children = Map.copyOf(children);
    }

    /** Places the part and takes that as the pose to go back to. */
    public void setInitialPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        f_104200_ = x;
        f_104201_ = y;
        f_104202_ = z;
        f_104203_ = xRot;
        f_104204_ = yRot;
        f_104205_ = zRot;
        initialPose = new float[] {x, y, z, xRot, yRot, zRot};
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** Goes back to the initial pose. */
    public void m_233569_() {
        f_104200_ = initialPose[0];
        f_104201_ = initialPose[1];
        f_104202_ = initialPose[2];
        f_104203_ = initialPose[3];
        f_104204_ = initialPose[4];
        f_104205_ = initialPose[5];
    }
}
