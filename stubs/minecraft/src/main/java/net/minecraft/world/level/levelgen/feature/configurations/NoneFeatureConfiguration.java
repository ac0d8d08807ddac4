// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

/** The configuration of features that take none. */
public class NoneFeatureConfiguration implements FeatureConfiguration {
    /** INSTANCE. */
    public static final NoneFeatureConfiguration f_67816_ = new NoneFeatureConfiguration();
    /** CODEC. */
    public static final Codec<NoneFeatureConfiguration> f_67815_ = Codec.unit(() -> f_67816_);
}
