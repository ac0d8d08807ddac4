// Stand-in for net.minecraft.client.gui.components.Tooltip (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text a widget shows when hovered. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }
}
