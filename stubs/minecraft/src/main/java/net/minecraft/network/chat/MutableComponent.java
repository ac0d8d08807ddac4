// Stand-in for net.minecraft.network.chat.MutableComponent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network.chat;

public class MutableComponent {
}
