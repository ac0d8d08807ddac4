// Stand-in for net.minecraftforge.fml.ModLoadingContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml;

public class ModLoadingContext {
}
