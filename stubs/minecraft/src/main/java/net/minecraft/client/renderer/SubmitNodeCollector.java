// Stand-in for net.minecraft.client.renderer.SubmitNodeCollector (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Takes what a renderer submits: custom geometry is written at once into the buffer of its render
 * type, text goes to the font at the current pose, and items are recorded with their pose and drawn flat.
 */
public class SubmitNodeCollector {
    /** One item submitted, with the pose matrix translation at the time, light and overlay. */
    public record SubmittedItem(ItemStack item, float x, float y, float z, int light, int overlay) {
    }

    /** Half the thickness of a flat item: half a pixel of a block. */
    private static final float HALF_PIXEL = 0.5F / 16.0F;

    private final MultiBufferSource.BufferSource buffers;
    private final Font font;
    private final List<SubmittedItem> items = new ArrayList<>();

    public SubmitNodeCollector(MultiBufferSource.BufferSource buffers, Font font) {
        this.buffers = buffers;
        this.font = font;
    }

    public MultiBufferSource.BufferSource buffers() {
        return buffers;
    }

    public List<SubmittedItem> items() {
        return Collections.unmodifiableList(items);
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer geometry) {
        // Here the geometry is written at once, whereas Minecraft's collector queues the
        // submission and draws it later.
        geometry.render(poseStack.last(), buffers.getBuffer(renderType));
    }

    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode displayMode, int packedLight, int color, int backgroundColor, int outlineColor) {
        // The outline colour is ignored in this stub, while Minecraft uses it for outlined text.
        font.drawInBatch(text, x, y, color, dropShadow, poseStack.last().pose(), buffers, displayMode,
                backgroundColor, packedLight);
    }

    /**
     * Records the item and draws it as a flat item is drawn: a block-sized square one pixel thick around the pose's
     * origin, its front and back faces on the block atlas.
     */
    public void submitItem(PoseStack poseStack, ItemStack item, int packedLight, int packedOverlay) {
        org.joml.Vector3f at = poseStack.last().pose().transformPosition(new org.joml.Vector3f());
        items.add(new SubmittedItem(item, at.x(), at.y(), at.z(), packedLight, packedOverlay));
        VertexConsumer consumer = buffers.getBuffer(Sheets.m_110792_());
        for (float z : new float[] {HALF_PIXEL, -HALF_PIXEL}) {
            float side = Math.signum(z);
            float[][] corners = {{-0.5F, -0.5F}, {0.5F, -0.5F}, {0.5F, 0.5F}, {-0.5F, 0.5F}};
            for (int i = 0; i < 4; i++) {
                float[] corner = corners[side > 0 ? i : 3 - i];
                consumer.addVertex(poseStack.last(), corner[0], corner[1], z).setColor(-1)
                        .setUv(corner[0] + 0.5F, 0.5F - corner[1]).setOverlay(packedOverlay).setLight(packedLight)
                        .setNormal(poseStack.last(), 0.0F, 0.0F, side);
            }
        }
    }

    /** Writes geometry with a pose into a vertex consumer. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
