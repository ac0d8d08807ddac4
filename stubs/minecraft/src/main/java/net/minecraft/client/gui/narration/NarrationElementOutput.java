// Stand-in for net.minecraft.client.gui.narration.NarrationElementOutput (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}
