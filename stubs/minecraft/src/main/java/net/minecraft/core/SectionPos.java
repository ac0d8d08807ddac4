// Stand-in for net.minecraft.core.SectionPos (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

public class SectionPos {
}
