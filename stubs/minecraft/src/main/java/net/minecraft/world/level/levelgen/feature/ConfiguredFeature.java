// Stand-in for net.minecraft.world.level.levelgen.feature.ConfiguredFeature (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A feature with its configuration. */
public record ConfiguredFeature<FC, F extends Feature<FC>>(F f_65377_, FC f_65378_) {
    /** DIRECT_CODEC: {"type": id of a registered feature, "config": its configuration}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = BuiltInRegistries.FEATURE.byNameCodec()
            .<ConfiguredFeature<?, ?>>dispatch(ConfiguredFeature::f_65377_, feature -> (Codec) feature.configuredCodec());
    /** CODEC: a configured feature by id from the registries, or held directly. */
    public static final Codec<Holder<ConfiguredFeature<?, ?>>> CODEC =
            RegistryFileCodec.create(Registries.CONFIGURED_FEATURE, DIRECT_CODEC);

    public F feature() {
        return f_65377_;
    }

    public FC config() {
        return f_65378_;
    }

    /** place. */
    public boolean m_224953_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // The call goes straight to the feature, whereas Minecraft's version first checks that the
        // level can be written at the origin and returns false when it cannot.
        return f_65377_.m_142674_(
                new FeaturePlaceContext<>(Optional.of(this), level, generator, random, origin, f_65378_));
    }
}
