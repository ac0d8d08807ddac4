package de.calsator.world.port211.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FormattedCharSequence;

/**
 * Leitet Geometrie- und Text-Aufrufe direkt an einen
 * {@link MultiBufferSource} bzw. eine {@link Font} weiter.
 */
public final class Submit {
    private final MultiBufferSource buffers;

    private final Font font;

    public Submit(MultiBufferSource buffers, Font font) {
        this.buffers = buffers;
        this.font = font;
    }

    /** Rendert die Geometrie sofort in den Puffer des angegebenen RenderType. */
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, Geometry geometry) {
        // Geometry is written at once, not queued, into the buffer of the given render type.
        geometry.render(poseStack.m_85850_(), buffers.m_6299_(renderType));
    }

    /**
     * Zeichnet den Text über {@code Font.drawInBatch} mit der aktuellen
     * Pose-Matrix; {@code outlineColor} wird nicht verwendet.
     */
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int packedLightCoords, int color,
                           int backgroundColor, int outlineColor) {
        // The argument order differs from this method's: backgroundColor comes before
        // packedLightCoords, and outlineColor is not passed on.
        font.m_272191_(text, x, y, color, dropShadow, poseStack.m_85850_().m_252922_(), buffers,
                displayMode, backgroundColor, packedLightCoords);
    }

    /** Callback, das Geometrie mit der gegebenen Pose in einen Vertex-Puffer schreibt. */
    @FunctionalInterface
    public interface Geometry {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
