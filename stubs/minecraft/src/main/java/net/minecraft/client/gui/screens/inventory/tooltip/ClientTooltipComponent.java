// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.joml.Matrix4f;

/** One part of a tooltip: a size, some text and an optional image. */
public interface ClientTooltipComponent {
    /** create: a line of text. */
    static ClientTooltipComponent m_169948_(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    /** create: the drawable form of an item's extra tooltip content; a component that draws itself is used as is. */
    static ClientTooltipComponent m_169950_(TooltipComponent component) {
        // Only components that draw themselves are accepted, unlike the game, which turns bundle
        // tooltips and factories registered with the mod loader into drawables.
        if (component instanceof ClientTooltipComponent drawable) {
            return drawable;
        }
        throw new IllegalArgumentException("Unknown TooltipComponent: " + component);
    }

    int m_142103_();

    int m_142069_(Font font);

    default void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource buffers) {
    }

    default void m_183452_(Font font, int x, int y, GuiGraphics graphics) {
    }
}
