// Stand-in for net.minecraft.client.player.LocalPlayer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.player;

public class LocalPlayer {
}
