// Stand-in for net.minecraft.server.MinecraftServer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server;

public class MinecraftServer {
    public static class ReloadableResources {
    }
}
