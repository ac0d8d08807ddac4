// Stand-in for net.minecraft.client.input.KeyEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.input;

/** One key press as the window reports it: the key code, the platform scan code and the held modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
