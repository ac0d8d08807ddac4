// Stand-in for net.minecraftforge.server.ServerLifecycleHooks (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
