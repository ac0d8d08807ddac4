// Stand-in for net.minecraft.network.protocol.Packet (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network.protocol;

public class Packet<T0> {
}
