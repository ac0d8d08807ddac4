// Stand-in for net.minecraft.client.renderer.block.ModelBlockRenderer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Writes a model's quads into a vertex consumer, through the pose, tinted and lit as asked. */
public class ModelBlockRenderer {
    /**
     * Writes every quad of the model (all cull faces and the unculled ones) for the render type;
     * the model data is handed to the model untouched.
     */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int light, int overlay, ModelData modelData, RenderType renderType) {
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            // The random is null here; the game hands the model a random source seeded with 42 for
            // each side.
            quads.addAll(model.getQuads(state, direction, null, modelData, renderType));
        }
        quads.addAll(model.getQuads(state, null, null, modelData, renderType));
        for (BakedQuad quad : quads) {
            putQuad(pose, consumer, quad, red, green, blue, light, overlay);
        }
    }

    private static void putQuad(PoseStack.Pose pose, VertexConsumer consumer, BakedQuad quad, float red, float green,
            float blue, int light, int overlay) {
        int[] data = quad.m_111303_();
        // The tint is not clamped here; the game clamps a tinted colour to 0..1.
        float r = quad.m_111304_() ? red : 1.0F;
        float g = quad.m_111304_() ? green : 1.0F;
        float b = quad.m_111304_() ? blue : 1.0F;
        Direction face = quad.m_111306_();
        for (int i = 0; i < 4; i++) {
            int at = i * BakedQuad.VERTEX_INTS;
            consumer.addVertex(pose, Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]),
                            Float.intBitsToFloat(data[at + 2]))
                    .setColor(r, g, b, 1.0F)
                    .setUv(Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5]))
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, face.getStepX(), face.getStepY(), face.getStepZ());
        }
    }
}
