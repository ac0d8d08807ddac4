// Stand-in for net.minecraftforge.common.extensions.IForgeMenuType (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.extensions;

public class IForgeMenuType {
}
