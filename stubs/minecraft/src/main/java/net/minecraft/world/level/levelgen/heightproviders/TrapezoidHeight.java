// Stand-in for net.minecraft.world.level.levelgen.heightproviders.TrapezoidHeight (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** A y from min to max, the sum of two uniform draws: a triangle, or a trapezoid with a plateau. */
public class TrapezoidHeight extends HeightProvider {
    private final int minInclusive;
    private final int maxInclusive;
    private final int plateau;

    public TrapezoidHeight(int minInclusive, int maxInclusive, int plateau) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
        this.plateau = plateau;
    }

    @Override
    public int m_213859_(RandomSource random, WorldGenerationContext context) {
        int min = clamp(minInclusive, context);
        int max = clamp(maxInclusive, context);
        if (max <= min) {
            return min;
        }
        int range = max - min;
        if (plateau >= range) {
            return min + random.m_188503_(range + 1);
        }
        int slope = (range - plateau) / 2;
        int rest = range - slope;
        return min + random.m_188503_(rest + 1) + random.m_188503_(slope + 1);
    }
}
