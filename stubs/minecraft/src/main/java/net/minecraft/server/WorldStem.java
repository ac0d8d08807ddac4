// Stand-in for net.minecraft.server.WorldStem (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server;

public class WorldStem {
}
