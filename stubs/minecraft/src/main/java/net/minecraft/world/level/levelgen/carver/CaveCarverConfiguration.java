// Stand-in for net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.carver;

public class CaveCarverConfiguration {
}
