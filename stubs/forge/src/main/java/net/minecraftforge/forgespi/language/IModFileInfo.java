// Stand-in for net.minecraftforge.forgespi.language.IModFileInfo (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.forgespi.language;

public class IModFileInfo {
}
