// Stand-in for net.minecraft.client.gui.components.EditBox (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field: typed characters are inserted at the cursor (up to the maximum length),
 * Backspace, Delete, Home, End and the arrow keys edit and move, and each change reaches the
 * responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() {
        return value;
    }

    /** Replaces the whole text (cut to the maximum length) and puts the cursor at the end. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    /** Inserts the text at the cursor, as much as the maximum length leaves room for. */
    public void m_94164_(String text) {
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        String inserted = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursor) + inserted + value.substring(cursor);
        cursor += inserted.length();
        changed();
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        // Any character from space upward other than DEL is taken, the section sign included,
        // unlike Minecraft, which rejects that sign as a chat character.
        if (!m_93696_() || !editable || !f_93623_ || !f_93624_ || character < ' ' || character == 127) {
            return false;
        }
        m_94164_(Character.toString(character));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || !f_93623_ || !f_93624_) {
            return false;
        }
        // There is no selection and Shift and Ctrl are ignored, so the select-all, copy, cut,
        // paste and word-jump keys that Minecraft's edit box handles return false or act on a
        // single character here.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (editable && cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (editable && cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                cursor = Math.max(0, cursor - 1);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                cursor = Math.min(value.length(), cursor + 1);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                cursor = 0;
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                cursor = value.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // The offset takes every character as Font.CHAR_WIDTH wide with no text scrolled off,
        // where Minecraft measures real glyph widths from the shown start of the text.
        int offset = (int) ((mouseX - m_252754_() - (bordered ? 4 : 0)) / Font.CHAR_WIDTH);
        cursor = Math.max(0, Math.min(value.length(), offset));
    }

    /** A frame when bordered, then the text (or the hint while empty and unfocused). */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        if (bordered) {
            graphics.m_280509_(x - 1, y - 1, x + m_5711_() + 1, y + m_93694_() + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.m_280509_(x, y, x + m_5711_(), y + m_93694_(), 0xFF000000);
        }
        int textX = bordered ? x + 4 : x;
        int textY = bordered ? y + (m_93694_() - 8) / 2 : y;
        if (value.isEmpty() && !m_93696_() && hint != null) {
            graphics.m_280614_(font, hint, textX, textY, 0xFF707070, true);
        } else {
            graphics.m_280056_(font, value, textX, textY, editable ? textColor : 0xFF707070, true);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
