// Stand-in for net.minecraft.world.level.levelgen.heightproviders.VeryBiasedToBottomHeight (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** A y from min to max, strongly favouring low values: three nested uniform draws. */
public class VeryBiasedToBottomHeight extends HeightProvider {
    private final int minInclusive;
    private final int maxInclusive;

    public VeryBiasedToBottomHeight(int minInclusive, int maxInclusive) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    @Override
    public int m_213859_(RandomSource random, WorldGenerationContext context) {
        int min = clamp(minInclusive, context);
        int max = clamp(maxInclusive, context);
        if (max <= min) {
            return min;
        }
        // Minecraft's version adds an inner offset and uses other bounds for its draws, so the
        // same seed gives other heights.
        int first = random.m_188503_(max - min + 1);
        int second = random.m_188503_(first + 1);
        return min + random.m_188503_(second + 1);
    }
}
