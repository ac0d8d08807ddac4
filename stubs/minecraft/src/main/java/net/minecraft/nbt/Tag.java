// Stand-in for net.minecraft.nbt.Tag (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.nbt;

public class Tag {
}
