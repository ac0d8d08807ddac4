// Stand-in for net.minecraft.client.Options (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

public class Options {
}
