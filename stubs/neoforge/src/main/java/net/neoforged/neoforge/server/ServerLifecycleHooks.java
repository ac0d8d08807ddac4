// Stand-in for net.neoforged.neoforge.server.ServerLifecycleHooks (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
