// Stand-in for net.minecraft.world.flag.FeatureFlags (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.flag;

import java.util.LinkedHashMap;
import java.util.Map;

/** The vanilla feature flags; everything beyond "vanilla" counts as experimental. */
public final class FeatureFlags {
    private static final Map<String, FeatureFlag> BY_NAME = new LinkedHashMap<>();

    public static final FeatureFlag VANILLA = create("minecraft:vanilla");
    public static final FeatureFlag BUNDLE = create("minecraft:bundle");
    public static final FeatureFlag TRADE_REBALANCE = create("minecraft:trade_rebalance");
    public static final FeatureFlag f_244571_ = VANILLA;
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of(VANILLA);
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;
    public static final FeatureFlagSet f_244377_ = VANILLA_SET;
    public static final FeatureFlagSet f_244332_ = DEFAULT_FLAGS;

    private FeatureFlags() {
    }

    private static FeatureFlag create(String name) {
        FeatureFlag f = new FeatureFlag(name, BY_NAME.size());
        BY_NAME.put(name, f);
        return f;
    }

    public static FeatureFlag byName(String name) { return BY_NAME.get(name); }

    /** Whether the set holds any flag other than vanilla. */
    public static boolean isExperimental(FeatureFlagSet set) { return !set.isSubsetOf(VANILLA_SET); }
    public static boolean m_246811_(FeatureFlagSet set) { return isExperimental(set); }
}
