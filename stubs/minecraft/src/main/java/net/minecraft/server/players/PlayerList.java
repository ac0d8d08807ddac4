// Stand-in for net.minecraft.server.players.PlayerList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.players;

public class PlayerList {
}
