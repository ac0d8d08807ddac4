// Stand-in for net.minecraft.nbt.LongArrayTag (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.nbt;

public class LongArrayTag {
}
