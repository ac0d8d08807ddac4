// Stand-in for net.minecraft.client.server.IntegratedPlayerList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.server;

public class IntegratedPlayerList {
}
