// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

/** Finds the renderer of a block entity's type and draws it when the camera is near enough. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private Vec3 cameraPos;

    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRenderer<T> renderer) {
        renderers.put(type, renderer);
    }

    public void setCameraPos(Vec3 cameraPos) {
        this.cameraPos = cameraPos;
    }

    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return getRenderer(blockEntity);
    }

    /** getRenderer: the renderer of the block entity's type, or null. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    /** Draws the block entity when it has a renderer and is in its view distance; true when drawn. */
    public <E extends BlockEntity> boolean m_112267_(E blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockEntityRenderer<E> renderer = m_112265_(blockEntity);
        // Unlike the game, this draws without checking that the block entity has a level or that
        // its type fits its block state, and a missing camera position only skips the draw.
        if (renderer == null || cameraPos == null || !renderer.m_142756_(blockEntity, cameraPos)) {
            return false;
        }
        renderer.m_6922_(blockEntity, partialTick, poseStack, buffers, packedLight, packedOverlay);
        return true;
    }
}
