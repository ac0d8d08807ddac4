// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
