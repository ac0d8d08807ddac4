package de.calsator.world.port211.client;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

/**
 * Tastenereignis aus GLFW-Keycode, Scancode und Modifikator-Bits.
 */
public record KeyEvent(int key, int scancode, int modifiers) {

    public boolean isEscape() {
        return key == GLFW.GLFW_KEY_ESCAPE;
    }

    public boolean hasShiftDown() {
        // Modifiers form a bit mask, so several of these checks can be true at once.
        return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & GLFW.GLFW_MOD_ALT) != 0;
    }

    /** Leertaste, Enter oder Num-Enter. */
    public boolean isSelection() {
        return key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
    }

    /** Vergleicht Taste und Scancode per {@code KeyMapping.matches} mit dem Mapping. */
    public boolean matches(KeyMapping keyMapping) {
        // Only key and scancode are compared, so the modifier bits play no part in the match.
        return keyMapping.m_90832_(key, scancode);
    }
}
