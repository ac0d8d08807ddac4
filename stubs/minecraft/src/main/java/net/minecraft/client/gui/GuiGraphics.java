// Stand-in for net.minecraft.client.gui.GuiGraphics (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Draws a screen without a GPU: every call is recorded as a {@link Drawn} entry (text with its
 * position and colour, fills, gradients, outlines, blits with their texture ids, item icons and
 * tooltips), with positions taken through the current pose, so the result can be read back.
 */
public class GuiGraphics {
    public enum Kind {
        TEXT,
        FILL,
        GRADIENT,
        OUTLINE,
        BLIT,
        ITEM,
        ITEM_DECORATIONS,
        ITEM_TOOLTIP,
        TOOLTIP
    }

    /**
     * One recorded draw call. x1/y1 and x2/y2 are the corners after the pose (for text x2/y2 is the
     * end of the text), color is ARGB (color2 the lower colour of a gradient), tint the colour set
     * by setColor at the time.
     */
    public record Drawn(Kind kind, int x1, int y1, int x2, int y2, int color, int color2, String text,
            ResourceLocation texture, ItemStack item, boolean shadow, float[] tint) {
    }

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public GuiGraphics(Minecraft minecraft) {
        this(minecraft, MultiBufferSource.immediate());
    }

    /** Everything drawn so far, in order. */
    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    /** The texts drawn so far, in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Drawn d : drawn) {
            if (d.kind() == Kind.TEXT) {
                texts.add(d.text());
            }
        }
        return texts;
    }

    /** The scissor rectangle in force ({x1, y1, x2, y2}), or null. */
    public int[] scissor() {
        return scissors.isEmpty() ? null : scissors.peek().clone();
    }

    protected float[] at(float x, float y) {
        Vector3f p = pose.last().pose().transformPosition(new Vector3f(x, y, 0.0F));
        return new float[] {p.x(), p.y()};
    }

    private void record(Kind kind, float x1, float y1, float x2, float y2, int color, int color2, String text,
            ResourceLocation texture, ItemStack item, boolean shadow) {
        float[] a = at(x1, y1);
        float[] b = at(x2, y2);
        drawn.add(new Drawn(kind, Math.round(Math.min(a[0], b[0])), Math.round(Math.min(a[1], b[1])),
                Math.round(Math.max(a[0], b[0])), Math.round(Math.max(a[1], b[1])), color, color2, text, texture, item,
                shadow, this.color.clone()));
    }

    private int text(Font font, String text, int x, int y, int color, boolean shadow) {
        int width = font.width(text);
        record(Kind.TEXT, x, y, x + width, y + font.lineHeight, color, color, text, null, null, shadow);
        return x + width + (shadow ? 1 : 0);
    }

    // Size

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public int m_280182_() {
        return guiWidth();
    }

    public int m_280206_() {
        return guiHeight();
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /**
     * Only stored, then copied into the tint of each later entry; the game sets the shader colour
     * that tints what follows.
     */
    public void m_280246_(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        float[] a = at(x1, y1);
        float[] b = at(x2, y2);
        int[] next = {Math.round(a[0]), Math.round(a[1]), Math.round(b[0]), Math.round(b[1])};
        int[] outer = scissors.peek();
        if (outer != null) {
            next = new int[] {Math.max(next[0], outer[0]), Math.max(next[1], outer[1]), Math.min(next[2], outer[2]),
                    Math.min(next[3], outer[3])};
        }
        scissors.push(next);
    }

    public void m_280618_() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    // Shapes

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record(Kind.FILL, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, color, null,
                null, null, false);
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        record(Kind.GRADIENT, x1, y1, x2, y2, colorFrom, colorTo, null, null, null, false);
    }

    /**
     * One OUTLINE entry stands for the four one-pixel fills the game draws for the border.
     */
    public void m_280637_(int x, int y, int width, int height, int color) {
        record(Kind.OUTLINE, x, y, x + width, y + height, color, color, null, null, null, false);
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // The UV and texture-size arguments are ignored; only the texture id and the screen box
        // are kept.
        record(Kind.BLIT, x, y, x + width, y + height, 0xFFFFFFFF, 0xFFFFFFFF, null, texture, null, false);
    }

    // Text

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(font, text, x, y, color, shadow);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, Font.plainText(text), x, y, color, shadow);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, Font.plainText(text), x, y, color, shadow);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return text(font, Font.plainText(text), x, y, color, true);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        String plain = Font.plainText(text);
        text(font, plain, x - font.width(plain) / 2, y, color, true);
    }

    // Items and tooltips

    public void m_280203_(ItemStack item, int x, int y) {
        record(Kind.ITEM, x, y, x + 16, y + 16, 0xFFFFFFFF, 0xFFFFFFFF, null, null, item, false);
    }

    /**
     * No count text or durability bar is recorded, only the item's box; the game draws them here.
     */
    public void m_280370_(Font font, ItemStack item, int x, int y) {
        record(Kind.ITEM_DECORATIONS, x, y, x + 16, y + 16, 0xFFFFFFFF, 0xFFFFFFFF, null, null, item, false);
    }

    /**
     * The tooltip's lines are not built from the item; only the item and the point are kept.
     */
    public void m_280153_(Font font, ItemStack item, int x, int y) {
        record(Kind.ITEM_TOOLTIP, x, y, x, y, 0xFFFFFFFF, 0xFFFFFFFF, null, null, item, false);
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        StringBuilder text = new StringBuilder();
        int width = 0;
        for (FormattedCharSequence line : lines) {
            String plain = Font.plainText(line);
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(plain);
            width = Math.max(width, font.width(plain));
        }
        // Kept at x and y as given; the game moves the tooltip off the cursor, keeps it on screen
        // and draws a background.
        record(Kind.TOOLTIP, x, y, x + width, y + lines.size() * font.lineHeight, 0xFFFFFFFF, 0xFFFFFFFF,
                text.toString(), null, null, false);
    }
}
