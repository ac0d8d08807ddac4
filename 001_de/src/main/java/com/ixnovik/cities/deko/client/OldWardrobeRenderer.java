/*
 * Draws the moving parts of an Old Wardrobe block entity in two phases. extractRenderState
 * collects each part, its baked model and its current angle, plus a facing turn, into an
 * OldWardrobeRenderState, and submit replays that state through the pose stack. m_6922_ builds a
 * fresh state on every call and runs both phases in that order. Parts and angles come from
 * WardrobeMotion and models from WardrobeClient, so a part whose model is unavailable is left out.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.block.OldWardrobeBlock;
import com.ixnovik.cities.deko.block.OldWardrobeBlockEntity;
import com.ixnovik.cities.deko.block.WardrobeContent;
import com.ixnovik.cities.deko.block.WardrobeMotion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.calsator.world.port211.client.StandaloneModels;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;

/** Renders the animated model parts attached to an Old Wardrobe block entity. */
public class OldWardrobeRenderer implements BlockEntityRenderer<OldWardrobeBlockEntity> {

    public OldWardrobeRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(final OldWardrobeBlockEntity blockEntity, final float partialTick,
                        final PoseStack poseStack, final MultiBufferSource bufferSource,
                        final int packedLight, final int packedOverlay) {
        // A new state each call keeps data from carrying over between frames or block entities.
        // lightCoords is set here because extractRenderState never writes it.
        final OldWardrobeRenderState state = new OldWardrobeRenderState();
        state.lightCoords = packedLight;
        extractRenderState(blockEntity, state, partialTick);
        submit(state, poseStack, bufferSource);
    }

    /** Gathers all pose-dependent data from the block entity and baked models. */
    public void extractRenderState(final OldWardrobeBlockEntity blockEntity,
                                   final OldWardrobeRenderState state, final float partialTick) {
        // parts, models and angles are parallel lists read by the same index in submit, so they
        // are cleared and filled together.
        state.parts.clear();
        state.models.clear();
        state.angles.clear();
        final BlockState blockState = blockEntity.m_58900_();
        // For a state of any other block the lists stay empty, and submit draws nothing.
        if (!(blockState.m_60734_() instanceof OldWardrobeBlock)) {
            return;
        }
        final Level level = blockEntity.m_58904_();
        // Without a level, time 0 is passed to the openness methods.
        final long time = level == null ? 0L : level.m_46467_();
        final float door = WardrobeMotion.ease(blockEntity.doorOpenness(time, partialTick));
        // The lid's shown opening also depends on how far the door is open.
        final float lid = WardrobeMotion.lidShown(
            WardrobeMotion.ease(blockEntity.lidOpenness(time, partialTick)), door);
        final boolean lower = OldWardrobeBlock.isLower(blockState);
        final WardrobeContent content = lower
            ? blockState.m_61143_(OldWardrobeBlock.CONTENT) : WardrobeContent.EMPTY;
        for (final WardrobeMotion.Part part : WardrobeMotion.parts(lower, content)) {
            final BakedModel model = WardrobeClient.model(part.model());
            // Skipping all three adds together keeps the lists the same length.
            if (model != null) {
                state.parts.add(part);
                state.models.add(model);
                // The part's full angle is scaled by lid or door openness; e.g. 90 with door 0.5
                // gives 45.
                state.angles.add(part.angle() * (part.lid() ? lid : door));
            }
        }
        // NORTH and any other facing leave the parts unturned.
        state.turnDegrees = switch (blockState.m_61143_(OldWardrobeBlock.f_54117_)) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    /** Replays the extracted state into the active vertex consumers. */
    public void submit(final OldWardrobeRenderState state, final PoseStack poseStack,
                       final MultiBufferSource bufferSource) {
        // Returning before the push avoids any pose work when nothing is drawn.
        if (state.parts.isEmpty()) {
            return;
        }
        // The outer push and pop keep the facing turn from reaching the caller. The inner pair per
        // part keeps one part's rotation from affecting the next.
        poseStack.m_85836_();
        if (state.turnDegrees != 0) {
            // The turn is negated and pivots on (0.5, 0, 0.5); EAST, for example, rotates by -90.
            poseStack.m_272245_(Axis.f_252436_.m_252977_(-state.turnDegrees), 0.5f, 0, 0.5f);
        }
        for (int index = 0; index < state.parts.size(); index++) {
            final WardrobeMotion.Part part = state.parts.get(index);
            final float angle = state.angles.get(index);
            poseStack.m_85836_();
            if (angle != 0) {
                // Pivots are given in sixteenths of a block, so a px of 8 becomes 0.5.
                poseStack.m_272245_(rotation(part.axis(), angle),
                    part.px() / 16f, part.py() / 16f, part.pz() / 16f);
            }
            StandaloneModels.renderPart(poseStack, bufferSource, Sheets.m_110790_(),
                state.models.get(index), state.lightCoords, OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    private static Quaternionf rotation(final char axis, final float angle) {
        // Any character other than 'x' or 'z' falls back to f_252436_, the same axis used for the
        // facing turn.
        return switch (axis) {
            case 'x' -> Axis.f_252529_.m_252977_(angle);
            case 'z' -> Axis.f_252403_.m_252977_(angle);
            default -> Axis.f_252436_.m_252977_(angle);
        };
    }

    @Override
    public int m_142163_() {
        return 96;
    }

    public AABB getRenderBoundingBox(final OldWardrobeBlockEntity blockEntity) {
        final BlockPos pos = blockEntity.m_58899_();
        // The box reaches one block past pos on each horizontal side and is one block tall. Pos
        // (10, 64, 10) gives (9, 64, 9) to (12, 65, 12), a 3 by 1 by 3 region.
        return new AABB(pos.m_123341_() - 1, pos.m_123342_(), pos.m_123343_() - 1,
            pos.m_123341_() + 2, pos.m_123342_() + 1, pos.m_123343_() + 2);
    }
}
