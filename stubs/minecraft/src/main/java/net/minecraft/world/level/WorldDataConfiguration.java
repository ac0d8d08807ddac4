// Stand-in for net.minecraft.world.level.WorldDataConfiguration (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/** Which data packs are on and which feature flags they enable. */
public record WorldDataConfiguration(DataPackConfig dataPacks, FeatureFlagSet enabledFeatures) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(DataPackConfig.DEFAULT, FeatureFlags.DEFAULT_FLAGS);
    public static final WorldDataConfiguration f_244649_ = DEFAULT;

    public DataPackConfig f_244096_() { return dataPacks; }
    public FeatureFlagSet f_243973_() { return enabledFeatures; }

    public WorldDataConfiguration expandFeatures(FeatureFlagSet more) { return new WorldDataConfiguration(dataPacks, enabledFeatures.join(more)); }
    public WorldDataConfiguration m_247165_(FeatureFlagSet more) { return expandFeatures(more); }
}
