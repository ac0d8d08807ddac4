/*
 * Draws a Neu container's part models in two steps. extractRenderState fills a
 * NeuContainerRenderState with the matching parts, their baked models, eased openness, facing turn
 * and light, and submit draws from that state alone. m_6922_ runs both steps each frame on a fresh
 * state. Each part is turned with the facing about the cell centre, then slid and hinged by its
 * own offsets scaled by openness, so at openness 0 every part is drawn at rest.
 */
package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.NeuContainerBlockEntity;
import com.ixnovik.cities.deko.neu.NeuDef;
import com.ixnovik.cities.deko.neu.NeuLogic;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.calsator.world.port211.client.StandaloneModels;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * Renders a Neu container. The container block has no model of its own; the part models are drawn
 * here, turned to the placed facing.
 *
 * <p>Parts whose condition does not match the state are not drawn.
 */
@OnlyIn(Dist.CLIENT)
public class NeuContainerRenderer implements BlockEntityRenderer<NeuContainerBlockEntity> {

    public NeuContainerRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(NeuContainerBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int light, int overlay) {
        NeuContainerRenderState state = new NeuContainerRenderState();
        state.lightCoords = light;
        extractRenderState(blockEntity, state, partialTick);
        submit(state, poseStack, bufferSource);
    }

    public void extractRenderState(NeuContainerBlockEntity blockEntity, NeuContainerRenderState state, float partialTick) {
        // Clearing first lets a reused state be filled again without keeping parts from an earlier
        // call.
        state.parts.clear();
        state.models.clear();
        NeuDef def = blockEntity.def();
        if (def == null) {
            return;
        }

        BlockState blockState = blockEntity.m_58900_();
        Level level = blockEntity.m_58904_();
        // This local is the remaining closed fraction. A null level counts as 0 open, which gives
        // 1 here and 0 after easing.
        float openness = 1.0f - (level == null ? 0.0f : blockEntity.openness(level.m_46467_(), partialTick));
        // For example, 0.5 open gives 1 - 0.5³ = 0.875, so the motion is quick at first and slows
        // near fully open.
        state.openness = 1.0f - openness * openness * openness; // ease out
        state.turnDegrees = turn(blockState);

        for (NeuDef.Part part : def.parts()) {
            if (!NeuLogic.matches(blockState, part.when())) {
                continue;
            }
            BakedModel model = NeuModels.get(blockState, part.model());
            if (model == null) {
                continue;
            }
            // Part and model are added together so that index i in both lists refers to the same
            // part, which submit relies on.
            state.parts.add(part);
            state.models.add(model);
        }

        if (def.isTall() && level != null) {
            // Use the brighter of this cell and the one above, so the upper half is not drawn dark.
            int topLight = LevelRenderer.m_109541_(level, blockEntity.m_58899_().m_7494_());
            state.lightCoords = brighter(state.lightCoords, topLight);
        }
    }

    public void submit(NeuContainerRenderState state, PoseStack poseStack, MultiBufferSource bufferSource) {
        // This returns before the push, so the pose stack stays balanced.
        if (state.parts.isEmpty()) {
            return;
        }
        poseStack.m_85836_();
        if (state.turnDegrees != 0) {
            // The negated facing angle is applied about (0.5, 0, 0.5), so the object turns in
            // place rather than about the cell corner.
            poseStack.m_272245_(Axis.f_252436_.m_252977_(-state.turnDegrees), 0.5f, 0.0f, 0.5f);
        }

        float openness = state.openness;
        for (int i = 0; i < state.parts.size(); i++) {
            NeuDef.Part part = state.parts.get(i);
            // Each part gets its own push and pop so its slide and hinge do not carry into the
            // next part.
            poseStack.m_85836_();
            if (openness > 0.0f) {
                // Offsets are in sixteenths of a block: tx 8 at openness 0.5 moves 8 × 0.5 / 16 =
                // 0.25 block.
                poseStack.m_252880_(part.tx() * openness / 16.0f, part.ty() * openness / 16.0f, part.tz() * openness / 16.0f);
                if (part.angle() != 0.0f) {
                    poseStack.m_272245_(rotation(part.axis(), part.angle() * openness),
                            part.px() / 16.0f, part.py() / 16.0f, part.pz() / 16.0f);
                }
            }
            StandaloneModels.renderPart(poseStack, bufferSource, Sheets.m_110790_(), state.models.get(i), state.lightCoords, OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    private static Quaternionf rotation(char axis, float degrees) {
        return switch (axis) {
            case 'x' -> Axis.f_252529_.m_252977_(degrees);
            case 'z' -> Axis.f_252403_.m_252977_(degrees);
            // Any axis letter other than x or z, including y, rotates about the same axis as the
            // facing turn.
            default -> Axis.f_252436_.m_252977_(degrees);
        };
    }

    /** Degrees of the horizontal facing, clockwise from north; 0 without a facing. */
    static int turn(BlockState state) {
        if (!state.m_61138_(BlockStateProperties.f_61374_)) {
            return 0;
        }
        return switch (state.m_61143_(BlockStateProperties.f_61374_)) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            // North and any other value give 0, and submit negates the result before rotating.
            default -> 0;
        };
    }

    private static int brighter(int light, int other) {
        // The low and high 16 bits are maxed separately. For example, 0x00F00020 and 0x00500080
        // give 0x00F00080.
        int block = Math.max(light & 0xFFFF, other & 0xFFFF);
        int sky = Math.max(light >>> 16, other >>> 16);
        return block | (sky << 16);
    }

    public static AABB renderBoundingBox(NeuContainerBlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        NeuDef def = blockEntity.def();
        // For example, a tall object at y 64 gets a box from y 64 to 67, spanning three cells in x
        // and z centred on pos.
        int height = def != null && def.isTall() ? 2 : 1;
        // One cell of margin on each horizontal side and one above the object's height.
        return new AABB(pos.m_123341_() - 1, pos.m_123342_(), pos.m_123343_() - 1,
                pos.m_123341_() + 2, pos.m_123342_() + height + 1, pos.m_123343_() + 2);
    }

}
