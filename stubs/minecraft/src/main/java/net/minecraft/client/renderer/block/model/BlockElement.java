// Stand-in for net.minecraft.client.renderer.block.model.BlockElement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block.model;

import java.util.Map;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

/**
 * A box of a model, from and to in 0..16, with its faces; faces without uv get the uv that
 * matches their place on the box.
 */
public class BlockElement {
    public final Vector3f f_111308_;
    public final Vector3f f_111309_;
    public final Map<Direction, BlockElementFace> f_111310_;
    public final BlockElementRotation f_111311_;
    public final boolean f_111312_;

    public BlockElement(Vector3f from, Vector3f to, Map<Direction, BlockElementFace> faces,
            BlockElementRotation rotation, boolean shade) {
        this.f_111308_ = from;
        this.f_111309_ = to;
        this.f_111310_ = faces;
        this.f_111311_ = rotation;
        this.f_111312_ = shade;
        for (Map.Entry<Direction, BlockElementFace> face : faces.entrySet()) {
            face.getValue().f_111357_.m_111397_(uvsByFace(face.getKey()));
        }
    }

    private float[] uvsByFace(Direction face) {
        return switch (face) {
            case DOWN -> new float[] {f_111308_.x(), 16.0F - f_111309_.z(), f_111309_.x(), 16.0F - f_111308_.z()};
            case UP -> new float[] {f_111308_.x(), f_111308_.z(), f_111309_.x(), f_111309_.z()};
            case NORTH -> new float[] {16.0F - f_111309_.x(), 16.0F - f_111309_.y(), 16.0F - f_111308_.x(), 16.0F - f_111308_.y()};
            case SOUTH -> new float[] {f_111308_.x(), 16.0F - f_111309_.y(), f_111309_.x(), 16.0F - f_111308_.y()};
            case WEST -> new float[] {f_111308_.z(), 16.0F - f_111309_.y(), f_111309_.z(), 16.0F - f_111308_.y()};
            case EAST -> new float[] {16.0F - f_111309_.z(), 16.0F - f_111309_.y(), 16.0F - f_111308_.z(), 16.0F - f_111308_.y()};
        };
    }
}
