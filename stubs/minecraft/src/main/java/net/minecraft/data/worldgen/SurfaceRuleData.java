// Stand-in for net.minecraft.data.worldgen.SurfaceRuleData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.data.worldgen;

public class SurfaceRuleData {
}
