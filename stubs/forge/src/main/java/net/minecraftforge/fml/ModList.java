// Stand-in for net.minecraftforge.fml.ModList (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml;

public class ModList {
}
