// Stand-in for net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.densityfunction;

public class ScopedDensityBuffer {
}
