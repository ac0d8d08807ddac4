// Stand-in for net.minecraft.world.level.levelgen.heightproviders.UniformHeight (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** Any y from min to max with the same chance. */
public class UniformHeight extends HeightProvider {
    private final int minInclusive;
    private final int maxInclusive;

    public UniformHeight(int minInclusive, int maxInclusive) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    @Override
    public int m_213859_(RandomSource random, WorldGenerationContext context) {
        int min = clamp(minInclusive, context);
        int max = clamp(maxInclusive, context);
        // An empty range gives min here without the warning Minecraft logs.
        return max < min ? min : min + random.m_188503_(max - min + 1);
    }
}
