// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
