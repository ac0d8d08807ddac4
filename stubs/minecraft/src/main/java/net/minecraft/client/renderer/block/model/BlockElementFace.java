// Stand-in for net.minecraft.client.renderer.block.model.BlockElementFace (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/** One face of a model element: the side it is culled by, tint index, texture reference and uv. */
public class BlockElementFace {
    public final Direction f_111354_;
    public final int f_111355_;
    public final String f_111356_;
    public final BlockFaceUV f_111357_;

    public BlockElementFace(Direction cullForDirection, int tintIndex, String texture, BlockFaceUV uv) {
        this.f_111354_ = cullForDirection;
        this.f_111355_ = tintIndex;
        this.f_111356_ = texture;
        this.f_111357_ = uv;
    }
}
