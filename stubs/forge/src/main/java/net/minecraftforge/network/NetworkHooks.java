// Stand-in for net.minecraftforge.network.NetworkHooks (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.network;

public class NetworkHooks {
}
