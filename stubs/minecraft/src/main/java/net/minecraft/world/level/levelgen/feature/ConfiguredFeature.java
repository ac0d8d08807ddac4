// Stand-in for net.minecraft.world.level.levelgen.feature.ConfiguredFeature (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature;

public class ConfiguredFeature<T0, T1> {
}
