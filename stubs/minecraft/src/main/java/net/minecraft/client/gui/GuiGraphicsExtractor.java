// Stand-in for net.minecraft.client.gui.GuiGraphicsExtractor (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * The newer name of the gui drawing surface, with a two-dimensional pose. It records like
 * {@link GuiGraphics}; positions go through the 2D pose as well.
 */
public class GuiGraphicsExtractor extends GuiGraphics {
    private final Matrix3x2fStack pose2d = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        super(minecraft, bufferSource);
    }

    @Override
    protected float[] at(float x, float y) {
        Vector2f p = pose2d.transformPosition(new Vector2f(x, y));
        return super.at(p.x(), p.y());
    }

    public Matrix3x2fStack pose() {
        return pose2d;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    public void outline(int x, int y, int width, int height, int color) {
        m_280637_(x, y, width, height, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        m_280649_(font, text, x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        m_280614_(font, text, x, y, color, shadow);
    }
}
