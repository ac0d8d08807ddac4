// Stand-in for net.minecraftforge.api.distmarker.Dist (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.api.distmarker;

public class Dist {
}
