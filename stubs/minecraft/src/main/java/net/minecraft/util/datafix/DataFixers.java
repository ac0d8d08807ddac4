// Stand-in for net.minecraft.util.datafix.DataFixers (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util.datafix;

public class DataFixers {
}
