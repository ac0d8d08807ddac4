// Stand-in for net.minecraft.world.level.levelgen.placement.BiomeFilter (outside code that cannot be had here); the type the pack's data names as minecraft:biome.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Keeps the position only where the biome there lists the placed feature being placed. */
public class BiomeFilter extends PlacementFilter {
    private static final BiomeFilter INSTANCE = new BiomeFilter();
    static final Codec<BiomeFilter> CODEC = Codec.unit(() -> INSTANCE);
    static final PlacementModifierType<BiomeFilter> TYPE = () -> CODEC;

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        PlacedFeature feature = context.m_191832_().orElseThrow(
                () -> new IllegalStateException("A biome check needs the placed feature being placed"));
        return context.generator().m_223131_(context.m_191831_().m_204166_(pos)).hasFeature(feature);
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return TYPE;
    }
}
