// Stand-in for net.minecraft.client.gui.narration.NarrationElementOutput (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives what a screen or widget would have the narrator say, by kind. */
public interface NarrationElementOutput {
    void m_169146_(NarratedElementType type, Component contents);
}
