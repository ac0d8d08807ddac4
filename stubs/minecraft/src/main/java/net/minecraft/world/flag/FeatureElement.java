// Stand-in for net.minecraft.world.flag.FeatureElement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.flag;

/** Something that exists only when its feature flags are enabled. */
public interface FeatureElement {
    FeatureFlagSet requiredFeatures();

    default FeatureFlagSet m_245183_() { return requiredFeatures(); }
    default boolean isEnabled(FeatureFlagSet enabled) { return requiredFeatures().isSubsetOf(enabled); }
    default boolean m_245993_(FeatureFlagSet enabled) { return isEnabled(enabled); }
}
