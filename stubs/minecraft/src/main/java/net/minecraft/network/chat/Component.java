// Stand-in for net.minecraft.network.chat.Component (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network.chat;

public class Component {
}
