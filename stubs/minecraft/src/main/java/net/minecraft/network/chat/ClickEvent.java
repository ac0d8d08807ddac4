// Stand-in for net.minecraft.network.chat.ClickEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network.chat;

public class ClickEvent {
    public static class Action {
    }
}
