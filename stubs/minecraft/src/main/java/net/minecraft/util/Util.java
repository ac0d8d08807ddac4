// Stand-in for net.minecraft.util.Util (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util;

public class Util {
}
