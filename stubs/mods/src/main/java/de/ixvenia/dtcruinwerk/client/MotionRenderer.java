// Stand-in for de.ixvenia.dtcruinwerk.client.MotionRenderer (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcruinwerk.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Renderer of moving ruin parts (doors, hatches). The stand-in records the block
 * entities it was asked to draw in the last frame.
 */
public class MotionRenderer implements BlockEntityRenderer<BlockEntity> {
    public static final int VIEW_DISTANCE = 64;

    private int drawn;

    @Override
    public void m_6922_(BlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                        int packedLight, int packedOverlay) {
        drawn++;
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    public int drawn() {
        return drawn;
    }
}
