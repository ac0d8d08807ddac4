package de.calsator.world.port211.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Hilfsmethoden rund um {@code GuiGraphics}:
 *
 * <ul>
 *   <li>Text mit Zeilenumbruch</li>
 *   <li>{@code setTooltipForNextFrame}, deferriert über
 *       {@link #renderDeferredTooltip(GuiGraphics)}, am Frame-Ende
 *       aufzurufen</li>
 *   <li>eingefärbtes {@code blit}</li>
 * </ul>
 */
public final class GuiPort {
    private GuiPort() {}

    /** Text mit Zeilenumbruch, shadow = true. */
    public static void textWithWordWrap(GuiGraphics graphics, Font font, FormattedText text, int x, int y, int width, int color) {
        textWithWordWrap(graphics, font, text, x, y, width, color, true);
    }

    /**
     * Bricht den Text über {@code Font.split(FormattedText, int)} auf
     * {@code width} um und zeichnet die Zeilen untereinander.
     */
    public static void textWithWordWrap(GuiGraphics graphics, Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            graphics.m_280649_(font, line, x, y, color, shadow);
            // Line height is fixed at 9 pixels, so three lines are drawn at y, y + 9 and y + 18.
            y += 9;
        }
    }

    /**
     * One static slot shared by every caller. It holds at most one tooltip until beginFrame or
     * renderDeferredTooltip clears it.
     */
    @Nullable
    private static Consumer<GuiGraphics> deferredTooltip;

    /** Verwirft einen noch ausstehenden Tooltip zu Beginn eines Frames. */
    public static void beginFrame() {
        deferredTooltip = null;
    }

    /** Behält nur den <em>ersten</em> Tooltip innerhalb eines Frames. */
    private static void defer(Consumer<GuiGraphics> tooltip) {
        // Later tooltips in the same frame are dropped, so the first one set wins.
        if (deferredTooltip == null) deferredTooltip = tooltip;
    }

    /** {@code setTooltipForNextFrame(font, item, x, y)}. */
    public static void setTooltipForNextFrame(Font font, ItemStack item, int x, int y) {
        ItemStack stack = item.m_41777_(); // schützt vor nachträglich veränderten Inhalten
        defer(g -> g.m_280153_(font, stack, x, y));
    }

    /** {@code setTooltipForNextFrame(font, lines, x, y)}. */
    public static void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        if (lines.isEmpty()) return; // leere Listen werden ignoriert
        // The copy keeps later changes to the caller's list out of the deferred tooltip.
        List<FormattedCharSequence> frozen = List.copyOf(lines);
        defer(g -> g.m_280245_(font, frozen, x, y));
    }

    /** {@code setTooltipForNextFrame(font, text, x, y)}, einzeilige Bequemlichkeitsform. */
    public static void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setTooltipForNextFrame(font, List.of(text.m_7532_()), x, y);
    }

    /** {@code setTooltipForNextFrame(text, x, y)} über die aktive Minecraft-Instanz. */
    public static void setTooltipForNextFrame(Component text, int x, int y) {
        setTooltipForNextFrame(Minecraft.m_91087_().f_91062_, text, x, y);
    }

    /** {@code setTooltipForNextFrame(lines, x, y)} über die aktive Minecraft-Instanz. */
    public static void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        setTooltipForNextFrame(Minecraft.m_91087_().f_91062_, lines, x, y);
    }

    /** Rendert den per {@code setTooltipForNextFrame} deferierten Tooltip. */
    public static void renderDeferredTooltip(GuiGraphics graphics) {
        Consumer<GuiGraphics> tooltip = deferredTooltip;
        // The slot is cleared before rendering, so a tooltip is drawn at most once, even if
        // rendering throws.
        deferredTooltip = null;
        if (tooltip != null) tooltip.accept(graphics);
    }

    // ---- blit(......, color) ------------------------------------------------------------------

    /**
     * Eingefärbtes {@code blit} per Verkettung von {@code setColor},
     * {@code enableBlend}, {@code defaultBlendFunc}, {@code blit(ResourceLocation,
     * x, y, width, height, u, v, uWidth, vHeight, texWidth, texHeight)} &
     * {@code disableBlend} über RenderSystem. Die Farbe ist ARGB; -1 bedeutet
     * ungefärbt.
     */
    public static void blitTextured(GuiGraphics graphics, ResourceLocation texture, int x, int y,
                                    float u, float v, int width, int height, int uWidth, int vHeight,
                                    int textureWidth, int textureHeight, int color) {
        // -1 (0xFFFFFFFF) is opaque white and means untinted, so setColor is skipped on both sides
        // of the blit.
        boolean tinted = color != 0xFFFFFFFF;
        if (tinted) {
            // ARGB is unpacked into 0..1 channels. Alpha uses >>> so the top bit is not
            // sign-extended: 0x80FF0000 gives r 1, g 0, b 0, a 128/255.
            graphics.m_280246_(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                    (color & 0xFF) / 255f, (color >>> 24) / 255f);
        }
        // Blending is switched on for every blit, tinted or not, and switched off again
        // afterwards.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280411_(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight);
        RenderSystem.disableBlend();
        // Resets the colour so later draws on the same GuiGraphics are not tinted.
        if (tinted) graphics.m_280246_(1F, 1F, 1F, 1F);
    }
}
