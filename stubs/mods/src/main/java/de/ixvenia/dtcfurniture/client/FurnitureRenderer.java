// Stand-in for de.ixvenia.dtcfurniture.client.FurnitureRenderer (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Renderer of furniture block entities (contents, moving parts). The stand-in records the block
 * entities it was asked to draw in the last frame.
 */
public class FurnitureRenderer implements BlockEntityRenderer<BlockEntity> {
    public static final int VIEW_DISTANCE = 48;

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
