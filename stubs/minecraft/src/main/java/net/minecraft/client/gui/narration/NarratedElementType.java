// Stand-in for net.minecraft.client.gui.narration.NarratedElementType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
