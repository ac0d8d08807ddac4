// Stand-in for net.minecraft.client.gui.components.MultiLineEditBox (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A text area: typed characters and Enter (as a line break) are added to its text. */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public String m_239618_() {
        return value;
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (!m_93696_() || character < ' ' || character == 127) {
            return false;
        }
        // Characters are only appended at the end, with no length limit, cursor or wrapping,
        // unlike Minecraft's text area, which inserts at a cursor and wraps to its width.
        value += character;
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) {
            return false;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER) {
            value += "\n";
            return true;
        }
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int y = m_252907_() + 4;
        if (value.isEmpty() && !m_93696_()) {
            graphics.m_280614_(font, placeholder, m_252754_() + 4, y, 0xFF707070, false);
            return;
        }
        for (String line : value.split("\n", -1)) {
            graphics.m_280056_(font, line, m_252754_() + 4, y, 0xFFE0E0E0, false);
            y += font.lineHeight;
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
