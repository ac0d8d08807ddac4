// Stand-in for net.minecraft.ChatFormatting (outside code that cannot be had here); members as the pack calls them.
package net.minecraft;

public class ChatFormatting {
}
