// Stand-in for net.minecraft.util.StaticCache2D (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util;

public class StaticCache2D<T0> {
}
