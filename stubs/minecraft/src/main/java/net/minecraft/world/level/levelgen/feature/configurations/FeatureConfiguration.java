// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature.configurations;

/** Marks the settings a feature is configured with. */
public interface FeatureConfiguration {
}
