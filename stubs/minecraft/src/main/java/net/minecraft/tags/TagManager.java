// Stand-in for net.minecraft.tags.TagManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.tags;

public class TagManager {
}
