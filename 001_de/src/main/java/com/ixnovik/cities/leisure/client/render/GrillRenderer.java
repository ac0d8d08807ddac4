/*
 * Draws the items a grill holds as small flat models on its top, each turned toward a side chosen
 * from its slot and the block's facing. Each frame the render entry builds a fresh
 * CampfireRenderState, stores the packed light, fills it with extractRenderState, then hands it to
 * submit with a collector over a buffer source. The state must be filled before submit runs, since
 * submit reads only facing, items and lightCoords from it.
 */
package com.ixnovik.cities.leisure.client.render;

import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.CampfireRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CampfireBlock;

/**
 * Lays the grill's items flat on top of it, one per side, in the campfire's
 * arrangement.
 *
 * Rendering is split into extract + submit: {@code extractRenderState} copies
 * everything needed out of the block entity, and {@code submit} works only on
 * that copy. {@code m_6922_} runs both each frame.
 */
public class GrillRenderer implements BlockEntityRenderer<GrillBlockEntity> {
    private final ItemModelResolver itemModelResolver;
    private final Font font;

    public GrillRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModelResolver = context.itemModelResolver();
        this.font = context.font();
    }

    @Override
    public void m_6922_(GrillBlockEntity grill, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, int packedOverlay) {
        // A fresh state each frame; light is set here because extractRenderState doesn't touch it.
        CampfireRenderState state = createRenderState();
        state.lightCoords = packedLight;
        extractRenderState(grill, state, partialTick);
        // Reuses the given buffers when they already are a BufferSource, otherwise falls back to
        // an immediate one, so the collector always receives a BufferSource.
        MultiBufferSource.BufferSource source = buffers instanceof MultiBufferSource.BufferSource batched
                ? batched : MultiBufferSource.immediate();
        submit(state, poseStack, new SubmitNodeCollector(source, this.font));
    }

    public CampfireRenderState createRenderState() {
        return new CampfireRenderState();
    }

    public void extractRenderState(GrillBlockEntity grill, CampfireRenderState state, float partialTick) {
        state.blockPos = grill.getBlockPos();
        state.blockState = grill.getBlockState();
        state.facing = grill.getBlockState().getValue(CampfireBlock.FACING);

        // The cast keeps only the low 32 bits of the packed position, so different positions can
        // end up with the same seed.
        int seed = (int) grill.getBlockPos().asLong();
        state.items = new ArrayList<>();
        // One render state is added for every slot, empty ones included, so list index stays equal
        // to slot index, which submit relies on to pick each item's side.
        for (int slot = 0; slot < grill.getItems().size(); slot++) {
            ItemStackRenderState item = new ItemStackRenderState();

            // Seed differs per slot.
            this.itemModelResolver.updateForTopItem(item, grill.getItems().get(slot), ItemDisplayContext.FIXED, grill.getLevel(), null, seed + slot);
            state.items.add(item);
        }
    }

    public void submit(CampfireRenderState state, PoseStack poseStack, SubmitNodeCollector nodeCollector) {
        Direction facing = state.facing;
        List<ItemStackRenderState> items = state.items;
        for ( int slot = 0; slot < items.size(); ++slot) {
            ItemStackRenderState item = items.get(slot);
            // Skipped slots still advance the index, so an empty slot never shifts the side of the
            // items after it.
            if (item.isEmpty()) {
                continue;
            }
            poseStack.pushPose();
            // Centres the item horizontally near the top of the block before rotating, so the
            // rotations pivot about the block's centre.
            poseStack.translate(0.5F, 0.955F, 0.5F);
            // Side is (slot + facing value) mod 4; for example, slot 1 with facing value 3 gives
            // (1 + 3) % 4 = 0, so the layout turns with the block.
            Direction rotation = Direction.from2DDataValue((slot + facing.get2DDataValue()) % 4);
            poseStack.rotate(Axis.f_252436_.m_252977_(-rotation.toYRot()));
            poseStack.rotate(Axis.f_252529_.m_252977_(90.0F));
            // This offset is applied in the rotated frame, so each of the four rotations moves its
            // item to a different spot around the centre.
            poseStack.translate(-0.25F, -0.25F, 0.0F);
            poseStack.scale(0.3125F, 0.3125F, 0.3125F);
            item.submit(poseStack, nodeCollector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            // Matches pushPose so one item's transforms never carry over to the next.
            poseStack.popPose();
        }
    }
}
