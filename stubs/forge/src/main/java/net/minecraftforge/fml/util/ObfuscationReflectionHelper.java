// Stand-in for net.minecraftforge.fml.util.ObfuscationReflectionHelper (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.util;

public class ObfuscationReflectionHelper {
}
