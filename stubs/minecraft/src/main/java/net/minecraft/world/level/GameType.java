// Stand-in for net.minecraft.world.level.GameType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

public class GameType {
}
