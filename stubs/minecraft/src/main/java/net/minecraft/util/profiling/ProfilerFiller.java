// Stand-in for net.minecraft.util.profiling.ProfilerFiller (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
