// Stand-in for net.minecraft.client.gui.components.AbstractButton (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A widget that is pressed by a left click or by Enter or Space while focused. */
public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) {
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            m_5691_();
            return true;
        }
        return false;
    }

    /** A plain button face with the message centred on it. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The face is a flat grey fill here, unlike Minecraft, which draws the button sprite for
        // the inactive, normal and highlighted states.
        int face = !f_93623_ ? 0xFF2A2A2A : m_198029_() ? 0xFF7A7A7A : 0xFF5A5A5A;
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), face);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            graphics.m_280653_(minecraft.font, m_6035_(), m_252754_() + m_5711_() / 2,
                    m_252907_() + (m_93694_() - 8) / 2, f_93623_ ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
    }
}
