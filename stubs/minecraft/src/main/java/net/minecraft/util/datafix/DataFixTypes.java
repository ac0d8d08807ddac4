// Stand-in for net.minecraft.util.datafix.DataFixTypes (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util.datafix;

public class DataFixTypes {
}
