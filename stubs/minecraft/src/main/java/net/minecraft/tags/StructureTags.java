// Stand-in for net.minecraft.tags.StructureTags (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.tags;

public class StructureTags {
}
