// Stand-in for net.minecraft.client.renderer.block.model.BlockFaceUV (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block.model;

/** The uv rectangle (u1, v1, u2, v2 in 0..16, or null for "from the element") and its rotation in degrees. */
public class BlockFaceUV {
    public float[] f_111387_;
    public final int f_111388_;

    public BlockFaceUV(float[] uvs, int rotation) {
        this.f_111387_ = uvs;
        this.f_111388_ = rotation;
    }

    private int shiftedIndex(int vertex) {
        return (vertex + f_111388_ / 90) % 4;
    }

    /** The u of a corner (0..3) after the rotation. */
    public float m_111389_(int vertex) {
        int index = shiftedIndex(vertex);
        return f_111387_[index != 0 && index != 1 ? 2 : 0];
    }

    public float m_111396_(int vertex) {
        int index = shiftedIndex(vertex);
        return f_111387_[index != 0 && index != 3 ? 3 : 1];
    }

    public void m_111397_(float[] uvs) {
        if (f_111387_ == null) {
            f_111387_ = uvs;
        }
    }
}
