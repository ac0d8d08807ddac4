// Stand-in for net.minecraft.world.level.levelgen.placement.PlacedFeature (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A configured feature with the modifiers that decide where it goes. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> f_191775_, List<PlacementModifier> f_191776_) {
    public Holder<ConfiguredFeature<?, ?>> feature() {
        return f_191775_;
    }

    public List<PlacementModifier> placement() {
        return f_191776_;
    }

    /** placeWithBiomeCheck: the same, with this feature as the context's top feature. */
    public boolean m_226357_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.of(this)), random, origin);
    }

    private boolean placeWithContext(PlacementContext context, RandomSource random, BlockPos origin) {
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : f_191776_) {
            positions = positions.flatMap(pos -> modifier.m_213676_(context, random, pos));
        }
        ConfiguredFeature<?, ?> configured = f_191775_.m_203334_();
        boolean[] placed = new boolean[1];
        positions.forEach(pos -> {
            if (configured.m_224953_(context.m_191831_(), context.generator(), random, pos)) {
                placed[0] = true;
            }
        });
        return placed[0];
    }
}
