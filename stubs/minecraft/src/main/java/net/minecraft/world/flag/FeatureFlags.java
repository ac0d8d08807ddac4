// Stand-in for net.minecraft.world.flag.FeatureFlags (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.flag;

public class FeatureFlags {
}
