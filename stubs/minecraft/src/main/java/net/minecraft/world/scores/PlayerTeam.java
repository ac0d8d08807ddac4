// Stand-in for net.minecraft.world.scores.PlayerTeam (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.scores;

public class PlayerTeam {
}
