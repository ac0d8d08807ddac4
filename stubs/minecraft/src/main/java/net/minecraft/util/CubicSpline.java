// Stand-in for net.minecraft.util.CubicSpline (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util;

public class CubicSpline {
}
