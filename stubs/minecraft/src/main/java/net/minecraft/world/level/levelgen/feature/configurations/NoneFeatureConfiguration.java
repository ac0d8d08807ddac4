// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature.configurations;

public class NoneFeatureConfiguration {
}
