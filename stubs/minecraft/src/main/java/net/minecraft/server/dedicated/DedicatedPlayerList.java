// Stand-in for net.minecraft.server.dedicated.DedicatedPlayerList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.dedicated;

public class DedicatedPlayerList {
}
