// Stand-in for net.minecraft.tags.TagKey (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.tags;

public class TagKey<T0> {
}
