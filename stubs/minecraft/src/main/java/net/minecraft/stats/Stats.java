// Stand-in for net.minecraft.stats.Stats (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.stats;

public class Stats {
}
