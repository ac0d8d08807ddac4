// Stand-in for net.minecraft.network.chat.HoverEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network.chat;

public class HoverEvent {
    public static class Action {
    }
}
