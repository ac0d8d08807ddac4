// Stand-in for net.minecraft.client.gui.components.MultiLineEditBox (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.components;

public class MultiLineEditBox {
}
