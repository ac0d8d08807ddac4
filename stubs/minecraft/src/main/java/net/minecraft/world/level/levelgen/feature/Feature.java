// Stand-in for net.minecraft.world.level.levelgen.feature.Feature (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Something world generation places at a position with a configuration, through the level it is given. */
public abstract class Feature<FC> {
    private final Codec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec;

    public Feature(Codec<FC> codec) {
        this.configuredCodec = codec.fieldOf("config").xmap(config -> new ConfiguredFeature<>(this, config),
                ConfiguredFeature::f_65378_).codec();
    }

    /** configuredCodec. */
    public Codec<ConfiguredFeature<FC, Feature<FC>>> m_65787_() {
        return configuredCodec;
    }

    /** place: true when something was placed. */
    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);

    /** place with its parts. */
    public boolean m_225028_(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random,
            BlockPos origin) {
        return m_142674_(new FeaturePlaceContext<>(Optional.empty(), level, generator, random, origin, config));
    }

    /** setBlock with the usual update flags. */
    protected void m_5974_(WorldGenLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos, state, 3);
    }
}
