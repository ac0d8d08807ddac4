// Stand-in for net.minecraft.server.level.ColumnPos (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

public class ColumnPos {
}
