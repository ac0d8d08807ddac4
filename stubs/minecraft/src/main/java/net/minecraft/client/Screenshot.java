// Stand-in for net.minecraft.client.Screenshot (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

public class Screenshot {
}
