// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Draws one kind of block entity, within a view distance of the camera. */
public interface BlockEntityRenderer<T extends BlockEntity> {
    void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            int packedOverlay);

    default boolean m_5932_(T blockEntity) {
        return false;
    }

    default int m_142163_() {
        return 64;
    }

    default int getViewDistance() {
        return m_142163_();
    }

    /** True while the block's centre is within the view distance of the camera. */
    default boolean m_142756_(T blockEntity, Vec3 cameraPos) {
        return Vec3.atCenterOf(blockEntity.getBlockPos()).closerThan(cameraPos, getViewDistance());
    }

    default boolean shouldRender(T blockEntity, Vec3 cameraPos) {
        return m_142756_(blockEntity, cameraPos);
    }
}
