// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** One line of tooltip text: as wide as the font draws it, one line (10 pixels) high, drawn white with a shadow. */
public class ClientTextTooltip implements ClientTooltipComponent {
    private static final int FULL_BRIGHT = 0xF000F0;
    private final FormattedCharSequence text;

    public ClientTextTooltip(FormattedCharSequence text) {
        this.text = text;
    }

    @Override
    public int m_142103_() {
        return 10;
    }

    @Override
    public int m_142069_(Font font) {
        return font.width(text);
    }

    @Override
    public void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource buffers) {
        font.drawInBatch(text, x, y, -1, true, matrix, buffers, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
    }
}
