// Stand-in for net.minecraft.server.ReloadableServerResources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server;

public class ReloadableServerResources {
}
