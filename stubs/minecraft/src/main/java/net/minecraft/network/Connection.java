// Stand-in for net.minecraft.network.Connection (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network;

public class Connection {
}
