// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;

/** Something on a screen that takes mouse and key input and can hold the focus. */
public interface GuiEventListener {
    default void m_94757_(double mouseX, double mouseY) {
    }

    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean m_5534_(char character, int modifiers) {
        return false;
    }

    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    void m_93692_(boolean focused);

    boolean m_93696_();

    /** The path to the next element to focus for the navigation, or null (a leaf offers itself once). */
    default ComponentPath m_264064_(FocusNavigationEvent event) {
        return null;
    }

    /** The path to this element if it holds the focus, else null. */
    default ComponentPath m_264435_() {
        return m_93696_() ? ComponentPath.leaf(this) : null;
    }
}
