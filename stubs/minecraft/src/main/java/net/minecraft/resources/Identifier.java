// Stand-in for net.minecraft.resources.Identifier (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.resources;

public class Identifier {
}
