// Stand-in for net.minecraft.world.level.levelgen.feature.Feature (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

/** Something world generation places at a position with a configuration, through the level it is given. */
public abstract class Feature<FC> {
    private final Codec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec;

    public Feature(Codec<FC> codec) {
        this.configuredCodec = codec.fieldOf("config").xmap(config -> new ConfiguredFeature<>(this, config),
                ConfiguredFeature::f_65378_).codec();
    }

    /** The {"config": ...} field of a configured feature of this feature. */
    public Codec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec() {
        return configuredCodec;
    }

    /** place: true when something was placed. */
    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);
}
